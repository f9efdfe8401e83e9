package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.iq.client.common.ClientConstants;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.jaldeza.delivery.iq.client.common.config.ConfigurationUtils.assertConfigurationAttribute;
import static com.jaldeza.delivery.iq.client.common.config.ConfigurationUtils.requireNonNull;

/**
 * Class for providing OAuth configuration. It holds the values of ClientId and ClientSecret
 * and the url of the discovery service.
 */
public class OAuthConfiguration {
    private static final Logger LOG = LoggerFactory.getLogger(OAuthConfiguration.class);

    /**
     * Holds ClientId, ClientSecret and ServiceUri; empty when no TokenService section exists.
     */
    private final Properties oAuthClientProperties;
    private Configuration rootConfigHolder;
    /**
     * Creates a new instance of the OAuth configuration
     *
     * @param rootConfiguration – the root configuration, not null
     * @throws ConfigurationException – the wrong configuration thrown.
     */
    OAuthConfiguration(Configuration rootConfiguration) throws ConfigurationException {
        requireNonNull(rootConfiguration, "Root client configuration should not be null.");
        rootConfigHolder = rootConfiguration;
        oAuthClientProperties = new Properties();
        readTokenAndDiscoveryConfig();
    }
    /**
     * Check whether the TokenService section has been configured.
     *
     * @return true if TokenService section is found we are considering the OAuth configuration available.
     */
    public boolean isTokenConfigurationAvailable() {
        try {
            // Reads the configuration on every call, using the same test as the constructor.
            return rootConfigHolder.getConfiguration(ClientConstants.Configuration.Fields.TOKEN_SERVICE) != null;
        } catch (ConfigurationException e) {
            LOG.error("Unable to get '" + ClientConstants.Configuration.Fields.TOKEN_SERVICE + "' configuration", e);
            return false;
        }
    }

    /**
     * Getting the properties that hold the configurations for oAuth.
     *
     * @return instance of properties with the information from oAuth configuration section
     */
    public Properties getOAuthClientProperties() {
        // Returns the held instance, so changes by a caller are seen by later readers of this
        // object.
        return oAuthClientProperties;
    }

    private void readTokenAndDiscoveryConfig() throws ConfigurationException {
        Configuration tokenConfiguration = rootConfigHolder.getConfiguration(ClientConstants.Configuration.Fields.TOKEN_SERVICE);

        // With no TokenService section OAuth is treated as off: no error, and the properties stay
        // empty.
        if (tokenConfiguration == null) {
            LOG.info("No Token and Discovery Service configuration found.");
            return;
        }

        // Once TokenService exists, ClientId and ClientSecret are required.
        assertConfigurationAttribute(tokenConfiguration, ClientConstants.Configuration.Fields.CLIENT_ID);
        oAuthClientProperties.put(ClientConstants.Configuration.Fields.CLIENT_ID,
                                  tokenConfiguration.getValue(ClientConstants.Configuration.Fields.CLIENT_ID)
                                                    .asString());

        assertConfigurationAttribute(tokenConfiguration, ClientConstants.Configuration.Fields.CLIENT_SECRET);
        oAuthClientProperties.put(ClientConstants.Configuration.Fields.CLIENT_SECRET,
                                  tokenConfiguration.getValue(ClientConstants.Configuration.Fields.CLIENT_SECRET)
                                                    .asString());

        Configuration discoveryConfiguration = rootConfigHolder.getConfiguration(ClientConstants.Configuration.Fields.DISCOVERY_SERVICE);

        // A TokenService without a DiscoveryService section is rejected, since the URI is needed
        // to reach it.
        if (discoveryConfiguration == null) {
            throw new ConfigurationException("DiscoveryService '" + ClientConstants.Configuration.Fields.SERVICE_URI + "' is not defined");
        }

        // The DiscoveryService section must also carry a ServiceUri.
        assertConfigurationAttribute(discoveryConfiguration, ClientConstants.Configuration.Fields.SERVICE_URI);
        oAuthClientProperties.put(ClientConstants.Configuration.Fields.SERVICE_URI,
                                  discoveryConfiguration.getValue(ClientConstants.Configuration.Fields.SERVICE_URI)
                                                        .asString());
    }
}
