/*
 * Stand-in for the maker's web client library: tells whether requests carry an OAuth token.
 */
package com.jaldeza.web.client.configuration.api;

public interface SecurityConfigurationLoader {

    boolean isOAuthEnabled();
}
