/*
 * Holds an index configuration as optional lists of entity mappings and analyzers. The lists are
 * read from JSON with concrete element classes and handed out as read-only views.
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

public class DefaultIndexConfiguration implements IndexConfiguration {

    @JsonProperty(value = "mappings", required = false)
    private List<EntityMapping> mappings;

    @JsonProperty(value = "analyzers", required = false)
    private List<Analyzer> analyzers;

    /**
     * Never returns null: an unset list yields an empty read-only list, otherwise the result is a
     * read-only view over the stored list.
     */
    public List<EntityMapping> getMappings() {
        if (mappings == null) {
            return Collections.unmodifiableList(new ArrayList<>());
        }
        return Collections.unmodifiableList(mappings);
    }

    /**
     * Jackson builds each list element as a DefaultEntityMapping.
     */
    @JsonDeserialize(contentAs = DefaultEntityMapping.class)
    public void setMappings(List<EntityMapping> mappings) {
        this.mappings = mappings;
    }

    /**
     * Unlike getMappings, this returns null when no analyzers were set, so callers must check for
     * null here.
     */
    public List<Analyzer> getAnalyzers() {
        return (analyzers != null) ? Collections.unmodifiableList(analyzers) : null;
    }

    @JsonDeserialize(contentAs = DefaultAnalyzer.class)
    public void setAnalyzers(List<Analyzer> analyzers) {
        this.analyzers = analyzers;
    }

}
