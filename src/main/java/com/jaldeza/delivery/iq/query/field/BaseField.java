package com.jaldeza.delivery.iq.query.field;

/**
 * Common part of the search fields: whether the field's condition is negated.
 */
public abstract class BaseField {
    private final boolean negate;

    public BaseField(boolean negate) {
        this.negate = negate;
    }

    public boolean isNegate() {
        return negate;
    }
}
