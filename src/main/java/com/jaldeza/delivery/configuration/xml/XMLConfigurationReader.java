package com.jaldeza.delivery.configuration.xml;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

import java.io.File;

import org.xml.sax.InputSource;

/**
 * Reads a {@link Configuration} from XML: a file, a class-path resource or an input source, optionally
 * validated against an XML schema found on the class path.
 */
public interface XMLConfigurationReader {

    Configuration readConfiguration(File xmlFile) throws ConfigurationException;

    Configuration readConfiguration(String xmlFileName) throws ConfigurationException;

    Configuration readConfiguration(InputSource inputSource) throws ConfigurationException;

    Configuration readConfiguration(String xmlFileName, String schemaFileName) throws ConfigurationException;

    Configuration readConfiguration(InputSource inputSource, String schemaFileName) throws ConfigurationException;
}
