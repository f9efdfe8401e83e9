/*
 * Sends query-service requests over REST. It supports a GET search by result id, a POST search
 * with criteria, and a one-time load of the locale map into a shared cache. Each request goes
 * through performCall, which adds a JSON content type, OAuth auth names when a token configuration
 * exists, and query-string parameters built from the transformer name and result filter.
 * performCall then executes the call on the ApiClient and returns the deserialized data. The
 * service base URL is read from configuration on each request rather than kept in a field, and
 * shutdown stops the HTTP client's dispatcher executor.
 */
package com.jaldeza.delivery.iq.query.client.rest;

import com.jaldeza.delivery.common.cache.LocaleDataCache;
import com.jaldeza.delivery.common.cache.LocaleMapResult;
import com.jaldeza.delivery.common.cache.LocaleMapResultData;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.iq.client.common.config.ClientConfiguration;
import com.jaldeza.delivery.iq.client.common.config.ClientConfigurationFactory;
import com.jaldeza.delivery.iq.client.common.config.ServiceConfiguration;
import com.jaldeza.delivery.iq.index.client.http.ApiClient;
import com.jaldeza.delivery.iq.index.client.http.ApiException;
import com.jaldeza.delivery.iq.index.client.http.ApiResponse;
import com.jaldeza.delivery.iq.index.client.http.utils.ApiClientConfiguration;
import com.jaldeza.delivery.iq.index.client.http.utils.Pair;
import com.jaldeza.delivery.iq.index.client.http.utils.StringUtil;
import com.jaldeza.delivery.iq.query.api.ConfigurationClient;
import com.jaldeza.delivery.iq.query.api.QueryClient;
import com.jaldeza.delivery.iq.query.api.QueryException;
import com.jaldeza.delivery.iq.query.api.QueryResult;
import com.jaldeza.delivery.iq.query.api.QueryResultData;
import com.jaldeza.delivery.iq.query.api.ResultFilter;
import com.jaldeza.delivery.iq.query.client.QueryClientUtils;
import com.jaldeza.delivery.iq.query.client.QueryTransformerRegistrar;
import com.jaldeza.delivery.security.uri.SecureUriProcessingUtil;
import com.telmerex.util.StringUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The REST implementation of the query client.
 */
public class RestQueryClient implements QueryClient, ConfigurationClient {

    private final static Logger LOG = LoggerFactory.getLogger(RestQueryClient.class);

    /**
     * Auth scheme names handed to buildCall when the OAuth token configuration is available;
     * otherwise performCall passes null instead.
     */
    private static final String[] OAUTH = {"oauth"};

    private static final ClientConfigurationFactory CONFIGURATION_FACTORY = ClientConfigurationFactory.getInstance();

    /**
     * Zero-length typed array given to Set.toArray so the exclude-field set becomes a String[];
     * toArray allocates a right-sized array when the one passed is too small.
     */
    private static final String[] EMPTY = {};

    /**
     * Upper bound, in seconds, that shutdown waits for dispatcher threads to finish.
     */
    private static final int TEN_SECONDS = 10;

    private final QueryTransformerRegistrar qtRegistrar = QueryTransformerRegistrar.INSTANCE;

    /**
     * Single HTTP client used by every request this instance makes, set once in either
     * constructor.
     */
    private final ApiClient apiClient;

    /**
     * Basic constructor using the query client configuration.
     */
    public RestQueryClient() throws ConfigurationException {
        // Throws ConfigurationException before any client exists if the query client configuration
        // cannot be read.
        final ClientConfiguration clientConfiguration = CONFIGURATION_FACTORY.getQueryClientConfiguration();
        apiClient = ApiClientConfiguration.getQueryApiClient();
        // Copies connect, read and write timeouts and the idle-connection limit from configuration
        // onto the client obtained from ApiClientConfiguration.
        apiClient.setConnectTimeout(clientConfiguration.getConnectTimeout())
                .setReadTimeout(clientConfiguration.getReadTimeout())
                .setWriteTimeout(clientConfiguration.getWriteTimeout())
                .setMaxIdleConnections(clientConfiguration.getMaxIdleConnections());
    }

    /**
     * Constructs query client using passed ApiClient object.
     *
     * @param apiClient ApiClient object
     */
    public RestQueryClient(ApiClient apiClient) {
        // The injected client is used as given: no timeouts or connection limits from
        // configuration are applied. A null client is accepted here and shutdown returns early for
        // it.
        this.apiClient = apiClient;
    }

    @Override
    public <T extends QueryResultData<R>, R extends QueryResult> T searchById(String languageId, String resultId,
                                                                             Class<T> queryResultDataClass,
                                                                             Class<R> queryResultClass)
            throws QueryException {

        // Builds the path base/languageId/resultId, e.g. base B with languageId en and resultId 42
        // gives B/en/42. There is no body and no filter, and the null transformer name makes
        // performCall look one up from the two classes.
        return performCall(
                constructPath(languageId, new String[] {resultId}),
                "GET",
                null,
                queryResultDataClass,
                queryResultClass,
                null,
                null
        );
    }

    @Override
    public <T extends QueryResultData<R>, R extends QueryResult> T searchWithCriteria(String languageId,
                                                                                      String queryCriteria,
                                                                                      Class<T> queryResultDataClass,
                                                                                      Class<R> queryResultClass,
                                                                                      ResultFilter filter)
            throws QueryException {

        // POSTs to base/languageId with queryCriteria as the request body; the filter, if any,
        // becomes query-string parameters rather than path parts.
        return performCall(
                constructPath(languageId, null),
                "POST",
                queryCriteria,
                queryResultDataClass,
                queryResultClass,
                null,
                filter
        );
    }

    @Override
    public void registerQueryTransformer(Class<? extends QueryResultData> queryResultDataClass,
                                         Class<? extends QueryResult> queryResultClass,
                                         String transformerName) {
        // Stores the transformer name against the pair of result classes in the shared registrar
        // singleton.
        qtRegistrar.add(queryResultDataClass, queryResultClass, transformerName);
    }

    @Override
    public void loadLocaleLanguageConfiguration() throws QueryException {
        // Makes repeated calls return without any network request once the cache has been filled.
        if (LocaleDataCache.INSTANCE.isLoaded()) {
            LOG.trace("Locale configuration was already loaded to the cache.");
            return;
        }

        ServiceConfiguration serviceConfiguration;
        try {
            // Configuration failures are wrapped so callers only ever see QueryException from this
            // method.
            serviceConfiguration = CONFIGURATION_FACTORY.getQueryServiceConfiguration();
        } catch (ConfigurationException e) {
            throw new QueryException(e);
        }

        // A missing service location is an error, not a skip, so the cache stays unloaded.
        String configServiceAddr = serviceConfiguration.getFirstServiceLocation();
        if (configServiceAddr == null) {
            throw new QueryException("Query Service configuration URL not found.");
        }

        // This path skips constructPath, so it never goes through SecureUriProcessingUtil.
        LocaleMapResultData localeMap =
                performCall(
                        configServiceAddr + "/locale-map",
                        "GET",
                        null,
                        LocaleMapResultData.class,
                        LocaleMapResult.class,
                        "LocaleMapResult",
                        null
                );

        // Runs only after a successful call. If performCall throws, the cache stays unloaded and a
        // later call tries again. The explicit transformer name means no class-based lookup is
        // done for this request.
        LocaleDataCache.INSTANCE.loadLocaleMap(localeMap);

        LOG.debug("Locale configuration loaded to the cache.");
    }

    /**
     * Calls GET method containing queryString, or POST method passing queryCriteria to query service.
     *
     * @param apiPath             request path
     * @param method              request method
     * @param queryCriteria       data to be enclosed in request body
     * @param queryResultDataClass result data object class
     * @return Query Service response data
     */
    private <T extends QueryResultData<R>, R extends QueryResult> T performCall(String apiPath, String method, Object queryCriteria,
                                                                                Class<T> queryResultDataClass,
                                                                                Class<R> queryResultClass,
                                                                                String transformerName,
                                                                                ResultFilter filter) throws QueryException {
        try {

            Map<String, String> headerMap = new HashMap<>();
            // The JSON content type is set on every request, including bodiless GETs.
            headerMap.put("Content-Type", "application/json");

            // Evaluated on each request, so whether auth names are sent follows the OAuth
            // configuration at call time.
            String[] authNames = CONFIGURATION_FACTORY.getOAuthConfiguration().isTokenConfigurationAvailable() ? OAUTH : null;

            String transformerNameLocal = transformerName;
            // An explicit name wins; a null or empty one falls back to a lookup keyed by the
            // result data class and result class.
            if (StringUtils.isEmpty(transformerNameLocal)) {
                transformerNameLocal = QueryClientUtils.findQueryResultTransformer(queryResultDataClass, queryResultClass);
            }

            // A non-null transformer name is sent as the resultModel parameter ahead of any filter
            // parameters.
            List<Pair> queryParams = constructQueryStringParams(filter, transformerNameLocal);

            Call call = apiClient.buildCall(apiPath, method, queryParams, queryCriteria, headerMap, null, authNames, null);

            // The response is deserialized into queryResultDataClass and only its data object is
            // returned; ApiException is wrapped in QueryException, while other runtime exceptions
            // propagate unchanged.
            ApiResponse<T> apiResponse = apiClient.executeWithResultSet(call, queryResultDataClass);
            return apiResponse.getResponseData();

        } catch (ApiException e) {
            throw new QueryException(e);
        }
    }


    /**
     * Constructs query api path.
     *
     * @param apiPathNext   next part of the query api URL.
     * @return query api URL.
     */
    private String constructPath(String apiPathNext, String[] apiPathNextRest) throws QueryException {
        StringBuilder path = new StringBuilder();

        ServiceConfiguration serviceConfiguration;
        try {
            serviceConfiguration = CONFIGURATION_FACTORY.getQueryServiceConfiguration();
        } catch (ConfigurationException e) {
            throw new QueryException(e);
        }
        // The base location is re-read from configuration on every request rather than cached in a
        // field.
        String searchUrl = serviceConfiguration.getFirstServiceLocation();
        if (searchUrl == null) {
            throw new QueryException("Query Service URL not found in configuration.");
        }

        // No slash trimming is done, so the configured base, a slash and apiPathNext are
        // concatenated as they stand.
        path.append(searchUrl)
                .append("/")
                .append(apiPathNext);

        // A null array adds nothing; each element is appended after its own slash, in array order.
        if (apiPathNextRest != null) {
            for (String pathPart : apiPathNextRest) {
                path.append("/").append(pathPart);
            }
        }

        try {
            // The assembled text is turned into a URI by SecureUriProcessingUtil. Any exception it
            // throws is reported as a malformed URI that quotes the full path.
            URI uri = SecureUriProcessingUtil.createUri(path.toString());
            return uri.toString();
        } catch (Exception e) {
            throw new QueryException("Malformed URI: " + path.toString(), e);
        }

    }

    /**
     * Constructs query string params from the result filter.
     * @param filter result filter.
     * @param transformerName search result transformer name.
     * @return list of pairs with key/value query string params.
     */
    private List<Pair> constructQueryStringParams(ResultFilter filter, String transformerName) {
        // Parameters are added in a fixed order: resultModel, excludeFields, resultSetStart,
        // resultSetEnd, maxResults, highlighting, highlightInAll.
        List<Pair> value = new ArrayList<>();

        if (transformerName != null) {
            value.add(new Pair("resultModel", transformerName));
        }

        // Without a filter the list holds at most resultModel, and is empty when no transformer
        // name was found.
        if (filter == null) {
            return value;
        }

        if (filter.getExcludeFields().isPresent()) {
            Set<String> excludeFields = filter.getExcludeFields().get();
            // Field names are joined with commas in the set's iteration order, e.g. a set holding
            // a and b yields a,b.
            value.add(new Pair("excludeFields", StringUtil.join(excludeFields.toArray(EMPTY), ",")));
        }

        if (filter.getStartOfRange().isPresent()) {
            int startOfRange = filter.getStartOfRange().getAsInt();
            // Negative starts are dropped rather than sent; e.g. -1 adds nothing, while 0 is sent
            // as 0.
            if (startOfRange >= 0) {
                value.add(new Pair("resultSetStart", Integer.toString(startOfRange)));
            }
        }

        if (filter.getEndOfRange().isPresent()) {
            int endOfRange = filter.getEndOfRange().getAsInt();
            // Same rule as the start bound: a negative end is omitted.
            if (endOfRange >= 0) {
                value.add(new Pair("resultSetEnd", Integer.toString(endOfRange)));
            }
        }

        if (filter.getMaxResults().isPresent()) {
            // Sent exactly as given, with no sign check, unlike the two range bounds.
            value.add(new Pair("maxResults", Integer.toString(filter.getMaxResults().getAsInt())));
        }

        // Highlighting flags are added only when enabled, and are never sent as false.
        if (filter.highLightingIsEnabled()) {
            value.add(new Pair("highlighting", "true"));
        }

        if (filter.highLightInAllIsEnabled()) {
            value.add(new Pair("highlightInAll", "true"));
        }

        return value;
    }


    /**
     * Shuts down the executor service of the HTTP client's dispatcher.
     */
    public void shutdown() {
        // Do the clean up resources used by api client
        if (apiClient == null) {
            // A client injected as null has nothing to shut down.
            return;
        }

        try {
            final ExecutorService executorService = apiClient.getHttpClient().dispatcher().executorService();
            executorService.shutdown();
            // shutdown stops new tasks from being accepted. If the wait times out, the result is
            // only logged and running tasks are not forced to stop.
            if (executorService.awaitTermination(TEN_SECONDS, TimeUnit.SECONDS)) {
                LOG.debug("Rest query client finished");
            } else {
                LOG.debug("Rest query client is still shutting down");
            }
        } catch (Exception e) {
            // Any failure, including an interrupted wait, is rethrown unchecked with the original
            // as its cause.
            throw new RuntimeException("Couldn't shutdown Http client!", e);
        }
    }
}
