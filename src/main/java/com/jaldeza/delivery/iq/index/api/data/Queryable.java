package com.jaldeza.delivery.iq.index.api.data;

/**
 * Objects that can be queried and contain a query
 */
public interface Queryable {
    /**
     * Sets a query to be run against the dataset
     *
     * @param query query to execute
     */
    void setQuery(String query);

    /**
     * Returns the query
     *
     * @return the query
     */
    String getQuery();
}
