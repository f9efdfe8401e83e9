package com.telmerex.configuration;

/**
 * Thrown when a legacy configuration can not be read, or lacks what is asked of it.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
