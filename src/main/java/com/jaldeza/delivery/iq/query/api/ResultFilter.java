package com.jaldeza.delivery.iq.query.api;

import java.util.Set;

/**
 * This interface represents the parameters and filters of the query.
 */
public interface ResultFilter extends QueryFilter {

    /**
     * This method defines the set of fields to be excluded from the result set.
     *
     * @param fields the set of fields to be excluded from the results.
     * @return a filter for chained method call.
     */
    ResultFilter excludeFields(final Set<String> fields);

    /**
     * This method defines the result set start/end range.
     *
     * @param start the start of result set.
     * @param end   the end of result set.
     * @return a filter for chained method call.
     */
    ResultFilter withResultSetRange(final int start, final int end);


    /**
     * This method defines the maximum result set length.
     *
     * @param maxResults the max results to be returned in result set.
     * @return a filter for chained method call.
     */
    ResultFilter maxResults(final int maxResults);

    /**
     * This method enables highlighting of matching fields in search result.
     *
     * @return a filter for chained method call.
     */
    ResultFilter enableHighlighting();

    /**
     * This method enables highlighting in _all field of matching text in search result.
     *
     * @return a filter for chained method call.
     */
    ResultFilter enableHighlightInAll();


    /**
     * This sets the target index to search on.
     * NOTE: wildcards are supported!
     *
     * @param index the index for search
     * @return a filter for chained method call.
     */
    ResultFilter setIndex(String index);

}
