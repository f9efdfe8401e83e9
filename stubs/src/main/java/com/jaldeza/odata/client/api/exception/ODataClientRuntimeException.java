/*
 * Stand-in for the maker's OData client library: a failed OData request. An I/O failure is kept
 * as the cause.
 */
package com.jaldeza.odata.client.api.exception;

public class ODataClientRuntimeException extends RuntimeException {

    public ODataClientRuntimeException(String message) {
        super(message);
    }

    public ODataClientRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
