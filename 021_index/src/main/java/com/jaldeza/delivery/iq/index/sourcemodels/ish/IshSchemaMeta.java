package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import java.util.LinkedHashMap;

/**
 * Container for the meta data of a Ish document.
 * <p>
 * Contains a dynamic map of properties.
 */
public class IshSchemaMeta {
    /**
     * Keyed by property name; IshModel looks up each meta property here by exact name.
     */
    private LinkedHashMap<String, IshMetadataPropertyType> properties;

    public LinkedHashMap<String, IshMetadataPropertyType> getProperties() {
        return properties;
    }

    public void setProperties(LinkedHashMap<String, IshMetadataPropertyType> properties) {
        this.properties = properties;
    }


}
