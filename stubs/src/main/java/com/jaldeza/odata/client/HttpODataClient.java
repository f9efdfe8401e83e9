/*
 * Stand-in for the maker's OData client library: the OData client itself, JSON over HTTP with the
 * OData v2 "d" envelope. Addresses EntitySet[(key)][/$count], sends $filter, $expand and the further
 * query options; an HTTP error answer or an I/O failure becomes an ODataClientRuntimeException.
 */
package com.jaldeza.odata.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.odata.client.api.ODataClient;
import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;
import com.jaldeza.odata.client.api.model.ODataIdAwareEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpODataClient implements ODataClient {
    private static final Logger LOG = LoggerFactory.getLogger(HttpODataClient.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final URI serviceUri;
    private final EdmMapper mapper;
    private boolean encodeURL = true;

    HttpODataClient(String serviceUri, EdmMapper mapper) {
        this.serviceUri = URI.create(serviceUri.endsWith("/") ? serviceUri.substring(0, serviceUri.length() - 1) : serviceUri);
        this.mapper = mapper;
    }

    @Override
    public void encodeURL(boolean encode) {
        this.encodeURL = encode;
    }

    @Override
    public List<?> getEntities(Map<String, String> requestProperties, ODataClientQuery query) {
        JsonNode results = json(send("GET", queryUrl(query), requestProperties, null)).path("d").path("results");
        List<Object> entities = new ArrayList<>();
        results.forEach(node -> entities.add(mapper.fromJson(node, query.getEntityType())));
        return entities;
    }

    @Override
    public Object getEntity(Map<String, String> requestProperties, ODataClientQuery query) {
        Response response = send("GET", queryUrl(query), requestProperties, null);
        if (response.code == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        }
        if (query.isCountQuery()) {
            return Integer.valueOf(response.body.trim());
        }
        return mapper.fromJson(json(response).path("d"), query.getEntityType());
    }

    @Override
    public Object createEntity(Map<String, String> requestProperties, Object entity) {
        String url = serviceUri + "/" + mapper.entitySet(entity.getClass());
        return mapper.fromJson(json(send("POST", url, requestProperties, entity)).path("d"), entity.getClass());
    }

    @Override
    public Object updateEntity(Map<String, String> requestProperties, ODataIdAwareEntity entity) {
        return mapper.fromJson(json(send("PUT", entityUrl(entity), requestProperties, entity)).path("d"),
                entity.getClass());
    }

    @Override
    public void deleteEntity(Map<String, String> requestProperties, ODataIdAwareEntity entity) {
        send("DELETE", entityUrl(entity), requestProperties, null);
    }

    private String entityUrl(ODataIdAwareEntity entity) {
        return serviceUri + "/" + mapper.entitySet(entity.getClass())
                + "(" + mapper.keyLiteral(entity.getClass(), entity.getId()) + ")";
    }

    private String queryUrl(ODataClientQuery query) {
        StringBuilder path = new StringBuilder(serviceUri.getPath()).append('/')
                .append(mapper.entitySet(query.getEntityType()));
        if (!query.getKeyParameters().isEmpty()) {
            path.append('(').append(mapper.keyLiteral(query.getEntityType(),
                    query.getKeyParameters().values().iterator().next())).append(')');
        }
        if (query.isCountQuery()) {
            path.append("/$count");
        }
        Map<String, String> options = new LinkedHashMap<>();
        if (query.getFilter() != null && !query.getFilter().isEmpty()) {
            options.put("$filter", query.getFilter());
        }
        if (!query.getExpandParameters().isEmpty()) {
            options.put("$expand", String.join(",", query.getExpandParameters()));
        }
        options.putAll(query.getQueryParameters());

        StringBuilder queryString = new StringBuilder();
        options.forEach((name, value) -> queryString.append(queryString.length() > 0 ? "&" : "")
                .append(name).append('=').append(encodeURL ? encode(value) : value));
        try {
            if (encodeURL) {
                return new URI(serviceUri.getScheme(), serviceUri.getRawAuthority(), path.toString(), null, null)
                        .toASCIIString() + (queryString.length() > 0 ? "?" + queryString : "");
            }
            return new URI(serviceUri.getScheme(), serviceUri.getRawAuthority(), path.toString(),
                    queryString.length() > 0 ? queryString.toString() : null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new ODataClientRuntimeException("Can't build the request URL for " + path, e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Response send(String method, String url, Map<String, String> requestProperties, Object entity) {
        LOG.debug("{} {}", method, url);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (requestProperties != null) {
                requestProperties.forEach(connection::setRequestProperty);
            }
            if (entity != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(JSON.writeValueAsBytes(mapper.toJson(entity)));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : read(in);
            if (code >= 400 && !(code == HttpURLConnection.HTTP_NOT_FOUND && "GET".equals(method))) {
                throw new ODataClientRuntimeException(method + " " + url + " failed with HTTP " + code + ": " + body);
            }
            return new Response(code, body);
        } catch (IOException e) {
            throw new ODataClientRuntimeException(method + " " + url + " failed: " + e.getMessage(), e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonNode json(Response response) {
        try {
            return JSON.readTree(response.body.isEmpty() ? "{}" : response.body);
        } catch (IOException e) {
            throw new ODataClientRuntimeException("Not an OData JSON answer: " + response.body, e);
        }
    }

    private static final class Response {
        private final int code;
        private final String body;

        private Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }
}
