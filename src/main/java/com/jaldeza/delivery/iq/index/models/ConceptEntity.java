/*
 * Holds one concept of a concept scheme as a Jackson-mapped record. It carries the concept's URI
 * and id, its labels keyed by string, and its parent and related concepts both as string-keyed
 * lists and as id sets. Every setter returns the same instance, so a concept can be built in one
 * chained expression, for example new ConceptEntity().setUri(u).setId(i).
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.api.common.IqRequiredField;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConceptEntity {
    @IqRequiredField
    @JsonProperty("uri")
    private String uri;
    @JsonProperty("id")
    private String id;
    @IqRequiredField
    @JsonProperty("preferredLabel")
    private Map<String, String> preferredLabel;
    /**
     * Asks Jackson to accept a lone value where a list is expected. A JSON value of "x" under a
     * key is then read as a one-element list, the same as ["x"].
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    @JsonProperty("alternativeLabels")
    private Map<String, List<String>> alternativeLabels;
    @JsonProperty("parentConceptsGraph")
    private Map<String, List<String>> parentConceptsGraph;
    /**
     * Holds ids only, without the string keys used by parentConceptsGraph. Being a Set, it
     * collapses duplicate ids.
     */
    @JsonProperty("parentConceptIdsGraph")
    private Set<String> parentConceptIdsGraph;
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    @JsonProperty("relatedConcepts")
    private Map<String, List<String>> relatedConcepts;
    /**
     * The JSON key is relatedConceptIds while the field and its accessors spell it
     * relatedConceptsIds; the annotation is what ties the JSON name to this field.
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    @JsonProperty("relatedConceptIds")
    private Set<String> relatedConceptsIds;

    public String getUri() {
        return uri;
    }

    public ConceptEntity setUri(final String uri) {
        this.uri = uri;
        return this;
    }

    public Map<String, String> getPreferredLabel() {
        return this.preferredLabel;
    }

    public ConceptEntity setPreferredLabel(final Map<String, String> preferredLabel) {
        this.preferredLabel = preferredLabel;
        return this;
    }

    public Map<String, List<String>> getAlternativeLabels() {
        return this.alternativeLabels;
    }

    public ConceptEntity setAlternativeLabels(final Map<String, List<String>> alternativeLabels) {
        this.alternativeLabels = alternativeLabels;
        return this;
    }

    public Map<String, List<String>> getParentConceptsGraph() {
        return this.parentConceptsGraph;
    }

    public ConceptEntity setParentConceptsGraph(final Map<String, List<String>> parentConceptsGraph) {
        this.parentConceptsGraph = parentConceptsGraph;
        return this;
    }

    public Set<String> getParentConceptIdsGraph() {
        return parentConceptIdsGraph;
    }

    public ConceptEntity setParentConceptIdsGraph(final Set<String> parentConceptIdsGraph) {
        this.parentConceptIdsGraph = parentConceptIdsGraph;
        return this;
    }

    public Set<String> getRelatedConceptsIds() {
        return relatedConceptsIds;
    }

    public ConceptEntity setRelatedConceptsIds(final Set<String> relatedConceptsIds) {
        this.relatedConceptsIds = relatedConceptsIds;
        return this;
    }

    public Map<String, List<String>> getRelatedConcepts() {
        return relatedConcepts;
    }

    public ConceptEntity setRelatedConcepts(final Map<String, List<String>> relatedConcepts) {
        this.relatedConcepts = relatedConcepts;
        return this;
    }

    public String getId() {
        return id;
    }

    public ConceptEntity setId(final String id) {
        this.id = id;
        return this;
    }
}
