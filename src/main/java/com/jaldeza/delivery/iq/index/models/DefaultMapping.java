/*
 * Describes how one field is mapped in the index: its name, its type and whether it is searchable,
 * each bound to a JSON property.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.api.common.IqRequiredField;
import com.jaldeza.delivery.iq.index.api.data.Mapping;

public class DefaultMapping implements Mapping {

    @IqRequiredField
    @JsonProperty(value = "name", required = true)
    private String fieldName;

    @IqRequiredField
    @JsonProperty(value = "type", required = true)
    private EntityFieldType fieldType;

    /**
     * Defaults to true, so a mapping whose JSON leaves out "searchable" is searchable; IndexField
     * defaults the same flag to false.
     */
    @JsonProperty(value = "searchable")
    private boolean searchable = true;

    public DefaultMapping() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldType(EntityFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public EntityFieldType getFieldType() {
        return fieldType;
    }

    public boolean isSearchable() {
        return searchable;
    }

    /**
     * The setter name does not pair with the isSearchable getter, but the JSON key is still tied
     * to the annotated field.
     */
    public void setIsSearchable(boolean searchable) {
        this.searchable = searchable;
    }
}
