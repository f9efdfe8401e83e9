package com.jaldeza.delivery.iq.query.api;

/**
 * An enum represents different query matching types.
 * MATCH is the default value.
 * PHRASE allows to match on slops i.e. "this is a query"~X
 * PREFIX allows to begin with on field
 */
public enum MatchType {
    /**
     * Declaration order fixes ordinal(); reordering changes any stored ordinal values.
     */
    MATCH,
    PHRASE,
    PREFIX
}
