package com.jaldeza.delivery.iq.index.api.data;

import java.util.List;

/**
 * Analyzer property is represented the Tokenizer, Filter and CharFilter.
 */
public interface CustomAnalyzer {
    /**
     * An analyzer has one tokenizer; filters and char filters are ordered lists.
     */
    void setTokenizer(AnalyzerProperty tokenizer);

    AnalyzerProperty getTokenizer();

    void setFilters(List<AnalyzerProperty> filters);

    List<AnalyzerProperty> getFilters();

    void setCharFilters(List<AnalyzerProperty> charFilters);

    List<AnalyzerProperty> getCharFilters();
}
