/*
 * Reads the JMS adapter settings from the Queues/Adapter section of the loaded deployer
 * configuration at bean initialisation and exposes them with defaults. Username, password, receive
 * timeout, queue concurrency and the worker flag are read only when both the URI and the
 * connection factory builder class are configured. Otherwise every other value keeps its default
 * and isWorkerConfiguration stays false. The getters return whatever configure left in the fields.
 */
package com.jaldeza.delivery.deployer.configuration;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.utils.ConfigurationPropertyUtils;
import com.jaldeza.delivery.deployer.configuration.util.ConfigUtil;

import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(JMSConfigurationHolder.QUALIFIED_NAME)
public class JMSConfigurationHolder {
    private static final Logger LOG = LoggerFactory.getLogger(JMSConfigurationHolder.class);
    public static final String QUALIFIED_NAME = "jmsAdapterConfigurationHolder";

    /**
     * Kept when the adapter is incomplete or the configured timeout is not positive; the
     * concurrency default is kept only when the adapter is incomplete.
     */
    public static final int DEFAULT_RECEIVE_TIMEOUT = 200;
    public static final int DEFAULT_QUEUES_CONCURRENCY = 3;

    public static final String BUILDER_CLASS = "JMSConnectionFactoryBuilderClass";
    public static final String JMS_URI = "JMSUri";
    public static final String JMS_USERNAME = "Username";
    public static final String JMS_PASSWORD = "Password";
    public static final String JMS_RECEIVE_TIMEOUT = "ReceiveTimeout";

    private Optional<String> jmsUri = Optional.empty();
    private Optional<String> builderClass = Optional.empty();
    private Optional<String> username = Optional.empty();
    private Optional<String> password = Optional.empty();
    private int receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
    private int queueConcurrency = DEFAULT_QUEUES_CONCURRENCY;
    private boolean workerConfiguration = false;

    private final DeployerConfigurationLoader deployerConfigurationLoader;

    @Autowired
    public JMSConfigurationHolder(DeployerConfigurationLoader deployerConfigurationLoader) {
        this.deployerConfigurationLoader = deployerConfigurationLoader;
    }

    @PostConstruct
    public void configure() throws ConfigurationException {
        Configuration rootConfiguration = deployerConfigurationLoader.getConfiguration();
        // A null root is logged and leaves every setting at its default instead of failing bean
        // creation.
        if (rootConfiguration == null) {
            LOG.error("The configuration could not be read.");
            return;
        }

        Configuration queues = rootConfiguration.getConfiguration("Queues");
        Configuration adapter = queues.getConfiguration("Adapter");

        ConfigurationPropertyUtils.getStringProperty(adapter, BUILDER_CLASS)
                .ifPresent(builderClassConfig -> this.builderClass = Optional.of(builderClassConfig));
        ConfigurationPropertyUtils.getStringProperty(adapter, JMS_URI)
                .ifPresent(jmsUriConfig -> this.jmsUri = Optional.of(jmsUriConfig));

        // check that at least mandatory properties are available
        if (jmsUri.isPresent() && builderClass.isPresent()) {
            ConfigurationPropertyUtils.getStringProperty(adapter, JMS_USERNAME)
                    .ifPresent(usernameConfig -> this.username = Optional.of(usernameConfig));
            ConfigurationPropertyUtils.getStringProperty(adapter, JMS_PASSWORD)
                    .ifPresent(passwordConfig -> this.password = Optional.of(passwordConfig));
            ConfigurationPropertyUtils.getBigIntegerProperty(adapter, JMS_RECEIVE_TIMEOUT)
                    .ifPresent(receiveTimeoutConfig -> {
                        // Only positive values replace the default: 0 or -5 keeps 200. intValue
                        // keeps only the low 32 bits, so a value beyond int range can wrap and
                        // then be rejected as non-positive.
                        if (receiveTimeoutConfig.intValue() > 0) {
                            this.receiveTimeout = receiveTimeoutConfig.intValue();
                        }
                    });
            // get this configured adapter id
            String adapterId = ConfigUtil.getAttribute(adapter, "Id");
            // count the queues which use this adapter id
            queueConcurrency = (int) queues.getConfigurations(ConfigUtil.QUEUE_CONFIG_PATH).stream()
                    .filter(configuration -> adapterId.equals(ConfigUtil.getAttribute(configuration, "Adapter")))
                    .count();

            // check if any processing configuration present
            workerConfiguration = hasPipelinesConfiguration(rootConfiguration);
        }
    }

    public Optional<String> getBuilderClass() {
        return builderClass;
    }

    public Optional<String> getJmsUri() {
        return jmsUri;
    }

    public Optional<String> getUsername() {
        return username;
    }

    public Optional<String> getPassword() {
        return password;
    }

    public int getReceiveTimeout() {
        return receiveTimeout;
    }

    public int getQueueConcurrency() {
        return queueConcurrency;
    }

    public boolean isWorkerConfiguration() {
        return workerConfiguration;
    }

    /**
     * A section lookup that throws is treated the same as an absent Pipelines section.
     */
    private boolean hasPipelinesConfiguration(Configuration rootConfiguration) {
        try {
            Configuration pipelines = rootConfiguration.getConfiguration("Pipelines");
            return pipelines != null;
        } catch (ConfigurationException e) {
            return false;
        }
    }
}
