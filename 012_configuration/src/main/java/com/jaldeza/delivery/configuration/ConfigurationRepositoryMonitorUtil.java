/*
 * Static helpers for the configuration monitor. They read the storage configuration and its
 * `ConfigRepository` section, returning null instead of throwing. They decide whether a cached
 * resource is older than the service's capability, fetch the single capability entity for an area
 * through OData, and format times and durations for logging.
 */
package com.jaldeza.delivery.configuration;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.jaldeza.delivery.configuration.xml.XMLConfigurationReaderImpl;
import com.jaldeza.odata.client.BasicODataClientQuery;
import com.jaldeza.odata.client.api.ODataClient;
import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.web.discovery.datalayer.model.Capability;
import com.jaldeza.web.discovery.delivery.configuration.CapabilityResolver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationRepositoryMonitorUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationRepositoryMonitorUtil.class);

    static final int MILLIS_IN_SECOND = 1000;
    /**
     * 60 * 1000 = 60000 ms, the poll interval used when none is configured.
     */
    static final int POLL_DURATION_DEFAULT = MILLIS_IN_SECOND * 60;

    /**
     * Selects the `ConfigRepository` element at the root of the storage configuration.
     */
    private static final ConfigurationPath CONFIG_REPO_PATH =
            new XPathConfigurationPath("/ConfigRepository");

    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final CapabilityResolver CAPABILITY_RESOLVER = new CapabilityResolver();

    /**
     * Returns null when the name is null or empty or the file cannot be read; the caller treats
     * null as "not configured".
     */
    static Configuration readStorageConfig(String storageConfigFileName) {
        if (!Strings.isNullOrEmpty(storageConfigFileName)) {
            try {
                return new XMLConfigurationReaderImpl().readConfiguration(storageConfigFileName);
            } catch (ConfigurationException e) {
                LOG.error("Not possible to read Storage Configuration settings in '{}'", storageConfigFileName, e);
            }
        } else {
            LOG.error("Storage Configuration file not provided");
        }

        return null;
    }

    /**
     * Returns null when the storage configuration is null or has no `ConfigRepository` section.
     */
    static Configuration getConfigRepoConfig(Configuration storageConfig) {
        if (storageConfig != null) {
            try {
                return storageConfig.getConfiguration(CONFIG_REPO_PATH);
            } catch (ConfigurationException e) {
                LOG.info("Configuration Repository not configured");
            }
        } else {
            LOG.error("Storage Configuration not provided");
        }

        return null;
    }

    /**
     * Reloads only when the cached time is strictly older: cached 1000 and capability 2000 gives
     * true, while equal times give false. A cached resource without a time is reloaded whenever
     * the capability has one, and a capability without a time never triggers a reload.
     */
    static boolean shouldReload(ConfigurationResource cachedResource, Capability capability) {
        if (cachedResource != null && capability != null) {

            Date resourceLastUpdate = cachedResource.getLastUpdate();
            if (resourceLastUpdate == null) {
                LOG.error("No last update time in cached resource '{}'. Reload to recover", cachedResource.getName());
                return capability.getLastUpdateTime() != null;
            }

            Long capabilityLastUpdate = capability.getLastUpdateTime();
            if (capabilityLastUpdate == null) {
                LOG.warn("No last update time in capability of type '{}'", capability.getClass().getName());
                return false;
            }

            long resourceLastUpdateValue = resourceLastUpdate.getTime();
            long capabilityLastUpdateValue = capabilityLastUpdate;

            LOG.debug("Last update time in cached configuration resource = '{}'", formatDate(resourceLastUpdateValue));
            LOG.debug("Last update time in capability = '{}'", formatDate(capabilityLastUpdateValue));

            return resourceLastUpdateValue < capabilityLastUpdateValue;
        } else {
            LOG.debug("Either no cached configuration resource or capability provided");
        }

        return false;
    }

    /**
     * Maps the area name to a capability class and queries the service for entities of that type.
     * It returns the entity only when exactly one comes back; an unknown area, no result or
     * several results give null.
     */
    static Capability loadCapabilityTickle(Map<String, String> properties, ODataClient oDataClient,
                                           String resourceName) {
        Class<?> capabilityType = CAPABILITY_RESOLVER.resolveByResourceName(resourceName);
        if (capabilityType != null) {
            ODataClientQuery oDataCapabilityQuery = new BasicODataClientQuery.Builder()
                    .withEntityType(capabilityType).build();

            List<?> entities = oDataClient.getEntities(properties, oDataCapabilityQuery);
            if (entities != null && entities.size() == 1) {
                // The resolved type is expected to be a `Capability`, since the cast happens
                // without checking.
                return (Capability) Iterables.getOnlyElement(entities);
            } else {
                LOG.debug("Either no capability or more than one found for resource name '{}'. Skipped", resourceName);
            }
        }

        return null;
    }

    static String formatDate(long millis) {
        return dateFormatter.format(new Date(millis));
    }

    /**
     * Integer division, so 5000 gives 5 and 1500 gives 1.
     */
    static long millisToSeconds(long millis) {
        return millis / MILLIS_IN_SECOND;
    }
}
