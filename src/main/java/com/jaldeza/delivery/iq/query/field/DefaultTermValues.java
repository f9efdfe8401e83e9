/*
 * Gathers several term values for one field and requires them all to have the same detected value
 * type. The first value added fixes the type, and each later value must match it or a
 * FieldException is thrown. Insertion order is kept and duplicates are dropped.
 */
package com.jaldeza.delivery.iq.query.field;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.query.api.TermValues;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DefaultTermValues implements TermValues {
    /**
     * A LinkedHashSet keeps values in the order they were added, and adding an equal value again
     * has no effect.
     */
    private final Set<Object> values = new LinkedHashSet<>();
    private EntityFieldType valueType = null;

    @Override
    public Set<Object> getValues() {
        // Returns the live set, so values added to it directly skip the type check.
        return values;
    }

    @Override
    public EntityFieldType getValueType() {
        return valueType;
    }

    public TermValues exact(Object value) {
        addToValuesChecked(value);
        return this;
    }

    public TermValues exact(List<Object> values) {
        // Values are checked one at a time, so on a mismatch the earlier ones stay added: for "a",
        // 1 the set keeps "a" and then throws.
        values.forEach(this::addToValuesChecked);
        return this;
    }

    public TermValues exact(Collection<Object> values) {
        values.forEach(this::addToValuesChecked);
        return this;
    }

    private void addToValuesChecked(Object value) {
        EntityFieldType valueTypeToAdd = FieldUtils.detectType(value);
        // The type is recorded only while the set is empty, so the first value decides it for all
        // later ones.
        if (this.getValues().isEmpty()) {
            this.getValues().add(value);
            this.valueType = valueTypeToAdd;
        } else {
            // A duplicate of the right type passes this check, and the set then ignores it.
            if (this.valueType != valueTypeToAdd) {
                throw new FieldException("Query field type mismatch error for Terms query");
            }
            this.getValues().add(value);
        }
    }
}
