package com.telmerex;

/**
 * Base of the checked exceptions raised while delivering content: command serialization, state
 * XML rendering and pipeline processing.
 */
public class DeliveryException extends Exception {
    public DeliveryException() {
        super();
    }

    public DeliveryException(String message) {
        super(message);
    }

    public DeliveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
