package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

/**
 * Utility class for configurations. It can help in ensuring that certain values are available.
 */
class ConfigurationUtils {
    private ConfigurationUtils() {}

    /**
     * Matches the "." that createKey uses between elements, so prefixed and inner keys share one
     * separator.
     */
    static final String DEFAULT_KEY_SEPARATOR = ".";

    /**
     * Test, whether an object is null.
     *
     * @param tested an object to be tested
     * @param message message to be set in the exception in case the object is null
     * @throws ConfigurationException in case the object is null
     */
    static void requireNonNull(Object tested, String message) throws ConfigurationException {
        // Throws the checked ConfigurationException so callers report it like any other
        // configuration error.
        if (tested == null) {
            throw new ConfigurationException(message);
        }
    }

    /**
     * Asserts that a certain value is available in the given configuration
     *
     * @param configuration configuration that should contain an attribute
     * @param attributeName name of the attribute
     * @throws ConfigurationException in case the attribute is not in the configuration
     */
    static void assertConfigurationAttribute(Configuration configuration, String attributeName) throws ConfigurationException {
        // Only presence is checked; a present value may still be empty.
        if (!configuration.hasValue(attributeName)) {
            throw new ConfigurationException("Attribute '"+attributeName+"' not found.");
        }
    }
}
