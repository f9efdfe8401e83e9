package com.jaldeza.delivery.iq.index.api.data;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;

/**
 * Interface representing a mapping of a field.
 */
public interface Mapping {
    /**
     * Gets the name of the field
     *
     * @return the name of the field
     */
    String getFieldName();

    /**
     * Sets the name of the field
     *
     * @param property the property for the field name
     */
    void setFieldName(String property);

    /**
     * Sets the type of the field
     *
     * @param type the type of the field
     */
    void setFieldType(EntityFieldType type);

    /**
     * Gets the type of the field
     *
     * @return the type of the field
     */
    EntityFieldType getFieldType();

    /**
     * Gets a boolean indicating if this field is searchable or not
     *
     * @return a boolean indicating if this field is searchable or not
     */
    boolean isSearchable();

    /**
     * Sets a boolean indicating if this field is searchable or not
     *
     * @param searchable if true then this field is searchable
     */
    void setIsSearchable(boolean searchable);
}
