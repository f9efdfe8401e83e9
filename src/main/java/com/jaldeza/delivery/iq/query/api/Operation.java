package com.jaldeza.delivery.iq.query.api;

import java.util.List;

/**
 * Represents the operation to be performed on by the PredicateCriteria.
 */
public interface Operation {

    /**
     * Compiles the query to Criteria object to be able to pass to the {@link com.jaldeza.delivery.iq.query.api.QueryProvider}
     *
     * @return a Criteria object.
     */
    Criteria compile() throws QueryException;

    /**
     * Set the name(s) of the field(s) to be used for the key fn sorting.
     *
     * @param name a list of the names of the fields.
     * @return a chained object.
     */
    BooleanOperation sortByAscending(final List<String> name);

    /**
     * Set the name(s) of the field(s) to be used for the key fn sorting.
     *
     * @param name a list of the names of the fields.
     * @return a chained object.
     */
    BooleanOperation sortByDescending(final List<String> name);

    /**
     * Set the name(s) of the field(s) to be used for the key fn sorting.
     *
     * @param name a list of the names of the fields.
     * @return a chained object.
     */
    BooleanOperation sortStringByAscending(final List<String> name);

    /**
     * Set the name(s) of the field(s) to be used for the key fn sorting.
     *
     * @param name a list of the names of the fields.
     * @return a chained object.
     */
    BooleanOperation sortStringByDescending(final List<String> name);

    /**
     * Add facet arguments by the list of objects.
     *
     * @param facets the list of query facets
     * @return an updated filter.
     */
    BooleanOperation facets(List<Facet> facets);

}
