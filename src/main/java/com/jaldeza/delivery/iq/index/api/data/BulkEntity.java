package com.jaldeza.delivery.iq.index.api.data;

import com.jaldeza.delivery.iq.index.api.client.BulkAction;

/**
 * Bulk entity for bulk actions
 */
public interface BulkEntity extends BaseEntity {
    /**
     * Returns the bulk action related to this entity
     *
     * @return the BulkAction
     */
    BulkAction getBulkAction();

    /**
     * Sets the bulk action to run on this entity
     *
     * @param bulkAction the action to run
     */
    void setBulkAction(BulkAction bulkAction);

    /**
     * Sets the number of times that we've tried already to this entity
     *
     * @param retries number to set
     */
    void setRetryCount(int retries);

    /**
     * Gets the number of times that we've tried already to this entity
     *
     * @return number of retries
     */
    int getRetryCount();
}
