/*
 * Builds XSLTC transformer factories and transformers whose external DTD and stylesheet access
 * follows XmlRestriction values. The inherited getForResourceType turns the restrictions for each
 * resource type into a comma-joined protocol list, and the try-methods apply it, logging through
 * the rate-limited logMessage instead of throwing when a setting is rejected. createTransformer
 * makes a fresh factory on each call, then a Transformer from it.
 */
package com.jaldeza.delivery.security.xml.processor;

import com.jaldeza.delivery.security.xml.ResourceType;
import com.jaldeza.delivery.security.xml.XmlRestriction;
import com.telmerex.util.exceptions.compacter.factory.CompacterFactory;
import com.telmerex.util.exceptions.compacter.impl.StackTraceCompacter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is helper providing methods for {@link TransformerFactory} processing. For more details see
 * {@link com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils}. This is helper class and usage not recommend
 */
public class SecureTransformerFactoryProcessor extends ResourceTypeProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(SecureTransformerFactoryProcessor.class);

    private StackTraceCompacter compacter = CompacterFactory.getInstance();

    public SAXTransformerFactory createSaxTransformerFactory(XmlRestriction... restrictions) {
        SAXTransformerFactory factory = createSaxDefaultFactory();
        // A null array skips all hardening; a call with no restrictions passes an empty array
        // instead, and then each type falls back to its allow-all value.
        if (restrictions == null) {
            return factory;
        }
        setSecurityFeaturesToTransformer(factory, restrictions);

        return factory;
    }

    private void setSecurityFeaturesToTransformer(TransformerFactory factory, XmlRestriction[] restrictions) {
        trySetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        trySetAttribute(
                factory,
                XMLConstants.ACCESS_EXTERNAL_DTD,
                getForResourceType(ResourceType.DTD, restrictions)
        );
        trySetAttribute(
                factory,
                XMLConstants.ACCESS_EXTERNAL_STYLESHEET,
                getForResourceType(ResourceType.STYLESHEET, restrictions)
        );
    }

    /**
     * The exception is swallowed, so a factory that rejects the feature is still returned, with at
     * most a rate-limited warning.
     */
    private void trySetFeature(TransformerFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (TransformerConfigurationException ex) {
            logMessage(feature, "Could not set feature to factory: {}");
        }
    }

    public TransformerFactory createTransformerFactory(XmlRestriction... restrictions) {
        TransformerFactory factory = createDefaultFactory();
        if (restrictions == null) {
            return factory;
        }
        setSecurityFeaturesToTransformer(factory, restrictions);

        return factory;
    }

    public Transformer createTransformer(
            String stylesheet,
            Optional<Map<String, Object>> transformParameters,
            XmlRestriction... restrictions) throws TransformerConfigurationException {

        TransformerFactory factory = createTransformerFactory(restrictions);

        // Without a stylesheet the factory yields an identity transformer that keeps the XML
        // declaration and adds no indentation; transformParameters is not read on this path.
        if (stylesheet == null) {
            Transformer transformer = createNewTransformer(null, factory, restrictions);
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            return transformer;
        }

        // The stylesheet is read as UTF-8 bytes; an IOException is logged at trace level with the
        // whole stylesheet and rethrown as TransformerConfigurationException.
        try (InputStream xslStream = new ByteArrayInputStream(stylesheet.getBytes(StandardCharsets.UTF_8))) {
            Transformer transformer = createNewTransformer(xslStream, factory, restrictions);
            // transformParameters must be non-null here, Optional.empty() for none; each entry
            // becomes a stylesheet parameter.
            transformParameters.ifPresent(p -> p.forEach(transformer::setParameter));

            return transformer;
        } catch (IOException ex) {
            compacter.init(ex);
            LOG.trace("Could not create/init transformer with stylesheet: {}\n{}", stylesheet, compacter.generateString());
            throw new TransformerConfigurationException("Could not create/init transformer with stylesheet", ex);
        }
    }

    Transformer createNewTransformer(
            InputStream inputStream,
            TransformerFactory factory,
            XmlRestriction[] restrictions
    ) throws TransformerConfigurationException {
        // The transformer takes this from the factory when it is built, so documents it parses
        // load no external DTD or entity; the stylesheet is read under the same rule.
        trySetAttribute(factory, XMLConstants.ACCESS_EXTERNAL_DTD, "");
        // The empty DTD value set just above replaces, on this factory, any DTD value derived from
        // the restrictions.
        Transformer transformer = inputStream != null ?
                factory.newTransformer(getStreamSource(inputStream)) :
                factory.newTransformer();

        // Schema access is given as a transformer parameter, not a factory attribute; without a
        // SCHEMA restriction it gets the allow-all value.
        transformer.setParameter(
                XMLConstants.ACCESS_EXTERNAL_SCHEMA,
                getForResourceType(ResourceType.SCHEMA, restrictions)
        );

        return transformer;
    }


    StreamSource getStreamSource(InputStream inputStream) {
        return new StreamSource(inputStream);
    }

    void trySetAttribute(TransformerFactory factory, String attribute, String value) {
        // null and "all" leave the factory default in place, but an empty string is applied, which
        // is how createNewTransformer blocks external DTDs; "file,http" is set as given.
        if ("all".equals(value) || value == null) {
            return;
        }
        try {
            factory.setAttribute(attribute, value);
        } catch (Exception ex) {
            logMessage(attribute, "Could not set attribute '{}' to transformer factory");
        }
    }

    TransformerFactory createDefaultFactory() {
        return TransformerFactory.newInstance(
                "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
                ClassLoader.getSystemClassLoader()
        );
    }

    SAXTransformerFactory createSaxDefaultFactory() {
        // Unlike createDefaultFactory this uses the standard lookup, which reads the system
        // property that ResourceTypeProcessor's static initializer sets to the same XSLTC class;
        // the cast fails for a non-SAX factory.
        return (SAXTransformerFactory) SAXTransformerFactory.newInstance();
    }
}
