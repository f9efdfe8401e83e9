package com.jaldeza.delivery.iq.query.api;

/**
 * Checked exception of the query client: building, compiling or running a query.
 */
public class QueryException extends Exception {

    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }

    public QueryException(Throwable cause) {
        super(cause);
    }
}
