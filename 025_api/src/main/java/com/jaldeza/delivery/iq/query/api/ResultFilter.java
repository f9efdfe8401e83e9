package com.jaldeza.delivery.iq.query.api;

import java.util.Set;

/**
 * This object holds information regarding a filter used for the Query Result (such as the stating points of the query
 * result)
 *
 */
public interface ResultFilter extends QueryFilter {

    /**
     * Each setter returns a ResultFilter for chaining. The values are read back through the
     * QueryFilter getters.
     */
    ResultFilter excludeFields(Set<String> fields);

    ResultFilter withResultSetRange(int from, int to);

    ResultFilter maxResults(int maxResults);

    ResultFilter enableHighlighting();

    ResultFilter enableHighlightInAll();

}
