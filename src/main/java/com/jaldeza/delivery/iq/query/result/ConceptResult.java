/*
 * A Jackson-mapped bean for one concept: its uri, id, preferred and alternative labels, parent
 * graph and related concepts. Each property has its own JSON name. Each setter returns this so
 * calls can be chained. Collections are stored and returned as the same references, without
 * copying, and any property may be null.
 */
package com.jaldeza.delivery.iq.query.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.query.api.QueryResult;

import java.util.List;
import java.util.Map;

/**
 * JSON properties not declared here are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConceptResult  implements QueryResult {

    @JsonProperty("uri")
    private String uri;

    @JsonProperty("id")
    private String id;

    @JsonProperty("preferredLabel")
    private Map<String, String> preferredLabel;

    @JsonProperty("alternativeLabels")
    private Map<String, List<String>> alternativeLabels;

    /**
     * The name map of parent concepts, which parentConceptIdsGraph pairs with as a list of ids.
     */
    @JsonProperty("parentConceptsGraph")
    private Map<String, List<String>> parentConceptsGraph;


    @JsonProperty("parentConceptIdsGraph")
    private List<String> parentConceptIdsGraph;

    /**
     * The name map of related concepts, which relatedConceptIds pairs with as a list of ids.
     */
    @JsonProperty("relatedConcepts")
    private Map<String, List<String>> relatedConcepts;

    @JsonProperty("relatedConceptIds")
    private List<String> relatedConceptIds;

    public String getUri() {
        return uri;
    }

    /**
     * Returns this so setters can be chained, for example new
     * ConceptResult().setId(id).setUri(uri).
     */
    public ConceptResult setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public Map<String, String> getPreferredLabel() {
        return preferredLabel;
    }

    public ConceptResult setPreferredLabel(Map<String, String> preferredLabel) {
        this.preferredLabel = preferredLabel;
        return this;
    }

    public Map<String, List<String>> getAlternativeLabels() {
        return alternativeLabels;
    }

    public ConceptResult setAlternativeLabels(Map<String, List<String>> alternativeLabels) {
        this.alternativeLabels = alternativeLabels;
        return this;
    }

    public Map<String, List<String>> getParentConceptsGraph() {
        return parentConceptsGraph;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through the getter.
     */
    public ConceptResult setParentConceptsGraph(Map<String, List<String>> parentConceptsGraph) {
        this.parentConceptsGraph = parentConceptsGraph;
        return this;
    }

    public List<String> getParentConceptIdsGraph() {
        return parentConceptIdsGraph;
    }

    public ConceptResult setParentConceptIdsGraph(List<String> parentConceptIdsGraph) {
        this.parentConceptIdsGraph = parentConceptIdsGraph;
        return this;
    }

    public List<String> getRelatedConceptIds() {
        return relatedConceptIds;
    }

    public ConceptResult setRelatedConceptIds(List<String> relatedConceptIds) {
        this.relatedConceptIds = relatedConceptIds;
        return this;
    }

    public Map<String, List<String>> getRelatedConcepts() {
        return relatedConcepts;
    }

    public ConceptResult setRelatedConcepts(Map<String, List<String>> relatedConcepts) {
        this.relatedConcepts = relatedConcepts;
        return this;
    }

    public String getId() {
        return id;
    }

    public ConceptResult setId(String id) {
        this.id = id;
        return this;
    }



}
