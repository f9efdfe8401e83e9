/*
 * Stand-in for the maker's content client library: the request properties (HTTP headers) of each
 * request; with OAuth on, an "Authorization: Bearer <token>" header from the token service.
 */
package com.jaldeza.web.content.client.impl;

import com.jaldeza.web.client.configuration.api.OAuthConfigurationLoader;
import com.jaldeza.web.client.configuration.api.SecurityConfigurationLoader;
import com.jaldeza.web.client.impl.OAuthTokenProvider;
import com.jaldeza.web.content.client.RequestParametersSupporter;

import java.util.HashMap;
import java.util.Map;

public class ClientRequestParamsSupporter implements RequestParametersSupporter {

    private final OAuthTokenProvider tokenProvider;

    public ClientRequestParamsSupporter(OAuthConfigurationLoader oAuthConfigurationLoader,
                                        SecurityConfigurationLoader securityConfigurationLoader) {
        this.tokenProvider = securityConfigurationLoader.isOAuthEnabled()
                ? new OAuthTokenProvider(oAuthConfigurationLoader.getOAuthConfiguration()) : null;
    }

    @Override
    public Map<String, String> buildRequestProperties() {
        Map<String, String> properties = new HashMap<>();
        String token = tokenProvider == null ? null : tokenProvider.getToken();
        if (token != null) {
            properties.put("Authorization", "Bearer " + token);
        }
        return properties;
    }
}
