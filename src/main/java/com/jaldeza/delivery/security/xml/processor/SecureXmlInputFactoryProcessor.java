package com.jaldeza.delivery.security.xml.processor;

import com.jaldeza.delivery.security.xml.XmlRestriction;

import javax.xml.stream.XMLInputFactory;

/**
 * This class is helper providing methods for {@link XMLInputFactory} processing. For more details see
 * {@link com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils}. This is helper class and usage not recommend
 */
public class SecureXmlInputFactoryProcessor extends ResourceTypeProcessor {

    /**
     * Each property is applied only if the factory supports it. Unsupported or failing ones are
     * logged and left at the factory default.
     */
    public XMLInputFactory createSecureInputFactory(XmlRestriction[] restrictions) {
        XMLInputFactory factory = createDefaultFactory();
        setProperty(factory, XMLInputFactory.SUPPORT_DTD, false);
        setProperty(factory, XMLInputFactory.IS_NAMESPACE_AWARE, true);
        setProperty(factory, XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        setProperty(factory, XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);

        //resolver that returns null for every entity
        factory.setXMLResolver((publicID, systemID, baseURI, namespace) -> null);

        return factory;
    }

    XMLInputFactory createDefaultFactory() {
        return XMLInputFactory.newFactory();
    }

    void setProperty(XMLInputFactory factory, String property, Object value) {
        // Checked first so an unknown property is skipped without setProperty being called. Both
        // failure paths only log and never throw.
        if (!factory.isPropertySupported(property)) {
            logMessage(property, "Factory " + factory.getClass().getCanonicalName() + " does not support property {}");
            return;
        }

        try {
            factory.setProperty(property, value);
        } catch (Exception ex) {
            logMessage(property, "Could not set property '{}' to input factory");
        }
    }
}
