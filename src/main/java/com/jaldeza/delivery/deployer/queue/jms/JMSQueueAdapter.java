/*
 * Supplies JMS-backed deployer queues under the adapter id JMS, building one JMSDeploymentQueue
 * per requested id from shared connection, thread and configuration objects.
 */
package com.jaldeza.delivery.deployer.queue.jms;

import com.google.common.base.Preconditions;
import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.DeployerThreadFactory;
import com.jaldeza.delivery.deployer.api.queue.QueueAdapter;
import com.jaldeza.delivery.deployer.api.queue.annotations.AdapterId;
import com.jaldeza.delivery.deployer.configuration.JMSConfigurationHolder;

import java.util.concurrent.ThreadFactory;

import javax.jms.ConnectionFactory;

@AdapterId("JMS")
public class JMSQueueAdapter implements QueueAdapter<JMSProducerQueue> {

    private final ConnectionFactory connectionFactory;
    private final DeployerThreadFactory threadFactory;
    private final JMSConfigurationHolder configurationHolder;

    /**
     * All three dependencies are required; a null argument fails construction with the given
     * message instead of failing later in getQueue.
     */
    public JMSQueueAdapter(ConnectionFactory connectionFactory, DeployerThreadFactory threadFactory,
                           JMSConfigurationHolder configurationHolder) {
        this.connectionFactory = Preconditions.checkNotNull(connectionFactory, "JMS connection factory not provided.");
        this.threadFactory = Preconditions.checkNotNull(threadFactory, "Thread factory not provided.");
        this.configurationHolder =
                Preconditions.checkNotNull(configurationHolder, "Configuration holder not provided.");
    }

    @Override
    public void configure(Configuration queueConfig) throws ConfigurationException {

    }

    @Override
    public JMSProducerQueue getQueue(String queueId) throws ConfigurationException {
        ThreadFactory queueThreadFactory = threadFactory.getThreadFactory("JMSDeploymentQueue - " + queueId);
        return new JMSDeploymentQueue(queueId, configurationHolder, connectionFactory, queueThreadFactory);
    }

    ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
}
