package com.jaldeza.delivery.iq.index.client.http;

import com.jaldeza.delivery.iq.api.common.ServiceResponseData;

import java.util.List;
import java.util.Map;

/**
 * The status code, headers and data of an HTTP response of a service.
 *
 * @param <T> the type of the response data
 */
public class ApiResponse<T> implements ServiceResponseData<T> {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final T data;

    public ApiResponse(int statusCode, Map<String, List<String>> headers) {
        this(statusCode, headers, null);
    }

    public ApiResponse(int statusCode, Map<String, List<String>> headers, T data) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.data = data;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public T getResponseData() {
        return data;
    }
}
