/*
 * Lists four OAuth flow kinds as plain constants without behaviour.
 */
package com.jaldeza.delivery.iq.index.client.http.auth;

public enum OAuthFlow {
    ACCESS_CODE, IMPLICIT, PASSWORD, APPLICATION
}
