/*
 * Extends the indexable entity with the bulk action to apply and a retry count, both carried
 * through JSON.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.index.api.client.BulkAction;
import com.jaldeza.delivery.iq.index.api.data.BulkEntity;

public class BaseBulkEntity extends BaseIndexEntity implements BulkEntity {

    @JsonProperty(value = "bulkAction")
    private BulkAction bulkAction;

    /**
     * A primitive, so it starts at 0 and stays 0 when the JSON omits it.
     */
    @JsonProperty(value = "retryCount")
    private int retryCount;

    public BulkAction getBulkAction() {
        return bulkAction;
    }

    public void setBulkAction(BulkAction bulkAction) {
        this.bulkAction = bulkAction;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
