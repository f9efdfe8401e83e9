/*
 * Holds four independent flags describing an entity-mapping removal, each set through its own
 * setter and read by the matching interface getter, which the parsers in DefaultIndexResultParser
 * call.
 */
package com.jaldeza.delivery.iq.index.provider;

import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingRemoveResult;

public class DefaultEntityMappingRemoveResult implements EntityMappingRemoveResult {

    /**
     * All four flags start false and nothing links them, so callers must set every flag they
     * expect readers to see.
     */
    private boolean notEmpty;
    private boolean deletedIndex;
    private boolean createdMappings;
    private boolean notExists;

    @Override
    public boolean isNotExists() {
        return notExists;
    }

    public void setNotExists(boolean notExists) {
        this.notExists = notExists;
    }

    @Override
    public boolean isNotEmpty() {
        return notEmpty;
    }

    public void setNotEmpty(boolean notEmpty) {
        this.notEmpty = notEmpty;
    }

    @Override
    public boolean isDeletedIndex() {
        return deletedIndex;
    }

    public void setDeletedIndex(boolean deletedIndex) {
        this.deletedIndex = deletedIndex;
    }

    @Override
    public boolean isCreatedMappings() {
        return createdMappings;
    }

    public void setCreatedMappings(boolean createdMappings) {
        this.createdMappings = createdMappings;
    }

}
