/*
 * Holds one condition applied across several field names, holding either plain values or TermValue
 * objects. The constructor checks the counts, chooses the plain or term mode from the class
 * argument and detects a type for each value. In plain mode termValues stays null; in term mode
 * values stays null, so isTerm tells callers which getter to read.
 */
package com.jaldeza.delivery.iq.query.field;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.query.api.TermValue;

import java.util.List;
import java.util.stream.Collectors;

public class GroupedField extends BaseField {

    private List<String> names;
    private List<Object> values;
    private List<TermValue> termValues;
    private List<EntityFieldType> fieldTypes;
    private boolean term = false;

    public GroupedField(boolean negate) {
        super(negate);
    }

    public <T> GroupedField(boolean negate, List<String> names, List values, Class<T> clazz) throws FieldException {
        this(negate);
        // One value may be shared by all names, or there is one value per name: with three names,
        // one or three values pass and two throws.
        if (values.size() != 1 && values.size() != names.size()) {
            throw new FieldException("Invalid usage of multi value search. Size of values should be one or equal to size of names.");
        }
        this.names = names;
        // Only Object.class selects plain values; any other class makes every element be treated
        // as a TermValue, and an element of another kind fails the cast.
        if (Object.class.equals(clazz)) {
            this.term = false;
            this.values = values;
            // fieldTypes has one entry per value, so when a single value is shared it holds one
            // entry, not one per name.
            this.fieldTypes = (List<EntityFieldType>) values.stream().map(value -> FieldUtils.detectType(value)).collect(Collectors.toList());
        } else {
            this.term = true;
            this.termValues = values;
            // The type is detected from the value inside each TermValue, not from the TermValue
            // itself.
            this.fieldTypes = (List<EntityFieldType>) values.stream().
                    map(value -> ((TermValue) value).getValue()).
                    map(FieldUtils::detectType).
                    collect(Collectors.toList());

        }
    }

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public List<EntityFieldType> getFieldTypes() {
        return fieldTypes;
    }

    public void setFieldTypes(List<EntityFieldType> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    public List<TermValue> getTermValues() {
        return this.termValues;
    }

    public boolean isTerm() {
        return term;
    }
}
