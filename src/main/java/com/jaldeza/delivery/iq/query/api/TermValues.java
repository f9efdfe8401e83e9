package com.jaldeza.delivery.iq.query.api;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * getValues is a Set, so duplicate values collapse into one. A List<String> matches neither
 * exact(List<Object>) nor exact(Collection<Object>), so the call resolves to exact(Object) and the
 * whole list is taken as one value.
 */
public interface TermValues {
    /**
     * The searchable values.
     * @return set of all the values.
     */
    Set<Object> getValues();

    /**
     * The searchable value type.
     * @return the type of the searchable value.
     */
    EntityFieldType getValueType();

    /**
     * This method facilitates setting strongly typed property.
     *
     * @param value the single property value.
     */
    TermValues exact(Object value);

    /**
     * This method facilitates setting strongly typed properties.
     *
     * @param values the list of the values of the same type.
     */
    TermValues exact(List<Object> values);

    /**
     * This method facilitates setting strongly typed properties.
     *
     * @param values the collection of the values of the same type.
     */
    TermValues exact(Collection<Object> values);
}
