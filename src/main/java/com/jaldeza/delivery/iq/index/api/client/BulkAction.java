package com.jaldeza.delivery.iq.index.api.client;

/**
 * Defines the action that will be performed for a bulk instruction
 */
public enum BulkAction {
    /**
     * Index document if it does not exist yet, replace document if it already exists
     */
    INDEX,
    /**
     * Create document
     */
    CREATE,
    /**
     * Bulk partial update
     */
    UPDATE,
    /**
     * Bulk delete
     */
    DELETE
}
