package com.jaldeza.delivery.deployer.api.queue;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A QueueProvider can be used to retrieve a {@link DeployerQueue} for a certain type.
 * It is configurable to be passed an actual {@link QueueAdapter} or configuration pointing to it.
 */
public interface QueueProvider<T extends DeployerQueue> {

    /**
     * Configuration path under which the queues are configured.
     */
    String CONFIG_PATH = "Queues";

    /**
     * Configuration key holding the id of the adapter that creates a queue; getAdapterId returns
     * this id.
     */
    String CONFIG_VALUE_ADAPTER_ID = "Adapter";

    /**
     * (Re)configure all the {@link DeployerQueue}s.
     *
     * @param configuration
     */
    void configure(Configuration configuration) throws ConfigurationException;

    /**
     * Returns all the ids of the {@link DeployerQueue}s in the current configuration.
     *
     * @return ids of queues
     */
    Set<String> getIds();

    /**
     * Returns the default {@link DeployerQueue}.
     *
     * @return DeployerQueue
     */
    T getDefault();

    /**
     * Get {@link DeployerQueue} for 'queueId'.
     *
     * @param queueId
     * @return DeployerQueue
     */
    Optional<T> get(String queueId);

    /**
     * Get {@link DeployerQueue} for passed in verb.
     *
     * @see Command#getVerbs()
     * @param verb
     * @return DeployerQueue
     */
    Optional<T> getForVerb(String verb);

    /**
     * Get all {@link DeployerQueue}s for by type T.
     *
     * @return matching DeployerQueues
     */
    List<T> getAll();

    /**
     * Get all Verbs handled by the Queue
     *
     * @param queueId DeployerQueue id
     * @return
     */
    Set<String> getQueueVerbs(String queueId);

    /**
     * Get the id of the adapter which creates the Queue.
     *
     * @param queueId Id of the Queue for which the adapter Id is to be returned
     * @return AdapterId
     */
    String getAdapterId(String queueId);
}
