/*
 * Holds a schema's map from property name to MetadataPropertyType, which IshModel uses to decide
 * each property's index field type and searchability; the map stays null until set.
 */
package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import com.jaldeza.delivery.iq.index.sourcemodels.MetadataPropertyType;

import java.util.LinkedHashMap;

public class IshSchemaMeta {
    private LinkedHashMap<String, MetadataPropertyType> properties;

    public LinkedHashMap<String, MetadataPropertyType> getProperties() {
        return properties;
    }

    public void setProperties(LinkedHashMap<String, MetadataPropertyType> properties) {
        this.properties = properties;
    }


}
