/*
 * AND or OR, the mode for Query multiMatch calls.
 */
package com.jaldeza.delivery.iq.query.api;

public enum MatchOperation {
    AND,
    OR
}
