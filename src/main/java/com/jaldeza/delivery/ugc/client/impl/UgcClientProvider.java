package com.jaldeza.delivery.ugc.client.impl;

import com.jaldeza.delivery.ugc.client.UgcClientApi;
import com.jaldeza.delivery.ugc.client.configuration.UGCServiceConfigurationLoaderImpl;
import com.jaldeza.web.client.configuration.api.ConfigurationException;

/**
 * The provider for UGC client. It returns one UgcClient instance shared by the whole application.
 */
public enum UgcClientProvider {
    /**
     * Enum singleton: the JVM creates the single UgcClient once, during thread-safe class
     * initialization.
     */
    INSTANCE;

    private UgcClientApi ugcClient;

    /**
     * A ConfigurationException aborts enum initialization as a RuntimeException carrying only the
     * message text. Later use of INSTANCE then fails with NoClassDefFoundError.
     */
    UgcClientProvider() {
        try {
            ugcClient = new UgcClient(new UGCServiceConfigurationLoaderImpl());
        } catch (ConfigurationException e) {
            throw new RuntimeException("Could not create UGC client. Error:" + e.getMessage());
        }
    }

    public UgcClientApi getUgcClient() {
        return ugcClient;
    }
}
