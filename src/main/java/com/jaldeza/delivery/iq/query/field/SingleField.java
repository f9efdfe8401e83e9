/*
 * Holds a condition on one named field, with either a plain value or a TermValue. The constructor
 * used decides the mode: plain-value constructors set term to false and leave termValue null,
 * while the TermValue constructor sets term to true and leaves value null. The field type comes
 * from the value's class, except that String values are typed STRING directly.
 */
package com.jaldeza.delivery.iq.query.field;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.query.api.TermValue;

public class SingleField extends BaseField {
    private String name;
    private Object value;
    private TermValue termValue;
    private EntityFieldType fieldType;
    private boolean term;
    private boolean nested;
    /**
     * A Boolean rather than boolean, so it stays null unless the four-argument constructor sets
     * it.
     */
    private Boolean escapeDotsInKey;

    /**
     * Chosen at compile time for a value whose static type is String, so no type detection runs.
     */
    public SingleField(boolean negate, String name, String value) {
        super(negate);
        this.name = name;
        this.value = value;
        this.fieldType = EntityFieldType.STRING;
        this.term = false;
    }

    public SingleField(boolean negate, String name, String value, boolean escapeDotsInKey) {
        this(negate, name, value);
        this.escapeDotsInKey = escapeDotsInKey;
    }

    /**
     * Types that FieldUtils does not accept make this constructor throw FieldException.
     */
    public SingleField(boolean negate, String name, Object value) throws FieldException {
        super(negate);
        this.name = name;
        this.value = value;
        this.fieldType = FieldUtils.detectType(value);
        this.term = false;
    }

    public SingleField(boolean negate, String name, TermValue term) throws FieldException {
        super(negate);
        this.name = name;
        this.termValue = term;
        // The type is taken from the wrapped value, so a TermValue holding 5L gives LONG.
        this.fieldType = FieldUtils.detectType(term.getValue());
        this.term = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Changing the value does not update fieldType; callers must keep the two in step with
     * setFieldType.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public EntityFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(EntityFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public TermValue getTermValue() {
        return this.termValue;
    }

    public boolean isTerm() {
        return term;
    }

    public boolean isNested() {
        return nested;
    }

    public Boolean isEscapeDotsInKey() {
        return escapeDotsInKey;
    }
}
