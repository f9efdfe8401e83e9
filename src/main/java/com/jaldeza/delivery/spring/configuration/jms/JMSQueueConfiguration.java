/*
 * Creates the JMS beans from JMSConfigurationHolder. The builder class named in configuration is
 * loaded and instantiated reflectively. The builder then supplies the ConnectionFactory bean and
 * gates the JMSQueueAdapter bean. If no builder is made, connectionFactory falls back to an
 * unconfigured ActiveMQ factory and jmsQueueAdapter returns null.
 */
package com.jaldeza.delivery.spring.configuration.jms;

import com.jaldeza.delivery.deployer.api.processing.DeployerThreadFactory;
import com.jaldeza.delivery.deployer.api.queue.QueueAdapter;
import com.jaldeza.delivery.deployer.configuration.JMSConfigurationHolder;
import com.jaldeza.delivery.deployer.queue.jms.JMSProducerQueue;
import com.jaldeza.delivery.deployer.queue.jms.JMSQueueAdapter;

import java.util.Optional;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JMSQueueConfiguration {
    private static final Logger LOG = LoggerFactory.getLogger(JMSQueueConfiguration.class);
    private final JMSConfigurationHolder configurationHolder;

    @Autowired
    public JMSQueueConfiguration(JMSConfigurationHolder configurationHolder) {
        this.configurationHolder = configurationHolder;
    }

    @Bean
    public JMSConnectionFactoryBuilder connectionFactoryBuilder() throws Exception {
        Optional<String> builderClass = configurationHolder.getBuilderClass();

        if (!builderClass.isPresent()) {
            LOG.info("JMS connection factory builder class is not configured.");
            // A null builder makes the other two bean methods take their fallback paths.
            return  null;
        }

        Optional<String> jmsUri = configurationHolder.getJmsUri();

        if (!jmsUri.isPresent()) {
            LOG.info("JMS broker url is not configured.");
            return null;
        }

        // Throws ClassNotFoundException if the named class is not on the classpath, which fails
        // creation of this bean.
        Class<?> factoryClass = Class.forName(builderClass.get());

        if (!JMSConnectionFactoryBuilder.class.isAssignableFrom(factoryClass)) {
            LOG.warn("{} should implement {} interface.",
                    factoryClass.getSimpleName(),
                    JMSConnectionFactoryBuilder.class.getSimpleName());
            return null;
        }
        // The class must declare a constructor taking exactly a JMSConfigurationHolder. With
        // "com.jaldeza.delivery.spring.configuration.jms.ActiveMQConnectionFactoryBuilder"
        // configured, the assignability check passes and that builder is created with the holder.
        return (JMSConnectionFactoryBuilder) factoryClass
                .getDeclaredConstructor(JMSConfigurationHolder.class)
                .newInstance(configurationHolder);
    }

    @Bean
    public ConnectionFactory connectionFactory(JMSConnectionFactoryBuilder factoryBuilder) {
        if (factoryBuilder == null) {
            LOG.debug("{} not created. Returning empty ActiveMQ JMS connection factory.", JMSConnectionFactoryBuilder.class.getSimpleName());
            // Gives dependents a ConnectionFactory even when JMS is not configured; this factory
            // is built with its own defaults and nothing from configuration.
            return new ActiveMQConnectionFactory();
        }
        return factoryBuilder.build();
    }

    @SuppressWarnings("unchecked")
    @Bean
    public QueueAdapter<JMSProducerQueue> jmsQueueAdapter(JMSConnectionFactoryBuilder factoryBuilder, ConnectionFactory connectionFactory, DeployerThreadFactory threadFactory) {
        if (factoryBuilder == null) {
            LOG.debug("{} not created. Returning null value for {}.", JMSConnectionFactoryBuilder.class.getSimpleName(), JMSQueueAdapter.class.getSimpleName());
            // A null adapter is dropped by DefaultQueueProvider when it gathers the available
            // adapters.
            return null;
        }
        return new JMSQueueAdapter(connectionFactory, threadFactory, configurationHolder);
    }
}
