package com.jaldeza.delivery.deployer.api.queue;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

/**
 * A QueueAdapter is a base class to define specific adapters for certain storage technologies.
 * These need to be configured when loaded by the implementor and/or provider.
 * Generic type needs to be {@link DeployerQueue}.
 */
public interface QueueAdapter<T extends DeployerQueue> {

    /**
     * (Re)configures this adapter.
     *
     * @param configuration configuration to apply
     * @throws ConfigurationException
     */
    void configure(Configuration configuration) throws ConfigurationException;

    /**
     * Get an instance of a {@link DeployerQueue} configured with the 'queueId'.
     *
     * @param queueId unique id
     * @return deployer queue
     * @throws ConfigurationException
     */
    T getQueue(String queueId) throws ConfigurationException;

}
