/*
 * Builds CapabilityProvider instances for discovery lookups from the OAuth client properties
 * (ClientId, ClientSecret, ServiceUri). The constructor copies those entries once, so later
 * changes to OAuthConfiguration's Properties object are not seen. Each call merges the caller's
 * properties over that copy in a fresh object.
 */
package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.web.client.CapabilityProvider;
import com.jaldeza.web.client.impl.CapabilityProviderFactory;

import java.util.Properties;

import static com.jaldeza.delivery.iq.client.common.config.ConfigurationUtils.requireNonNull;

class ProviderFactory {
    private final OAuthConfiguration oauthConfiguration;
    private final Properties oauthClientProperties;

    ProviderFactory(OAuthConfiguration oauthConfiguration) throws ConfigurationException {
        requireNonNull(oauthConfiguration, "OAuth client configuration should not be null.");
        this.oauthConfiguration = oauthConfiguration;
        this.oauthClientProperties = new Properties();
        this.oauthClientProperties.putAll(oauthConfiguration.getOAuthClientProperties());
    }

    OAuthConfiguration getOauthConfiguration() {
        return oauthConfiguration;
    }

    CapabilityProvider getCapabilityProvider(Properties properties) throws ConfigurationException {
        if (!oauthConfiguration.isTokenConfigurationAvailable()) {
            throw new ConfigurationException("DiscoverService configuration not found. Failed to create CapabilityProvider.");
        }
        final Properties newProperties = new Properties();
        newProperties.putAll(oauthClientProperties);

        // Caller entries are put last, so they win on key clashes; null means the OAuth properties
        // alone are used.
        if (properties != null) {
            newProperties.putAll(properties);
        }

        return CapabilityProviderFactory.getCapabilityProvider(true, false, newProperties);
    }
}
