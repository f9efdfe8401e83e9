package com.jaldeza.delivery.configuration;

import com.jaldeza.delivery.configuration.utils.ConditionUtil;
import com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils;
import com.jaldeza.delivery.security.xml.XmlRestriction;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * common processor class that use XSLT to perform required processing
 *
 */
public class XSLTProcessor {
    /**
     * The static block below sets a process-wide system property when the class loads. It replaces
     * any earlier value, so every later TransformerFactory.newInstance() lookup in the JVM is
     * affected, not only this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(XSLTProcessor.class);

    static {
        // at class loading time we ensure that the only XSL transformer implementation we could have is from XALAN
        System.setProperty("javax.xml.transform.TransformerFactory",
                "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
    }

    /**
     * Process (transform) the source which is already in readable XML form before returning it as a transformation result
     *
     *
     * @param configuration     contains configuration which is required for ETL
     * @param stylesheet        XSL file content, the meaning of XSL file is a stylesheet that is used to translate one type of XML to another
     * @param restrictions      (optional) if no rules provided then it will be configured module ownly usage, any number of rules can be  provided
     * @see XmlRestriction    see `makeXXXX` methods for predefined rules
     * @return the transformed XML as string
     * @deprecated Use {@link #processXML(String,String,XmlRestriction...)} instead
     */
    @Deprecated
    public String transform(final String configuration, final String stylesheet, final XmlRestriction... restrictions) {
        // Passes the restrictions through unchanged, including an empty array when none are given.
        return processXML(configuration, stylesheet, restrictions);
    }

    /**
     * Process (transform) the source which is already in readable XML form before returning it as a transformation result
     *
     * @param xmlContent    contains configuration which is required for ETL
     * @param stylesheet    XSL file content, the meaning of XSL file is a stylesheet that is used to translate one type of XML to another
     * @return the transformed XML as string
     */
    public static String processXML(final String xmlContent, final String stylesheet) {
        // With no restrictions given, the local-files rule from XmlRestriction is used.
        return processXML(xmlContent, stylesheet, Optional.empty(), XmlRestriction.makeForLocalFiles());
    }

    /**
     * Process (transform) the source which is already in readable XML form before returning it as a transformation result
     *
     * @param xmlContent    contains configuration which is required for ETL
     * @param stylesheet    XSL file content, the meaning of XSL file is a stylesheet that is used to translate one type of XML to another
     * @param restrictions  (optional) if no rules provided then it will be configured module ownly usage, any number of rules can be  provided
     * @return the transformed XML as string
     */
    public static String processXML(final String xmlContent, final String stylesheet, final XmlRestriction... restrictions) {
        return processXML(xmlContent, stylesheet, Optional.empty(), restrictions);
    }

    /**
     * Process (transform) the source which is already in readable XML form before returning it as a transformation result
     *
     * @param xmlContent          contains configuration which is required for ETL
     * @param stylesheet          XSL file content, the meaning of XSL file is a stylesheet that is used to translate one type of XML to another
     * @param transformParameters (optional) additional parameters to be provided state which will be added to the state configuration
     * @return the transformed XML as string
     */
    public static String processXML(final String xmlContent, final String stylesheet, final Optional<Map<String, Object>> transformParameters) {
        return processXML(xmlContent, stylesheet, transformParameters, XmlRestriction.makeForLocalFiles());
    }

    /**
     * Process (transform) the source which is already in readable XML form before returning it as a transformation result
     *
     * @param xmlContent          contains configuration which is required for ETL
     * @param stylesheet          XSL file content, the meaning of XSL file is a stylesheet that is used to translate one type of XML to another
     * @param transformParameters (optional) additional parameters to be provided state which will be added to the state configuration
     * @param restrictions        (optional) if no rules provided then it will be configured module ownly usage, any number of rules can be  provided
     * @return the transformed XML as string
     * @see XmlRestriction            see `makeXXXX` methods for predefined rules
     */
    public static String processXML(final String xmlContent, final String stylesheet, final Optional<Map<String, Object>> transformParameters,
                                    final XmlRestriction... restrictions) {
        // These checks run outside the try, so null or empty input throws the argument exception
        // itself and is not wrapped as "File transformation failed."
        ConditionUtil.checkArgument(!ConditionUtil.isNullOrEmpty(xmlContent), "The source XML text to process cannot be null or empty.");
        ConditionUtil.checkArgument(!ConditionUtil.isNullOrEmpty(stylesheet), "The XSL transformation cannot be null or empty.");
        // Logs the full document and stylesheet at trace level, which can be large.
        LOG.trace("Start transforming \n {} \n with {}", xmlContent, stylesheet);

        // The text is handed to the parser as a Reader, so the characters are read as they are
        // and any encoding named in the XML declaration is not used to decode them. A leading byte
        // order mark is dropped, as the byte route did.
        final InputSource is = new InputSource(new StringReader(xmlContent.charAt(0) == '\uFEFF' ? xmlContent.substring(1) : xmlContent));
        try {
            // The parser and the transformer are built from the same restrictions, so both stages
            // get the same rules.
            final DocumentBuilderFactory factory = SecureXmlProcessingUtils.createDocumentBuilderFactory(restrictions);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            final Document document = builder.parse(is);
            final DOMSource source = new DOMSource(document);

            final Transformer transformer = SecureXmlProcessingUtils.createTransformer(stylesheet, transformParameters, restrictions);

            final StreamResult result = new StreamResult(new StringWriter());
            transformer.transform(source, result);
            // Leading and trailing whitespace of the output is removed.
            return result.getWriter().toString().trim();
        } catch (Exception e) {
            // Every failure, whether in parsing, building the transformer or transforming, ends
            // here. It is logged only at trace and rethrown as an unchecked exception with the
            // cause attached.
            LOG.trace("xml: {} cannot be transformed using xsl: {} with parameters: {}", xmlContent, stylesheet,
                    transformParameters, e);
            throw new RuntimeException("File transformation failed.", e);
        }
    }

    /**
     * Verify if an XML content is correct according the supplied schema (XSD)
     *
     *
     * @param xmlContent xml to be validated
     * @param xsdContent xsd to be used for validation
     * @return validation result: true - in case of successful validation, false otherwise
     * @see XmlRestriction see `makeXXXX` methods for predefined rules
     */
    public static boolean isValid(final String xmlContent, final String xsdContent) {
        return isValid(xmlContent, xsdContent, XmlRestriction.makeForLocalFiles());
    }

    /**
     * This method validates an xml file according to the provided xsd schema
     *
     * @param xmlContent   xml to be validated
     * @param xsdContent   xsd or xslt to be used for validation
     * @param restrictions rules that will be used during processing
     * @return validation result: true - in case of successful validation, false otherwise
     */
    public static boolean isValid(final String xmlContent, final String xsdContent,
                                  final XmlRestriction... restrictions) {
        // The validator is created inside the try. An unusable schema therefore also returns
        // false, the same as a document that fails validation.
        final StreamSource configStream = new StreamSource(new StringReader(xmlContent));
        try {
            final Validator validator = SecureXmlProcessingUtils.createValidator(xsdContent, restrictions);
            validator.validate(configStream);
            return true;
        } catch (Exception e) {
            LOG.error("XML file is not valid against schema.", e);
            return false;
        }
    }
}
