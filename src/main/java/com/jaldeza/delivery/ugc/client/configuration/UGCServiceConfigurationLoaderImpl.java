/*
 * Builds the UGC client's settings once, in the constructor, by reading a fixed XML file from the
 * classpath and copying the values of two elements into separate Properties. The UgcService values
 * feed getUgcConfiguration, and the TokenService values feed both getOAuthConfiguration and the
 * OAuth switch, which is on when that element gave at least one value. Read failures of the
 * underlying reader surface as the web client's ConfigurationException.
 */
package com.jaldeza.delivery.ugc.client.configuration;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.Value;
import com.jaldeza.delivery.configuration.xml.XMLConfigurationReaderImpl;
import com.jaldeza.web.client.configuration.api.ConfigurationException;

import java.util.Map;
import java.util.Properties;

/**
 * Reads the UGC client configuration file from the classpath: the attributes of its UgcService
 * element (ServiceUri, retry settings) and of its optional TokenService element (OAuth client).
 * Attribute values may name variables as ${NAME:-default}.
 */
public class UGCServiceConfigurationLoaderImpl implements UGCServiceConfigurationLoader {

    static final String CONFIGURATION_FILE = "ugc-client-conf.xml";

    private final Properties ugcConfiguration;

    private final Properties oAuthConfiguration;

    public UGCServiceConfigurationLoaderImpl() throws ConfigurationException {
        try {
            // A missing or malformed file makes the reader throw, and the catch below rewraps that
            // with the file name, so a failed read leaves no half-built loader.
            Configuration configuration = new XMLConfigurationReaderImpl().readConfiguration(CONFIGURATION_FILE);
            this.ugcConfiguration = readAttributes(configuration, "UgcService");
            this.oAuthConfiguration = readAttributes(configuration, "TokenService");
        } catch (com.jaldeza.delivery.configuration.ConfigurationException e) {
            // Two exception types share the simple name ConfigurationException, so the reader's
            // one is named in full and turned into the one this interface declares.
            throw new ConfigurationException("Could not read " + CONFIGURATION_FILE + ": " + e.getMessage(), e);
        }
    }

    private static Properties readAttributes(final Configuration configuration, final String elementName)
            throws com.jaldeza.delivery.configuration.ConfigurationException {
        Properties properties = new Properties();
        // An absent element gives an empty Properties instead of failing, so a file without
        // TokenService leaves OAuth off.
        Configuration element = configuration.getConfiguration(elementName);
        if (element != null) {
            for (Map.Entry<String, Value> value : element.getValues().entrySet()) {
                properties.put(value.getKey(), value.getValue().asString());
            }
        }
        return properties;
    }

    @Override
    public Properties getUgcConfiguration() {
        return ugcConfiguration;
    }

    @Override
    public Properties getOAuthConfiguration() {
        return oAuthConfiguration;
    }

    @Override
    public boolean isOAuthEnabled() {
        // Empty means there was no TokenService element or one without values; for example,
        // <TokenService/> leaves OAuth off.
        return !oAuthConfiguration.isEmpty();
    }
}
