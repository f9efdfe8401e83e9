package com.jaldeza.delivery.iq.api.common;

import java.util.List;
import java.util.Map;

/**
 * Wrapper over the generic data returned from a service request and the meta-information about the
 * response (headers, status code).
 * @param <T> the generic type of the payload data returned from the service request.
 */
public interface ServiceResponseData<T> {
    /**
     * Returns the status code of the service response.
     * @return the status code.
     */
    int getStatusCode();

    /**
     * Returns the headers of the service response.
     * @return the headers.
     */
    Map<String, List<String>> getHeaders();

    /**
     * Returns the actual data returned from the service invocation.
     * @return the response data.
     */
    T getResponseData();
}
