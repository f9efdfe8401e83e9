package com.jaldeza.delivery.iq.query.api;

import com.jaldeza.delivery.iq.api.common.Provider;

/**
 * The type parameters are R then T, the reverse of QueryClient and SearcherApi, so check the order
 * when implementing.
 */
public interface QueryResultTransformer<R extends QueryResult, T extends QueryResultData<R>> {

    /**
     * Gets the name of this transformer. Used when a certain Transformer is needed to parse a result.
     *
     * @return The name of this transformer. Names are unique, so there is never two or more transformers with the same name.
     */
    String getName();

    /**
     * Transforms the given String result data to a specified {@link QueryResultData} type.
     *
     * @param resultData String representation of the result data that should be transformed
     * @return A transformed {@link QueryResultData}.
     */
    T getResult(Provider provider, String resultData);
}
