/*
 * IndexResult wrapper that fixes the provider to OpenSearch, so callers supply only the typed
 * result object.
 */
package com.jaldeza.delivery.iq.index.provider.opensearch;

import com.jaldeza.delivery.iq.api.common.Provider;
import com.jaldeza.delivery.iq.index.provider.DefaultIndexResult;

public class OpenSearchIndexResult<T> extends DefaultIndexResult<T> {

    public OpenSearchIndexResult(T resultObject) {
        super(Provider.OPENSEARCH, resultObject);
    }
}
