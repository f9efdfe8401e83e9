package com.jaldeza.delivery.iq.index.client.http.auth;

import com.jaldeza.delivery.iq.index.client.http.utils.Pair;

import java.util.List;
import java.util.Map;

/**
 * The interface used to represent any kind of authentication method to be used by the API call
 * <p>
 * An example implementation of this approach is <code>OAuth</code> which represents the means of
 * authenticating a request using a bearer token.
 * </p>
 *
 * @see OAuth
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and query params.
     *
     * @param queryParams The query parameters for the request
     * @param headerParams The header parameters for the request
     */
    void applyToParams(List<Pair> queryParams, Map<String, String> headerParams);
}
