/*
 * Sends index instructions to the index service over HTTP. Each public operation hands perLocation
 * a lambda that, for one location and index name, builds the URL with url, the query parameters
 * with refresh and the JSON body. The lambda then calls exchange once per request. exchange adds
 * JSON and OAuth settings, runs the call on apiClient and wraps the result with a per-exchange
 * instruction from requestInstruction. Configuration is read from the static factory on every
 * operation, and the OAuth settings on every exchange.
 */
package com.jaldeza.delivery.iq.index.client.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.iq.client.common.config.ClientConfiguration;
import com.jaldeza.delivery.iq.client.common.config.ClientConfigurationFactory;
import com.jaldeza.delivery.iq.client.common.config.ServiceConfiguration;
import com.jaldeza.delivery.iq.index.api.client.EntityMappingInstruction;
import com.jaldeza.delivery.iq.index.api.client.IndexAction;
import com.jaldeza.delivery.iq.index.api.client.IndexClient;
import com.jaldeza.delivery.iq.index.api.client.IndexInstruction;
import com.jaldeza.delivery.iq.index.api.client.IndexServiceResponseData;
import com.jaldeza.delivery.iq.index.api.client.Instruction;
import com.jaldeza.delivery.iq.index.api.client.UpdateByQueryInstruction;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;
import com.jaldeza.delivery.iq.index.api.data.BinaryEntity;
import com.jaldeza.delivery.iq.index.api.data.DocumentRemoveByQuery;
import com.jaldeza.delivery.iq.index.api.provider.results.BulkResult;
import com.jaldeza.delivery.iq.index.client.http.ApiClient;
import com.jaldeza.delivery.iq.index.client.http.ApiErrorResponse;
import com.jaldeza.delivery.iq.index.client.http.ApiException;
import com.jaldeza.delivery.iq.index.client.http.ApiResponse;
import com.jaldeza.delivery.iq.index.client.http.IndexApiResponse;
import com.jaldeza.delivery.iq.index.client.http.utils.ApiClientConfiguration;
import com.jaldeza.delivery.iq.index.client.http.utils.Json;
import com.jaldeza.delivery.iq.index.client.http.utils.Pair;
import com.jaldeza.delivery.iq.index.instruction.DefaultIndexInstruction;
import com.jaldeza.delivery.iq.index.models.DefaultBulkResult;
import com.jaldeza.delivery.iq.index.models.DefaultDocumentRemoveByQuery;
import com.jaldeza.delivery.iq.index.models.deserializers.QueryableData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The REST implementation of the index client. Each request goes to every index service location
 * (those of the instruction, else those of the configuration); each HTTP exchange gives one
 * response, which holds an {@link ApiErrorResponse} when the service refused the request or could
 * not be reached.
 */
public class RestIndexClient implements IndexClient {

    /**
     * Logs configuration failures at error level, and each request and failed exchange at debug
     * level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RestIndexClient.class);

    /**
     * Authentication names passed to buildCall when an OAuth token configuration is available;
     * otherwise null is passed.
     */
    private static final String[] OAUTH = {"oauth"};

    /**
     * Supplies the client, index service and OAuth configurations.
     */
    private static final ClientConfigurationFactory CONFIGURATION_FACTORY = ClientConfigurationFactory.getInstance();

    /**
     * Upper bound, in seconds, that shutdown waits for running calls to finish.
     */
    private static final int TEN_SECONDS = 10;

    /**
     * Status code given to the error response built when the index service configuration can't be
     * read.
     */
    private static final int INTERNAL_ERROR = 500;

    /**
     * Does the HTTP work for every exchange. The constructor configures it; shutdown stops its
     * dispatcher.
     */
    private final ApiClient apiClient;

    /**
     * Basic constructor using the index client configuration for timeouts and idle connections.
     */
    public RestIndexClient() throws ConfigurationException {
        // A ConfigurationException here leaves the client unconstructed.
        final ClientConfiguration clientConfiguration = CONFIGURATION_FACTORY.getIndexClientConfiguration();
        apiClient = ApiClientConfiguration.getIndexApiClient();
        // Applies the configured connect, read and write timeouts and the idle connection limit
        // before any request is made.
        apiClient.setConnectTimeout(clientConfiguration.getConnectTimeout())
                .setReadTimeout(clientConfiguration.getReadTimeout())
                .setWriteTimeout(clientConfiguration.getWriteTimeout())
                .setMaxIdleConnections(clientConfiguration.getMaxIdleConnections());
    }

    /**
     * Two locations and three entities give six PUTs and six responses. A null entity list sends
     * nothing, so the result is empty unless configuration fails.
     */
    @Override
    public List<IndexServiceResponseData<Void>> sendToIndex(IndexInstruction instruction) {
        // one PUT per entity: binaries and documents have their own routes
        return perLocation(instruction, (location, indexName) -> entities(instruction).stream()
                .map(entity -> exchange(
                        requestInstruction(IndexAction.IndexDocument, indexName, location, Collections.singletonList(entity)),
                        "PUT", url(location, indexName, entity instanceof BinaryEntity ? "binaries" : "documents",
                                entity.getId()), refresh(instruction), entity, Void.class))
                .collect(Collectors.toList()));
    }

    @Override
    public List<IndexServiceResponseData<BulkResult>> sendToIndexForBulk(IndexInstruction instruction) {
        // Changes the caller's instruction, not a copy.
        instruction.setIndexAction(IndexAction.Bulk);
        // One POST per location carries all entities, and its response data is read as
        // DefaultBulkResult. Two locations give two responses.
        return perLocation(instruction, (location, indexName) -> Collections.singletonList(
                exchange(requestInstruction(IndexAction.Bulk, indexName, location, entities(instruction)),
                        "POST", url(location, indexName, "bulk"), refresh(instruction), entities(instruction),
                        DefaultBulkResult.class)));
    }

    @Override
    public List<IndexServiceResponseData<Void>> sendToIndexForUpdateByQuery(UpdateByQueryInstruction instruction) {
        // One POST per entity per location, with the response data read as Void.
        return perLocation(instruction, (location, indexName) -> entities(instruction).stream()
                .map(entity -> {
                    // the entity's values go to every document the instruction's query selects
                    ObjectNode body = Json.getObjectMapper().valueToTree(entity);
                    // Overwrites any "query" field the entity itself serialized.
                    body.put("query", instruction.getQuery());
                    // refresh returns a new list on each call, so the "update" parameter added
                    // next stays within this one request.
                    List<Pair> params = refresh(instruction);
                    params.add(new Pair("update", Boolean.toString(instruction.isUpdate())));
                    return exchange(requestInstruction(IndexAction.UpdateIndexByQuery, indexName, location,
                            Collections.singletonList(entity)), "POST",
                            url(location, indexName, "documents", "update-by-query"), params, body, Void.class);
                })
                .collect(Collectors.toList()));
    }

    @Override
    public List<IndexServiceResponseData<Void>> deleteFromIndex(IndexInstruction instruction) {
        // One DELETE per entity with no body, addressed by entity id under "documents".
        return perLocation(instruction, (location, indexName) -> entities(instruction).stream()
                .map(entity -> exchange(
                        requestInstruction(IndexAction.DeleteDocument, indexName, location, Collections.singletonList(entity)),
                        "DELETE", url(location, indexName, "documents", entity.getId()), refresh(instruction), null,
                        Void.class))
                .collect(Collectors.toList()));
    }

    @Override
    public List<IndexServiceResponseData<DocumentRemoveByQuery>> deleteFromIndexByQuery(UpdateByQueryInstruction instruction) {
        // One POST per location with only the query as body; the response data is read as
        // DefaultDocumentRemoveByQuery.
        return perLocation(instruction, (location, indexName) -> Collections.singletonList(
                exchange(requestInstruction(IndexAction.DeleteByQuery, indexName, location, entities(instruction)),
                        "POST", url(location, indexName, "documents", "delete-by-query"), refresh(instruction),
                        new QueryableData(instruction.getQuery()), DefaultDocumentRemoveByQuery.class)));
    }

    @Override
    public List<IndexServiceResponseData<Void>> configureEntityMapping(EntityMappingInstruction instruction) {
        // The mapping configuration is the body. No query parameters are sent and the per-exchange
        // instruction carries no entities.
        return perLocation(instruction, (location, indexName) -> Collections.singletonList(
                exchange(requestInstruction(IndexAction.CreateOrUpdateEntityMapping, indexName, location, null),
                        "PUT", url(location, indexName, "mappings"), new ArrayList<>(),
                        instruction.getEntityMappingConfiguration(), Void.class)));
    }

    @Override
    public List<IndexServiceResponseData<Void>> deleteIndex(Instruction instruction) {
        // Deletes the index itself: the URL ends at the index name, with no further segments.
        return perLocation(instruction, (location, indexName) -> Collections.singletonList(
                exchange(requestInstruction(IndexAction.DeleteIndex, indexName, location, null),
                        "DELETE", url(location, indexName), new ArrayList<>(), null, Void.class)));
    }

    @Override
    public List<IndexServiceResponseData<Void>> refreshIndex(Instruction instruction) {
        // Unlike the other operations, this one keeps the caller's action in the per-exchange
        // instruction rather than a fixed one.
        return perLocation(instruction, (location, indexName) -> Collections.singletonList(
                exchange(requestInstruction(instruction.getIndexAction(), indexName, location, null),
                        "POST", url(location, indexName, "refresh"), new ArrayList<>(), null, Void.class)));
    }

    /**
     * Shuts down the executor service of the HTTP client's dispatcher.
     */
    @Override
    public void shutdown() {
        try {
            final ExecutorService executorService = apiClient.getHttpClient().dispatcher().executorService();
            // Stops the executor from taking new calls; calls already running continue.
            executorService.shutdown();
            // Both outcomes are only logged; an executor still busy after ten seconds is not
            // forced to stop.
            if (executorService.awaitTermination(TEN_SECONDS, TimeUnit.SECONDS)) {
                LOG.debug("Rest index client finished");
            } else {
                LOG.debug("Rest index client is still shutting down");
            }
        } catch (Exception e) {
            // Any failure, including interruption while waiting, reaches the caller as an
            // unchecked exception.
            throw new RuntimeException("Couldn't shutdown Http client!", e);
        }
    }

    /**
     * Sends the request to each index service location. When the locations or the index name can
     * not be read from the configuration, the one response is an error response.
     */
    private <T> List<IndexServiceResponseData<T>> perLocation(Instruction instruction, LocationRequest<T> request) {
        List<IndexServiceResponseData<T>> responses = new ArrayList<>();
        try {
            // The service configuration is read even when the instruction names its own index and
            // URLs, so an unreadable configuration fails those calls too.
            ServiceConfiguration serviceConfiguration = CONFIGURATION_FACTORY.getIndexServiceConfiguration();
            // The instruction's index name wins; the configured one is used only when it is null.
            String indexName = instruction.getIndexName() != null ? instruction.getIndexName() : serviceConfiguration.getIndexName();
            // locations runs before any request, so a bad location fails the whole operation
            // before anything is sent.
            for (URL location : locations(instruction, serviceConfiguration)) {
                responses.addAll(request.send(location, indexName));
            }
        } catch (ConfigurationException e) {
            LOG.error("Index Service configuration could not be read.", e);
            // Replaces all responses with one: status 500, empty headers, the exception, and the
            // caller's original instruction.
            responses.add(new IndexApiResponse<>(new ApiErrorResponse<>(INTERNAL_ERROR, new HashMap<>(), e), instruction));
        }
        return responses;
    }

    private static List<URL> locations(Instruction instruction, ServiceConfiguration serviceConfiguration)
            throws ConfigurationException {
        // URLs set on the instruction are used as they are, without being checked.
        if (instruction.getIndexServiceUrls() != null && !instruction.getIndexServiceUrls().isEmpty()) {
            return instruction.getIndexServiceUrls();
        }
        List<URL> locations = new ArrayList<>();
        for (String location : serviceConfiguration.getServiceLocations()) {
            if (location != null) {
                try {
                    locations.add(new URL(location));
                } catch (MalformedURLException e) {
                    // perLocation turns this into the single 500 response.
                    throw new ConfigurationException("Index Service URL is invalid: " + location, e);
                }
            }
        }
        if (locations.isEmpty()) {
            // Reached when every configured entry was null or there were none.
            throw new ConfigurationException("Index Service URL not found in configuration.");
        }
        return locations;
    }

    private <T> IndexServiceResponseData<T> exchange(Instruction requestInstruction, String method, String url,
                                                     List<Pair> queryParams, Object body, Class<? extends T> type) {
        try {
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("Content-Type", "application/json");
            headerMap.put("Accept", "application/json");
            // Read on every exchange, so a change to the OAuth configuration applies to the next
            // request.
            String[] authNames = CONFIGURATION_FACTORY.getOAuthConfiguration().isTokenConfigurationAvailable() ? OAUTH : null;

            LOG.debug("{} {}", method, url);
            Call call = apiClient.buildCall(url, method, queryParams, body, headerMap, null, authNames, null);
            @SuppressWarnings("unchecked")
            ApiResponse<T> apiResponse = (ApiResponse<T>) apiClient.execute(call, type);
            return new IndexApiResponse<>(apiResponse, requestInstruction);
        } catch (ApiException e) {
            LOG.debug("{} {} failed: {}", method, url, e.getMessage());
            // Only ApiException becomes an error response: the exception's code, its response
            // headers (null when there are none), and the exception itself. Other exceptions
            // propagate to the caller of the public method.
            return new IndexApiResponse<>(new ApiErrorResponse<>(e.getCode(), e.getResponseHeaders().orElse(null), e),
                    requestInstruction);
        }
    }

    /**
     * The location followed by the index name and the given path segments, each URL-encoded.
     */
    private static String url(URL location, String indexName, String... segments) {
        HttpUrl.Builder url = Objects.requireNonNull(HttpUrl.get(location)).newBuilder().addPathSegment(indexName);
        for (String segment : segments) {
            url.addPathSegment(segment);
        }
        return url.build().toString();
    }

    private static List<Pair> refresh(IndexInstruction instruction) {
        // A new mutable list on each call, so callers may add to it.
        List<Pair> params = new ArrayList<>();
        // Without a refresh value, no refresh parameter is sent.
        if (instruction.getRefresh() != null) {
            params.add(new Pair("refresh", instruction.getRefresh()));
        }
        return params;
    }

    private static List<BaseEntity> entities(IndexInstruction instruction) {
        // A null list becomes an empty, immutable list; otherwise the instruction's own list is
        // returned.
        return instruction.getEntities() == null ? Collections.emptyList() : instruction.getEntities();
    }

    /**
     * The instruction of one HTTP exchange, so the response names its action, index, location and
     * entities.
     */
    private static Instruction requestInstruction(IndexAction action, String indexName, URL location,
                                                  List<BaseEntity> entities) {
        DefaultIndexInstruction instruction = new DefaultIndexInstruction();
        instruction.setIndexAction(action);
        instruction.setIndexName(indexName);
        // A mutable list holding only the location this exchange went to.
        instruction.setIndexServiceUrls(new ArrayList<>(Collections.singletonList(location)));
        // Operations that carry no entities pass null and leave the entities unset; otherwise a
        // copy of the list is stored.
        if (entities != null) {
            instruction.setEntities(new ArrayList<>(entities));
        }
        return instruction;
    }

    @FunctionalInterface
    private interface LocationRequest<T> {
        List<IndexServiceResponseData<T>> send(URL location, String indexName);
    }
}
