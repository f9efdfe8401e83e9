/*
 * Builds an XMLConfigurationResource from a descriptor that names an XML file, an optional schema
 * and an optional XSLT stylesheet. Without a stylesheet, the XML is streamed from the file system
 * or classpath straight into the reader. With a stylesheet, both files are loaded as text and
 * transformed by XSLTProcessor, and the output string is parsed instead. Every path then passes
 * the parsed configuration through ConfigurationMergeRegistry, keyed by the XML file name and,
 * when given, the schema, before wrapping it.
 */
package com.jaldeza.delivery.configuration.xml;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.ConfigurationProvider;
import com.jaldeza.delivery.configuration.ConfigurationResource;
import com.jaldeza.delivery.configuration.ResourceDescriptor;
import com.jaldeza.delivery.configuration.XSLTProcessor;
import com.jaldeza.delivery.configuration.utils.ConditionUtil;
import com.jaldeza.delivery.configuration.utils.ConfigurationMergeRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class XMLConfigurationProvider implements ConfigurationProvider<ResourceDescriptor> {

    private static final Logger LOG = LoggerFactory.getLogger(XMLConfigurationProvider.class);

    /**
     * Reader used for every parse; the schema-aware overload is called only when no stylesheet is
     * set.
     */
    private XMLConfigurationReader configurationReader = new XMLConfigurationReaderImpl();

    /**
     * Creates a new {@link ConfigurationResource}, using a {@link ResourceDescriptor} that describes an XML resource.
     *
     * @param resourceDescriptor descriptor for the XML resource
     * @return a fresh {@link ConfigurationResource}, retrieved from an XML {@code FileName}
     */
    @Override
    public ConfigurationResource provide(ResourceDescriptor resourceDescriptor) throws ConfigurationException {
        String xmlFileName = resourceDescriptor.getProperty("xmlFileName");
        String schemaFileName = resourceDescriptor.getProperty("schemaFileName");
        String stylesheet = resourceDescriptor.getProperty("xsltFileName");
        // Four cases follow from whether a stylesheet and a schema are set, and the stylesheet
        // check comes first.
        if (ConditionUtil.isNullOrEmpty(stylesheet)) {
            InputStream inputStream = getInputStream(xmlFileName);
            if (ConditionUtil.isNullOrEmpty(schemaFileName)) {
                LOG.debug("Providing configuration resource from '{}'", xmlFileName);
                Configuration configuration = this.configurationReader.readConfiguration(new InputSource(inputStream));
                configuration = ConfigurationMergeRegistry.getInstance().merge(configuration, xmlFileName);
                return new XMLConfigurationResource(configuration);
            } else {
                LOG.debug("Providing configuration resource from '{}' with schema '{}'", xmlFileName, schemaFileName);
                // In this branch the schema goes to the reader as well as to the merge registry.
                Configuration configuration = this.configurationReader.readConfiguration(new InputSource(inputStream), schemaFileName);
                configuration = ConfigurationMergeRegistry.getInstance().merge(configuration, xmlFileName, schemaFileName);
                return new XMLConfigurationResource(configuration);
            }
        }
        // Both files are read as strings before the transform, so the stylesheet is found the same
        // way as the XML: file system first, then classpath.
        String translatedXml = XSLTProcessor.processXML(loadResourceFile(xmlFileName), loadResourceFile(stylesheet));
        InputSource inputSource = new InputSource(new StringReader(translatedXml));
        if (ConditionUtil.isNullOrEmpty(schemaFileName)) {
            LOG.debug("Providing configuration resource from '{}'", xmlFileName);
            Configuration configuration = this.configurationReader.readConfiguration(inputSource);
            configuration = ConfigurationMergeRegistry.getInstance().merge(configuration, xmlFileName);
            return new XMLConfigurationResource(configuration);
        } else {
            LOG.debug("Providing configuration resource from '{}' using stylesheet '{}'", xmlFileName, stylesheet);
            // With a stylesheet, the schema is handed only to the merge registry, not to the
            // reader.
            Configuration config = this.configurationReader.readConfiguration(inputSource);
            config = ConfigurationMergeRegistry.getInstance().merge(config, xmlFileName, schemaFileName);
            return new XMLConfigurationResource(config);
        }
    }

    @Override
    public boolean supports(ResourceDescriptor resourceDescriptor) {
        // The type test ignores letter case, so "xml" also matches; a descriptor without
        // xmlFileName is not supported.
        return resourceDescriptor != null
                && resourceDescriptor.getType().equalsIgnoreCase("XML")
                && resourceDescriptor.getProperty("xmlFileName") != null;
    }

    /**
     * Gets the inputstream of a xmlFileName, from the file system or else from the classpath.
     *
     * @param xmlFileName The physical location
     * @return The inputstream
     * @throws ConfigurationException When an existing xmlFileName can't be opened.
     */
    private InputStream getInputStream(String xmlFileName) throws ConfigurationException {
        // A path that exists on disk wins over a classpath resource of the same name; when neither
        // exists, getResourceAsStream returns null.
        File xmlFile = new File(xmlFileName);
        if (xmlFile.exists()) {
            try {
                // FileNotFoundException can still occur for an existing path, for instance a
                // directory or an unreadable file.
                return new FileInputStream(xmlFile);
            } catch (FileNotFoundException e) {
                throw new ConfigurationException("Unable to load XML FileName: " + xmlFileName, e);
            }
        }
        return getClass().getClassLoader().getResourceAsStream(xmlFileName);
    }

    private String loadResourceFile(String filePath) throws ConfigurationException {
        InputStream inputStream = getInputStream(filePath);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            // Lines are joined with no separator, so line breaks vanish: "<a>\n<b/>" becomes
            // "<a><b/>". Closing the reader at the end of the try also closes the underlying
            // stream.
            return reader.lines().collect(Collectors.joining(""));
        } catch (IOException e) {
            throw new ConfigurationException("Not possible to load resource file '" + filePath + "'", e);
        }
    }

}
