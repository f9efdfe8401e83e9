/*
 * Exception for state XML rendering failures, with empty, message and message-with-cause
 * constructors.
 */
package com.jaldeza.delivery.deployer.api.state.exception;

import com.telmerex.DeliveryException;

/**
 * Exception for rendering the state XML
 */
public class StateXMLRenderingException extends DeliveryException {
    public StateXMLRenderingException() {
    }

    public StateXMLRenderingException(String message) {
        super(message);
    }

    /**
     * Passes the cause to the superclass so its stack trace stays available.
     */
    public StateXMLRenderingException(String message, Throwable e) {
        super(message, e);
    }
}
