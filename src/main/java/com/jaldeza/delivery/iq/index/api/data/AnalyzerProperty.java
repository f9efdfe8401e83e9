package com.jaldeza.delivery.iq.index.api.data;

import java.util.Map;

/**
 * Analyzer property is represented the Tokenizer, Filter and CharFilter.
 * These properties will be used in the {@link CustomAnalyzer} instances.
 * For the moment AnalyzerProperties has the same characteristics of the Analyzer.
 * The difference will be that the AnalyzerProperty will be used as property of the {@link CustomAnalyzer}.
 */
public interface AnalyzerProperty {
    public String getName();

    public void setName(String name);

    public String getType();

    public void setType(String type);

    /**
     * Settings for the tokenizer, filter or char filter this property describes, shaped like an
     * Analyzer's configs.
     */
    public Map<String, Object> getConfigs();

    public void setConfigs(Map<String, Object> configs);
}
