package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import java.util.LinkedHashMap;

/**
 * Container for the meta data of a Ish document.
 * <p>
 * Contains the dynamic map of properties.
 * <p>
 * Note: This model is reused for publication, page and binary document meta data.
 */
public class IshMeta {
    /**
     * Insertion order is kept, so IshModel adds fields to the entity in document order.
     */
    private LinkedHashMap<String, IshMetadataProperty> properties;

    public LinkedHashMap<String, IshMetadataProperty> getProperties() {
        return properties;
    }

    public void setProperties(LinkedHashMap<String, IshMetadataProperty> properties) {
        this.properties = properties;
    }
}
