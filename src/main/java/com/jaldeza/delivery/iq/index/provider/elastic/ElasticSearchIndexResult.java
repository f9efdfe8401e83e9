package com.jaldeza.delivery.iq.index.provider.elastic;

import com.jaldeza.delivery.iq.api.common.Provider;
import com.jaldeza.delivery.iq.index.provider.DefaultIndexResult;

/**
 * Index result produced by the Elasticsearch provider.
 *
 * @param <T> Type of source model for given indexable entity
 */
public class ElasticSearchIndexResult<T> extends DefaultIndexResult<T> {

    /**
     * Fixes the provider to ELASTICSEARCH; only the source varies per instance.
     */
    public ElasticSearchIndexResult(T source) {
        super(Provider.ELASTICSEARCH, source);
    }

}
