package com.jaldeza.delivery.iq.index.client.http.auth;

import com.jaldeza.delivery.iq.index.client.http.utils.Pair;
import com.jaldeza.web.client.impl.OAuthTokenProvider;

import java.util.List;
import java.util.Map;

/**
 * Class representing the OAuth authentication mechanism used by clients
 * to make calls.
 * <p>
 * This implementation relies on the use of an <code>OAuthTokenProvider</code>
 * to get the necessary OAuth token used in the Authorization header of the request.
 * </p>
 *
 * @see OAuthTokenProvider
 */
public class OAuth implements Authentication {
    private OAuthTokenProvider tokenProvider;

    public OAuth(OAuthTokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    @Override
    public void applyToParams(List<Pair> queryParams, Map<String, String> headerParams) {
        // Without a provider or a token, no Authorization header is added and the request is sent
        // unauthenticated. Query parameters are never touched.
        if (tokenProvider != null) {
            String token = tokenProvider.getToken();
            if (token != null) {
                // put replaces any Authorization header already in the map.
                headerParams.put("Authorization", "Bearer " + token);
            }
        }
    }
}
