/*
 * Loads XML configuration from a file, a classpath resource or an InputSource and wraps the parsed
 * root element in an XMLConfiguration. Each public overload ends in one of the two InputSource
 * overloads. A source backed by a character stream is first read in full, and any run of non-word
 * characters before the first '<' is removed. Parsing uses one static, namespace-aware factory
 * that is set once to skip external entities and external DTDs. The schema variants parse first
 * and then validate the DOM against a schema loaded from the classpath, and all failures surface
 * as ConfigurationException.
 */
package com.jaldeza.delivery.configuration.xml;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.utils.ConditionUtil;
import com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils;
import com.jaldeza.delivery.security.xml.XmlRestriction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLConfigurationReaderImpl implements XMLConfigurationReader {
    private static final Logger LOG = LoggerFactory.getLogger(XMLConfigurationReaderImpl.class);
    private static final String BYTE_ORDER_MARK = "^([\\W]+)<";
    /**
     * This factory is shared by all instances and set up once in the static block below. Each
     * parse asks it for a new DocumentBuilder.
     */
    private static final DocumentBuilderFactory DOC_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

    private final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

    private static final Pattern BOM_PATTERN = Pattern.compile(BYTE_ORDER_MARK);

    static {
        DOC_BUILDER_FACTORY.setNamespaceAware(true);
        // Keep external entities and external DTDs out of configuration parsing
        try {
            DOC_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DOC_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DOC_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            LOG.warn("Could not disable external entities for XML configuration parsing", e);
        }
        DOC_BUILDER_FACTORY.setXIncludeAware(false);
    }

    @Override
    public Configuration readConfiguration(File xmlFile) throws ConfigurationException {
        Objects.requireNonNull(xmlFile, "XML configuration file is required");

        LOG.debug("Reading configuration from: '{}'", xmlFile.getAbsolutePath());

        try {
            return readConfiguration(new InputSource(new FileInputStream(xmlFile)));
        } catch (FileNotFoundException e) {
            // The FileNotFoundException is not attached as the cause. Only the absolute path is
            // kept in the message.
            throw new ConfigurationException("Can't find configuration file: '" + xmlFile.getAbsolutePath() + "'");
        }
    }

    @Override
    public Configuration readConfiguration(String xmlFileName) throws ConfigurationException {
        Objects.requireNonNull(xmlFileName, "XML configuration file name is required");
        ConditionUtil.checkArgument(!xmlFileName.isEmpty(), "XML configuration file name can not be empty");

        LOG.debug("Reading configuration from: '{}'", xmlFileName);

        // The class loader resolves the name against the classpath roots and returns null when
        // nothing is found. That null becomes the ConfigurationException below.
        InputStream inputStream =
                this.getClass().getClassLoader().getResourceAsStream(xmlFileName);

        if (inputStream != null) {
            return readConfiguration(new InputSource(inputStream));
        }

        throw new ConfigurationException("Can't find configuration file: '" + xmlFileName + "'");
    }

    @Override
    public Configuration readConfiguration(InputSource inputSource) throws ConfigurationException {
        Objects.requireNonNull(inputSource, "Input source is required");

        LOG.debug("Reading configuration from source: '{}'", inputSource.getSystemId());

        // Runs the BOM handling before parsing. Sources backed by a byte stream, such as the file
        // and classpath overloads, pass through it unchanged.
        return new XMLConfiguration(getXmlNode(handleBOM(inputSource)));
    }

    @Override
    public Configuration readConfiguration(String xmlFileName, String schemaFileName) throws ConfigurationException {
        Objects.requireNonNull(xmlFileName, "XML configuration file name is required");
        ConditionUtil.checkArgument(!xmlFileName.isEmpty(), "XML configuration file name can not be empty");
        Objects.requireNonNull(schemaFileName, "XML configuration schema file name is required");
        ConditionUtil.checkArgument(!schemaFileName.isEmpty(), "XML configuration schema file name can not be empty");

        LOG.debug("Reading configuration from: '{}', validating with '{}'", xmlFileName, schemaFileName);

        InputStream inputStream =
                this.getClass().getClassLoader().getResourceAsStream(xmlFileName);

        if (inputStream != null) {
            return readConfiguration(new InputSource(inputStream), schemaFileName);
        }

        throw new ConfigurationException("Can't find configuration file: '" + xmlFileName + "'");
    }

    @Override
    public Configuration readConfiguration(InputSource inputSource, String schemaFileName) throws ConfigurationException {
        Objects.requireNonNull(schemaFileName, "XML configuration schema file name is required");
        ConditionUtil.checkArgument(!schemaFileName.isEmpty(), "XML configuration schema file name can not be empty");

        LOG.debug("Reading configuration from source: '{}', validating with '{}'", inputSource.getSystemId(), schemaFileName);

        return new XMLConfiguration(getXmlNode(handleBOM(inputSource), schemaFileName));
    }

    private Node getXmlNode(InputSource inputSource, String schemaFileName) throws ConfigurationException {
        // Parsing happens outside the try below. A parse failure therefore keeps its own "Not
        // possible to parse" exception rather than being rewrapped.
        Node xmlNode = getXmlNode(inputSource);
        try {
            // Try-with-resources closes the schema stream whether validation succeeds or fails.
            try (InputStream schemaStream = getClass()
                    .getClassLoader()
                    .getResourceAsStream(schemaFileName)) {

                if (schemaStream == null) {
                    throw new ConfigurationException(
                            "No input stream opened for schema located at: '" + schemaFileName + "'");
                }
                try {
                    // Passes an empty restriction array, so no extra XmlRestriction values are
                    // supplied to the validator.
                    Validator validator = SecureXmlProcessingUtils.createValidator(
                            schemaStream, new XmlRestriction[0]
                    );
                    // Validates the already parsed root node through a DOMSource, so the input is
                    // not read a second time.
                    validator.validate(new DOMSource(xmlNode));
                } catch (SAXException e) {
                    throw new ConfigurationException("Syntax error in XML schema: '" + inputSource.getSystemId() + "'", e);
                }

                return xmlNode;
            }
        } catch (Exception e) {
            throw new ConfigurationException("Could not validate XML by schema: '" + schemaFileName + "'", e);
        }
    }

    private Node getXmlNode(InputSource inputSource) throws ConfigurationException {
        try {
            DocumentBuilder documentBuilder = DOC_BUILDER_FACTORY.newDocumentBuilder();
            Document document = documentBuilder.parse(inputSource);

            // Returns the root element rather than the Document, and XMLConfiguration is built
            // from that element.
            return document.getDocumentElement();
        } catch (ParserConfigurationException | IOException | SAXException e) {
            throw new ConfigurationException("Not possible to parse the XML configuration in '" + inputSource + "'", e);
        }
    }

    private InputSource handleBOM(InputSource inputSource) throws ConfigurationException {
        // A character stream here must be a StringReader, because any other Reader type fails this
        // cast. When the stream is null, the source carries only a byte stream or a system id and
        // is returned as it is.
        StringReader reader = (StringReader) inputSource.getCharacterStream();
        if (reader == null) {
            return inputSource;
        }

        String configFile = "";

        try {
            int intValueOfChar;
            // Reads the whole text one character at a time until read returns -1.
            while ((intValueOfChar = reader.read()) != -1) {
                configFile += (char) intValueOfChar;
            }

            configFile = getBOMFreeConfig(configFile);
            // The replacement source carries only the cleaned reader. The original's systemId and
            // encoding are not copied to it.
            return new InputSource(new StringReader(configFile));
        } catch (IOException e) {
            LOG.error("It was unable to read input source from " + configFile, e);
            // If reading fails, the original source is handed back and the error is only logged.
            return inputSource;
        } finally {
            // Closes the original reader on every path, including after its content has been
            // copied into the new source.
            reader.close();
        }
    }

    private static String getBOMFreeConfig(String config) throws ConfigurationException {
        Matcher bOMMatcher = BOM_PATTERN.matcher(config);
        // Because the pattern is anchored with '^', only a leading run can match. replaceFirst
        // swaps that run and the '<' that follows it for a single '<', so the rest of the text
        // stays intact.
        if (bOMMatcher.find()) {
            LOG.debug("Byte Order Mark found. Replacing unneeded characters");
            return bOMMatcher.replaceFirst("<");
        }
        return config;
    }
}
