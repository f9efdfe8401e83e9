package com.jaldeza.delivery.iq.query.client;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.iq.client.common.config.ClientConfigurationFactory;
import com.jaldeza.delivery.iq.query.api.Criteria;
import com.jaldeza.delivery.iq.query.api.QueryClient;
import com.jaldeza.delivery.iq.query.api.QueryException;
import com.jaldeza.delivery.iq.query.api.QueryResult;
import com.jaldeza.delivery.iq.query.api.QueryResultData;
import com.jaldeza.delivery.iq.query.api.ResultFilter;
import com.jaldeza.delivery.iq.query.api.SearcherApi;
import com.jaldeza.delivery.iq.query.result.SearchResultFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * The {@link Searcher} performs search requests through a {@link QueryClient}.
 *
 * @param <T> The type of search result data to be returned.
 * @param <R> The type of search result to be returned.
 */
public class Searcher<T extends QueryResultData<R>, R extends QueryResult> implements SearcherApi<T, R> {

    private static final Logger LOG = LoggerFactory.getLogger(Searcher.class);

    /**
     * Fetched once when the class loads and shared by every instance.
     */
    private static ClientConfigurationFactory clientConfigurationFactory = ClientConfigurationFactory.getInstance();

    private final Class<T> dataResultSetClass;
    private final Class<R> resultClass;

    private final QueryClient queryClient;
    /**
     * Default filter, so a search without withResultFilter still passes a filter;
     * withResultFilter(null) replaces it with null, which is passed on unchanged.
     */
    private ResultFilter resultFilter = new SearchResultFilter();
    private String index;

    private Searcher(QueryClient queryClient, Class<T> dataResultSetClass, Class<R> resultClass) throws ConfigurationException {
        this.dataResultSetClass = dataResultSetClass;
        this.resultClass = resultClass;
        this.queryClient = queryClient;
        // The default index comes from the query service configuration; withIndexName overrides
        // it. A ConfigurationException here propagates to the factory methods.
        this.index = clientConfigurationFactory.getQueryServiceConfiguration().getIndexName();
    }

    /**
     * Creates a new Searcher with a default internal QueryClient. The client class is taken
     * from the query client configuration.
     *
     * @param dataResultSetClass the data result set class to map the result.
     * @param resultClass        the result class to map the result.
     * @return a new Searcher instance.
     * @throws QueryException in case a new internal client was needed and it could not be instantiated.
     */
    public static <T extends QueryResultData<R>, R extends QueryResult> Searcher<T, R> newSearcher(Class<T> dataResultSetClass, Class<R> resultClass) throws QueryException {
        // Arguments are checked before any client class is loaded, so a null argument never
        // instantiates a client.
        requireNonNull(dataResultSetClass, "Given result data class is null.");
        requireNonNull(resultClass, "Given result class is null.");

        try {
            // The configured class needs an accessible no-arg constructor and must implement
            // QueryClient; otherwise the cast or newInstance fails and the catch below wraps the
            // failure.
            String queryClientClass = ClientConfigurationFactory.getInstance().getQueryClientConfiguration().getClientClass();
            Class<?> clientClass = Class.forName(queryClientClass);
            // The constructor also reads configuration, so a ConfigurationException here can come
            // from the client class name or the index name.
            return new Searcher<>((QueryClient) clientClass.newInstance(), dataResultSetClass, resultClass);
        } catch (ConfigurationException | ClassNotFoundException | IllegalAccessException | InstantiationException | ClassCastException e) {
            throw new QueryException("Could not instantiate Query Client", e);
        }
    }

    /**
     * Creates a new Searcher with a given {@link QueryClient}.
     *
     * @param queryClient        represents instance of QueryClient.
     * @param dataResultSetClass the data result set class to map the result.
     * @param resultClass        the result class to map the result.
     * @return a new Searcher instance.
     * @throws QueryException in case an argument is null or the configuration could not be read.
     */
    public static <T extends QueryResultData<R>, R extends QueryResult> Searcher<T, R> newSearcher(QueryClient queryClient, Class<T> dataResultSetClass, Class<R> resultClass) throws QueryException {
        requireNonNull(queryClient, "Given client is null.");
        requireNonNull(dataResultSetClass, "Given result data class is null.");
        requireNonNull(resultClass, "Given result class is null.");

        try {
            return new Searcher<>(queryClient, dataResultSetClass, resultClass);
        } catch (ConfigurationException e) {
            // The only failure possible here is reading the default index name in the constructor.
            throw new QueryException(e);
        }
    }

    /**
     * This method applies a new {@link ResultFilter} and returns this {@link Searcher}.
     *
     * @param resultFilter the {@link ResultFilter} used to filter the query results.
     * @return this {@link Searcher} with the new {@link ResultFilter} applied.
     */
    @Override
    public SearcherApi<T, R> withResultFilter(ResultFilter resultFilter) {
        this.resultFilter = resultFilter;
        return this;
    }

    /**
     * @param indexName the name of the index to search.
     * @return this {@link Searcher} with the new indexName applied.
     */
    @Override
    public SearcherApi<T, R> withIndexName(String indexName) {
        this.index = indexName;
        return this;
    }

    /**
     * Registers the given query transformer with the query client for the result classes of this
     * {@link Searcher}, then returns this {@link Searcher}.
     *
     * @param queryTransformer the transformer class name.
     * @return this {@link Searcher}
     */
    public SearcherApi<T, R> withTransformer(String queryTransformer) {
        // Passes this searcher's result classes so the transformer is registered for this result
        // model; queryTransformer is not checked here.
        queryClient.registerQueryTransformer(dataResultSetClass, resultClass, queryTransformer);
        return this;
    }

    /**
     * This is a convenience method. An invocation of this method will delegate to
     * {@link Searcher#performSearch} with the raw query of the criteria.
     *
     * @param criteria the object holding query terms and sort details.
     * @return the results of the search based on the types provided by {@link Searcher}.
     */
    @Override
    public T search(Criteria criteria) throws QueryException {
        requireNonNull(criteria, "No criteria given.");

        // Unlike search(String), the raw query is not checked for emptiness; a null or empty value
        // goes to the client as is.
        return performSearch(criteria.getRawQuery());
    }

    /**
     * This is a convenience method. An invocation of this method will delegate to
     * {@link Searcher#performSearch}.
     *
     * @param query a query in string format.
     * @return the results of the search based on the types provided by {@link Searcher}.
     */
    @Override
    public T search(String query) throws QueryException {
        // isEmpty is true for null and "", but a whitespace-only query such as " " passes through.
        if (StringUtils.isEmpty(query)) {
            throw new QueryException("Raw Query was empty.");
        }

        return performSearch(query);
    }

    /**
     * Performs the search request.
     *
     * @return The results of the search.
     */
    private T performSearch(String query) throws QueryException {
        LOG.debug("Performing search. Query is: '{}'", query);
        LOG.debug("Index is: '{}'", index);
        LOG.debug("Result Set Class is: '{}'", dataResultSetClass);

        // Index and filter are read when the search runs, so earlier withIndexName and
        // withResultFilter calls apply to every later search.
        return queryClient.searchWithCriteria(index, query, dataResultSetClass, resultClass, resultFilter);
    }

    /**
     * Used instead of Objects.requireNonNull so nulls surface as a checked QueryException rather
     * than a NullPointerException.
     */
    private static void requireNonNull(Object testedObject, String message) throws QueryException {
        if (testedObject == null) {
            throw new QueryException(message);
        }
    }
}
