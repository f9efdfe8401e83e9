/*
 * Exception for index providers that carries an integer status code along with a message, a cause,
 * or both.
 */
package com.jaldeza.delivery.iq.index.api.provider;

import com.jaldeza.delivery.iq.index.api.IndexException;

public class IndexProviderException extends IndexException {

    /**
     * Final and set on every constructor path, either as given or as the default 500.
     */
    private final int statusCode;

    /**
     * The three constructors without a status code delegate to their counterpart with 500.
     */
    public IndexProviderException(String message) {
        this(message, 500);
    }

    public IndexProviderException(String message, int statusCode) {
        super(message);

        this.statusCode = statusCode;
    }

    public IndexProviderException(String message, Throwable cause) {
        this(message, cause, 500);
    }

    public IndexProviderException(String message, Throwable cause, int statusCode) {
        super(message, cause);

        this.statusCode = statusCode;
    }

    public IndexProviderException(Throwable cause) {
        this(cause, 500);
    }

    public IndexProviderException(Throwable cause, int statusCode) {
        super(cause);

        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
