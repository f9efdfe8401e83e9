/*
 * UNIT, AND, OR and NOT are the boolean kinds a Query reports.
 */
package com.jaldeza.delivery.iq.query.api;

public enum BooleanOperationType {
    UNIT,
    AND,
    OR,
    NOT
}
