/*
 * Marks a query with the AND type; inherited methods chain, sort, facet or compile it.
 */
package com.jaldeza.delivery.iq.query.operation;

import com.jaldeza.delivery.iq.query.api.BooleanOperationType;
import com.jaldeza.delivery.iq.query.api.Query;

public class AndOperation extends BaseOperation {

    public AndOperation(Query query) {
        super(query, BooleanOperationType.AND);
    }
}
