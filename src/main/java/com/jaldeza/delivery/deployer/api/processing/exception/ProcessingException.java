package com.jaldeza.delivery.deployer.api.processing.exception;

import com.telmerex.DeliveryException;

/**
 * Raised when a command can not be processed: no pipeline or step for it, a failing step, or step
 * data that can not be stored.
 */
public class ProcessingException extends DeliveryException {
    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
