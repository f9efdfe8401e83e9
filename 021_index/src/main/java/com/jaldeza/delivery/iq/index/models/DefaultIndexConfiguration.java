/*
 * Describes an index configuration: a required name plus optional lists of field mappings and
 * analyzers, which Jackson fills from JSON and builds as DefaultEntityMapping and DefaultAnalyzer
 * objects. Both lists are returned as read-only views, but the two getters behave differently when
 * a list is missing.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jaldeza.delivery.iq.index.api.data.Analyzer;
import com.jaldeza.delivery.iq.index.api.data.EntityMapping;
import com.jaldeza.delivery.iq.index.api.data.IndexConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Default Configuration for the IQ Indexing module
 *
 */
public class DefaultIndexConfiguration implements IndexConfiguration
{
    @JsonProperty(value = "mappings", required = false)
    private List<EntityMapping> mappings;

    @JsonProperty(value = "name", required = true)
    private String mappingName;

    @JsonProperty(value = "analyzers", required = false)
    private List<Analyzer> analyzers;

    public List<EntityMapping> getMappings()
    {
        // Missing mappings read as an empty list, so callers can loop over the result without a
        // null check.
        if (mappings == null)
        {
            return Collections.unmodifiableList(new ArrayList<>());
        }
        return Collections.unmodifiableList(mappings);
    }

    @JsonDeserialize(contentAs = DefaultEntityMapping.class)
    public void setMappings(List<EntityMapping> mappings)
    {
        this.mappings = mappings;
    }

    public void setMappingName(String mappingName)
    {
        this.mappingName = mappingName;
    }

    public String getMappingName()
    {
        return this.mappingName;
    }

    public List<Analyzer> getAnalyzers()
    {
        // Unlike getMappings, missing analyzers come back as null, so callers must check before
        // use.
        return analyzers == null ? null : Collections.unmodifiableList(analyzers);
    }

    @JsonDeserialize(contentAs = DefaultAnalyzer.class)
    public void setAnalyzers(List<Analyzer> analyzers)
    {
        this.analyzers = analyzers;
    }
}
