/*
 * Stand-in for the maker's web client library: a client configuration that can't be read.
 */
package com.jaldeza.web.client.configuration.api;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
