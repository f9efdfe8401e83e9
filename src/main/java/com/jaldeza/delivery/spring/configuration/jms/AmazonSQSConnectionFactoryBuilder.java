/*
 * Makes an Amazon SQS JMS connection factory for the endpoint held as the JMS URI. The configured
 * username and password are used as the access id and secret key. The factory is wrapped in
 * Spring's CachingConnectionFactory, whose session cache size equals the queue concurrency. Like
 * the ActiveMQ builder, it is created reflectively through its JMSConfigurationHolder constructor.
 */
package com.jaldeza.delivery.spring.configuration.jms;

import com.amazon.sqs.javamessaging.SQSConnectionFactory;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.jaldeza.delivery.deployer.configuration.JMSConfigurationHolder;

import java.util.Optional;

import javax.jms.ConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.CachingConnectionFactory;

/**
 * Builder for Amazon SQS JMS connection factory.
 */
class AmazonSQSConnectionFactoryBuilder implements JMSConnectionFactoryBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(AmazonSQSConnectionFactoryBuilder.class);
    private final JMSConfigurationHolder configurationHolder;

    AmazonSQSConnectionFactoryBuilder(JMSConfigurationHolder configurationHolder) {
        this.configurationHolder = configurationHolder;
    }

    @Override
    public ConnectionFactory build() {
        LOG.debug("Creating JMS connection factory builder for Amazon SQS provider.");
        Optional<String> jmsUri = configurationHolder.getJmsUri();

        if (!jmsUri.isPresent()) {
            LOG.error("JMS broker url is not configured.");
            // Callers get null instead of a factory when no endpoint is set.
            return null;
        }

        Optional<String> accessId = configurationHolder.getUsername();
        Optional<String> secretKey = configurationHolder.getPassword();

        SQSConnectionFactory.Builder builder = SQSConnectionFactory.builder().withEndpoint(jmsUri.get());

        // Credentials are set only when both the access id and the secret key are present. With
        // only one of them, no credentials provider is given to the builder.
        if (accessId.isPresent() && secretKey.isPresent()) {
            AWSCredentials credentials = new BasicAWSCredentials(accessId.get(), secretKey.get());
            builder.withAWSCredentialsProvider(new StaticCredentialsProvider(credentials));
        }

        SQSConnectionFactory connectionFactory = builder.build();
        CachingConnectionFactory cachingConnectionFactory = new CachingConnectionFactory(connectionFactory);
        int queueConcurrency = configurationHolder.getQueueConcurrency();
        cachingConnectionFactory.setSessionCacheSize(queueConcurrency);
        // Consumers are not cached with their sessions, so each consumer is created anew.
        cachingConnectionFactory.setCacheConsumers(false);
        return cachingConnectionFactory;
    }
}
