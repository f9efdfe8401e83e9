package com.jaldeza.delivery.iq.query.api;

/**
 * Marker interface for a single entry of a query result.
 */
public interface QueryResult {
}
