/*
 * Carries the single outcome flag of a document removal; deleted defaults to false until
 * setDeleted is called.
 */
package com.jaldeza.delivery.iq.index.provider;

import com.jaldeza.delivery.iq.index.api.provider.results.DocumentRemoveResult;

public class DefaultDocumentRemoveResult implements DocumentRemoveResult {
    private boolean deleted;

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
