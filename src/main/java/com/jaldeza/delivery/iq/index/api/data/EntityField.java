package com.jaldeza.delivery.iq.index.api.data;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;

/**
 * Entity field object, implementations can be equal to or different from the underlying Object like item or keyword
 */
public interface EntityField {

    /**
     * Dynamic field, i.e. created because it is not part of the schema
     *
     * @return dynamic field
     */
    boolean isDynamicFieldInIndex();

    /**
     * Set True to know if the field was created dynamically in the index
     *
     * @param isDynamicField True to set if the field was created dynamically in the index.
     */
    void setIsDynamicFieldInIndex(boolean isDynamicField);

    /**
     * Get the name of the field
     *
     * @return the name of the field
     */
    String getFieldName();

    /**
     * The name of the field
     *
     * @param name the field name that will be set
     */
   void setFieldName(String name);

    /**
     * Whether the field is searchable or not
     *
     * @param isSearchable if true the field will be searchable based on query string, filter or other elasticsearch search mechanism
     */
    void setIsSearchable(boolean isSearchable);

    /**
     * Whether the field is searchable or not
     *
     * @return if true the field will be searchable based on query string, filter or other elasticsearch search mechanism
     */
    boolean getIsSearchable();

    /**
     * Set the type of the field
     *
     * @param type the type of the field that will be set
     */
    void setFieldType(EntityFieldType type);

    /**
     * Get the type of the field
     *
     * @return the type of the field
     */
    EntityFieldType getFieldType();

    /**
     * Check if the field is multivalued
     *
     * @return true if the field is multivalued
     */
    boolean isMultivalued();

    /**
     * Set if the field is multi valued
     *
     * @param isMultiValued true field is multi valued
     */
    void setIsMultiValued(boolean isMultiValued);

    /**
     * Set if the field value
     *
     * @param value the field value
     */
    void setValue(Object value);

    /**
     * Get the field value
     *
     * @return the field value
     */
    Object getValue();

    /**
     * Set the multi valued field item type
     *
     * @param multiValuedFieldItemType field item type
     */
    void setListItemType(Class multiValuedFieldItemType);

    /**
     * Get the multi valued field item type
     *
     * @return the field item type
     */
    Class getListItemType();
}
