/*
 * Polls a remote OData configuration service on a background thread and passes changed
 * configuration resources to registered observers. Setup reads a storage configuration file and
 * takes the service URI, poll interval, cache settings and optional proxy from its
 * ConfigRepository section, then builds the OData client. The monitor thread starts only when all
 * of that succeeds. On each cycle the thread takes the resource names from the capability resolver
 * and fetches one capability per name. When that capability's last update time is newer than the
 * cached copy, or nothing is cached, it loads the resource, stores it in the cache and notifies
 * observers. Stopping interrupts the thread, and the loop ends when that interrupt reaches the
 * sleep between cycles.
 */
package com.jaldeza.delivery.configuration;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.telmerex.odata.client.BasicODataClientComponentsProvider;
import com.telmerex.odata.client.ODataClient;
import com.telmerex.odata.client.exception.ODataClientRuntimeException;
import com.telmerex.odata.datalayer.model.Capability;
import com.telmerex.odata.datalayer.model.ContentKeyValuePair;
import com.telmerex.odata.datalayer.model.ContentServiceCapability;
import com.telmerex.odata.datalayer.model.DeployerCapability;
import com.telmerex.odata.datalayer.model.DeployerKeyValuePair;
import com.telmerex.odata.datalayer.model.KeyValuePair;
import com.telmerex.odata.datalayer.model.PreviewWebKeyValuePair;
import com.telmerex.odata.datalayer.model.PreviewWebServiceCapability;
import com.telmerex.odata.datalayer.model.WebCapability;
import com.telmerex.odata.datalayer.model.WebKeyValuePair;
import com.telmerex.odata.delivery.configuration.CapabilityResolver;
import com.telmerex.odata.delivery.configuration.ClientPropertiesBuilder;
import com.telmerex.odata.delivery.configuration.ODataClientFactory;
import com.telmerex.odata.delivery.configuration.ODataClientFactoryImpl;
import com.telmerex.odata.delivery.configuration.ODataConfigurationProvider;
import com.telmerex.odata.delivery.configuration.ODataResourceDescriptor;
import com.telmerex.odata.delivery.configuration.TelmerexConfigurationResource;
import com.telmerex.odata.delivery.configuration.cache.CacheProvider;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.cache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationRepositoryMonitor extends Observable {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationRepositoryMonitor.class);
    private static final String STORAGE_CONF = "cd_storage_conf.xml";

    /**
     * Class names of the entity types handed to the OData client components provider in
     * setupODataClient, covering the capability types and the key-value pair types.
     */
    private static final List<String> EDM_ENTITIES =
            Lists.newArrayList(PreviewWebServiceCapability.class.getName(), ContentServiceCapability.class.getName(),
                    DeployerCapability.class.getName(), WebCapability.class.getName(), KeyValuePair.class.getName(),
                    WebKeyValuePair.class.getName(), DeployerKeyValuePair.class.getName(),
                    PreviewWebKeyValuePair.class.getName(), ContentKeyValuePair.class.getName());

    /**
     * stop waits at most this long for the thread and then returns, even if the thread is still
     * running.
     */
    private static final long WAIT_THREAD_DIE = 5000; // 5000 milliseconds, 5 seconds
    private static final String CONFIG_VALUE_SERVICE_URI = "ServiceUri";
    private static final String CONFIG_VALUE_POLL_DURATION = "ServiceMonitorPollDuration";
    private static final String CONFIG_VALUE_PROXY_HOST = "ServiceProxyHostName";
    private static final String CONFIG_VALUE_PROXY_PORT = "ServiceProxyPort";

    /**
     * Set only at the end of a successful setUp; the monitor thread uses it to build each resource
     * descriptor.
     */
    private String storageConfigFileName;

    private String serviceUri;
    /**
     * Held in milliseconds; it keeps this default unless the configuration supplies a value in
     * seconds.
     */
    private long pollInterval = ConfigurationRepositoryMonitorUtil.POLL_DURATION_DEFAULT;
    private final ODataClientFactory clientFactory;
    private final CapabilityResolver capabilityResolver;
    private ODataClient oDataClient;
    private final CacheProvider cacheProvider;
    private Cache<Serializable, ConfigurationResource> configResourceCache;

    /**
     * Null until the first successful start. stop does not clear it, so start creates at most one
     * thread per instance.
     */
    private Thread monitor;

    private String proxyHost;
    /**
     * Stays 0 when no port is configured; it is only passed to the client when proxyHost is
     * non-empty.
     */
    private int proxyPort;

    /**
     * Creates the collaborators directly; no connection or thread exists until start succeeds.
     */
    public ConfigurationRepositoryMonitor() {
        clientFactory = new ODataClientFactoryImpl();
        capabilityResolver = new CapabilityResolver();
        cacheProvider = new CacheProvider();
    }

    /**
     * Runs after the container builds the bean and starts from the fixed storage file name.
     * Failures inside setUp are logged there and only leave the monitor not running.
     */
    @PostConstruct
    public void initialize() {
        try {
            if (!isAlive()) {
                start(STORAGE_CONF);
            } else {
                LOG.info("Configuration Repository Monitor already started");
            }
        } catch (ConfigurationException e) {
            LOG.info("Configuration Repository not configured in '{}'", STORAGE_CONF);
        }
    }

    /**
     * An InterruptedException here comes from the join in stop, when the calling thread itself is
     * interrupted.
     */
    @PreDestroy
    public void cleanUp() {
        try {
            stop();
        } catch (InterruptedException e) {
            LOG.info("Configuration Repository Monitor was already stopped");
        }
    }

    /**
     * setUp runs before the monitor check, so a second call re-reads the settings and rebuilds the
     * client even while the thread is already running.
     */
    public void start(final String storageConfigFileName) throws ConfigurationException {
        if (setUp(storageConfigFileName)) {
            if (monitor == null) {
                monitor = new Monitor();
                monitor.start();
                LOG.info("Configuration Repository Monitor configured and started");
            } else {
                LOG.warn("Configuration Repository Monitor already started");
            }
        }
    }

    /**
     * Returns true only when the file is read, the ConfigRepository section exists and ServiceUri
     * is present. Fields set before a failure keep their new values.
     */
    private boolean setUp(final String storageConfigFileName) {

        LOG.info("Configuration Repository Monitor setting up. Getting settings from '{}'", storageConfigFileName);

        final Configuration storageConfig = ConfigurationRepositoryMonitorUtil.readStorageConfig(storageConfigFileName);

        if (storageConfig != null) {

            final Configuration configRepoConfig = ConfigurationRepositoryMonitorUtil.getConfigRepoConfig(storageConfig);

            if (configRepoConfig != null) {
                try {
                    Value configValueServiceUri = configRepoConfig.getValue(CONFIG_VALUE_SERVICE_URI);
                    if (configValueServiceUri != null) {
                        serviceUri = configValueServiceUri.asString();
                    } else {
                        LOG.error("Service URI not configured in '{}'", storageConfigFileName);
                        return false;
                    }
                    // setupProxy must run before setupODataClient, because the client properties
                    // read proxyHost and proxyPort.
                    setupPollInterval(configRepoConfig);
                    setupCache(configRepoConfig);
                    setupProxy(configRepoConfig, storageConfigFileName);
                    setupODataClient();
                    this.storageConfigFileName = storageConfigFileName;
                    return true;
                } catch (ConfigurationException e) {
                    LOG.error("Not possible to read Service URI in '{}'", storageConfigFileName);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Interrupts the thread and then waits a bounded time for it. The thread only notices the
     * interrupt when it reaches its sleep.
     */
    public void stop() throws InterruptedException {
        if (monitor != null) {
            LOG.info("Stopping Configuration Repository Monitor...");
            monitor.interrupt();
            LOG.info("Configuration Repository Monitor interrupted, to die in {} seconds",
                    ConfigurationRepositoryMonitorUtil.millisToSeconds(WAIT_THREAD_DIE));
            monitor.join(WAIT_THREAD_DIE);
            LOG.info("Configuration Repository Monitor stopped");
        } else {
            LOG.warn("Configuration Repository Monitor already stopped");
        }
    }

    /**
     * False before any start and after the thread has finished its run method.
     */
    public boolean isAlive() {
        return monitor != null && monitor.isAlive();
    }

    /**
     * Proxy settings are added only for a non-empty host; the port is passed as is, 0 if none was
     * configured.
     */
    private void setupODataClient() {
        Properties clientProperties;
        if (!Strings.isNullOrEmpty(proxyHost)) {
            clientProperties = new ClientPropertiesBuilder().withServiceUri(serviceUri).withProxyHostName(proxyHost)
                    .withProxyPort(proxyPort).build();
        } else {
            clientProperties = new ClientPropertiesBuilder().withServiceUri(serviceUri).build();
        }
        oDataClient = clientFactory.create(new BasicODataClientComponentsProvider(EDM_ENTITIES, clientProperties));
    }

    /**
     * The configured value is in seconds, for example 30 becomes 30 * 1000 = 30000 ms. If it is
     * absent, the current value, by default 60000 ms, is kept.
     */
    private void setupPollInterval(final Configuration configRepoConfig) throws ConfigurationException {
        Value configValuePollInterval = configRepoConfig.getValue(CONFIG_VALUE_POLL_DURATION);
        if (configValuePollInterval != null) {
            pollInterval = configValuePollInterval.asLong() * ConfigurationRepositoryMonitorUtil.MILLIS_IN_SECOND;
        } else {
            LOG.info("Polling interval not configured. Using default '{}'", ConfigurationRepositoryMonitorUtil.millisToSeconds(pollInterval));
        }
    }

    /**
     * An empty host value leaves proxyHost unchanged. A port outside the int range keeps only the
     * low 32 bits through intValue.
     */
    private void setupProxy(final Configuration configRepoConfig, final String storageConfigFileName) throws ConfigurationException {
        Value configValueProxyHost = configRepoConfig.getValue(CONFIG_VALUE_PROXY_HOST);
        if (configValueProxyHost != null) {
            String proxyHostValue = configValueProxyHost.asString();
            if (!Strings.isNullOrEmpty(proxyHostValue)) {
                proxyHost = proxyHostValue;
            } else {
                LOG.warn("Proxy host not properly configured. Check settings in '{}'", storageConfigFileName);
            }
        } else {
            LOG.info("Proxy host not configured");
        }
        Value configValueProxyPort = configRepoConfig.getValue(CONFIG_VALUE_PROXY_PORT);
        if (configValueProxyPort != null) {
            proxyPort = configValueProxyPort.asBigInteger().intValue();
        } else {
            LOG.info("Proxy port not configured");
        }
    }

    /**
     * Configures the cache provider from the ConfigRepository section's properties. The resulting
     * cache is keyed by resource name and holds the last loaded resource with its update time.
     */
    private void setupCache(final Configuration configRepoConfig) throws ConfigurationException {
        cacheProvider.configure(new ClientPropertiesBuilder(configRepoConfig).build(), false);
        configResourceCache = cacheProvider.provideCacheForClass(Serializable.class,
                ConfigurationResource.class);
    }

    /**
     * Runs on its own thread and reads the outer instance's fields, including the client, cache
     * and poll interval set by setUp.
     */
    private class Monitor extends Thread {

        /**
         * Written only by this thread: set at startup and cleared when the sleep is interrupted.
         */
        private boolean isRunning;

        @Override
        public void run() {

            LOG.info("Configuration Repository Monitor running");

            isRunning = true;

            // An ODataClientRuntimeException on any resource skips the remaining resources of that
            // cycle, but the loop still sleeps and retries.
            while (isRunning) {
                try {
                    for (String resourceName : capabilityResolver.getResourceNames()) {
                        monitorResource(resourceName);
                    }
                } catch (ODataClientRuntimeException e) {
                    LOG.error("Service not reachable. Check service at '{}' is up and running'", serviceUri, e);
                }
                waitPollInterval();
            }
        }

        /**
         * Handles four cases. A missing capability is skipped. A cached resource is reloaded if
         * shouldReload says so. An uncached resource with a timestamp is loaded. An uncached
         * resource without a timestamp is only logged.
         */
        private void monitorResource(final String resourceName) {
            LOG.debug("Checking configuration resource '{}' at '{}'", resourceName,
                    ConfigurationRepositoryMonitorUtil.formatDate(System.currentTimeMillis()));

            Capability capability = ConfigurationRepositoryMonitorUtil.loadCapabilityTickle(oDataClient, resourceName);
            if (capability != null) {
                Long lastUpdateTime = capability.getLastUpdateTime();
                // The entry can disappear between containsKey and get; shouldReload then receives
                // null and returns false, so nothing reloads until a later cycle finds the key
                // missing.
                if (configResourceCache.containsKey(resourceName)) {
                    ConfigurationResource cachedConfigResource = configResourceCache.get(resourceName);
                    LOG.debug("Configuration resource '{}' retrieved from cache.", resourceName);
                    if (ConfigurationRepositoryMonitorUtil.shouldReload(cachedConfigResource, capability)) {
                        LOG.info("Reloading resource '{}' and notifying observers", resourceName);
                        // lastUpdateTime is non-null here, because shouldReload only returns true
                        // when the capability's time is present; it is unboxed into the long
                        // parameter.
                        loadResourceAndNotify(resourceName, lastUpdateTime);
                    }
                } else {
                    if (lastUpdateTime != null) {
                        LOG.info("Cache empty or flushed for resource '{}'. Loading and notifying observers", resourceName);
                        loadResourceAndNotify(resourceName, lastUpdateTime);
                    } else {
                        LOG.error("No last update time available for capability '{}'", resourceName);
                    }
                }
            }
        }

        /**
         * The resource is stamped with the capability's update time rather than any time it
         * carries itself, so the next shouldReload compares like with like. For example,
         * capability 2000 stored as 2000 means an equal tickle of 2000 causes no reload.
         */
        private void loadResourceAndNotify(final String resourceName, final long lastUpdateTime) {
            try {
                LOG.debug("Loading resource '{}' with last update time '{}'", resourceName,
                        ConfigurationRepositoryMonitorUtil.formatDate(lastUpdateTime));
                ResourceDescriptor resourceDescriptor =
                        new ODataResourceDescriptor(storageConfigFileName, resourceName);
                ConfigurationProvider configurationProvider = new ODataConfigurationProvider();
                ConfigurationResource configResource = configurationProvider.provide(resourceDescriptor);
                if (configResource != null) {
                    TelmerexConfigurationResource resource = new TelmerexConfigurationResource.Builder()
                            .name(configResource.getName()).configuration(configResource.getConfiguration())
                            .lastUpdate(new Date(lastUpdateTime)).build();
                    LOG.debug("Updating cache for resource '{}', last update time '{}'",
                            resourceName, ConfigurationRepositoryMonitorUtil.formatDate(lastUpdateTime));
                    // The cache is updated before notifying, so observers that read the cache see
                    // the new value. Observers run synchronously on this thread.
                    configResourceCache.put(resourceName, resource);
                    // Observable.notifyObservers does nothing unless setChanged was called first.
                    setChanged();
                    notifyObservers(resource);
                } else {
                    LOG.error("Not possible to load configuration resource for resource name '{}'", resourceName);
                }
            } catch (ConfigurationException e) {
                LOG.error("An error occurred while trying to load the configuration resource '{}'", resourceName, e);
            }
        }

        /**
         * An interrupt during this sleep is the only path that ends the loop.
         */
        private void waitPollInterval() {
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                LOG.debug("Configuration Repository Monitor asked to stop");
                isRunning = false;
            }
        }
    }
}
