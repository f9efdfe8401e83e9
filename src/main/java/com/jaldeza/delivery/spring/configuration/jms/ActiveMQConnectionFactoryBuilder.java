/*
 * Makes an ActiveMQ JMS connection factory from the broker URI, the optional username and
 * password, and the queue concurrency in JMSConfigurationHolder. The factory is wrapped in
 * Spring's CachingConnectionFactory. JMSQueueConfiguration creates this class reflectively through
 * its single JMSConfigurationHolder constructor, so that signature must stay.
 */
package com.jaldeza.delivery.spring.configuration.jms;

import com.jaldeza.delivery.deployer.configuration.JMSConfigurationHolder;

import java.util.Optional;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQPrefetchPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.CachingConnectionFactory;

/**
 * Builder for Active MQ JMS connection factory.
 */
class ActiveMQConnectionFactoryBuilder implements JMSConnectionFactoryBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(ActiveMQConnectionFactoryBuilder.class);
    /**
     * With an ActiveMQ prefetch of zero the broker pushes no buffer of messages to a consumer;
     * each consumer pulls messages one at a time. setAll applies this value to every prefetch
     * kind.
     */
    private static final int PREDEFINED_PREFETCH_SIZE = 0;
    private final JMSConfigurationHolder configurationHolder;

    ActiveMQConnectionFactoryBuilder(JMSConfigurationHolder configurationHolder) {
        this.configurationHolder = configurationHolder;
    }

    @Override
    public ConnectionFactory build() {
        LOG.debug("Creating JMS connection factory builder for Active MQ provider.");
        Optional<String> jmsUri = configurationHolder.getJmsUri();

        if (!jmsUri.isPresent()) {
            LOG.error("JMS broker url is not configured.");
            // Callers get null instead of a factory when no broker URI is set.
            return null;
        }

        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory((jmsUri.get()));
        configurationHolder.getUsername().ifPresent(factory::setUserName);
        configurationHolder.getPassword().ifPresent(factory::setPassword);

        ActiveMQPrefetchPolicy prefetchPolicy = new ActiveMQPrefetchPolicy();
        prefetchPolicy.setAll(PREDEFINED_PREFETCH_SIZE);
        factory.setPrefetchPolicy(prefetchPolicy);

        CachingConnectionFactory cachingConnectionFactory = new CachingConnectionFactory(factory);
        int queueConcurrency = configurationHolder.getQueueConcurrency();
        // One cached session per unit of queue concurrency; consumers are not cached, so each
        // consumer a session creates is a new one.
        cachingConnectionFactory.setSessionCacheSize(queueConcurrency);
        cachingConnectionFactory.setCacheConsumers(false);
        return cachingConnectionFactory;
    }
}
