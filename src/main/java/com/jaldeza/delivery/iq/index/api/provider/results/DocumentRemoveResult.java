/*
 * Mutable deleted flag, shared by single-document removals and by-query removals.
 */
package com.jaldeza.delivery.iq.index.api.provider.results;

public interface DocumentRemoveResult {
    boolean isDeleted();

    void setDeleted(boolean deleted);
}
