/*
 * Polls a remote configuration service from a background thread and tells `Observable` observers
 * when a configuration resource has changed. On startup the worker thread calls `setUp`, which
 * reads the `ConfigRepository` section of the storage configuration file and, from it, sets the
 * poll interval, cache, proxy, optional OAuth token provider and OData client. It retries up to
 * five times before giving up. Once set up, each pass asks the service for the capability of every
 * monitored area and compares its last update time with the cached resource. It reloads the
 * resource, caches it and notifies observers when the service is newer or nothing is cached. All
 * fields set by `setUp` are written and read on the worker thread; `start`, `stop` and `isAlive`
 * are the only entry points used from outside it.
 */
package com.jaldeza.delivery.configuration;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.jaldeza.delivery.configuration.utils.ConfigurationPropertyUtils;
import com.jaldeza.odata.client.ClientPropertiesBuilder;
import com.jaldeza.odata.client.ODataClientFactoryImpl;
import com.jaldeza.odata.client.ODataV4ClientComponentsProvider;
import com.jaldeza.odata.client.URLConnectionRequestPropertiesBuilder;
import com.jaldeza.odata.client.api.ODataClient;
import com.jaldeza.odata.client.api.ODataClientFactory;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;
import com.jaldeza.web.client.cache.CacheProvider;
import com.jaldeza.web.client.cache.CacheProviderInitializer;
import com.jaldeza.web.client.configuration.CacheSecurityAwareClientPropertiesBuilder;
import com.jaldeza.web.client.impl.OAuthTokenProvider;
import com.jaldeza.web.discovery.datalayer.annotations.ConfigItem;
import com.jaldeza.web.discovery.datalayer.model.Capability;
import com.jaldeza.web.discovery.datalayer.model.ContentKeyValuePair;
import com.jaldeza.web.discovery.datalayer.model.ContentServiceCapability;
import com.jaldeza.web.discovery.datalayer.model.DeployerCapability;
import com.jaldeza.web.discovery.datalayer.model.DeployerKeyValuePair;
import com.jaldeza.web.discovery.datalayer.model.KeyValuePair;
import com.jaldeza.web.discovery.datalayer.model.PreviewWebKeyValuePair;
import com.jaldeza.web.discovery.datalayer.model.PreviewWebServiceCapability;
import com.jaldeza.web.discovery.datalayer.model.WebCapability;
import com.jaldeza.web.discovery.datalayer.model.WebKeyValuePair;
import com.jaldeza.web.discovery.delivery.configuration.ODataConfigurationProvider;
import com.jaldeza.web.discovery.delivery.configuration.ODataResourceDescriptor;
import com.jaldeza.web.discovery.delivery.configuration.TelmerexConfigurationResource;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
     * Entity class names handed to the OData client components provider so the client can map
     * responses for these capability and key/value types.
     */
    private static final List<String> EDM_ENTITIES = Lists.newArrayList(
            PreviewWebServiceCapability.class.getName(), ContentServiceCapability.class.getName(),
            DeployerCapability.class.getName(), WebCapability.class.getName(),
            KeyValuePair.class.getName(), WebKeyValuePair.class.getName(),
            DeployerKeyValuePair.class.getName(), PreviewWebKeyValuePair.class.getName(),
            ContentKeyValuePair.class.getName()
    );

    /**
     * Area names taken from the `ConfigItem` annotation of four capability classes, checked in
     * this order on every pass. Each class must carry `ConfigItem`, because `getAnnotation`
     * returns null otherwise and class initialization fails.
     */
    private static final List<String> MONITORED_RESOURCES = Lists.newArrayList(
            WebCapability.class.getAnnotation(ConfigItem.class).area(),
            ContentServiceCapability.class.getAnnotation(ConfigItem.class).area(),
            PreviewWebServiceCapability.class.getAnnotation(ConfigItem.class).area(),
            DeployerCapability.class.getAnnotation(ConfigItem.class).area()
    );

    /**
     * Longest time in milliseconds that `stop` waits for the worker thread to end; it is logged as
     * 5 seconds.
     */
    private static final long WAIT_THREAD_DIE = 5000;

    private static final String CONFIG_VALUE_SERVICE_URI = "ServiceUri";

    private static final String CONFIG_VALUE_POLL_DURATION = "ServiceMonitorPollDuration";

    private static final String CONFIG_VALUE_PROXY_HOST = "ServiceProxyHostName";
    private static final String CONFIG_VALUE_PROXY_PORT = "ServiceProxyPort";

    private static final String CONFIG_VALUE_CLIENT_ID = "ClientId";
    private static final String CONFIG_VALUE_CLIENT_SECRET = "ClientSecret";

    /**
     * Created once per monitor; `setupODataClient` uses it to build the client each time `setUp`
     * reaches that step.
     */
    private final ODataClientFactory clientFactory = new ODataClientFactoryImpl();

    private CacheProvider cacheProvider;
    /**
     * Keyed by resource area name; holds the last loaded resource together with its last update
     * time, which is what `shouldReload` compares against.
     */
    private Cache<Serializable, ConfigurationResource> configResourceCache;

    private ODataClient oDataClient;
    private OAuthTokenProvider oAuthTokenProvider;

    private String storageConfigFileName;

    private String serviceUri;

    /**
     * Milliseconds between passes, 60000 by default. It is also the wait between failed set-up
     * attempts, and `setupPollInterval` replaces it.
     */
    private long pollInterval = ConfigurationRepositoryMonitorUtil.POLL_DURATION_DEFAULT;

    /**
     * The single worker thread; it stays null until `start`, and `start` creates a thread only
     * while it is null.
     */
    private Thread monitor;

    private String proxyHost;
    /**
     * Stays 0 when no port is configured; it is only used when `proxyHost` is non-empty.
     */
    private int proxyPort;

    /**
     * Runs after the container builds the bean. Exceptions are logged and not rethrown, so a
     * missing or broken configuration never stops the application from starting.
     */
    @PostConstruct
    public void initialize() {
        try {
            if (!isAlive()) {
                start();
            } else {
                LOG.info("Configuration Repository Monitor already started");
            }
        } catch (ConfigurationException e) {
            LOG.info("Configuration Repository not configured in '{}'", STORAGE_CONF);
        } catch (Exception e) {
            LOG.debug("Error initializing ConfigurationRepositoryMonitor.", e);
        }
    }

    /**
     * Called on shutdown; an interrupt received while waiting for the worker is logged rather than
     * propagated.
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
     * Only launches the thread; reading configuration and building clients happen later on that
     * thread, so a bad configuration file does not make this method fail.
     */
    public void start() throws ConfigurationException {
        if (monitor != null) {
            LOG.debug("Configuration Repository Monitor already started.");
        } else {
            monitor = new Monitor();
            monitor.start();

            LOG.info("Configuration Repository Monitor started.");
        }
    }

    /**
     * Returns true only when the file was read, the `ConfigRepository` section exists,
     * `ServiceUri` is present and every setup step finished; any other outcome returns false so
     * the worker tries again.
     */
    private boolean setUp(String configFileName) {
        LOG.info("Configuration Repository Monitor setting up. Getting settings from '{}'", configFileName);
        Configuration storageConfig = ConfigurationRepositoryMonitorUtil.readStorageConfig(configFileName);
        if (storageConfig != null) {
            Configuration configRepoConfig = ConfigurationRepositoryMonitorUtil.getConfigRepoConfig(storageConfig);
            if (configRepoConfig != null) {
                try {
                    Value configValueServiceUri = configRepoConfig.getValue(CONFIG_VALUE_SERVICE_URI);
                    if (configValueServiceUri == null) {
                        LOG.debug("Service URI not configured in '{}'", configFileName);
                        return false;
                    }

                    // Must be set before `setupODataClient`, which builds the client from this
                    // field.
                    serviceUri = configValueServiceUri.asString();

                    setupPollInterval(configRepoConfig);
                    setupCache(configRepoConfig);
                    // The proxy has to be set up before the OData client, since `setupODataClient`
                    // reads `proxyHost` and `proxyPort`.
                    setupProxy(configRepoConfig, configFileName);
                    setupOAuth(configRepoConfig);
                    setupODataClient();

                    // Assigned only after every step succeeded; `loadResourceAndNotify` uses it to
                    // locate the same configuration when loading resources.
                    storageConfigFileName = configFileName;

                    return true;
                } catch (ConfigurationException e) {
                    LOG.debug("Not possible to read Service URI in '{}'", configFileName);
                    return false;
                } catch (Exception e) {
                    LOG.debug("Error initializing ConfigurationRepositoryMonitor.", e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * A token provider is built only when both `ClientId` and `ClientSecret` are present; with
     * either missing, `oAuthTokenProvider` stays null and `monitorResource` sends requests without
     * an access token.
     */
    private void setupOAuth(Configuration config) throws ConfigurationException {
        if (config.hasValue(CONFIG_VALUE_CLIENT_ID) && config.hasValue(CONFIG_VALUE_CLIENT_SECRET)) {
            LOG.trace("OAuth credentials found. Starting to initialize");
            Properties properties = new CacheSecurityAwareClientPropertiesBuilder()
                    .withServiceUri(config.getValue(CONFIG_VALUE_SERVICE_URI).asString())
                    .withClientId(config.getValue(CONFIG_VALUE_CLIENT_ID).asString())
                    .withClientSecret(config.getValue(CONFIG_VALUE_CLIENT_SECRET).asString()).build();
            oAuthTokenProvider = new OAuthTokenProvider(properties);
        } else {
            LOG.debug("No full OAuth credentials provided in configuration file");
        }
    }

    /**
     * Interrupting makes the worker leave its loop when the interrupt lands in `waitPollInterval`.
     * `join` returns after at most 5000 ms even if the thread is still running, and no exception
     * is raised in that case.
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
            LOG.debug("Configuration Repository Monitor already stopped");
        }
    }

    public boolean isAlive() {
        return monitor != null && monitor.isAlive();
    }

    /**
     * The proxy is applied only when a host is set, so a configured port without a host is
     * ignored.
     */
    private void setupODataClient() {
        ClientPropertiesBuilder propsBuilder = new ClientPropertiesBuilder().withServiceUri(serviceUri);
        if (!Strings.isNullOrEmpty(proxyHost)) {
            propsBuilder
                    .withProxyHostName(proxyHost)
                    .withProxyPort(proxyPort);
        }

        ODataV4ClientComponentsProvider oDataV4ClientComponentsProvider =
                new ODataV4ClientComponentsProvider(EDM_ENTITIES, propsBuilder.build());

        oDataClient = clientFactory.create(oDataV4ClientComponentsProvider);
    }

    private void setupPollInterval(Configuration configRepoConfig) throws ConfigurationException {
        Value configValuePollInterval = configRepoConfig.getValue(CONFIG_VALUE_POLL_DURATION);
        if (configValuePollInterval != null) {
            // The configured value is in seconds, for example 30 becomes 30 * 1000 = 30000 ms of
            // sleep per pass.
            pollInterval = configValuePollInterval.asLong() * ConfigurationRepositoryMonitorUtil.MILLIS_IN_SECOND;
        } else {
            LOG.info("Polling interval not configured. Using default '{}'",
                    ConfigurationRepositoryMonitorUtil.millisToSeconds(pollInterval));
        }
    }

    private void setupProxy(Configuration configRepoConfig,
                            String configFileName) throws ConfigurationException {
        Value configValueProxyHost = configRepoConfig.getValue(CONFIG_VALUE_PROXY_HOST);
        if (configValueProxyHost != null) {
            String proxyHostValue = configValueProxyHost.asString();
            // An empty host string leaves `proxyHost` as it was, so no proxy is used unless an
            // earlier attempt already set one.
            if (!Strings.isNullOrEmpty(proxyHostValue)) {
                proxyHost = proxyHostValue;
            } else {
                LOG.debug("Proxy host not properly configured. Check settings in '{}'", configFileName);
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

    private void setupCache(Configuration configRepoConfig) throws ConfigurationException {
        // Every value of the `ConfigRepository` section is converted to a string and passed as
        // client properties, so cache settings come from that same section.
        cacheProvider = CacheProviderInitializer.getCacheProvider(
                new ClientPropertiesBuilder(
                        (Map) ConfigurationPropertyUtils.getConfigurationAsStringValues(configRepoConfig.getValues()).get())
                        .build());

        configResourceCache = cacheProvider.provideCacheForClass(Serializable.class,
                ConfigurationResource.class);
    }

    /**
     * Worker loop with two states: before initialization each pass makes one `setUp` attempt;
     * after it, each pass checks all monitored resources. Every pass ends with a sleep of
     * `pollInterval`.
     */
    private class Monitor extends Thread {

        /**
         * With the default 60 s interval, attempts run at 0, 60, 120, 180 and 240 s, and the
         * thread gives up on the next pass at about 300 s.
         */
        private static final int MAX_RETRIES = 5;

        private boolean isRunning;
        private boolean isInitialized;
        private int initAttemptCount;

        @Override
        public void run() {
            LOG.info("Configuration Repository Monitor running");

            isRunning = true;
            while (isRunning) {
                if (isInitialized) {
                    try {
                        // An `ODataClientRuntimeException` from one resource ends the rest of this
                        // pass, so later resources wait until the next poll. Any other exception
                        // is rethrown and ends the thread.
                        MONITORED_RESOURCES.stream().forEach(this::monitorResource);
                    } catch (ODataClientRuntimeException e) {
                        LOG.debug("Unable to monitor resource at {} reason: {}", serviceUri, e.getMessage());
                    } catch (Exception e) {
                        LOG.debug("Configuration Repository Monitor stopping due to unexpected error", serviceUri, e);
                        throw e;
                    }
                } else {
                    if (initAttemptCount < MAX_RETRIES) {
                        initAttemptCount++;
                        LOG.debug("Monitor is not initialized. Attempt:{}", initAttemptCount);
                        isInitialized = setUp(STORAGE_CONF);
                    } else {
                        LOG.debug("Monitor could not be initialized even after {} attempts.", MAX_RETRIES);
                        // Leaving `isInitialized` false and clearing `isRunning` ends the loop
                        // after this pass's sleep, and monitoring stays off until a new monitor
                        // thread is created.
                        isRunning = false;
                    }
                }

                // Sleeping here is also where `stop` takes effect, since the interrupt is handled
                // in `waitPollInterval`.
                waitPollInterval();
            }
        }

        /**
         * Three cases: a cached resource is reloaded only if the service reports a newer time; a
         * missing cache entry is loaded when the service gives a time; without a time nothing
         * happens. A null capability means nothing was resolved for this area and the area is
         * skipped.
         */
        private void monitorResource(String resourceName) {
            LOG.debug("Checking configuration resource '{}' at '{}'",
                    resourceName, ConfigurationRepositoryMonitorUtil.formatDate(System.currentTimeMillis()));

            URLConnectionRequestPropertiesBuilder propertiesBuilder = new URLConnectionRequestPropertiesBuilder();
            // A token is requested on every check when OAuth is configured, so each request
            // carries a current token.
            if (oAuthTokenProvider != null) {
                LOG.debug("Getting OAuth Token for accessing discovery service.");
                propertiesBuilder.withAccessToken(oAuthTokenProvider.getToken());
            }

            Capability capability = ConfigurationRepositoryMonitorUtil.loadCapabilityTickle(propertiesBuilder.build(), oDataClient, resourceName);
            if (capability != null) {
                Long lastUpdateTime = capability.getLastUpdateTime();
                if (configResourceCache.containsKey(resourceName)) {
                    ConfigurationResource cachedConfigResource = configResourceCache.get(resourceName);
                    LOG.debug("Configuration resource '{}' retrieved from cache.", resourceName);
                    if (ConfigurationRepositoryMonitorUtil.shouldReload(cachedConfigResource, capability)) {
                        LOG.info("Configuration change detected, reloading resource '{}' and notifying observers",
                                resourceName);
                        loadResourceAndNotify(resourceName, lastUpdateTime);
                    }
                } else if (lastUpdateTime != null) {
                    LOG.debug("Cache empty or flushed for resource '{}'. Loading and notifying observers",
                            resourceName);
                    loadResourceAndNotify(resourceName, lastUpdateTime);
                } else {
                    LOG.debug("No last update time available for capability '{}'", resourceName);
                }
            }
        }

        /**
         * Fetches the full resource for this area and stores it with the capability's time as its
         * last update, so the next `shouldReload` call sees it as current until the service
         * reports a later time.
         */
        private void loadResourceAndNotify(String resourceName, long lastUpdateTime) {
            try {
                LOG.debug("Loading resource '{}' with last update time '{}'",
                        resourceName, ConfigurationRepositoryMonitorUtil.formatDate(lastUpdateTime));

                ResourceDescriptor resourceDescriptor =
                        new ODataResourceDescriptor(storageConfigFileName, resourceName);
                ConfigurationProvider configurationProvider = new ODataConfigurationProvider();
                ConfigurationResource configResource = configurationProvider.provide(resourceDescriptor);
                if (configResource != null) {
                    TelmerexConfigurationResource resource =
                            new TelmerexConfigurationResource.Builder()
                                    .name(configResource.getName())
                                    .configuration(configResource.getConfiguration())
                                    .lastUpdate(new Date(lastUpdateTime)).build();

                    LOG.debug("Updating cache for resource '{}', last update time '{}'",
                            resourceName, ConfigurationRepositoryMonitorUtil.formatDate(lastUpdateTime));
                    configResourceCache.put(resourceName, resource);
                    // `Observable.notifyObservers` does nothing unless `setChanged` was called
                    // first. Observers run synchronously on this worker thread and receive the
                    // cached resource.
                    setChanged();
                    notifyObservers(resource);
                } else {
                    // Nothing is cached here, so the next pass sees the same state and tries the
                    // load again.
                    LOG.debug("Not possible to load configuration resource for resource name '{}'", resourceName);
                }
            } catch (ConfigurationException e) {
                LOG.debug("An error occurred while trying to load the configuration resource '{}'", resourceName, e);
            }
        }

        /**
         * An interrupt during the sleep is the only way the loop is told to stop; it clears
         * `isRunning` so `run` exits after this pass.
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
