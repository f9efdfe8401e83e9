/*
 * Holds the hit count and list of concept scheme results for a concept scheme search. Each
 * constructor and setter leaves the list non-null, so getQueryResults always returns a present
 * Optional.
 */
package com.jaldeza.delivery.iq.query.result;

import com.jaldeza.delivery.iq.query.api.QueryResultData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Object that describes the result set of concept scheme searches
 *
 * @see QueryResultData<ConceptSchemeResult>
 */
public class ConceptSchemeQueryResultData implements QueryResultData<ConceptSchemeResult> {
    private int hits;
    private List<ConceptSchemeResult> list;

    public ConceptSchemeQueryResultData() {
        list = Collections.emptyList();
    }

    public ConceptSchemeQueryResultData(int hits, List<ConceptSchemeResult> list) {
        // Checked before copying so a null list fails with a clear message instead of inside the
        // ArrayList constructor.
        Objects.requireNonNull(list, "list cannot be null");
        this.hits = hits;
        // The copy keeps later changes to the caller's list out of this result set.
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
    public Optional<List<ConceptSchemeResult>> getQueryResults() {
        return Optional.ofNullable(list);
    }

    @Override
    public void setQueryResults(List<ConceptSchemeResult> listArg) {
        // Copies the argument; a null list throws NullPointerException here.
        list = new ArrayList<>(listArg);
    }





}
