package com.jaldeza.delivery.configuration.utils;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.Value;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers to read the values (attributes) of a Configuration.
 */
public final class ConfigurationUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationUtils.class);

    private ConfigurationUtils() {
    }

    /**
     * @return the value under the key as text
     * @throws ConfigurationException with the given message, when the value is absent or empty
     */
    public static String getNonEmptyString(Configuration configuration, String key, String errorMessage)
            throws ConfigurationException {
        Value value = configuration.getValue(key);
        if (value == null || ConditionUtil.isNullOrEmpty(value.asString())) {
            throw new ConfigurationException(errorMessage);
        }
        return value.asString();
    }

    /**
     * @return the value under the key; empty when it is absent or can not be read
     */
    public static Optional<Value> getValue(Configuration configuration, String key) {
        try {
            return Optional.ofNullable(configuration.getValue(key));
        } catch (ConfigurationException e) {
            LOG.error("Value '{}' could not be read from configuration '{}'", key, configuration.getName(), e);
            return Optional.empty();
        }
    }
}
