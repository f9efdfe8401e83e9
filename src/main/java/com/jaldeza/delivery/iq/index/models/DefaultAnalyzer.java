/*
 * Holds an analyzer's name, type, free-form settings and optional custom analyzer, each mapped by
 * Jackson to the JSON property of the same name.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.index.api.data.Analyzer;
import com.jaldeza.delivery.iq.index.api.data.CustomAnalyzer;

import java.util.Map;

/**
 * A language analyzer of an index configuration.
 */
public class DefaultAnalyzer implements Analyzer {

    @JsonProperty(value = "name", required = true)
    private String name;

    @JsonProperty(value = "type")
    private String type;

    /**
     * Settings as a map of names to arbitrary values, holding whatever the JSON object contains.
     */
    @JsonProperty(value = "configs")
    private Map<String, Object> configs;

    /**
     * Optional; null when the JSON has no "customAnalyzer".
     */
    @JsonProperty(value = "customAnalyzer")
    private CustomAnalyzer customAnalyzer;

    /**
     * Lets Jackson create an empty instance and fill it through the setters.
     */
    public DefaultAnalyzer() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getConfigs() {
        return configs;
    }

    public void setConfigs(Map<String, Object> configs) {
        this.configs = configs;
    }

    public CustomAnalyzer getCustomAnalyzer() {
        return customAnalyzer;
    }

    public void setCustomAnalyzer(CustomAnalyzer customAnalyzer) {
        this.customAnalyzer = customAnalyzer;
    }
}
