/*
 * Mutable not-empty flag, the result type of indexRemove.
 */
package com.jaldeza.delivery.iq.index.api.provider.results;

public interface IndexRemoveResult {
    boolean isNotEmpty();

    void setNotEmpty(boolean notEmpty);
}
