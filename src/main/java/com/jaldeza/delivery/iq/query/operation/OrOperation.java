/*
 * Marks a query with the OR type; inherited methods chain, sort, facet or compile it.
 */
package com.jaldeza.delivery.iq.query.operation;

import com.jaldeza.delivery.iq.query.api.BooleanOperationType;
import com.jaldeza.delivery.iq.query.api.Query;

public class OrOperation extends BaseOperation {

    public OrOperation(Query query) {
        super(query, BooleanOperationType.OR);
    }
}
