package com.jaldeza.delivery.iq.index.api.data;

import java.util.Map;

/**
 * Interface representing an index configuration for an entity mapping in an index
 */
public interface EntityMapping extends Mapping {
    /**
     * Gets all the configurations for this entity mapping
     *
     * @return all the configurations for this entity mapping
     */
    Map<String, Object> getConfigs();

    /**
     * Sets all the configurations for this entity mapping
     *
     * @param configs all the configurations for this entity mapping
     */
    void setConfigs(Map<String, Object> configs);

    /**
     * Gets the analyzer to be used for this entity mapping
     *
     * @return analyzer to be used for this entity mapping
     */
    String getAnalyzer();

    /**
     * Sets the analyzer to be used for this entity mapping
     *
     * @param analyzer the analyzer to be used for this entity mapping
     */
    void setAnalyzer(String analyzer);
}
