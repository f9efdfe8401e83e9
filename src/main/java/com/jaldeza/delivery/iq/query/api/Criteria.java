package com.jaldeza.delivery.iq.query.api;

/**
 * Classes implementing this interface represent a "compiled" query. This query can be directly executed by
 * {@link QueryClient#searchWithCriteria(String, String, Class, Class, ResultFilter)}. Usually,
 * to create such a compiled query you use the different operation objects returned from Query API and call
 * {@link Operation#compile()} on them. Design Patterns: Builder.
 *
 */
public interface Criteria {

    /**
     * The query text produced by compilation; QueryClient.searchWithCriteria takes such a query as
     * a plain String.
     */
    String getRawQuery();

}
