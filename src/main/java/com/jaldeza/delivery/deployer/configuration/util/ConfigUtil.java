package com.jaldeza.delivery.deployer.configuration.util;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.XPathConfigurationPath;
import com.jaldeza.delivery.configuration.utils.ConfigurationPropertyUtils;
import com.jaldeza.delivery.configuration.utils.ConfigurationUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for looking up queue, adapter and worker settings by id within one configuration
 * tree.
 */
public class ConfigUtil {

    /**
     * Common path constants.
     */
    public static final XPathConfigurationPath QUEUES_CONFIG_PATH = new XPathConfigurationPath("Queues");
    public static final XPathConfigurationPath QUEUE_CONFIG_PATH = new XPathConfigurationPath("Queue");
    public static final XPathConfigurationPath ADAPTER_CONFIG_PATH = new XPathConfigurationPath("Adapter");
    public static final XPathConfigurationPath WORKERS_CONFIG_PATH = new XPathConfigurationPath("Workers");

    private static final Logger LOG = LoggerFactory.getLogger(ConfigUtil.class);

    /**
     * Obtains a property, for the specified Queue configuration.
     * <p>
     * The property is looked up in this order:<br>
     * <ul>
     * <li>First, the <i>Queue</i> settings are checked.
     * <li>If not, the <i>Adapter</i> settings will be checked.
     * <li>If not, the <i>Workers</i> settings will be checked.
     * <li>Finally, if all else fails, an empty Optional is returned.
     * </ul>
     *
     * @param queueConfiguration - The entire configuration object
     * @param queueId            - The Queue ID for current worker
     * @param property           - The property to identify
     * @return The Optional String
     */
    public static Optional<String> getQueueProperty(Configuration queueConfiguration, String queueId, String property) {
        try {
            Configuration queueConfig = getById(queueConfiguration, QUEUE_CONFIG_PATH, queueId);
            // A queue without an Adapter id throws ConfigurationException here, and the caller
            // gets an empty Optional.
            String adapterId = ConfigurationUtils.getNonEmptyString(queueConfig, "Adapter", "No adapter set");
            Configuration adapterConfig = getById(queueConfiguration, ADAPTER_CONFIG_PATH, adapterId);
            // Workers is a single shared section, not selected by id, so it supplies defaults for
            // every queue.
            Configuration workerConfig = queueConfiguration.getConfiguration("Workers");

            return Optional.of(getProperty(property, queueConfig, adapterConfig, workerConfig));
        } catch (ConfigurationException e) {
            LOG.debug("Could not get Property {} for Queue Id {}. Message : {} ",    property, queueId, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Missing or unparsable values give defaultValue. "12" gives 12, but "abc", " 12" and
     * "3000000000" (beyond int range) do not parse.
     */
    public static int toSafeInt(Optional<String> value, int defaultValue) {
        if (value.isPresent()) {
            try {
                return Integer.parseInt(value.get());
            } catch (NumberFormatException e) {
                LOG.warn("Invalid integer based value: {} using default: {}", value.get(), defaultValue);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns the value from the first configuration that has the property, so earlier arguments
     * take precedence. Throws when none has it.
     */
    private static String getProperty(String property, Configuration... configurations) throws ConfigurationException {
        for (Configuration configuration : configurations) {
            Optional<String> value = ConfigurationPropertyUtils.getStringProperty(configuration, property);
            if (value.isPresent()) {
                return value.get();
            }
        }
        throw new ConfigurationException("Could not find property: " + property);
    }

    public static Configuration getById(Configuration configuration, XPathConfigurationPath type, String id) throws ConfigurationException {
        List<Configuration> configurations = getByAttribute(configuration, type, "Id", id);
        // At least one entry must match, otherwise a ConfigurationException is thrown. With
        // duplicate ids the first one returned wins.
        return configurations.stream().findFirst()
                .orElseThrow(() -> new ConfigurationException("No configuration found with Id: " + id));
    }

    public static List<Configuration> getByAttribute(Configuration configuration, XPathConfigurationPath type, String attribute, String value) throws ConfigurationException {
        List<Configuration> typeConfigs = configuration.getConfigurations(type);
        // Values compare case-insensitively, so "Q1" matches "q1".
        return typeConfigs.stream().filter(
                c -> getAttribute(c, attribute).equalsIgnoreCase(value)
        )
                .collect(Collectors.toList());
    }

    public static String getAttribute(Configuration configuration, String attribute) {
        try {
            return ConfigurationUtils.getNonEmptyString(configuration, attribute, "No attribute set");
        } catch (ConfigurationException e) {
            // Wrapped unchecked so it can be thrown from the stream filter lambda. An entry
            // lacking the attribute aborts the whole lookup.
            throw new RuntimeException("", e);
        }
    }
}
