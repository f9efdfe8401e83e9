/*
 * Turns XML into a legacy Configuration that wraps the document's root element. The string
 * overload finds the source, preferring a real file on disk and otherwise a classpath resource,
 * and hands an InputSource to the second overload, which builds a restricted parser on each call.
 * Each failure, from a missing resource to a parse error, becomes a ConfigurationException.
 */
package com.telmerex.configuration;

import com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils;
import com.jaldeza.delivery.security.xml.XmlRestriction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a legacy {@link Configuration} from XML, with external entities off.
 */
public class XMLConfigurationReader {

    /**
     * Reads the named file; a name that is no file is looked up on the class path.
     */
    public Configuration readConfiguration(String fileName) throws ConfigurationException {
        File file = new File(fileName);
        // A name that exists but is a directory is not a file, so it falls through to the
        // classpath lookup.
        if (file.isFile()) {
            return readConfiguration(new InputSource(file.toURI().toString()));
        }
        // Falls back to this class's own loader for threads that have no context class loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : getClass().getClassLoader();
        InputStream stream = loader.getResourceAsStream(fileName);
        if (stream == null) {
            throw new ConfigurationException("Can't find configuration file: '" + fileName + "'");
        }
        // try-with-resources closes the resource stream once parsing ends, whether parsing
        // succeeds or fails.
        try (InputStream in = stream) {
            return readConfiguration(new InputSource(in));
        } catch (IOException e) {
            throw new ConfigurationException("Could not read configuration file: '" + fileName + "'", e);
        }
    }

    public Configuration readConfiguration(InputSource inputSource) throws ConfigurationException {
        try {
            // A new factory and builder are made on every call. Only the root element is kept, and
            // the returned Configuration views the whole parsed document through it.
            return new Configuration(SecureXmlProcessingUtils
                    .createDocumentBuilderFactory(XmlRestriction.makeForLocalFiles())
                    .newDocumentBuilder()
                    .parse(inputSource)
                    .getDocumentElement());
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ConfigurationException("Could not parse the XML configuration", e);
        }
    }
}
