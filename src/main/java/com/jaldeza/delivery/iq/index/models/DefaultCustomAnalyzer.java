/*
 * Describes a custom analyzer made of one tokenizer and optional lists of filters and character
 * filters, each an AnalyzerProperty. Jackson fills it from the JSON keys tokenizer, filters and
 * charFilters, creating a DefaultAnalyzerProperty for every entry.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jaldeza.delivery.iq.index.api.data.AnalyzerProperty;
import com.jaldeza.delivery.iq.index.api.data.CustomAnalyzer;

import java.util.Collections;
import java.util.List;

/**
 * Default implementation for {@link CustomAnalyzer} which provides support to configure
 * analyzers with Tokenizers, Filters and CharFilters
 *
 */
public class DefaultCustomAnalyzer implements CustomAnalyzer
{
    @JsonProperty(value = "tokenizer")
    private AnalyzerProperty tokenizer;

    @JsonProperty(value = "filters")
    private List<AnalyzerProperty> filters;

    @JsonProperty(value = "charFilters")
    private List<AnalyzerProperty> charFilters;

    /**
     * Jackson builds the single tokenizer as a DefaultAnalyzerProperty; the contentAs annotations
     * below do the same for each list element.
     */
    @JsonDeserialize(as = DefaultAnalyzerProperty.class)
    public void setTokenizer(AnalyzerProperty tokenizer)
    {
        this.tokenizer = tokenizer;
    }

    public AnalyzerProperty getTokenizer()
    {
        return tokenizer;
    }

    @JsonDeserialize(contentAs = DefaultAnalyzerProperty.class)
    public void setFilters(List<AnalyzerProperty> filters)
    {
        this.filters = filters;
    }

    public List<AnalyzerProperty> getFilters()
    {
        // Returns null when no filters were set rather than an empty list, otherwise a read-only
        // view; getCharFilters behaves the same way.
        return filters == null ? null : Collections.unmodifiableList(filters);
    }

    @JsonDeserialize(contentAs = DefaultAnalyzerProperty.class)
    public void setCharFilters(List<AnalyzerProperty> charFilters)
    {
        this.charFilters = charFilters;
    }

    public List<AnalyzerProperty> getCharFilters()
    {
        return charFilters == null ? null : Collections.unmodifiableList(charFilters);
    }
}
