/*
 * Jackson-bound description of one metadata field: its value type, an optional array item type,
 * and searchable and concept flags. The string-taking setters marked @JsonSetter turn JSON text
 * into typed values, mapping type names through parseItemType and reading "yes"/"no" flags, while
 * the overloads without @JsonSetter accept values that are already typed. Unknown JSON keys are
 * ignored.
 */
package com.jaldeza.delivery.iq.index.sourcemodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.jaldeza.delivery.configuration.utils.ConditionUtil;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataPropertyType {
    private Class type;
    private boolean searchable;
    private Class arrayItemType;

    private boolean isConcept;

    private String connectorNamespaceId;


    public Class getType() {
        return type;
    }

    @JsonSetter("type")
    public void setType(String type) {
        // A null or empty type leaves the earlier value, null by default, in place.
        if (ConditionUtil.isNullOrEmpty(type))
            return;

        this.type =  parseItemType(type);

    }

    public boolean isSearchable() {
        return searchable;
    }

    @JsonSetter("searchable")
    public void setSearchable(String searchable) {
        // Matching is case-insensitive; text other than yes or no, such as "true", leaves the flag
        // unchanged (false by default).
        if (ConditionUtil.isNullOrEmpty(searchable) || searchable.equalsIgnoreCase("no"))
            this.searchable = false;
        else if (searchable.equalsIgnoreCase("yes"))
            this.searchable = true;
    }

    public void setType(Class type) {
        this.type = type;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public Class getArrayItemType() {
        return arrayItemType;
    }

    @JsonSetter("items")
    public void setArrayItemType(LinkedHashMap<String,String> arrayItemType) {
        // Only the nested "type" entry of "items" is read; for example, {"type":"string"} gives
        // String.class, and a map without "type" leaves the field unchanged.
        if (arrayItemType != null && arrayItemType.containsKey("type"))
            this.arrayItemType = parseItemType(arrayItemType.get("type"));
    }

    private Class parseItemType(String itemTypeString) {
        // Names are lowercased first, so "Date" and "DATE" both give LocalDateTime.class; any name
        // not listed, such as "boolean", becomes Object.class.
        switch (itemTypeString.toLowerCase()) {
            case "long":
                return Long.class;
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

    public boolean isConcept() {
        return isConcept;
    }

    @JsonSetter("isconcept")
    public void setConcept(String concept) {
        // Uses the same yes/no rules as setSearchable: case-insensitive, and any other text keeps
        // the current value.
        if (ConditionUtil.isNullOrEmpty(concept) || concept.equalsIgnoreCase("no"))
            this.isConcept = false;
        else if (concept.equalsIgnoreCase("yes"))
            this.isConcept = true;
    }

    public String getConnectorNamespaceId() {
        return connectorNamespaceId;
    }

    @JsonSetter("connectornamespaceid")
    public void setConnectorNamespaceId(String connectorNamespaceId) {
        // Stored exactly as given from the JSON key "connectornamespaceid", with no checks.
        this.connectorNamespaceId = connectorNamespaceId;
    }
}
