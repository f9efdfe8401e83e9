/*
 * Carries one notEmpty flag for an index removal result, false by default until setNotEmpty
 * changes it.
 */
package com.jaldeza.delivery.iq.index.provider;

import com.jaldeza.delivery.iq.index.api.provider.results.IndexRemoveResult;

public class DefaultIndexRemoveResult implements IndexRemoveResult {

    private boolean notEmpty;

    @Override
    public boolean isNotEmpty() {
        return notEmpty;
    }

    public void setNotEmpty(boolean notEmpty) {
        this.notEmpty = notEmpty;
    }
}
