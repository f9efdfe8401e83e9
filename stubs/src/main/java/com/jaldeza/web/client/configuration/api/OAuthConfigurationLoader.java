/*
 * Stand-in for the maker's web client library: gives the OAuth client settings (ClientId,
 * ClientSecret, ServiceUri of the token service).
 */
package com.jaldeza.web.client.configuration.api;

import java.util.Properties;

public interface OAuthConfigurationLoader {

    Properties getOAuthConfiguration();
}
