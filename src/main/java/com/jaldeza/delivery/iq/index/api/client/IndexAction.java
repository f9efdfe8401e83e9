package com.jaldeza.delivery.iq.index.api.client;

/**
 * The index clients supported operations
 */
public enum IndexAction {

    /**
     * Delete document
     */
    DeleteDocument,
    /**
     * Add document
     */
    IndexDocument,
    /**
     * Configure the fields inside an index
     */
    CreateOrUpdateEntityMapping,
    /**
     * Remove field configurations inside an index
     */
    DeleteEntityMapping,
    /**
     * Get field configurations inside an index
     */
    GetEntityMapping,
    /**
     * Delete index
     */
    DeleteIndex,
    /**
     * Update documents based on search by query
     */
    UpdateIndexByQuery,
    /**
     * Delete documents based on search by query
     */
    DeleteByQuery,
    /**
     * Process multiple documents
     */
    Bulk;

    /**
     * The refresh action identifies if and how pending content changes related to the request response need to be refreshed
     * in the Elasticsearch backend. Only supported by certain operations.
     */
    public enum RefreshAction {
        /**
         * TRUE makes Elasticsearch refresh right away, so the changes are searchable as soon as
         * the response returns.
         */
        TRUE,
        /**
         * WAIT_FOR holds the response until a scheduled refresh makes the changes visible, without
         * forcing one.
         */
        WAIT_FOR
    }
}
