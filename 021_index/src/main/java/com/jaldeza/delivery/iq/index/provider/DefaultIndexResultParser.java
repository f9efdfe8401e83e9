/*
 * Supplies one small function per result field: each factory method returns a lambda that takes an
 * IndexResult, unwraps its result object with getResultObject and reads a single flag, location or
 * mapping list from it. Nothing is computed or cached, and every call builds a fresh lambda. The
 * values come straight from the result objects, such as DefaultEntityMappingRemoveResult in this
 * package. Applying any returned function to a result whose result object is null throws
 * NullPointerException.
 */
package com.jaldeza.delivery.iq.index.provider;

import com.jaldeza.delivery.iq.index.api.data.Mapping;
import com.jaldeza.delivery.iq.index.api.provider.IndexResult;
import com.jaldeza.delivery.iq.index.api.provider.IndexResultParser;
import com.jaldeza.delivery.iq.index.api.provider.results.DocumentCreateUpdateResult;
import com.jaldeza.delivery.iq.index.api.provider.results.DocumentRemoveResult;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingCreateResult;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingGetResult;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingModifyResult;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingRemoveResult;
import com.jaldeza.delivery.iq.index.api.provider.results.IndexRemoveResult;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class DefaultIndexResultParser implements IndexResultParser {

    /**
     * Returns the location string set on the create-or-update result; the same result type also
     * feeds documentIsCreatedParser.
     */
    public Function<IndexResult<DocumentCreateUpdateResult>, String> documentLocationParser() {
        return (r) -> r.getResultObject().getLocation();
    }

    public Function<IndexResult<DocumentCreateUpdateResult>, Boolean> documentIsCreatedParser() {
        return (r) -> r.getResultObject().isCreated();
    }

    public Function<IndexResult<DocumentRemoveResult>, Boolean> documentIsDeletedParser() {
        return (r) -> r.getResultObject().isDeleted();
    }

    public Function<IndexResult<EntityMappingCreateResult>, String> entityMappingLocationParser() {
        return (r) -> r.getResultObject().getLocation();
    }

    public Function<IndexResult<EntityMappingCreateResult>, Boolean> entityMappingIsExistsParser() {
        return (r) -> r.getResultObject().isExists();
    }

    public Function<IndexResult<EntityMappingModifyResult>, Boolean> entityMappingIsModifiedParser() {
        return (r) -> r.getResultObject().isModified();
    }

    /**
     * Passes the Optional through as stored, so an absent list stays an empty Optional, while a
     * DefaultEntityMappingGetResult whose setter never ran yields null.
     */
    public Function<IndexResult<EntityMappingGetResult>, Optional<List<Mapping>>> entityMappingListParser() {
        return (r) -> r.getResultObject().getEntityMappings();
    }

    public Function<IndexResult<EntityMappingRemoveResult>, Boolean> entityMappingIsNotExistsParser() {
        return (r) -> r.getResultObject().isNotExists();
    }

    public Function<IndexResult<EntityMappingRemoveResult>, Boolean> entityMappingIsNotEmptyParser() {
        return (r) -> r.getResultObject().isNotEmpty();
    }

    /**
     * Reads isDeletedIndex, and the next method reads isCreatedMappings, so these two report on
     * the index and on its mappings from one remove result.
     */
    public Function<IndexResult<EntityMappingRemoveResult>, Boolean> entityMappingIsDeletedParser() {
        return (r) -> r.getResultObject().isDeletedIndex();
    }

    public Function<IndexResult<EntityMappingRemoveResult>, Boolean> entityMappingIsCreatedParser() {
        return (r) -> r.getResultObject().isCreatedMappings();
    }

    public Function<IndexResult<IndexRemoveResult>, Boolean> indexIsNotEmptyParser() {
        return (r) -> r.getResultObject().isNotEmpty();
    }

}
