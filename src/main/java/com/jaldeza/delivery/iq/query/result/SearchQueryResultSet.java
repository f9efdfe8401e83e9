/*
 * Holds the hit count, the search results and the aggregations of a general search. Unlike the
 * concept result classes, it keeps the caller's list and map without copying.
 */
package com.jaldeza.delivery.iq.query.result;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jaldeza.delivery.iq.query.api.QueryResultData;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Null results or aggregations are left out of the JSON; hits, a primitive, is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SearchQueryResultSet implements QueryResultData<SearchQueryResult> {

    private int hits;
    private List<SearchQueryResult> queryResults;
    private Map<String, Object> aggregations;

    public int getHits() {
        return hits;
    }

    public void setHits(final int hits) {
        this.hits = hits;
    }

    public Optional<List<SearchQueryResult>> getQueryResults() {
        // Empty until setQueryResults is called with a non-null list.
        return Optional.ofNullable(queryResults);
    }

    public void setQueryResults(final List<SearchQueryResult> results) {
        this.queryResults = results;
    }

    public Map<String, Object> getAggregations() {
        return aggregations;
    }

    public void setAggregations(final Map<String, Object> aggregations) {
        this.aggregations = aggregations;
    }
}
