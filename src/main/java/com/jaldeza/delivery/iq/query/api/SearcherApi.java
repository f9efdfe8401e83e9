package com.jaldeza.delivery.iq.query.api;

/**
 * The with-methods return SearcherApi so the search can be configured in one chain before search()
 * runs.
 */
public interface SearcherApi<T extends QueryResultData<R>, R extends QueryResult> {

    /**
     * Add a {@link ResultFilter} to the returning {@link com.jaldeza.delivery.iq.query.api.QueryResultData}. The result can be filtered out to get partial data.
     *
     * @param resultFilter filters the result data
     * @return SearcherApi containing result filter
     */
    SearcherApi<T, R> withResultFilter(ResultFilter resultFilter);

    SearcherApi<T, R> withIndexName(String indexName);

    /**
     * Takes a transformer name, matching the name a QueryResultTransformer reports from getName.
     */
    SearcherApi<T, R> withTransformer(String transformerName);

    /**
     * Search with criteria and return configured {@link QueryResultData} type
     *
     * @param criteria {@link Criteria} Criteria used to search with
     * @return Corresponding {@link QueryResultData} concrete object type
     * @throws QueryException Whenever search cannot be executed
     */
    T search(Criteria criteria) throws QueryException;

    /**
     * Model agnostic that allows to directly search with the query and without the criteria
     * Here, the consumer is expecting that the query string should always get converted into the desired format
     */
    T search(String query) throws QueryException;
}
