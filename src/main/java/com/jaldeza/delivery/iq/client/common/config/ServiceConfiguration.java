package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common configuration class to store options that are related to the DI services like Query/Index services.
 */
public class ServiceConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceConfiguration.class);

    private final Configuration rootConfiguration;
    private final Map<String, Object> serviceProperties;
    private final ServiceType serviceType;

    /**
     * Constructs a new Service properties
     *
     * @param rootConfiguration a root configuration
     * @param clientConfiguration a client's configuration
     * @param serviceUrlLoader an instance of the ServiceUrlLoader's class
     * @param serviceType a type of service
     * @throws ConfigurationException if the discovery configuration has invalid information.
     */
    ServiceConfiguration(Configuration rootConfiguration, ClientConfiguration clientConfiguration, ServiceUrlLoader serviceUrlLoader, ServiceType serviceType) throws ConfigurationException {

        ConfigurationUtils.requireNonNull(rootConfiguration, "Root configuration should not be null.");
        ConfigurationUtils.requireNonNull(clientConfiguration, "Client configuration should not be null.");
        ConfigurationUtils.requireNonNull(serviceType, "ServiceType should not be null.");

        this.rootConfiguration = rootConfiguration;
        this.serviceProperties = new HashMap<>();
        this.serviceType = serviceType;

        // The index name is read for every client, including embedded ones. It is stored under a
        // key prefixed by the service type, e.g. "QueryService.IndexName".
        readDefaultIndexConfig();
        // An embedded client skips URL loading, so serviceUrlLoader may be null here.
        // getServiceLocations then returns null, since the ServiceUri key is never set.
        if (!clientConfiguration.isClientEmbedded()) {
            ConfigurationUtils.requireNonNull(serviceUrlLoader, "URL loader should not be null.");
            List<String> serviceLocations = serviceUrlLoader.getServiceLocations(serviceType);
            setServiceLocations(serviceLocations);
        }
    }

    /**
     * Return the index name
     *
     * @return the index name
     */
    public String getIndexName() {
        if (serviceProperties.containsKey(createServiceKey("IndexName"))) {
            return (String) serviceProperties.get(createServiceKey("IndexName"));
        }
        // Used when the DefaultIndex section is absent, because then no IndexName key is stored.
        return "udp-index";
    }

    /**
     * Return a list of service locations.
     *
     * @return a list.
     */
    public List<String> getServiceLocations() {
        // Null when locations were never set, e.g. for an embedded client.
        return (List<String>) serviceProperties.get(createServiceKey("ServiceUri"));
    }

    /**
     * Set a list of service URIs.
     *
     * @param indexUrls a list of service URIs.
     */
    public void setServiceLocations(List<String> indexUrls) {
        serviceProperties.remove(createServiceKey("ServiceUri"));
        // The caller's list is stored by reference, so later changes to it show through here.
        serviceProperties.put(createServiceKey("ServiceUri"), indexUrls);
    }

    /**
     * Returns a first location from the service URL
     * @return location
     */
    public String getFirstServiceLocation() {
        List<String> locations = (List<String>) serviceProperties.get(createServiceKey("ServiceUri"));
        // Both a missing list and an empty list give null, so callers cannot tell them apart.
        if (locations != null && !locations.isEmpty()) {
            return locations.get(0);
        }
        return null;
    }

    ServiceType getServiceType() {
        return serviceType;
    }

    String createServiceKey(String elem) {
        // For QUERY and "ServiceUri" this gives "QueryService.ServiceUri".
        return this.serviceType.getConfigName() + "." + elem;
    }

    /**
     * Read the default index details from the configuration
     *
     * @throws ConfigurationException if IndexName value is absent
     */
    private void readDefaultIndexConfig() throws ConfigurationException {
        Configuration defaultIndexConfigHolder = rootConfiguration.getConfiguration("DefaultIndex");
        // The section is optional. Without it, getIndexName falls back to its built-in name.
        if (defaultIndexConfigHolder == null) {
            LOG.info("No Default Index configuration found.");
            return;
        }
        // Once the section exists, IndexName is required, and this throws if it is missing.
        ConfigurationUtils.assertConfigurationAttribute(defaultIndexConfigHolder, "IndexName");
        serviceProperties.put(createServiceKey("IndexName"), defaultIndexConfigHolder.getValue("IndexName").asString());
    }
}
