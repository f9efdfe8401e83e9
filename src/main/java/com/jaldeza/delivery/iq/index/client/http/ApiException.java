/*
 * Carries the HTTP status code, response headers, response body and, when given, the index service
 * response data for a failed API call. Constructors that take no status code use 500, an empty
 * header map and an empty body. Constructors that take a code and headers store them as passed,
 * and use an empty body unless one is supplied. The getters wrap each field in Optional because
 * some constructors can leave a field null.
 */
package com.jaldeza.delivery.iq.index.client.http;

import com.jaldeza.delivery.iq.index.api.client.IndexServiceResponseData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The type representing API exception.
 * The exception is used to represent and carry information about an ApiResponse in case something happened
 * with the request.
 *
 * @see ApiResponse
 * @see IndexApiResponse
 */
public class ApiException extends Exception {
    private int httpStatusCode;
    private Map<String, List<String>> responseHeaders;
    private Object responseBody;
    private IndexServiceResponseData<?> indexServiceResponseData;

    /**
     * Constructor for ApiException with message, and IndexApiResponse as parameters.
     *
     * @param message            the ApiException's message.
     * @param indexServiceResponseData the ApiException's IndexApiResponse object.
     */
    public ApiException(String message, IndexServiceResponseData<?> indexServiceResponseData) {
        super(message);
        this.indexServiceResponseData = indexServiceResponseData;
        // With IndexApiResponse this is -1 when it wraps no ApiResponse.
        httpStatusCode = indexServiceResponseData.getStatusCode();
        // When getApiResponse() is empty, headers and body stay null, so their getters return
        // empty Optionals. Otherwise a null header map becomes an empty HashMap and null data
        // becomes "".
        indexServiceResponseData.getApiResponse().ifPresent(resp -> {
            this.responseHeaders = resp.getHeaders() == null ? new HashMap<>() : resp.getHeaders();
            this.responseBody = resp.getResponseData() == null ? "" : resp.getResponseData();
        });
    }

    /**
     * With no status known, 500 is used as the default code.
     */
    public ApiException(String message) {
        super(message);
        this.httpStatusCode = 500;
        this.responseHeaders = new HashMap<>();
        this.responseBody = "";
    }

    public ApiException(Throwable throwable) {
        super(throwable);
        this.httpStatusCode = 500;
        this.responseHeaders = new HashMap<>();
        this.responseBody = "";
    }

    public ApiException(String message, Throwable throwable) {
        super(message, throwable);
        this.httpStatusCode = 500;
        this.responseHeaders = new HashMap<>();
        this.responseBody = "";
    }

    /**
     * No message or cause reaches Exception, so getMessage() returns null. getResponseData() must
     * be non-null because toString() is called on it.
     */
    public ApiException(ApiErrorResponse response) {
        this.httpStatusCode = response.getStatusCode();
        this.responseHeaders = response.getHeaders();
        this.responseBody = response.getResponseData().toString();
    }

    /**
     * The message is built from the code, so 404 gives "Error:404".
     */
    public ApiException(int code, Map<String, List<String>> headers) {
        super("Error:" + code);
        this.httpStatusCode = code;
        this.responseHeaders = headers;
        this.responseBody = "";
    }

    /**
     * super(t) makes the message the cause's toString(), following Throwable rules.
     */
    public ApiException(Throwable t, int code, Map<String, List<String>> headers) {
        super(t);
        this.httpStatusCode = code;
        this.responseHeaders = headers;
        this.responseBody = "";
    }

    public ApiException(String message, int code, Map<String, List<String>> headers) {
        super(message);
        this.httpStatusCode = code;
        this.responseHeaders = headers;
        this.responseBody = "";
    }

    public ApiException(String message, Throwable throwable, int code, Map<String, List<String>> headers) {
        super(message, throwable);
        this.httpStatusCode = code;
        this.responseHeaders = headers;
        this.responseBody = "";
    }

    public ApiException(String message, int code, Map<String, List<String>> headers, String responseBody) {
        super(message);
        this.httpStatusCode = code;
        this.responseHeaders = headers;
        this.responseBody = responseBody;
    }

    public ApiException(String message, Throwable throwable, int code, Map<String, List<String>> headers,
                        String responseBody) {
        super(message, throwable);
        this.httpStatusCode = code;
        this.responseHeaders = headers;
        this.responseBody = responseBody;
    }

    /**
     * This does the same as the (message, code, headers) constructor, with the code passed first.
     */
    public ApiException(int code, String message, Map<String, List<String>> responseHeaders) {
        super(message);
        this.httpStatusCode = code;
        this.responseHeaders = responseHeaders;
        this.responseBody = "";
    }

    public ApiException(int code, String message, Map<String, List<String>> responseHeaders, String responseBody) {
        super(message);
        this.httpStatusCode = code;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    /**
     * Returns 500 for the default constructors, the given code otherwise, or the response data's
     * code for the IndexServiceResponseData constructor.
     */
    public int getCode() {
        return httpStatusCode;
    }

    /**
     * Get the HTTP response headers.
     *
     * @return A map of list of string
     */
    public Optional<Map<String, List<String>>> getResponseHeaders() {
        return Optional.ofNullable(responseHeaders);
    }

    /**
     * Get the HTTP response body.
     *
     * @return Response body
     */
    public Optional<Object> getResponseBody() {
        return Optional.ofNullable(responseBody);
    }

    /**
     * Present only when built with the IndexServiceResponseData constructor.
     */
    public Optional<IndexServiceResponseData<?>> getIndexServiceResponse() {
        return Optional.ofNullable(indexServiceResponseData);
    }
}
