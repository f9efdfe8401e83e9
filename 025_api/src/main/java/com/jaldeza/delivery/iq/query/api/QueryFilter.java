package com.jaldeza.delivery.iq.query.api;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * Query filtering information shared between List query and common query filters.
 * User for query results filtering.
 *
 */
public interface QueryFilter {

    /**
     * Get limit of maximum objects that may be returned.
     *
     * @return The maximum number of object to return, or empty if there should be no limit imposed on the returned number
     * of object.
     */
    OptionalInt getMaxResults();

    /**
     * Get the point in the resulting data from were to start. This is useful if a limit on the result count has been
     * set and there are more results than the limit. To show the next "page" of results, start of range should
     * be set to the limit. This parameter would then be the 25th result (with zero based counting, meaning 24), and
     * the max result would be 25. Then, by setting fromItem to 50, the data set from item 50 to item 75 will be
     * returned.
     *
     * @return Starting point of the returned data set.
     */
    OptionalInt getStartOfRange();

    /**
     * Get the point in the resulting data set were to start. This is useful if a limit on the result count has been
     * set and there are more results than the limit. To show the next "page" of results, start of range should
     * be set to the limit. This parameter would then be the 25th result (with zero based counting, meaning 24), and
     * the max result would be 25. Then, by setting fromItem to 50, the data set from item 50 to item 75 will be
     * returned.
     *
     * @return Last position that should be returned from the entire data set.
     */
    OptionalInt getEndOfRange();

    /**
     * Gets a Set of Strings containing the names of the fields to exclude from the search result.
     * The _source parameter allows to control what part of the _source should be returned. For example, Get returns full source by default.
     * Can be set to false to exclude _source fields entirely
     */
    Optional<Set<String>> getExcludeFields();

    /**
     * @return indicates if the highlight of the returned data is enabled
     */
    boolean highLightingIsEnabled();

    /**
     * @return indicates if the highlight in the document of the returned data is enabled
     */
    boolean highLightInAllIsEnabled();

}
