/*
 * Supplies reusable functions that pull one answer out of an IndexResult: a success flag, a
 * location string or an optional list of mappings. Each function is typed to one result interface,
 * so a caller picks the parser matching the IndexProvider method it called and applies it to that
 * method's return value. Because these are Function objects, they can also be passed around or
 * composed, for example with Optional.map.
 */
package com.jaldeza.delivery.iq.index.api.provider;

import com.jaldeza.delivery.iq.index.api.data.Mapping;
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

public interface IndexResultParser {
    Function<IndexResult<RefreshResult>, Boolean> refreshIsSuccessfulParser();

    Function<IndexResult<BulkResult>, Boolean> bulkIsSuccessfulParser();

    Function<IndexResult<DocumentCreateUpdateResult>, String> documentLocationParser();

    Function<IndexResult<DocumentCreateUpdateResult>, Boolean> documentIsCreatedParser();

    /**
     * The wildcard lets one parser read results of both documentRemove and documentRemoveByQuery.
     */
    Function<IndexResult<? extends DocumentRemoveResult>, Boolean> documentIsDeletedParser();

    Function<IndexResult<EntityMappingCreateResult>, String> entityMappingLocationParser();

    Function<IndexResult<EntityMappingCreateResult>, Boolean> entityMappingIsExistsParser();

    Function<IndexResult<EntityMappingModifyResult>, Boolean> entityMappingIsModifiedParser();

    /**
     * Keeps the Optional wrapper of EntityMappingGetResult.getEntityMappings rather than
     * unwrapping it.
     */
    Function<IndexResult<EntityMappingGetResult>, Optional<List<Mapping>>> entityMappingListParser();

    Function<IndexResult<EntityMappingRemoveResult>, Boolean> entityMappingIsNotExistsParser();

    Function<IndexResult<EntityMappingRemoveResult>, Boolean> entityMappingIsNotEmptyParser();

    Function<IndexResult<EntityMappingRemoveResult>, Boolean> entityMappingIsDeletedParser();

    Function<IndexResult<EntityMappingRemoveResult>, Boolean> entityMappingIsCreatedParser();

    /**
     * Typed for the result of indexRemove.
     */
    Function<IndexResult<IndexRemoveResult>, Boolean> indexIsNotEmptyParser();
}
