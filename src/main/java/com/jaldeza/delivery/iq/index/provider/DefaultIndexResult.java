/*
 * Wraps a result object of any type together with a Provider; the result can be replaced later
 * through setResultObject, while the provider is fixed at construction.
 */
package com.jaldeza.delivery.iq.index.provider;

import com.jaldeza.delivery.iq.api.common.Provider;
import com.jaldeza.delivery.iq.index.api.provider.IndexResult;

public class DefaultIndexResult<T> implements IndexResult<T> {

    private T t;
    private Provider provider;

    public DefaultIndexResult(Provider provider, T result) {
        this.t = result;
        this.provider = provider;
    }

    public void setResultObject(T result) {
        this.t = result;
    }

    @Override
    public T getResultObject() {
        return t;
    }

    public Provider getProvider() {
        return provider;
    }
}
