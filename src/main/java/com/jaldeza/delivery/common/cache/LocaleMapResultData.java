/*
 * Jackson target for the query service's locale map answer, holding a hit count and the result
 * list; unknown JSON properties are skipped. LocaleDataCache.loadLocaleMap reads the list through
 * getQueryResults.
 */
package com.jaldeza.delivery.common.cache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jaldeza.delivery.iq.query.api.QueryResultData;

import java.util.List;
import java.util.Optional;

/**
 * The query service's answer to a locale map request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocaleMapResultData implements QueryResultData<LocaleMapResult> {

    private int hits;
    private List<LocaleMapResult> queryResults;

    @Override
    public int getHits() {
        return hits;
    }

    @Override
    public void setHits(int hits) {
        this.hits = hits;
    }

    @Override
    public Optional<List<LocaleMapResult>> getQueryResults() {
        // When no list was set, this gives an empty Optional rather than null, so LocaleDataCache
        // builds an empty map.
        return Optional.ofNullable(queryResults);
    }

    @Override
    public void setQueryResults(List<LocaleMapResult> queryResults) {
        this.queryResults = queryResults;
    }
}
