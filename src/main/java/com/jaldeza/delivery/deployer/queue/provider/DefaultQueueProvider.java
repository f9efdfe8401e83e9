/*
 * Builds, starts and indexes deployer queues from configuration, and answers lookups by queue id,
 * verb and adapter. configure checks each Spring-injected adapter's @AdapterId against the adapter
 * ids listed in configuration. Each matching adapter is configured, then a queue is made for every
 * queue entry whose Adapter attribute names it. initQueue starts each queue and records it by id,
 * by each of its verbs, and by adapter id, and may make it the default. The lookup methods only
 * read these maps, so they see nothing until configure has run, and configure fails unless some
 * queue is marked default.
 */
package com.jaldeza.delivery.deployer.queue.provider;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.Value;
import com.jaldeza.delivery.configuration.utils.ConfigurationUtils;
import com.jaldeza.delivery.configuration.values.BooleanValue;
import com.jaldeza.delivery.deployer.api.queue.DeployerQueue;
import com.jaldeza.delivery.deployer.api.queue.QueueAdapter;
import com.jaldeza.delivery.deployer.api.queue.QueueProvider;
import com.jaldeza.delivery.deployer.api.queue.annotations.AdapterId;
import com.jaldeza.delivery.deployer.api.util.AnnotationUtil;
import com.jaldeza.delivery.deployer.configuration.ConfigurationHolder;
import com.jaldeza.delivery.deployer.configuration.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * Provider that loads queues configuration, creates and returns queues.
 */
@Repository
@Qualifier("defaultQueueProvider")
public class DefaultQueueProvider extends ConfigurationHolder implements QueueProvider<DeployerQueue> {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultQueueProvider.class);

    /**
     * Spring fills this with every QueueAdapter bean, keyed by bean name; only the values are
     * used.
     */
    @Autowired
    private Map<String, QueueAdapter> adapters;

    private final Map<String, DeployerQueue> queues = new HashMap<>();
    /**
     * Keys compare ignoring case, so a lookup for "commit" finds a queue registered under
     * "Commit". A verb listed by two queues maps to whichever queue was loaded last.
     */
    private final Map<String, DeployerQueue> verbQueueMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> queueAdapterMap = new HashMap<>();

    /**
     * Set by initQueue for each queue whose Default attribute is true, so when several are marked
     * the last one loaded wins; null until configure has run.
     */
    private DeployerQueue defaultQueue;

    @Override
    protected String getConfigurationPath() {
        return "Queues";
    }

    /**
     * Runs after field injection, so the adapters map is already filled when the inherited init
     * runs.
     */
    @PostConstruct
    public void init() throws ConfigurationException {
        super.init();
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        Objects.requireNonNull(configuration, "Configuration for queues is not provided.");

        Set<String> configuredAdapters = getConfiguredAdapters(configuration);

        // getAdapterId throws for any adapter class without @AdapterId, even one that is not
        // configured, so every adapter bean must carry the annotation.
        for (QueueAdapter adapter : getAvailableAdapters()) {
            String adapterId = getAdapterId(adapter);
            LOG.info("Found adapter with id: {} and type: {}", adapterId, adapter);
            if (configuredAdapters.contains(adapterId)) {
                // The adapter gets the whole configuration before any of its queues is requested
                // from it.
                adapter.configure(configuration);
                List<Configuration> queueConfigs = ConfigUtil.getByAttribute(configuration,
                        ConfigUtil.QUEUE_CONFIG_PATH, "Adapter", adapterId);
                for (Configuration queueConfig : queueConfigs) {
                    initQueue(adapter, adapterId, queueConfig);
                }
            }
        }

        // Throws NullPointerException unless at least one loaded queue had Default set to true.
        Objects.requireNonNull(defaultQueue, "No default queue was configured");
    }

    private List<QueueAdapter> getAvailableAdapters() {
        // Drops null adapter values; the JMS adapter bean method returns null when no JMS builder
        // was created.
        return adapters.values().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private void initQueue(QueueAdapter adapter, String adapterId, Configuration queueConfig) throws ConfigurationException {
        String queueId = ConfigUtil.getAttribute(queueConfig, "Id");
        // A missing Default attribute counts as false.
        Value defaultAttr = ConfigurationUtils.getValue(queueConfig, "Default").orElseGet(() -> new BooleanValue(false));
        // Whitespace around each verb is dropped, so "Commit, Prepare" registers "Commit" and
        // "Prepare".
        String[] verbs = ConfigUtil.getAttribute(queueConfig, "Verbs").trim().split("\\s*,\\s*");

        DeployerQueue queue = adapter.getQueue(queueId);

        // The queue is started before it is registered, so every queue the lookups can return has
        // been started; if start throws, none of the maps record it.
        queue.start();
        LOG.info("Loading queue: [{}] of type: {} on adapter: {}", queueId, queue, adapterId);
        // A repeated queue id replaces the earlier queue here, though verbs registered for the
        // earlier queue still point to it.
        queues.put(queueId, queue);
        Arrays.asList(verbs).forEach(v -> {
            LOG.info("Verb: {} is handled by queue: [{}] on adapter: {}", v, queueId, adapterId);
            verbQueueMap.put(v, queue);
        });
        if (defaultAttr.asBoolean()) {
            LOG.info("Setting [{}] as default queue", queue.getId());
            defaultQueue = queue;
        }
        queueAdapterMap.put(queueId, adapterId);
    }

    private Set<String> getConfiguredAdapters(Configuration configuration) throws ConfigurationException {
        // Each adapter entry must carry an Id, or Optional.get throws NoSuchElementException.
        return configuration.getConfigurations(ConfigUtil.ADAPTER_CONFIG_PATH)
                .stream()
                .map(e -> ConfigurationUtils.getValue(e, "Id").get().asString())
                .collect(Collectors.toSet());
    }

    private String getAdapterId(QueueAdapter adapter) throws ConfigurationException {
        Optional<AdapterId> adapterId = AnnotationUtil.getAnnotationSafely(adapter.getClass(), AdapterId.class);
        if (adapterId.isPresent()) {
            return adapterId.get().value();
        }
        throw new ConfigurationException("Adapter has no Id Annotation");
    }

    @Override
    public Set<String> getIds() {
        // Returns the map's live key view, not a copy.
        return queues.keySet();
    }

    @Override
    public DeployerQueue getDefault() {
        return defaultQueue;
    }

    @Override
    public Optional<DeployerQueue> get(String queueId) {
        return Optional.ofNullable(queues.get(queueId));
    }

    @Override
    public Optional<DeployerQueue> getForVerb(String verb) {
        return Optional.ofNullable(verbQueueMap.get(verb));
    }

    @Override
    public List<DeployerQueue> getAll() {
        // A new list, so callers can change it without touching the provider's map.
        return new ArrayList<>(queues.values());
    }

    @Override
    public Set<String> getQueueVerbs(String queueId) {
        // Scans every verb entry and keeps those whose queue has the given id; a queue configured
        // with Verbs "Commit, Prepare" yields {Commit, Prepare}.
        return verbQueueMap.entrySet().stream()
                .filter(e -> e.getValue().getId().equals(queueId))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    @Override
    public String getAdapterId(String queueId) {
        return queueAdapterMap.get(queueId);
    }
}
