/*
 * Holds an operation's typed outcome, replaceable through the setter, plus the Provider that
 * produced it.
 */
package com.jaldeza.delivery.iq.index.api.provider;

import com.jaldeza.delivery.iq.api.common.Provider;

public interface IndexResult<T> {
    void setResultObject(T result);
    T getResultObject();
    Provider getProvider();
}
