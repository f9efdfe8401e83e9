/*
 * Holds one named value of an entity being indexed, with its type and flags saying whether the
 * field is dynamic, holds several values and is searchable. Jackson fills it from JSON, and
 * AbstractEntity has Jackson build the elements of its field list as IndexField; code can also
 * create one with just a type and set the rest through setters.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.index.api.data.EntityField;

/**
 * Representation of a field for the Entities which are being indexed.
 *
 */
public class IndexField implements EntityField
{
    @JsonProperty(value = "name", required = true)
    private String fieldName;

    /**
     * Typed as Object, so Jackson keeps whatever JSON value arrives, such as a string, number,
     * boolean, list or map, with no conversion to match fieldType.
     */
    @JsonProperty(value = "value", required = true)
    private Object value;

    @JsonProperty(value = "type")
    private EntityFieldType fieldType;

    @JsonProperty(value = "dynamic")
    private boolean dynamic = false;

    @JsonProperty(value = "multiValued")
    private boolean multiValued = false;

    /**
     * Null by default until set through setListItemType or the JSON listItemType key.
     */
    @JsonProperty(value = "listItemType")
    private Class listItemType = null;

    /**
     * Defaults to false, so a field counts as searchable only once this is set, unlike
     * DefaultMapping where searchable defaults to true.
     */
    @JsonProperty(value = "searchable")
    private boolean searchable = false;

    public IndexField()
    {
    }

    public IndexField(EntityFieldType fieldType)
    {
        this.fieldType = fieldType;
    }

    @Override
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
        return fieldType;
    }

    public boolean isDynamicFieldInIndex()
    {
        return dynamic;
    }

    public void setIsDynamicFieldInIndex(boolean isDynamicField)
    {
        this.dynamic = isDynamicField;
    }

    public boolean isMultivalued()
    {
        return multiValued;
    }

    public void setIsMultiValued(boolean isMultiValued)
    {
        this.multiValued = isMultiValued;
    }

    public void setListItemType(Class itemType)
    {
        this.listItemType = itemType;
    }

    public Class getListItemType()
    {
        return this.listItemType;
    }

    public boolean getIsSearchable()
    {
        return this.searchable;
    }

    public void setIsSearchable(boolean searchableFlag)
    {
        this.searchable = searchableFlag;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

}
