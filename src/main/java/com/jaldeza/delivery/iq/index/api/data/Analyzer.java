package com.jaldeza.delivery.iq.index.api.data;

import java.util.Map;

/**
 * Analyzer interface represents the language analyzers that will be used during indexing and query (to widen search results)
 * for an index.
 */
public interface Analyzer {
    /**
     * Gets the name of the analyzer
     *
     * @return the name of the analyzer
     */
    String getName();

    /**
     * Sets the name of the analyzer
     *
     * @param name the name of the analyzer
     */
    void setName(String name);

    /**
     * Gets the type of the analyzer
     *
     * @return the type of the analyzer
     */
    String getType();

    /**
     * Sets the type of the analyzer
     *
     * @param type the type of the analyzer
     */
    void setType(String type);

    /**
     * Gets a map with the configurations of the analyzer
     *
     * @return the configurations of the analyzer
     */
    Map<String, Object> getConfigs();

    /**
     * Sets the map with the configurations of the analyzer
     *
     * @param configs the configurations of the analyzer
     */
    void setConfigs(Map<String, Object> configs);

    /**
     * Gets the instance of custom analyzer used
     *
     * @return the instance of custom analyzer used
     */
    CustomAnalyzer getCustomAnalyzer();

    /**
     * Sets the instance of custom analyzer used
     *
     * @param customAnalyzer the instance of custom analyzer used
     */
    void setCustomAnalyzer(CustomAnalyzer customAnalyzer);
}
