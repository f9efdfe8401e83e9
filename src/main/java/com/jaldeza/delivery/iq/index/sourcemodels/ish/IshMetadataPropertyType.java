/*
 * Holds the schema entry for one metadata property as read from the JSON schema: the declared
 * type, whether it is searchable and, for arrays, the item type. Type strings become Java classes
 * through one shared parser, and IshModel reads the result when it builds index fields.
 */
package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.jaldeza.delivery.configuration.utils.ConditionUtil;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Container for metadata property type & searchability for Ish documents
 */
public class IshMetadataPropertyType {

    private Class type;
    private boolean searchable;
    private Class arrayItemType;

    public Class getType() {
        return type;
    }

    /**
     * Null or empty strings keep the earlier class, which is null by default and read as STRING by
     * IshModel.
     */
    @JsonSetter("type")
    public void setType(String type) {
        if (ConditionUtil.isNullOrEmpty(type)) {
            return;
        }
        this.type = parseItemType(type);
    }

    public boolean isSearchable() {
        return searchable;
    }

    /**
     * "yes" and "no" are matched ignoring case; any other non-empty text leaves the current value,
     * which is false by default.
     */
    @JsonSetter("searchable")
    public void setSearchable(String isSearchable) {

        // De-serialization is lenient
        if (ConditionUtil.isNullOrEmpty(isSearchable) || isSearchable.equalsIgnoreCase("no"))
            this.searchable = false;
        else if (isSearchable.equalsIgnoreCase("yes"))
            this.searchable = true;

    }

    public void setType(Class fieldType) {
        this.type = fieldType;
    }

    public void setSearchable(boolean isSearchable) {
        this.searchable = isSearchable;
    }

    public Class getArrayItemType() {
        return arrayItemType;
    }

    /**
     * Reads only the "type" key of the items object; without that key the item type stays null.
     */
    @JsonSetter("items")
    public void setArrayItemType(LinkedHashMap<String, String> itemTypeMap) {
        if (itemTypeMap != null) {
            if (itemTypeMap.containsKey("type")) {
                String itemTypeString = itemTypeMap.get("type");
                this.arrayItemType = parseItemType(itemTypeString);
            }
        }
    }

    /**
     * Deserialize item type string to respective class
     *
     * @param itemTypeString type string in FS to be parsed
     * @return java class equivalent of parsed type
     */
    private Class parseItemType(String itemTypeString) {
        // Names are lowercased first, so "Integer" gives Integer.class; unknown names such as
        // "boolean" give Object.class, which IshModel indexes as STRING.
        switch (itemTypeString.toLowerCase()) {
            case "integer":
                return Integer.class;
            case "number":
                return Number.class;
            case "string":
                return String.class;
            case "date":
                return LocalDateTime.class;
            case "array":
                return List.class;
            default:
                return Object.class;
        }
    }
}
