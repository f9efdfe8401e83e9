package com.jaldeza.delivery.iq.query.client;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.iq.client.common.config.ClientConfigurationFactory;
import com.jaldeza.delivery.iq.query.api.ConfigurationClient;
import com.jaldeza.delivery.iq.query.api.QueryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link DefaultConfigurer} is a {@link ConfigurationClient} that wraps a configuration client instance
 * and delegates to it.
 */
public class DefaultConfigurer implements ConfigurationClient {

    /**
     * Logs only at debug level, before the wrapped client is called.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DefaultConfigurer.class);

    /**
     * Fetched once when the class loads and shared by every instance.
     */
    private static ClientConfigurationFactory clientConfigurationFactory = ClientConfigurationFactory.getInstance();

    private final ConfigurationClient configurationClient;

    private DefaultConfigurer(ConfigurationClient configurationClient) {
        this.configurationClient = configurationClient;
    }

    /**
     * Creates a new DefaultConfigurer with a default internal Configuration Client. The client class is taken
     * from the query client configuration.
     *
     * @return a new DefaultConfigurer instance.
     * @throws QueryException in case a new internal client was needed and it could not be instantiated.
     */
    public static DefaultConfigurer newConfigurer() throws QueryException {
        try {
            // A ConfigurationException from reading the configuration is wrapped in QueryException
            // below, like the reflection failures.
            String configurationClientClass = clientConfigurationFactory.getQueryClientConfiguration().getClientClass();
            Class<?> clientClass = Class.forName(configurationClientClass);
            // The configured class needs an accessible no-arg constructor and must implement
            // ConfigurationClient, or this throws InstantiationException, IllegalAccessException
            // or ClassCastException.
            return new DefaultConfigurer((ConfigurationClient) clientClass.newInstance());
        } catch (ConfigurationException | ClassNotFoundException | IllegalAccessException | InstantiationException | ClassCastException e) {
            throw new QueryException("Could not instantiate Default Configurer", e);
        }
    }

    /**
     * Creates a new DefaultConfigurer with a given {@link ConfigurationClient}.
     *
     * @param configurationClient represents instance of ConfigurationClient.
     * @return a new DefaultConfigurer instance.
     */
    public static DefaultConfigurer newConfigurer(ConfigurationClient configurationClient) throws QueryException {
        // The client is stored as given with no null check, so a null only fails when
        // loadLocaleLanguageConfiguration is called.
        return new DefaultConfigurer(configurationClient);
    }

    /**
     * Loads the locale language configuration through the wrapped client.
     *
     * @throws QueryException in case of any exception
     */
    @Override
    public void loadLocaleLanguageConfiguration() throws QueryException {
        LOG.debug("Loading Locale language configuration");
        configurationClient.loadLocaleLanguageConfiguration();
    }
}
