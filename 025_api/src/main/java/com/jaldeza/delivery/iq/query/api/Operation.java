/*
 * Compiles a built query into Criteria or adds ascending or descending sort fields.
 */
package com.jaldeza.delivery.iq.query.api;

import java.util.List;

public interface Operation {

    Criteria compile() throws QueryException;

    BooleanOperation sortByAscending(List<String> fields);

    BooleanOperation sortByDescending(List<String> fields);
}
