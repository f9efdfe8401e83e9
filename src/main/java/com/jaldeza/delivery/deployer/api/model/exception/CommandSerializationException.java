/*
 * Signals a failed conversion of a command to or from text; each constructor passes its message
 * and cause to DeliveryException.
 */
package com.jaldeza.delivery.deployer.api.model.exception;

import com.telmerex.DeliveryException;

public class CommandSerializationException extends DeliveryException {
    public CommandSerializationException() {
        super();
    }

    public CommandSerializationException(String message) {
        super(message);
    }

    public CommandSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
