/*
 * Query field that matches a single id and can be negated.
 */
package com.jaldeza.delivery.iq.query.field;

public class IdField extends BaseField {
    private String id;

    public IdField(boolean negate, String id) {
        super(negate);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
