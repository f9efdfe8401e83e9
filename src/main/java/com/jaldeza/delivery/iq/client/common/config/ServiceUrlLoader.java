package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.web.client.impl.util.ClientsUtil;
import com.jaldeza.web.discovery.datalayer.model.Capability;
import com.telmerex.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class to load service's urls.
 */
class ServiceUrlLoader {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceUrlLoader.class);

    private final CapabilityLoader capabilityLoader;
    private final Configuration configuration;

    /**
     * Creates a new instance of the loader.
     *
     * @param rootConfiguration an instance of the configuration.
     * @param capabilityLoader  an instance of CapabilityLoader.
     */
    ServiceUrlLoader(Configuration rootConfiguration, CapabilityLoader capabilityLoader) throws ConfigurationException {
        ConfigurationUtils.requireNonNull(rootConfiguration, "Root configuration should not be null.");
        ConfigurationUtils.requireNonNull(capabilityLoader, "CapabilityLoader should be not null.");
        this.configuration = rootConfiguration;
        this.capabilityLoader = capabilityLoader;
    }

    /**
     * Gets a list of service locations.
     *
     * @param serviceType a type of the service to search urls.
     * @return a list of service locations
     * @throws ConfigurationException if the service locations can not be loaded.
     */
    List<String> getServiceLocations(ServiceType serviceType) throws ConfigurationException {
        // A discovery capability takes precedence. The ServiceUri from configuration is used only
        // when discovery returns none.
        String rawURL = loadRawURL(serviceType);
        // rawURL is null when neither source has a value, and that yields an empty list.
        String[] urls = parseURL(rawURL);

        List<String> result = new ArrayList<>();
        for (String url : urls) {
            // createURL returns null for an empty segment, so "a,,b" puts a null between the two
            // URLs.
            result.add(createURL(url, serviceType));
        }
        return result;
    }

    /**
     * Returns a raw URL string.
     *
     * @param serviceType the service type
     * @return the URL as string
     * @throws ConfigurationException if the URL can not be read from the capability or the configuration
     */
    private String loadRawURL(ServiceType serviceType) throws ConfigurationException {

        // An empty Optional becomes null, which selects the configuration fallback below.
        Capability capability = capabilityLoader.getCapabilityFromDiscoveryService(serviceType.getCapabilityClass())
                .orElse(null);
        if (capability != null) {
            return serviceType.getRawUrl(capability);
        }

        return getServiceUrlFromConfig(serviceType);
    }

    /**
     * Get a configuration URL if it is provided.
     *
     * @param serviceType the service type
     * @return string with an URL
     * @throws ConfigurationException if the ServiceUri attribute is missing
     */
    private String getServiceUrlFromConfig(ServiceType serviceType) throws ConfigurationException {
        Configuration serviceConfiguration = configuration.getConfiguration(serviceType.getConfigName());
        if (serviceConfiguration == null) {
            LOG.info("No " + serviceType.getConfigName() + " configuration found.");
            // Null here makes parseURL return no URLs rather than fail.
            return null;
        }
        // Once the section exists, ServiceUri is mandatory.
        ConfigurationUtils.assertConfigurationAttribute(serviceConfiguration, "ServiceUri");
        return serviceConfiguration.getValue("ServiceUri").asString().toString();
    }

    /**
     * Parse a comma separated raw url.
     *
     * @param rawURL the raw url
     * @return the separate urls, empty if the raw url is empty
     */
    private static String[] parseURL(String rawURL) {
        if (StringUtils.isEmpty(rawURL)) {
            return new String[0];
        }

        String[] urls;
        if (rawURL.contains(",")) {
            // String.split drops trailing empty strings, so "a,b," gives two entries. Segments are
            // not trimmed.
            urls = rawURL.split(",");
        } else {
            urls = new String[]{rawURL};
        }
        return urls;
    }

    /**
     * Create valid URL
     *
     * @param rawURL      the base URL
     * @param serviceType the service
     * @return an URL as string
     */
    private String createURL(String rawURL, ServiceType serviceType) throws ConfigurationException {
        if (StringUtils.isEmpty(rawURL)) {
            return null;
        }
        try {
            String baseServiceURI = serviceType.getBaseServiceURI();
            String serviceURI = serviceType.getServiceURI();
            if (rawURL.endsWith(serviceURI)) {
                return new URL(rawURL).toString();
            } else if (rawURL.endsWith(baseServiceURI)) {
                return new URL(ClientsUtil.makeEndWithoutSlash(StringUtils.replace(rawURL, baseServiceURI, serviceURI))).toString();
            } else {
                // A URL ending in neither suffix is rejected, and that includes one with a
                // trailing slash.
                throw new ConfigurationException(serviceType.getConfigName() + " URI is invalid.");
            }
        } catch (MalformedURLException e) {
            throw new ConfigurationException("URI is invalid.", e);
        }
    }
}
