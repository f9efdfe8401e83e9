package com.jaldeza.web.client.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;

/**
 * Stand-in for the web-client library's OAuth token provider: gets a token with the client
 * credentials grant from the token service next to the configured discovery service
 * (".../discovery.svc" gives ".../token.svc") and keeps it until it expires.
 */
public class OAuthTokenProvider {

    private static final String DISCOVERY_SERVICE = "discovery.svc";
    private static final String TOKEN_SERVICE = "token.svc";
    private static final long EXPIRY_MARGIN_MILLIS = 10_000;

    private final String clientId;
    private final String clientSecret;
    private final String tokenServiceUri;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private String token;
    private long expiresAt;

    public OAuthTokenProvider(Properties properties) {
        this.clientId = properties.getProperty("ClientId");
        this.clientSecret = properties.getProperty("ClientSecret");
        String serviceUri = properties.getProperty("ServiceUri");
        this.tokenServiceUri = serviceUri == null ? null : serviceUri.replace(DISCOVERY_SERVICE, TOKEN_SERVICE);
    }

    /**
     * @return the access token, or null when no token service is configured or it gives none
     */
    public synchronized String getToken() {
        if (tokenServiceUri == null || clientId == null) {
            return null;
        }
        if (token != null && System.currentTimeMillis() < expiresAt) {
            return token;
        }
        String form = "grant_type=client_credentials&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret);
        HttpRequest request = HttpRequest.newBuilder(URI.create(tokenServiceUri))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                return null;
            }
            JsonNode json = new ObjectMapper().readTree(response.body());
            token = json.path("access_token").asText(null);
            expiresAt = System.currentTimeMillis() + json.path("expires_in").asLong(0) * 1000 - EXPIRY_MARGIN_MILLIS;
            return token;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
