package com.jaldeza.delivery.iq.index.api.data;

import java.util.Map;

/**
 * Provides analysis by applying a base filter type and properties to an entity field
 */
public interface AnalyzerFilter {
    void setName(String name);

    String getName();

    Map<String, Object> getFilterProperties();

    void setFilterProperties(Map<String, Object> filterProperties);

    /**
     * Adds a single entry to the filter properties map.
     */
    void addFilterProperty(Map.Entry<String, Object> filterProperty);
}
