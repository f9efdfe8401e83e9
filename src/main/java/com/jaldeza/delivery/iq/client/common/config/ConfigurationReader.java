package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.xml.XMLConfigurationReaderImpl;
import com.jaldeza.delivery.iq.client.common.ClientConstants;
import com.telmerex.util.StringUtils;

/**
 * Generic class for reading configuration files
 */
class ConfigurationReader {
    /**
     * Cached per reader instance only; each new reader reads the file again.
     */
    private Configuration configuration = null;

    /**
     * Reads the configuration from default configuration file called udp-search-conf.xml.
     * Caches the result in a member variable to avoid unnecessary reading.
     * @return fully populated Configuration class
     * @exception ConfigurationException in case of any exception
     */
    public Configuration getConfiguration() throws ConfigurationException {
        if (configuration == null) {
            configuration = new XMLConfigurationReaderImpl().readConfiguration(ClientConstants.Configuration.Defaults.UDP_CLIENT_CONF);
        }
        return configuration;
    }

    /**
     * Reads the named file on every call and replaces the cached configuration.
     */
    public Configuration getConfiguration(String configurationFileName) throws ConfigurationException{
        if (!StringUtils.isEmpty(configurationFileName)) {
            configuration = new XMLConfigurationReaderImpl().readConfiguration(configurationFileName);
        }
        return configuration;
    }
}
