/*
 * Links conditions: and() or or() returns a Query for the next condition.
 */
package com.jaldeza.delivery.iq.query.api;

public interface BooleanOperation extends Operation {

    Query and();

    Query or();

    BooleanOperation groupEnd() throws QueryException;

}
