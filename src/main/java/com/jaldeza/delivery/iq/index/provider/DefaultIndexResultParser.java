/*
 * Supplies the functions that turn a provider-wrapped index result into a plain answer. Each
 * method returns a lambda that unwraps the result object from the IndexResult and reads one field
 * of it, so callers pick a parser and apply it to a result. No lambda checks for a missing result
 * object: applying one to a result whose getResultObject is null throws a NullPointerException.
 */
package com.jaldeza.delivery.iq.index.provider;

import com.jaldeza.delivery.iq.index.api.data.Mapping;
import com.jaldeza.delivery.iq.index.api.provider.IndexResult;
import com.jaldeza.delivery.iq.index.api.provider.IndexResultParser;
import com.jaldeza.delivery.iq.index.api.provider.results.BulkResult;
import com.jaldeza.delivery.iq.index.api.provider.results.DocumentCreateUpdateResult;
import com.jaldeza.delivery.iq.index.api.provider.results.DocumentRemoveResult;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingCreateResult;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingGetResult;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingModifyResult;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingRemoveResult;
import com.jaldeza.delivery.iq.index.api.provider.results.IndexRemoveResult;
import com.jaldeza.delivery.iq.index.api.provider.results.RefreshResult;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class DefaultIndexResultParser implements IndexResultParser {
    @Override
    public Function<IndexResult<RefreshResult>, Boolean> refreshIsSuccessfulParser() {
        // Success means zero failed shards. The "failed" entry is cast to int, so it must be
        // present and unbox as an Integer; for example, a count of 0 gives true and a count of 2
        // gives false.
        return result -> (int) result.getResultObject().getShards().get("failed") == 0;
    }

    @Override
    public Function<IndexResult<BulkResult>, Boolean> bulkIsSuccessfulParser() {
        // Negates the bulk errors flag, so a response with errors=false counts as successful.
        return result -> !result.getResultObject().getErrors();
    }

    @Override
    public Function<IndexResult<DocumentCreateUpdateResult>, String> documentLocationParser() {
        return result -> result.getResultObject().getLocation();
    }

    @Override
    public Function<IndexResult<DocumentCreateUpdateResult>, Boolean> documentIsCreatedParser() {
        return result -> result.getResultObject().isCreated();
    }

    @Override
    public Function<IndexResult<? extends DocumentRemoveResult>, Boolean> documentIsDeletedParser() {
        // The wildcard lets the same function read any DocumentRemoveResult subtype, including the
        // remove-by-query result.
        return result -> result.getResultObject().isDeleted();
    }

    @Override
    public Function<IndexResult<EntityMappingCreateResult>, String> entityMappingLocationParser() {
        return result -> result.getResultObject().getLocation();
    }

    @Override
    public Function<IndexResult<EntityMappingCreateResult>, Boolean> entityMappingIsExistsParser() {
        // Reports whether the mapping already existed at creation time, as recorded in the create
        // result.
        return result -> result.getResultObject().isExists();
    }

    @Override
    public Function<IndexResult<EntityMappingModifyResult>, Boolean> entityMappingIsModifiedParser() {
        return result -> result.getResultObject().isModified();
    }

    @Override
    public Function<IndexResult<EntityMappingGetResult>, Optional<List<Mapping>>> entityMappingListParser() {
        // Passes the stored Optional through unchanged; no empty default is applied here.
        return result -> result.getResultObject().getEntityMappings();
    }

    @Override
    public Function<IndexResult<EntityMappingRemoveResult>, Boolean> entityMappingIsNotExistsParser() {
        return result -> result.getResultObject().isNotExists();
    }

    @Override
    public Function<IndexResult<EntityMappingRemoveResult>, Boolean> entityMappingIsNotEmptyParser() {
        return result -> result.getResultObject().isNotEmpty();
    }

    @Override
    public Function<IndexResult<EntityMappingRemoveResult>, Boolean> entityMappingIsDeletedParser() {
        // Reads isDeletedIndex, whether the index itself was removed, from the mapping remove
        // result.
        return result -> result.getResultObject().isDeletedIndex();
    }

    @Override
    public Function<IndexResult<EntityMappingRemoveResult>, Boolean> entityMappingIsCreatedParser() {
        // Reads isCreatedMappings from the remove result rather than from a create result.
        return result -> result.getResultObject().isCreatedMappings();
    }

    @Override
    public Function<IndexResult<IndexRemoveResult>, Boolean> indexIsNotEmptyParser() {
        // Same check as entityMappingIsNotEmptyParser, but for an index removal result.
        return result -> result.getResultObject().isNotEmpty();
    }
}
