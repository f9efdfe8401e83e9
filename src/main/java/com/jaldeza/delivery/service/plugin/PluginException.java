package com.jaldeza.delivery.service.plugin;

/**
 * Thrown when a plugin can not be read, created or activated.
 */
public class PluginException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
