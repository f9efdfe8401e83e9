package com.jaldeza.delivery.security.xml.processor;

import com.jaldeza.delivery.security.xml.XmlRestriction;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * This class is helper providing methods for {@link Validator} processing. For more details see
 * {@link com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils}. This is helper class and usage not recommend
 */
public class SecureXmlValidatorProcessor extends ResourceTypeProcessor {

    public Validator createValidator(InputStream xsdStream, XmlRestriction... restrictions) throws SAXException {
        // A null stream fails here, before any factory is created. Schema compilation uses a
        // SchemaFactory with external DTD and schema access disabled.
        Objects.requireNonNull(xsdStream);

        SchemaFactory factory = newSchemaFactory();
        Source schemaSource = new StreamSource(xsdStream);

        return createValidatorBySchema(factory.newSchema(schemaSource), restrictions);
    }

    public Validator createValidator(String xsdContent, XmlRestriction... restrictions) throws SAXException {
        Objects.requireNonNull(xsdContent);

        // A new SchemaFactory per call, with external DTD and schema access disabled. The instance
        // is not shared between calls.
        SchemaFactory factory = newSchemaFactory();

        // The schema is read as characters, so any encoding declaration inside it is not used for
        // decoding.
        StreamSource schemaStream = new StreamSource(new StringReader(xsdContent));

        return createValidatorBySchema(factory.newSchema(schemaStream), restrictions);
    }

    private static SchemaFactory newSchemaFactory() throws SAXException {
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return factory;
    }

    Validator createValidatorBySchema(Schema schema, XmlRestriction... restrictions) {
        Validator validator = schema.newValidator();

        //Restrictions are ignored here: fixed safe values are always used
        trySetProperty(validator, XMLConstants.ACCESS_EXTERNAL_DTD, "false");
        trySetProperty(validator, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "false");
        trySetFeature(validator, "http://xml.org/sax/features/external-general-entities", false);
        trySetFeature(validator, "http://xml.org/sax/features/external-parameter-entities", false);

        return validator;
    }

    private void trySetProperty(Validator validator, String property, String value) {
        // The values passed in this class are fixed literals and never trigger this guard.
        if ("all".equals(value) || value == null) {
            return;
        }
        try {
            // On failure the validator is still returned, keeping its default for that property.
            validator.setProperty(property, value);
        } catch (SAXNotRecognizedException | SAXNotSupportedException ex) {
            logMessage(property, "Could not set property '{}' to validator");
        }
    }

    void trySetFeature(Validator validator, String feature, boolean value) {
        // Failures are logged through the throttled logMessage and do not stop validator creation.
        try {
            validator.setFeature(feature, value);
        } catch (SAXException ex) {
            logMessage(feature, "Could not set feature '{}' to validator");
        }
    }
}
