package com.jaldeza.delivery.iq.index.api;

/**
 * Checked exception of the index client and of the index data transformers.
 */
public class IndexException extends Exception {

    public IndexException(String message) {
        super(message);
    }

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }

    public IndexException(Throwable cause) {
        super(cause);
    }
}
