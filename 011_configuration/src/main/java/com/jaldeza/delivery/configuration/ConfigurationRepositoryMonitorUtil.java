/*
 * Static helpers for the monitor: reading the storage configuration and its ConfigRepository
 * section, fetching the single capability for a resource, deciding reloads by comparing update
 * times, and formatting times for logs. Configuration failures become null or false with a log
 * entry; exceptions from the OData client call in loadCapabilityTickle pass through to the caller.
 */
package com.jaldeza.delivery.configuration;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.jaldeza.delivery.configuration.xml.XMLConfigurationReaderImpl;
import com.telmerex.odata.client.BasicODataClientQuery;
import com.telmerex.odata.client.ODataClient;
import com.telmerex.odata.client.ODataClientQuery;
import com.telmerex.odata.datalayer.model.Capability;
import com.telmerex.odata.delivery.configuration.CapabilityResolver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationRepositoryMonitorUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationRepositoryMonitorUtil.class);

    static final int MILLIS_IN_SECOND = 1000;
    /**
     * 60 * 1000 = 60000 ms.
     */
    static final int POLL_DURATION_DEFAULT = 60*MILLIS_IN_SECOND; // 60 Seconds

    private static final ConfigurationPath CONFIG_REPO_PATH = new XPathConfigurationPath("/ConfigRepository");

    /**
     * Formats in the JVM's default time zone; used only for log messages.
     */
    private static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final CapabilityResolver CAPABILITY_RESOLVER = new CapabilityResolver();

    /**
     * Returns null without reading anything when the name is null or empty, and also returns null
     * when reading fails.
     */
    static Configuration readStorageConfig(final String storageConfigFileName) {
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
     * A missing /ConfigRepository section shows up as a ConfigurationException and becomes null.
     * It is logged at info level because the section is optional.
     */
    static Configuration getConfigRepoConfig(final Configuration storageConfig) {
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
     * Reloads only when the capability's time is later than the cached time: cached 1700 and
     * capability 1800 give true, while equal times give false. A cached resource without a time
     * reloads whenever the capability has one. A capability without a time never triggers a
     * reload.
     */
    static boolean shouldReload(final ConfigurationResource cachedResource, final Capability capability) {
        if (cachedResource != null && capability != null) {
            Date resourceLastUpdate = cachedResource.getLastUpdate();
            if (resourceLastUpdate == null) {
                LOG.error("No last update time in cached resource '{}'. Reload to recover", cachedResource.getName());
                return capability.getLastUpdateTime() != null;
            } else {
                Long capabilityLastUpdate = capability.getLastUpdateTime();
                if (capabilityLastUpdate != null) {
                    long resourceLastUpdateValue = resourceLastUpdate.getTime();
                    long capabilityLastUpdateValue = capabilityLastUpdate.longValue();
                    LOG.debug("Last update time in cached configuration resource = '{}'", formatDate(resourceLastUpdateValue));
                    LOG.debug("Last update time in capability = '{}'", formatDate(capabilityLastUpdateValue));
                    return resourceLastUpdateValue < capabilityLastUpdateValue;
                } else {
                    LOG.error("No last update time in capability of type '{}'", capability.getClass().getName());
                    return false;
                }
            }
        } else {
            LOG.warn("Either no cached configuration resource or capability (tickle) provided");
            return false;
        }
    }

    /**
     * Unknown resource names resolve to no type and return null. The query must return exactly one
     * entity, and zero or several entities also give null.
     */
    static Capability loadCapabilityTickle(ODataClient oDataClient, String resourceName) {
        Class<?> capabilityType = CAPABILITY_RESOLVER.resolveByResourceName(resourceName);
        if (capabilityType != null) {
            ODataClientQuery oDataCapabilityQuery =
                    new BasicODataClientQuery.Builder().withEntityType(capabilityType).build();
            List<?> entities = oDataClient.getEntities(oDataCapabilityQuery);
            if (entities != null && entities.size() == 1) {
                return (Capability) Iterables.getOnlyElement(entities);
            } else {
                LOG.warn("Either no capability or more than one found for resource name '{}'. Skipped", resourceName);
            }
        }
        return null;
    }

    static String formatDate(long millis) {
        return DATE_FORMATTER.format(new Date(millis));
    }

    /**
     * Integer division truncates, so 1500 ms gives 1.
     */
    static long millisToSeconds(final long millis) {
        return millis / ConfigurationRepositoryMonitorUtil.MILLIS_IN_SECOND;
    }
}
