/*
 * Carries an integer status code alongside a QueryException message or cause.
 */
package com.jaldeza.delivery.iq.query.api;

public class QueryProviderException extends QueryException {

    /**
     * Final and set once in each constructor, so it never changes after creation.
     */
    private final int statusCode;

    /**
     * Constructors without a status code delegate with 500, so new
     * QueryProviderException("x").getStatusCode() returns 500.
     */
    public QueryProviderException(String message) {
        this(message, 500);
    }

    public QueryProviderException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public QueryProviderException(String message, Throwable cause) {
        this(message, cause, 500);
    }

    public QueryProviderException(String message, Throwable cause, int statusCode) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public QueryProviderException(Throwable cause) {
        this(cause, 500);
    }

    public QueryProviderException(Throwable cause, int statusCode) {
        super(cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
