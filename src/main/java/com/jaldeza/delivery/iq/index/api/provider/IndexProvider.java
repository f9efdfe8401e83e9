/*
 * Declares the operations an index backend must offer: writing and deleting documents one at a
 * time, by query or in bulk, managing an index's mappings, and refreshing or removing a whole
 * index. Every operation takes the index name first and wraps its typed outcome in an IndexResult,
 * so a caller can pass that value to the IndexResultParser function typed for the same result
 * interface. Failures are declared as IndexProviderException, which carries an integer status
 * code.
 */
package com.jaldeza.delivery.iq.index.api.provider;

import com.jaldeza.delivery.iq.index.api.data.BinaryEntity;
import com.jaldeza.delivery.iq.index.api.data.BulkEntity;
import com.jaldeza.delivery.iq.index.api.data.ConceptSchemeBaseEntity;
import com.jaldeza.delivery.iq.index.api.data.EntityMapping;
import com.jaldeza.delivery.iq.index.api.data.IndexConfiguration;
import com.jaldeza.delivery.iq.index.api.data.IndexEntity;
import com.jaldeza.delivery.iq.index.api.data.UpdateByQueryEntity;
import com.jaldeza.delivery.iq.index.api.provider.results.BulkResult;
import com.jaldeza.delivery.iq.index.api.provider.results.DocumentCreateUpdateResult;
import com.jaldeza.delivery.iq.index.api.provider.results.DocumentRemoveByQueryResult;
import com.jaldeza.delivery.iq.index.api.provider.results.DocumentRemoveResult;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingCreateResult;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingGetResult;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingModifyResult;
import com.jaldeza.delivery.iq.index.api.provider.results.IndexRemoveResult;
import com.jaldeza.delivery.iq.index.api.provider.results.RefreshResult;

import java.util.List;

public interface IndexProvider {
    IndexResult<DocumentCreateUpdateResult> documentCreateOrUpdate(String indexName, IndexEntity entity) throws IndexProviderException;
    IndexResult<DocumentCreateUpdateResult> conceptSchemeCreateOrUpdate(String indexName, String type, ConceptSchemeBaseEntity entity) throws IndexProviderException;
    /**
     * The query is a raw string, so its syntax is set by the implementing backend, not by this
     * interface.
     */
    IndexResult<DocumentCreateUpdateResult> documentUpdateByQuery(String indexName, UpdateByQueryEntity entity, String query) throws IndexProviderException;
    IndexResult<DocumentRemoveResult> documentRemove(String indexName, String type, String id) throws IndexProviderException;
    /**
     * DocumentRemoveByQueryResult extends DocumentRemoveResult, so the wildcard-typed
     * documentIsDeletedParser accepts this result as well as that of documentRemove.
     */
    IndexResult<DocumentRemoveByQueryResult> documentRemoveByQuery(String indexName, String query) throws IndexProviderException;
    IndexResult<EntityMappingCreateResult> entityMappingCreate(String indexName, IndexConfiguration indexConfiguration) throws IndexProviderException;
    IndexResult<EntityMappingModifyResult> entityMappingModify(String indexName, List<EntityMapping> entityMappings) throws IndexProviderException;
    IndexResult<EntityMappingGetResult> entityMappingGet(String indexName) throws IndexProviderException;
    /**
     * The waitForEmpty flag goes straight to the implementation; the returned IndexRemoveResult's
     * not-empty flag is what indexIsNotEmptyParser reads.
     */
    IndexResult<IndexRemoveResult> indexRemove(String indexName, boolean waitForEmpty) throws IndexProviderException;
    IndexResult<RefreshResult> indexRefresh(String indexName) throws IndexProviderException;
    IndexResult<DocumentCreateUpdateResult> binaryCreateOrUpdate(String indexName, BinaryEntity entity)throws IndexProviderException;
    /**
     * Yields a single BulkResult for the whole list rather than one result per entity; per-item
     * detail sits in its items.
     */
    IndexResult<BulkResult> performBulk(String indexName, List<BulkEntity> entities)throws IndexProviderException;
}
