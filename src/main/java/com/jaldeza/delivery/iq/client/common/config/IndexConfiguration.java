package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

import static com.jaldeza.delivery.iq.client.common.config.ConfigurationUtils.requireNonNull;

/**
 * Specific configuration class for information connected with the configuration of the Index client.
 */
class IndexConfiguration {
    private final ClientConfiguration clientConfiguration;
    private final ServiceConfiguration serviceConfiguration;

    IndexConfiguration(Configuration rootConfiguration, ServiceUrlLoader serviceUrlLoader) throws ConfigurationException {
        requireNonNull(rootConfiguration, "Root client configuration should not be null.");
        requireNonNull(serviceUrlLoader, "URL loader should not be null.");

        // Built before the service configuration, which takes it as an argument.
        this.clientConfiguration = new ClientConfiguration(rootConfiguration, ClientType.INDEX);
        // Both parts read from the same root configuration with the INDEX type.
        this.serviceConfiguration = new ServiceConfiguration(rootConfiguration, clientConfiguration, serviceUrlLoader, ServiceType.INDEX);
    }

    /**
     * Getter for the client related configuration
     *
     * @return instance of ClientConfiguration for index operations
     */
    ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    /**
     * Getter for the service related configuration
     *
     * @return instance of ServiceConfiguration for index operations
     */
    ServiceConfiguration getServiceConfiguration() {
        return serviceConfiguration;
    }
}
