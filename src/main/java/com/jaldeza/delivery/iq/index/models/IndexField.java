/*
 * Represents one named field on an entity: its value of any type, an optional field type, flags
 * for dynamic, multi-valued and searchable handling, and the element class of list values. Jackson
 * reads and writes it through the annotated fields. The constructors cover the empty case, a name
 * with a value, or a type alone.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.api.common.IqRequiredField;
import com.jaldeza.delivery.iq.index.api.data.EntityField;

public class IndexField implements EntityField {

    @IqRequiredField
    @JsonProperty(value = "name", required = true)
    private String fieldName;

    /**
     * Typed as Object, so a value may be a string, number, list or any other object; nothing here
     * checks it against fieldType.
     */
    @IqRequiredField
    @JsonProperty(value = "value", required = true)
    private Object value;

    @JsonProperty(value = "type")
    private EntityFieldType fieldType;

    /**
     * Defaults to false, as do multiValued and searchable below.
     */
    @JsonProperty(value = "dynamic")
    private boolean dynamic = false;

    @JsonProperty(value = "multiValued")
    private boolean multiValued = false;

    /**
     * A raw Class holding the element type of list values, null when unset.
     */
    @JsonProperty(value = "listItemType")
    private Class listItemType = null;

    @JsonProperty(value = "searchable")
    private boolean searchable = false;

    public IndexField() {
    }

    public IndexField(final String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    /**
     * Leaves the name and value null, so a field built this way is never found by
     * AbstractEntity.getField until setFieldName is called.
     */
    public IndexField(EntityFieldType fieldType) {
        this.fieldType = fieldType;
    }

    @Override
    public String getFieldName() {
        return this.fieldName;
    }

    public void setFieldName(final String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldType(EntityFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public EntityFieldType getFieldType() {
        return fieldType;
    }

    public boolean isDynamicFieldInIndex() {
        return this.dynamic;
    }

    public void setIsDynamicFieldInIndex(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public boolean isMultivalued() {
        return this.multiValued;
    }

    public void setIsMultiValued(boolean multiValued) {
        this.multiValued = multiValued;
    }

    public void setListItemType(Class clazz) {
        this.listItemType = clazz;
    }

    public Class getListItemType() {
        return listItemType;
    }

    public boolean getIsSearchable() {
        return this.searchable;
    }

    public void setIsSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(final Object value) {
        this.value = value;
    }
}
