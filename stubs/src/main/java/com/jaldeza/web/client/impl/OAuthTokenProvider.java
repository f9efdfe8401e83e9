/*
 * Stand-in for the maker's web client library: gets an OAuth access token from the token service
 * (client-credentials grant: ClientId, ClientSecret posted to ServiceUri) and keeps it until it
 * expires. Without these settings, or when the token service fails, there is no token (null).
 */
package com.jaldeza.web.client.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthTokenProvider {
    private static final Logger LOG = LoggerFactory.getLogger(OAuthTokenProvider.class);

    private final String clientId;
    private final String clientSecret;
    private final String tokenServiceUri;

    private String token;
    private long expiresAtMillis;

    public OAuthTokenProvider(Properties properties) {
        this.clientId = properties.getProperty("ClientId");
        this.clientSecret = properties.getProperty("ClientSecret");
        this.tokenServiceUri = properties.getProperty("ServiceUri");
    }

    public synchronized String getToken() {
        if (clientId == null || clientSecret == null || tokenServiceUri == null) {
            return null;
        }
        if (token == null || System.currentTimeMillis() >= expiresAtMillis) {
            try {
                requestToken();
            } catch (IOException e) {
                LOG.error("Could not get an OAuth token from {}", tokenServiceUri, e);
                token = null;
            }
        }
        return token;
    }

    private void requestToken() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(tokenServiceUri).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "grant_type=client_credentials&client_id=" + URLEncoder.encode(clientId, "UTF-8")
                + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() >= 400) {
            throw new IOException("Token service answered HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            JsonNode answer = new ObjectMapper().readTree(in);
            token = answer.path("access_token").asText(null);
            // Renewed a little before it runs out.
            expiresAtMillis = System.currentTimeMillis() + Math.max(0, answer.path("expires_in").asLong(60) - 10) * 1000;
        }
    }
}
