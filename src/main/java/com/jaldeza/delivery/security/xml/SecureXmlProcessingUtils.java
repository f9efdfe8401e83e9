package com.jaldeza.delivery.security.xml;

import com.jaldeza.delivery.security.xml.helper.XmlEqualityChecker;
import com.jaldeza.delivery.security.xml.processor.SecureDocumentBuilderFactoryProcessor;
import com.jaldeza.delivery.security.xml.processor.SecureTransformerFactoryProcessor;
import com.jaldeza.delivery.security.xml.processor.SecureXmlInputFactoryProcessor;
import com.jaldeza.delivery.security.xml.processor.SecureXmlValidatorProcessor;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * Provides convenience methods to construct XML processors configured with the given restrictions.
 */
public class SecureXmlProcessingUtils {

    /**
     * Static-only utility with no instances.
     */
    private SecureXmlProcessingUtils() {
    }

    /**
     * Calling with no restrictions passes an empty array, not null, to the processor.
     */
    public static DocumentBuilderFactory createDocumentBuilderFactory(XmlRestriction... restrictions) {
        return BUILDER_FACTORY_PROCESSOR.createFactory(restrictions);
    }

    /**
     * The TransformerFactory and SAXTransformerFactory variants share one processor.
     */
    public static TransformerFactory createTransformerFactory(XmlRestriction... restrictions) {
        return TRANSFORMER_FACTORY_PROCESSOR.createTransformerFactory(restrictions);
    }

    public static SAXTransformerFactory createSaxTransformerFactory(XmlRestriction... restrictions) {
        return TRANSFORMER_FACTORY_PROCESSOR.createSaxTransformerFactory(restrictions);
    }

    /**
     * Creates an {@link XMLInputFactory} configured with the given restrictions.
     *
     * @return a secure input factory.
     */
    public static XMLInputFactory createXmlInputFactory(XmlRestriction... restrictions) {
        return SECURE_XML_INPUT_FACTORY.createSecureInputFactory(restrictions);
    }

    /**
     * Creates a {@link Transformer} using the given stylesheet, and a set of parameters to set for the XSL.
     * @param stylesheet the stylesheet
     * @param transformParameters optional parameters to pass to the stylesheet
     * @param restrictions XML restrictions to apply to the transformer configuration
     * @return A transformer object
     * @throws TransformerConfigurationException if the transformer cannot be created
     */
    public static Transformer createTransformer(String stylesheet,
                                                Optional<Map<String, Object>> transformParameters,
                                                XmlRestriction... restrictions) throws TransformerConfigurationException {
        return TRANSFORMER_FACTORY_PROCESSOR.createTransformer(stylesheet, transformParameters, restrictions);
    }

    /**
     * Same as the stylesheet overload, but with a null stylesheet and no parameters.
     */
    public static Transformer createTransformer(XmlRestriction... restrictions) throws TransformerConfigurationException {
        return TRANSFORMER_FACTORY_PROCESSOR.createTransformer(null, Optional.empty(), restrictions);
    }

    /**
     * These overloads take the schema either as a stream or as its text. Any SAXException comes
     * from the processor.
     */
    public static Validator createValidator(InputStream xsdStream, XmlRestriction... restrictions)
        throws SAXException {
        return VALIDATOR_PROCESSOR.createValidator(xsdStream, restrictions);
    }

    public static Validator createValidator(String xsdContent, XmlRestriction... restrictions)
        throws SAXException {
        return VALIDATOR_PROCESSOR.createValidator(xsdContent, restrictions);
    }

    /**
     * Utility method to verify if two provided XML strings are the same.
     */
    public static XmlEqualsResult xmlEquals(String expectedXml, String actualXml) throws Exception {
        // Declared as throwing Exception, so callers must handle any checked exception from the
        // comparison.
        return XML_EQUALITY_CHECKER.xmlEquals(expectedXml, actualXml);
    }

    /**
     * These are shared by every call and thread. They are declared after the methods but assigned
     * during class initialization, which finishes before any static method can run.
     */
    private static final SecureTransformerFactoryProcessor TRANSFORMER_FACTORY_PROCESSOR = new SecureTransformerFactoryProcessor();
    private static final SecureXmlValidatorProcessor VALIDATOR_PROCESSOR = new SecureXmlValidatorProcessor();
    private static final SecureDocumentBuilderFactoryProcessor BUILDER_FACTORY_PROCESSOR = new SecureDocumentBuilderFactoryProcessor();
    private static final XmlEqualityChecker XML_EQUALITY_CHECKER = new XmlEqualityChecker();
    private static final SecureXmlInputFactoryProcessor SECURE_XML_INPUT_FACTORY = new SecureXmlInputFactoryProcessor();
}
