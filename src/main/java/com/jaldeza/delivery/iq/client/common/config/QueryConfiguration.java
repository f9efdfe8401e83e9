/*
 * Builds and holds the query-service settings: a client configuration and a service configuration,
 * both tied to the query service type, after checking that the root configuration and URL loader
 * are given.
 */
package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

/**
 * Contains query service specific configuration.
 */
class QueryConfiguration {
    private final ClientConfiguration clientConfiguration;
    private final ServiceConfiguration serviceConfiguration;

    QueryConfiguration(Configuration rootConfiguration, ServiceUrlLoader serviceUrlLoader) throws ConfigurationException {
        ConfigurationUtils.requireNonNull(rootConfiguration, "Root client configuration should not be null.");
        ConfigurationUtils.requireNonNull(serviceUrlLoader, "URL loader should not be null.");

        this.clientConfiguration = new ClientConfiguration(rootConfiguration, ClientType.QUERY);
        // Needs the client configuration built on the line above, because when the client is
        // embedded the service configuration does not ask the loader for locations.
        this.serviceConfiguration = new ServiceConfiguration(rootConfiguration, this.clientConfiguration, serviceUrlLoader, ServiceType.QUERY);
    }

    ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    ServiceConfiguration getServiceConfiguration() {
        return serviceConfiguration;
    }
}
