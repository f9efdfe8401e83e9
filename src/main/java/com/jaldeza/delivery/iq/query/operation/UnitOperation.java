/*
 * Marks a query with the UNIT type, as produced when a query group ends.
 */
package com.jaldeza.delivery.iq.query.operation;

import com.jaldeza.delivery.iq.query.api.BooleanOperationType;
import com.jaldeza.delivery.iq.query.api.Query;

public class UnitOperation extends BaseOperation {

    public UnitOperation(Query query) {
        super(query, BooleanOperationType.UNIT);
    }
}
