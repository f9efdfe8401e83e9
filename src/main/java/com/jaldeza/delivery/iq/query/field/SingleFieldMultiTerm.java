/*
 * Holds one named field matched against several term values that share one type. The type is
 * copied from the TermValues when this object is built.
 */
package com.jaldeza.delivery.iq.query.field;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.query.api.TermValues;

public class SingleFieldMultiTerm extends BaseField {
    private String name;
    private TermValues termValues;
    private EntityFieldType fieldType;
    private boolean term;

    public SingleFieldMultiTerm(boolean negate, String name, TermValues terms) throws FieldException {
        super(negate);
        this.name = name;
        this.termValues = terms;
        // A copy taken now: if terms is empty it is null, and values added later do not change it.
        this.fieldType = terms.getValueType();
        this.term = true;
    }

    public String getName() {
        return name;
    }

    public EntityFieldType getFieldType() {
        return fieldType;
    }

    public TermValues getTermValues() {
        return termValues;
    }

    public boolean isTerm() {
        return term;
    }
}
