package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.iq.client.common.ClientConstants;
import com.jaldeza.web.client.cache.ServiceAvailabilityChecker;
import com.telmerex.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for creating query and index configurations.
 */
public class ClientConfigurationFactory {

    /**
     * Map key used when no configuration name is given.
     */
    private static final String DEFAULT_CONF = "DEFAULT_CONF";
    /**
     * Changing this affects only later getInstance() calls; factories already created stay cached
     * under their own names.
     */
    private static String currentConfiguration = DEFAULT_CONF;
    /**
     * One factory per configuration name, kept for the life of the class.
     */
    private static final Map<String, ClientConfigurationFactory> INSTANCE_MAP = new HashMap<>();

    private Configuration configuration;
    private ServiceUrlLoader serviceUrlLoader;
    private OAuthConfiguration oauthConfiguration;
    private volatile IndexConfiguration indexConfiguration;
    private volatile QueryConfiguration queryConfiguration;
    
    /**
     * Instance of ClientConfigurationFactory for the current configuration
     * 
     * @return ClientConfigurationFactory instance
     */
    public static ClientConfigurationFactory getInstance() {
        return getInstance(currentConfiguration);
    }

    private static synchronized ClientConfigurationFactory getInstance(String configuration) {
        try {
            // A null name and the default name share one cached factory.
            ClientConfigurationFactory instance = INSTANCE_MAP.get(configuration == null ? DEFAULT_CONF : configuration);
            if (instance == null) {
                instance = new ClientConfigurationFactory();
                // Cached only after loading succeeds, so a failed load is retried on the next
                // call.
                instance.loadClientConfigurationFactory(configuration);
                INSTANCE_MAP.put(configuration == null ? DEFAULT_CONF : configuration, instance);
            }
            return instance;
        } catch (ConfigurationException e) {
            // Configuration errors surface as an unchecked Error because getInstance declares no
            // checked exception.
            throw new ExceptionInInitializerError("Could not load configuration. Exiting.");
        }
    }

    private ClientConfigurationFactory() {}

    /**
     * Setter for current configuration name
     *
     * @param currentConfiguration name of the configuration
     */
    public static void setCurrentConfiguration(String currentConfiguration) {
        ClientConfigurationFactory.currentConfiguration = currentConfiguration;
    }

    private void loadClientConfigurationFactory(String configurationFileName) throws ConfigurationException {
        // An empty name or the default marker reads udp-search-conf.xml.
        if(StringUtils.isEmpty(configurationFileName) || DEFAULT_CONF.equals(configurationFileName)){
            configuration =  new ConfigurationReader().getConfiguration();
        }else{
            configuration =  new ConfigurationReader().getConfiguration(configurationFileName);
        }
        // Built before the checker and loaders, which all need the discovery URI or OAuth settings
        // from it.
        oauthConfiguration = new OAuthConfiguration(configuration);


        // Null when no TokenService section is configured, since the OAuth properties are then
        // empty.
        String uri = oauthConfiguration.getOAuthClientProperties().getProperty(ClientConstants.Configuration.Fields.SERVICE_URI);

        ServiceAvailabilityChecker discoveryAvailabilityChecker = new ServiceAvailabilityChecker(uri);
        ProviderFactory providerFactory = new ProviderFactory(oauthConfiguration);

        CapabilityLoader capabilityLoader = new CapabilityLoader(configuration, discoveryAvailabilityChecker, providerFactory);
        serviceUrlLoader = new ServiceUrlLoader(configuration, capabilityLoader);
    }

    /**
     * Loads configuration for an index client
     * @return index configuration
     * @throws ConfigurationException in case of any error related to the configuration
     */
    IndexConfiguration loadIndexClientConfiguration() throws ConfigurationException {
        // Double-checked locking; the volatile field makes a fully built configuration visible to
        // other threads.
        if (indexConfiguration == null) {
            synchronized (this) {
                if (indexConfiguration == null) {
                    indexConfiguration = new IndexConfiguration(configuration, serviceUrlLoader);
                }
            }
        }
        return indexConfiguration;
    }

    /**
     * Loads configuration for a query client
     * @return query configuration
     * @throws ConfigurationException in case of any error related to the configuration
     */
    QueryConfiguration loadQueryClientConfiguration() throws ConfigurationException {
        // Same lazy, once-only creation as the index configuration; a constructor failure leaves
        // the field null for a later retry.
        if (queryConfiguration == null) {
            synchronized (this) {
                if (queryConfiguration == null) {
                    queryConfiguration = new QueryConfiguration(configuration, serviceUrlLoader);
                }
            }
        }
        return queryConfiguration;
    }

    /**
     * Create a ClientConfiguration instance that gives information from the IndexClient configuration.
     * @return instance of ClientConfiguration with the information from IndexClient configuration section
     * @exception ConfigurationException in case of any exception
     */
    public ClientConfiguration getIndexClientConfiguration() throws ConfigurationException {
        return loadIndexClientConfiguration().getClientConfiguration();
    }

    /**
     * Creates a ServiceConfiguration instance that gives information from the IndexClient configuration.
     * @return instance of ServiceConfiguration with the information from IndexClient configuration section
     * @exception ConfigurationException in case of any exception
     */
    public ServiceConfiguration getIndexServiceConfiguration() throws ConfigurationException {
       return loadIndexClientConfiguration().getServiceConfiguration();
    }

    /**
     * Creates a ClientConfiguration instance that gives information from the QueryClient configuration.
     * @return instance of ClientConfiguration with the information from QueryClient configuration section
     * @exception ConfigurationException in case of any exception
     */
    public ClientConfiguration getQueryClientConfiguration() throws ConfigurationException {
        return loadQueryClientConfiguration().getClientConfiguration();
    }

    /**
     * Creates a ServiceConfiguration instance that gives information from the QueryClient configuration.
     * @return instance of ServiceConfiguration with the information from QueryClient configuration section
     * @exception ConfigurationException in case of any exception
     */
    public ServiceConfiguration getQueryServiceConfiguration() throws ConfigurationException {
        return loadQueryClientConfiguration().getServiceConfiguration();
    }

    /**
     * Getter for the OAuthConfiguration instance that gives information from the OAuth part of the client configuration
     *
     * @return instance of OAuthConfiguration
     */
    public OAuthConfiguration getOAuthConfiguration() {
        return oauthConfiguration;
    }
}
