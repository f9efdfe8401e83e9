/*
 * Holds a hit count, a list of concept results and a map of concept scheme results for one concept
 * search. The result list is never null, so getQueryResults always returns a present Optional.
 */
package com.jaldeza.delivery.iq.query.result;

import com.jaldeza.delivery.iq.query.api.QueryResultData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * @see QueryResultData<ConceptResult>
 */

public class ConceptQueryResultData implements QueryResultData<ConceptResult> {
    private int hits;
    private List<ConceptResult> list;
    private Map<String, ConceptSchemeResult> conceptSchemes = new HashMap<>();

    public ConceptQueryResultData() {
        // The empty list here is immutable; setQueryResults replaces it with a new mutable copy.
        list = Collections.emptyList();
    }

    public ConceptQueryResultData(int hits, List<ConceptResult> list) {
        this.hits = hits;
        // Copies the argument, so later changes to the caller's list do not reach this object; a
        // null list throws NullPointerException.
        this.list = new ArrayList<>(list);
    }

    @Override
    public int getHits() {
        return hits;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }

    @Override
    public Optional<List<ConceptResult>> getQueryResults() {
        return Optional.ofNullable(list);
    }

    @Override
    public void setQueryResults(List<ConceptResult> listArg) {
        list = new ArrayList<>(listArg);
    }


    public Map<String, ConceptSchemeResult> getConceptSchemes() {
        return conceptSchemes;
    }

    public void setConceptSchemes(Map<String, ConceptSchemeResult> conceptSchemes) {
        // A null argument becomes a new empty map, so getConceptSchemes never returns null.
        this.conceptSchemes = conceptSchemes == null ? new HashMap<>() : conceptSchemes;
    }
}
