/*
 * Ordered map of named metadata properties; the LinkedHashMap keeps insertion order, so iteration
 * and toString follow the order in which entries were added.
 */
package com.jaldeza.delivery.iq.index.sourcemodels;

import java.util.LinkedHashMap;

public class Meta {

    /**
     * Starts empty, so getProperties returns null only after setProperties(null).
     */
    private LinkedHashMap<String, MetadataProperty> properties = new LinkedHashMap<>();

    public Meta() {
    }

    public LinkedHashMap<String, MetadataProperty> getProperties() {
        return properties;
    }

    public void setProperties(LinkedHashMap<String, MetadataProperty> metas) {
        this.properties = metas;
    }

    @Override
    public String toString() {
        return "Meta{" +
                "properties=" + properties +
                '}';
    }
}
