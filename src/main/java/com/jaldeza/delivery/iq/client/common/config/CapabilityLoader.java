/*
 * Resolves Capability objects through the discovery service and caches the outcome per capability
 * class. It shares the OAuthConfiguration held by its ProviderFactory. A lookup first requires a
 * TokenService section and a reachable discovery host. It then returns any cached outcome, or
 * builds a CapabilityProvider and stores the result, storing empty on failure so that a failed
 * class is not retried.
 */
package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.iq.client.common.ClientConstants;
import com.jaldeza.web.client.CapabilityProvider;
import com.jaldeza.web.client.cache.ServiceAvailabilityChecker;
import com.jaldeza.web.discovery.datalayer.model.Capability;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.jaldeza.delivery.iq.client.common.config.ConfigurationUtils.requireNonNull;

class CapabilityLoader {
    private static final Logger LOG = LoggerFactory.getLogger(CapabilityLoader.class);

    private final ServiceAvailabilityChecker discoveryAvailabilityChecker;
    private final OAuthConfiguration oauthConfiguration;
    private final ProviderFactory providerFactory;
    private final Configuration rootConfiguration;

    /**
     * Keyed only by class, so a later call with different expand parameters gets the first stored
     * result; an empty Optional records a failed or absent lookup.
     */
    private final Map<Class<? extends Capability>, Optional<? extends Capability>> loadedCapabilities = new HashMap<>();

    CapabilityLoader(Configuration rootConfiguration, ServiceAvailabilityChecker discoveryAvailabilityChecker, ProviderFactory providerFactory)
            throws ConfigurationException {
        requireNonNull(rootConfiguration, "Root configuration should not be null.");
        requireNonNull(discoveryAvailabilityChecker, "Discovery service checker should not be null.");
        requireNonNull(providerFactory, "Capability provider factory should not be null.");
        this.rootConfiguration = rootConfiguration;
        this.providerFactory = providerFactory;
        this.oauthConfiguration = providerFactory.getOauthConfiguration();
        this.discoveryAvailabilityChecker = discoveryAvailabilityChecker;
    }

    <T extends Capability> Optional<T> getCapabilityFromDiscoveryService(Class<T> capabilityClazz, String... expandParameters)
            throws ConfigurationException {
        // Without a TokenService section, ProviderFactory.getCapabilityProvider would throw, so
        // the method returns empty before trying.
        if (!oauthConfiguration.isTokenConfigurationAvailable()) {
            LOG.info("Discovery configuration not found.");
            return Optional.empty();
        }

        String uri = oauthConfiguration.getOAuthClientProperties().getProperty(ClientConstants.Configuration.Fields.SERVICE_URI);

        // Checked on every call before the cache, so an unreachable host yields empty even for a
        // class resolved earlier.
        if (!discoveryAvailabilityChecker.isHostAvailable()) {
            LOG.warn("Discovery service {} not reachable.", uri);
            return Optional.empty();
        }

        // The cast relies on each entry having been stored under its own class key.
        if (loadedCapabilities.containsKey(capabilityClazz)) {
            return (Optional<T>) loadedCapabilities.get(capabilityClazz);
        }

        Optional<T> resolvedCapability = Optional.empty();
        try {
            Properties newProperties = new Properties();
            // Only the connection timeout is forwarded, and ProviderFactory merges it over the
            // OAuth properties.
            if (rootConfiguration.hasValue(ClientConstants.Configuration.Fields.CONNECTION_TIMEOUT)) {
                newProperties.put(ClientConstants.Configuration.Fields.CONNECTION_TIMEOUT,
                    rootConfiguration.getValue(ClientConstants.Configuration.Fields.CONNECTION_TIMEOUT));
            }

            CapabilityProvider capabilityProvider = providerFactory.getCapabilityProvider(newProperties);

            resolvedCapability = capabilityProvider.getCapability(capabilityClazz, expandParameters);
            loadedCapabilities.put(capabilityClazz, resolvedCapability);
        } catch (Exception e) {
            LOG.error("Unable to resolve {} using DiscoveryService: {}.", capabilityClazz.getSimpleName(), uri, e);
            loadedCapabilities.put(capabilityClazz, Optional.empty());
        }

        if (resolvedCapability.isPresent()) {
            LOG.info("Resolved {}: {} using DiscoveryService: {}.", capabilityClazz.getSimpleName(), resolvedCapability.get(), uri);
        }
        return resolvedCapability;
    }
}
