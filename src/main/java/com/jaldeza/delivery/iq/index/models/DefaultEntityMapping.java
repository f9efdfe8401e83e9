/*
 * Extends a field mapping with free-form settings in configs and an analyzer string, both read
 * from JSON and both null when absent.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.index.api.data.EntityMapping;

import java.util.Collections;
import java.util.Map;

/**
 * Specific Entity Mapping for the indexer
 *
 */
public class DefaultEntityMapping extends DefaultMapping implements EntityMapping
{
    @JsonProperty("configs")
    private Map<String, Object> configs;

    @JsonProperty("analyzer")
    private String analyzer;

    public Map<String, Object> getConfigs()
    {
        // A missing configs map comes back as null, not an empty map; a present one is returned as
        // a read-only view.
        return configs == null ? null : Collections.unmodifiableMap(configs);
    }

    public void setConfigs(Map<String, Object> configs)
    {
        this.configs = configs;
    }

    public String getAnalyzer()
    {
        return analyzer;
    }

    public void setAnalyzer(String analyzer)
    {
        this.analyzer = analyzer;
    }
}
