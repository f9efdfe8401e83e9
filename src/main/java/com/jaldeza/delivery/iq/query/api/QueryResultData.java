package com.jaldeza.delivery.iq.query.api;

import java.util.List;
import java.util.Optional;

/**
 * This interface is a result wrapper for a query response. When receiving a result provider specific Transformers are needed to read it, after being deserialized probably most of them will implement this interface.
 *
 */
public interface QueryResultData<T extends QueryResult> {


    /**
     * The hit count is set apart from the results list, and nothing here ties it to that list's
     * size.
     */
    int getHits();

    void setHits(int hits);

    /**
     * An empty Optional and an empty list are different states, so callers must handle both.
     */
    Optional<List<T>> getQueryResults();

    void setQueryResults(List<T> queryResults);

}
