/*
 * Mutable set of four independent boolean flags, each with its own getter and setter.
 */
package com.jaldeza.delivery.iq.index.api.provider.results;

public interface EntityMappingRemoveResult {
    boolean isNotExists();

    void setNotExists(boolean notExists);

    boolean isNotEmpty();

    void setNotEmpty(boolean notEmpty);

    boolean isDeletedIndex();

    void setDeletedIndex(boolean deletedIndex);

    boolean isCreatedMappings();

    void setCreatedMappings(boolean createdMappings);
}
