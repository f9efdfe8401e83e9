/*
 * Names one field in an index mapping, gives its type and says whether it is searchable; Jackson
 * fills it from the JSON keys name, type and searchable.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.index.api.data.Mapping;

/**
 * Default Mapping configuration for the IQ Indexing module
 *
 */
public class DefaultMapping implements Mapping
{
    @JsonProperty(value = "name", required = true)
    private String fieldName;

    @JsonProperty(value = "type", required = true)
    private EntityFieldType fieldType;

    /**
     * Defaults to true when the JSON leaves searchable out, the opposite of the false default in
     * IndexField.
     */
    @JsonProperty(value = "searchable")
    private boolean searchable = true;

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public void setFieldType(EntityFieldType fieldType)
    {
        this.fieldType = fieldType;
    }

    public EntityFieldType getFieldType()
    {
        return this.fieldType;
    }

    public boolean isSearchable()
    {
        return this.searchable;
    }

    public void setIsSearchable(boolean flag)
    {
        this.searchable = flag;
    }
}
