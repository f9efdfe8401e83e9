package com.jaldeza.delivery.iq.query.client;

import com.jaldeza.delivery.iq.query.api.Criteria;
import com.jaldeza.delivery.iq.query.api.QueryClient;
import com.jaldeza.delivery.iq.query.api.QueryException;
import com.jaldeza.delivery.iq.query.api.ResultFilter;
import com.jaldeza.delivery.iq.query.api.SearcherApi;
import com.jaldeza.delivery.iq.query.result.SearchQueryResult;
import com.jaldeza.delivery.iq.query.result.SearchQueryResultSet;

/**
 * A {@link SearcherApi} that delegates to a {@link Searcher} using the default search result model.
 */
public class DefaultSearcher implements SearcherApi {

    /**
     * Assigned only by the newSearcher factories, so instances must come from them; every method
     * except withTransformer dereferences it.
     */
    private Searcher<SearchQueryResultSet, SearchQueryResult> delegate;

    /**
     * Creates a new DefaultSearcher with a default internal Query Client. The client class is taken
     * from the query client configuration.
     *
     * @return a new DefaultSearcher instance.
     * @throws QueryException in case a new internal client was needed and it could not be instantiated.
     */
    public static DefaultSearcher newSearcher() throws QueryException {
        DefaultSearcher defaultSearcher = new DefaultSearcher();
        // Fixes the result model to SearchQueryResultSet and SearchQueryResult; failures loading
        // the configured client class arrive here as QueryException.
        defaultSearcher.delegate = Searcher.newSearcher(SearchQueryResultSet.class, SearchQueryResult.class);
        return defaultSearcher;
    }

    /**
     * Creates a new DefaultSearcher with a given {@link QueryClient}.
     *
     * @param queryClient represents instance of QueryClient.
     * @return a new DefaultSearcher instance.
     * @throws QueryException in case the given client is null or the searcher could not be configured.
     */
    public static DefaultSearcher newSearcher(QueryClient queryClient) throws QueryException {
        DefaultSearcher defaultSearcher = new DefaultSearcher();
        // Searcher rejects a null queryClient with QueryException and reads the default index name
        // from configuration at this point.
        defaultSearcher.delegate = Searcher.newSearcher(queryClient, SearchQueryResultSet.class, SearchQueryResult.class);
        return defaultSearcher;
    }

    /**
     * Applies the given {@link ResultFilter} to the delegate {@link Searcher}.
     * It will return the same instance of {@link DefaultSearcher} for method chaining.
     *
     * @param resultFilter the {@link ResultFilter} used to filter the query results.
     * @return this {@link DefaultSearcher}.
     */
    @Override
    public DefaultSearcher withResultFilter(ResultFilter resultFilter) {
        // The filter is stored in the delegate; returning this rather than the delegate's return
        // value keeps chained calls typed as DefaultSearcher.
        delegate.withResultFilter(resultFilter);
        return this;
    }

    /**
     * @param indexName the name of the index to search.
     * @return this {@link DefaultSearcher} with the new indexName applied to its delegate.
     */
    @Override
    public DefaultSearcher withIndexName(String indexName) {
        // The name is passed on without a null or empty check.
        delegate.withIndexName(indexName);
        return this;
    }

    /**
     * The operation is not supported in {@link DefaultSearcher} and always
     * results in an {@link IllegalArgumentException}.
     **/
    public SearcherApi withTransformer(String queryTransformer) {
        // Refused instead of delegated because Searcher.withTransformer would register a
        // transformer with the query client for this fixed result model.
        throw new IllegalArgumentException("Can not set transformer for default result model");
    }

    /**
     * This is a convenience method. An invocation of this method will delegate to
     * {@link Searcher#search(Criteria)} in the {@link Searcher} delegate.
     *
     * @param criteria the object holding query terms and sort details.
     * @return the results of the search, represented by {@link SearchQueryResultSet}.
     */
    @Override
    public SearchQueryResultSet search(Criteria criteria) throws QueryException {
        // The null-criteria check happens in the delegate.
        return delegate.search(criteria);
    }

    /**
     * This is a convenience method. An invocation of this method will delegate to
     * {@link Searcher#search(String)} in the {@link Searcher} delegate.
     *
     * @param query a query in string format.
     * @return the results of the search, represented by {@link SearchQueryResultSet}.
     */
    @Override
    public SearchQueryResultSet search(String query) throws QueryException {
        // The null and empty query check happens in the delegate.
        return delegate.search(query);
    }
}
