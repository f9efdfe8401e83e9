package com.jaldeza.delivery.iq.index.client.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jaldeza.delivery.iq.client.common.config.ClientConfigurationFactory;
import com.jaldeza.delivery.iq.client.common.config.OAuthConfiguration;
import com.jaldeza.delivery.iq.index.client.http.auth.Authentication;
import com.jaldeza.delivery.iq.index.client.http.auth.OAuth;
import com.jaldeza.delivery.iq.index.client.http.utils.Json;
import com.jaldeza.delivery.iq.index.client.http.utils.Pair;
import com.jaldeza.delivery.iq.query.api.QueryResult;
import com.jaldeza.delivery.iq.query.api.QueryResultData;
import com.jaldeza.web.client.impl.OAuthTokenProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client of the index and query services. Callers give absolute URLs; bodies that are
 * Strings are sent as they are, other bodies as JSON.
 */
public class ApiClient {

    private static final String OAUTH = "oauth";
    private static final String JSON = "application/json";
    private static final long KEEP_ALIVE_MINUTES = 5;

    private OkHttpClient httpClient = new OkHttpClient();

    private final Map<String, Authentication> authentications = new HashMap<>();

    public ApiClient() {
        // A bearer token is added to calls that name "oauth" only when a TokenService is configured.
        OAuthConfiguration oauthConfiguration = ClientConfigurationFactory.getInstance().getOAuthConfiguration();
        if (oauthConfiguration.isTokenConfigurationAvailable()) {
            authentications.put(OAUTH, new OAuth(new OAuthTokenProvider(oauthConfiguration.getOAuthClientProperties())));
        }
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * @param connectionTimeout connect timeout in milliseconds
     */
    public ApiClient setConnectTimeout(int connectionTimeout) {
        httpClient = httpClient.newBuilder().connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS).build();
        return this;
    }

    /**
     * @param readTimeout read timeout in milliseconds
     */
    public ApiClient setReadTimeout(int readTimeout) {
        httpClient = httpClient.newBuilder().readTimeout(readTimeout, TimeUnit.MILLISECONDS).build();
        return this;
    }

    /**
     * @param writeTimeout write timeout in milliseconds
     */
    public ApiClient setWriteTimeout(int writeTimeout) {
        httpClient = httpClient.newBuilder().writeTimeout(writeTimeout, TimeUnit.MILLISECONDS).build();
        return this;
    }

    public ApiClient setMaxIdleConnections(int maxIdleConnections) {
        httpClient = httpClient.newBuilder()
                .connectionPool(new ConnectionPool(maxIdleConnections, KEEP_ALIVE_MINUTES, TimeUnit.MINUTES)).build();
        return this;
    }

    /**
     * Builds an HTTP call.
     *
     * @param url              the absolute URL
     * @param method           the HTTP method
     * @param queryParams      query string parameters, may be null
     * @param body             the request body: a String is sent as is, another object as JSON; may be null
     * @param headerParams     request headers, may be null
     * @param formParams       form parameters, sent as the body when given and no body is
     * @param authNames        names of the authentications to apply, may be null
     * @param progressListener listener of the bytes written, may be null
     * @return the call, not yet executed
     * @throws ApiException when the URL is invalid or the body can not be serialized
     */
    public Call buildCall(String url, String method, List<Pair> queryParams, Object body,
                          Map<String, String> headerParams, Map<String, Object> formParams, String[] authNames,
                          ProgressRequestBody.ProgressRequestListener progressListener) throws ApiException {
        List<Pair> queries = queryParams == null ? new ArrayList<>() : new ArrayList<>(queryParams);
        Map<String, String> headers = headerParams == null ? new HashMap<>() : new HashMap<>(headerParams);
        if (authNames != null) {
            for (String authName : authNames) {
                Authentication authentication = authentications.get(authName);
                if (authentication == null) {
                    throw new ApiException("Authentication undefined: " + authName);
                }
                authentication.applyToParams(queries, headers);
            }
        }

        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new ApiException("Invalid URL: " + url);
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        for (Pair query : queries) {
            urlBuilder.addQueryParameter(query.getName(), query.getValue());
        }

        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
        headers.forEach(requestBuilder::header);

        RequestBody requestBody = createRequestBody(method, body, formParams, headers.getOrDefault("Content-Type", JSON));
        if (requestBody != null && progressListener != null) {
            requestBody = new ProgressRequestBody(requestBody, progressListener);
        }
        return httpClient.newCall(requestBuilder.method(method, requestBody).build());
    }

    private RequestBody createRequestBody(String method, Object body, Map<String, Object> formParams,
                                          String contentType) throws ApiException {
        if ("GET".equals(method) || "HEAD".equals(method)) {
            return null;
        }
        if (body == null && formParams != null && !formParams.isEmpty()) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formParams.forEach((name, value) -> formBuilder.add(name, String.valueOf(value)));
            return formBuilder.build();
        }
        if (body == null) {
            // POST and PUT need a body, DELETE is sent without one
            return "DELETE".equals(method) ? null : RequestBody.create(MediaType.parse(contentType), "");
        }
        try {
            String content = body instanceof String ? (String) body : Json.serialize(body);
            return RequestBody.create(MediaType.parse(contentType), content);
        } catch (JsonProcessingException e) {
            throw new ApiException("Could not serialize the request body", e);
        }
    }

    /**
     * Executes the call and reads the body of a successful response as the given type.
     *
     * @param call       the call
     * @param returnType the type of the response data; null or Void reads no data
     * @return the response
     * @throws ApiException when the call fails or the response status is not 2xx
     */
    public <T> ApiResponse<T> execute(Call call, Class<T> returnType) throws ApiException {
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw errorOf(response);
            }
            T data = returnType == null || returnType == Void.class ? null
                    : Json.deserialize(response.body().string(), returnType).orElse(null);
            return new ApiResponse<>(response.code(), response.headers().toMultimap(), data);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    /**
     * Executes the call and reads the body of a successful response as a query result set.
     *
     * @param call           the call
     * @param resultSetClass the type of the result set
     * @return the response
     * @throws ApiException when the call fails or the response status is not 2xx
     */
    public <T extends QueryResultData<R>, R extends QueryResult> ApiResponse<T> executeWithResultSet(
            Call call, Class<T> resultSetClass) throws ApiException {
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw errorOf(response);
            }
            T data = Json.deserializeWithResultSet(response, resultSetClass).orElse(null);
            return new ApiResponse<>(response.code(), response.headers().toMultimap(), data);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    private static ApiException errorOf(Response response) throws IOException {
        String body = response.body() != null ? response.body().string() : "";
        return new ApiException(response.code(), "HTTP " + response.code() + " " + response.message() + ": " + body,
                response.headers().toMultimap(), body);
    }
}
