package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.Value;
import com.jaldeza.delivery.iq.api.common.Provider;
import com.jaldeza.delivery.iq.client.common.ClientConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.jaldeza.delivery.iq.client.common.config.ConfigurationUtils.DEFAULT_KEY_SEPARATOR;
import static com.jaldeza.delivery.iq.client.common.config.ConfigurationUtils.requireNonNull;

/**
 * Generic configuration for the current client. This class can provide general
 * information about the client. Like provider type, client type, timeout values etc.
 * There is a generic ClientType which indicates what type of client (query, index).
 */
public class ClientConfiguration {
    /**
     * Settings for one client type; timeouts come from the configuration root, class, embedded
     * flag and provider from the client's own section.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ClientConfiguration.class);

    /**
     * Keys are either plain connection field names or prefixed client keys such as
     * "QueryClient.Class".
     */
    private final Map<String, Object> clientProperties;
    private final Configuration rootConfiguration;
    private final ClientType clientType;

    /**
     * Instantiates a new generic client configuration.
     *
     * @param rootConfiguration root configuration file from where the information will be read
     * @param clientType client type, index or query
     * @throws ConfigurationException in case of any error related to the configuration
     */
    ClientConfiguration(Configuration rootConfiguration, ClientType clientType) throws ConfigurationException {
        // Connection settings are read first; readClientConfig throws if the client section or its
        // Class is missing.
        requireNonNull(rootConfiguration, "Root configuration should not be null.");
        requireNonNull(clientType, "ClientType should not be null.");
        this.rootConfiguration = rootConfiguration;
        this.clientType = clientType;

        clientProperties = new HashMap<>();

        readConnectionConfig();

        readClientConfig();
    }

    /**
     * Getter for connect timeout (in milliseconds).
     * If no value specified, {@link ClientConstants.Configuration.Defaults#DEFAULT_CONNECT_TIMEOUT} will be used
     *
     * @return timeout value in milliseconds
     */
    public int getConnectTimeout() {
        if (clientProperties.containsKey(ClientConstants.Configuration.Fields.CONNECTION_TIMEOUT)) {
            // Stored as Integer by readConnectionConfig, so the cast holds whenever the key
            // exists.
            return (int) clientProperties.get(ClientConstants.Configuration.Fields.CONNECTION_TIMEOUT);
        }
        return ClientConstants.Configuration.Defaults.DEFAULT_CONNECT_TIMEOUT;
    }

    /**
     * Getter for read timeout (in milliseconds).
     * If no value specified, {@link ClientConstants.Configuration.Defaults#DEFAULT_READ_TIMEOUT} will be used
     *
     * @return timeout value in milliseconds
     */
    public int getReadTimeout() {
        if (clientProperties.containsKey(ClientConstants.Configuration.Fields.READ_TIMEOUT)) {
            return (int) clientProperties.get(ClientConstants.Configuration.Fields.READ_TIMEOUT);
        }
        return ClientConstants.Configuration.Defaults.DEFAULT_READ_TIMEOUT;
    }

    /**
     * Getter for write timeout (in milliseconds).
     * If no value specified, {@link ClientConstants.Configuration.Defaults#DEFAULT_WRITE_TIMEOUT} will be used
     *
     * @return timeout value in milliseconds
     */
    public int getWriteTimeout() {
        if (clientProperties.containsKey(ClientConstants.Configuration.Fields.WRITE_TIMEOUT)) {
            return (int) clientProperties.get(ClientConstants.Configuration.Fields.WRITE_TIMEOUT);
        }
        return ClientConstants.Configuration.Defaults.DEFAULT_WRITE_TIMEOUT;
    }

    /**
     * Getter for max idle connections setting
     *
     * @return max number of idle connections
     */
    public int getMaxIdleConnections() {
        if (clientProperties.containsKey(ClientConstants.Configuration.Fields.MAX_IDLE_CONNECTIONS)) {
            return (int) clientProperties.get(ClientConstants.Configuration.Fields.MAX_IDLE_CONNECTIONS);
        }
        return ClientConstants.Configuration.Defaults.DEFAULT_MAX_IDLE_CONNECTIONS;
    }

    /**
     * Getter for client class.
     * @return fully qualified name of the client
     */
    public String getClientClass() {
        // Never null after construction, since readClientConfig requires a Class value.
        return (String)clientProperties.get(createClientKey(ClientConstants.Configuration.Fields.CLIENT_CLASS));
    }

    /**
     * Public setter for client class
     *
     * @param clientClass fully qualified name of the client class
     */
    public void setClientClass(String clientClass) {
        // Uses the same key that getClientClass reads.
        this.clientProperties.remove(createClientKey(ClientConstants.Configuration.Fields.CLIENT_CLASS));
        this.clientProperties.put(createClientKey(ClientConstants.Configuration.Fields.CLIENT_CLASS), clientClass);
    }

    /**
     * Getter for client provider type
     * @return client provider
     */
    public Provider getProviderType() {
        // Null when the provider section is absent, which falls back to the default provider.
        Provider type = (Provider)clientProperties.get(createClientKey(clientType.getProviderConfigName(), ClientConstants.Configuration.Fields.TYPE));

        return type != null ? type : ClientConstants.Configuration.Defaults.DEFAULT_PROVIDER;
    }

    /**
     * Getter for provider properties in case some should be used during client init
     * @return properties object for later use
     */
    public Properties getProviderProperties() {
        // Null when the provider section is absent; an empty Properties when only the Properties
        // element is missing.
        return (Properties)clientProperties.get(createClientKey(clientType.getProviderConfigName(), ClientConstants.Configuration.Fields.PROPERTIES));
    }

    /**
     * Getter for embedded setting of the client
     *
     * @return true if the client is embedded, otherwise false
     */
    public boolean isClientEmbedded() {
        // Always set during construction, defaulting to false, so the unboxing does not see null.
        return (boolean)clientProperties.get(createClientKey(ClientConstants.Configuration.Fields.CLIENT_EMBEDDED));
    }

    ClientType getClientType() {
        return clientType;
    }

    /**
     * Concatenates a client type to the given elements with point character. e.g. QueryClient.ClientName
     * @param elems key elements
     * @return compound key
     */
    String createClientKey(String... elems) {
        // Example: for QUERY, createClientKey("QueryProvider", "Type") gives
        // "QueryClient.QueryProvider.Type".
        return clientType.getConfigName() + DEFAULT_KEY_SEPARATOR + createKey(elems);
    }

    /**
     * Merges the parameters into one compound key
     * @param elems key elements
     * @return compound key
     */
    String createKey(String... elems) {
        switch (elems.length) {
            case 0:
                // An empty key is rejected rather than producing a bare prefix.
                throw new IllegalArgumentException("Method needs at least one element.");
            case 1:
                return elems[0];
            default:
                return Stream.of(elems).collect(Collectors.joining("."));
        }
    }

    private void readConnectionConfig() throws ConfigurationException {
        String[] connectionProperties = new String[] {
                ClientConstants.Configuration.Fields.CONNECTION_TIMEOUT,
                ClientConstants.Configuration.Fields.READ_TIMEOUT,
                ClientConstants.Configuration.Fields.WRITE_TIMEOUT,
                ClientConstants.Configuration.Fields.MAX_IDLE_CONNECTIONS
        };

        for (String property : connectionProperties) {
            // Absent and explicitly null values are both skipped, leaving the getters on their
            // defaults.
            if (rootConfiguration.hasValue(property) && !rootConfiguration.getValue(property).isNull()) {
                // A value outside int range keeps only its low 32 bits.
                clientProperties.put(property, rootConfiguration.getValue(property).asBigInteger().intValue());
            }
        }
    }

    private void readClientConfig() throws ConfigurationException {
        Configuration queryClientConfig = rootConfiguration.getConfiguration(clientType.getConfigName());
        if (queryClientConfig == null) {
            throw new ConfigurationException("No " + clientType.getConfigName() + " set in the client configuration.");
        }

        if (!queryClientConfig.hasValue(ClientConstants.Configuration.Fields.CLIENT_CLASS)) {
            throw new ConfigurationException("No " + clientType.getConfigName() + " class set in the client configuration.");
        }

        Value className = queryClientConfig.getValue(ClientConstants.Configuration.Fields.CLIENT_CLASS);
        requireNonNull(className, "Class name is empty.");

        clientProperties.put(createClientKey(ClientConstants.Configuration.Fields.CLIENT_CLASS) , className.asString());

        Value embedded = queryClientConfig.getValue(ClientConstants.Configuration.Fields.CLIENT_EMBEDDED);
        clientProperties.put(createClientKey(ClientConstants.Configuration.Fields.CLIENT_EMBEDDED),
                             embedded!= null ? embedded.asBoolean() : false);

        initClientProperties(queryClientConfig);
    }

    private void initClientProperties(Configuration clientConfig) throws ConfigurationException {
        Configuration providerConfig = clientConfig.getConfiguration(clientType.getProviderConfigName());
        // A missing provider section is allowed; type and properties stay unset.
        if (providerConfig == null) {
            LOG.debug("Provider configuration not found");
            return;
        }

        Value typeValue = providerConfig.getValue(ClientConstants.Configuration.Fields.TYPE);
        requireNonNull(typeValue, "Missing type for " + clientType.getProviderConfigName());
        Provider provider;
        try {
            // Provider.of signals an unknown name with IllegalArgumentException, which is turned
            // into a ConfigurationException here.
            provider = Provider.of(typeValue.asString());
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("Unknown type for " + clientType.getProviderConfigName() + ". Given:" + typeValue.asString());
        }

        clientProperties.put(createClientKey(clientType.getProviderConfigName(), ClientConstants.Configuration.Fields.TYPE) , provider);

        Properties properties = new Properties();
        Configuration propertiesConfig = providerConfig.getConfiguration(ClientConstants.Configuration.Fields.PROPERTIES);

        if (propertiesConfig == null) {
            LOG.warn("Provider properties not found");
            clientProperties.put(createClientKey(clientType.getProviderConfigName(), ClientConstants.Configuration.Fields.PROPERTIES), properties);
            return;
        }

        List<Configuration> propertiesList = propertiesConfig.getConfigurations();

        // Only children named Property count; each needs both Name and Value, and a bad one is
        // logged and skipped without stopping the rest.
        propertiesList.stream()
                .filter(property -> ClientConstants.Configuration.Fields.PROPERTY.equals(property.getName()))
                .forEach(property -> {
                    try {
                        if (property.hasValue(ClientConstants.Configuration.Fields.NAME) && property.hasValue(ClientConstants.Configuration.Fields.VALUE)) {
                            Value name = property.getValue(ClientConstants.Configuration.Fields.NAME);
                            Value value = property.getValue(ClientConstants.Configuration.Fields.VALUE);
                            // A repeated Name keeps the last Value.
                            properties.setProperty(name.asString(), value.asString());
                        } else {
                            LOG.warn("Property does not have name or value field. Property:" + property);
                        }
                    } catch (ConfigurationException e) {
                        LOG.warn("Can not parse property item. Property:" + property);
                    }
                });
        clientProperties.put(createClientKey(clientType.getProviderConfigName(), ClientConstants.Configuration.Fields.PROPERTIES), properties);
    }
}
