package com.jaldeza.delivery.iq.index.client.http;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The type representing an error ApiResponse.
 *
 * @param <T> the type of the response data.
 * @see ApiResponse
 */
public class ApiErrorResponse<T> extends com.jaldeza.delivery.iq.index.client.http.ApiResponse<T> {
    /**
     * May be null. getOriginalException wraps it in an Optional so callers need not check.
     */
    private Throwable originalException;

    /**
     * Constructor for ApiErrorResponse with statusCode, headers and originalException as parameters.
     *
     * @param statusCode        the response's statusCode.
     * @param headers           the response's headers.
     * @param originalException the original exception.
     * @param data              the data associated with the response
     */
    public ApiErrorResponse(int statusCode, Map<String, List<String>> headers, Throwable originalException, T data) {
        // Use when the failed call still produced response data that should be kept alongside the
        // exception.
        super(statusCode, headers, data);
        this.originalException = originalException;
    }

    /**
     * Constructor for ApiErrorResponse with statusCode, headers and originalException as parameters.
     *
     * @param statusCode        the response's statusCode.
     * @param headers           the response's headers.
     * @param originalException the original exception.
     */
    public ApiErrorResponse(int statusCode, Map<String, List<String>> headers, Throwable originalException) {
        // Use when the failure produced no response data. The exception may also be null.
        super(statusCode, headers);
        this.originalException = originalException;
    }

    /**
     * Get the originalException associated with the API error response.
     *
     * @return the original exception.
     */
    public Optional<Throwable> getOriginalException() {
        // Empty when no exception was given to the constructor.
        return Optional.ofNullable(originalException);
    }
}
