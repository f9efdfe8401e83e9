package com.jaldeza.web.client.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.web.client.CapabilityProvider;
import com.jaldeza.web.client.impl.util.ClientsUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.Properties;

/**
 * Stand-in for the web-client library's capability provider factory. The provider reads
 * {@code GET <ServiceUri>/Environment/<capability class name>} from the discovery service
 * (with a bearer token when OAuth is asked for) and maps the JSON entity onto the capability class.
 */
public final class CapabilityProviderFactory {

    private static final long DEFAULT_TIMEOUT_MILLIS = 10_000;

    private CapabilityProviderFactory() {
    }

    public static CapabilityProvider getCapabilityProvider(boolean useOAuth, boolean useCache, Properties properties) {
        String discoveryUri = ClientsUtil.makeEndWithoutSlash(properties.getProperty("ServiceUri"));
        OAuthTokenProvider tokenProvider = useOAuth ? new OAuthTokenProvider(properties) : null;
        Duration timeout = Duration.ofMillis(timeoutMillis(properties.get("ConnectionTimeout")));
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return new CapabilityProvider() {
            @Override
            public <T extends com.jaldeza.web.discovery.datalayer.model.Capability> Optional<T> getCapability(
                    Class<T> capabilityClass, String... expandParameters) throws Exception {
                HttpRequest.Builder request = HttpRequest.newBuilder(
                        URI.create(discoveryUri + "/Environment/" + capabilityClass.getSimpleName()))
                        .timeout(timeout).header("Accept", "application/json").GET();
                String token = tokenProvider == null ? null : tokenProvider.getToken();
                if (token != null) {
                    request.header("Authorization", "Bearer " + token);
                }
                HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(timeout).build()
                        .send(request.build(), HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 404) {
                    return Optional.empty();
                }
                if (response.statusCode() / 100 != 2) {
                    throw new IllegalStateException("Discovery service answered " + response.statusCode());
                }
                return Optional.ofNullable(mapper.readValue(response.body(), capabilityClass));
            }
        };
    }

    private static long timeoutMillis(Object value) {
        try {
            return value == null ? DEFAULT_TIMEOUT_MILLIS : Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT_MILLIS;
        }
    }
}
