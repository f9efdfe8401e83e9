package com.jaldeza.delivery.iq.query.api;

import com.jaldeza.delivery.iq.api.common.Provider;

import java.util.List;
import java.util.Map;

/**
 * This interface can be used to implement query result transformation method
 * to define result its model and transform query search responses with this model.
 * Scrolled query means that all requested documents will be converted to query result.
 *
 * @param <R> the query result type
 * @param <T> the query result data type
 */
public interface ScrolledQueryResultTransformer<R extends QueryResult, T extends QueryResultData<R>>
        extends QueryResultTransformer {

    /**
     * This method transforms elasticsearch document into the query specific object
     *
     * @param provider the query provider
     * @param source   the elasticsearch document source as a map
     * @return the document specific things represented as {@link QueryResult}
     */
    R getResult(Provider provider, Map<String, Object> source);

    /**
     * This method transforms the elasticsearch document response into the query result data
     *
     * @param totalHits the total hits amount of the documents found
     * @param contents the list of the documents as a query result
     * @return either single {@link QueryResult} or the list of the result objects as QueryDataResult
     */
    T getResult(Integer totalHits, List<R> contents);
}
