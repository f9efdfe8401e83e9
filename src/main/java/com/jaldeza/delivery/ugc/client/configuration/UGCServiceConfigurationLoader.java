package com.jaldeza.delivery.ugc.client.configuration;

import com.jaldeza.web.client.configuration.api.OAuthConfigurationLoader;
import com.jaldeza.web.client.configuration.api.SecurityConfigurationLoader;

import java.util.Properties;

/**
 * The UGC client's settings: the service address and retry settings, and the OAuth settings of
 * the token service when one is configured.
 */
public interface UGCServiceConfigurationLoader extends OAuthConfigurationLoader, SecurityConfigurationLoader {

    Properties getUgcConfiguration();
}
