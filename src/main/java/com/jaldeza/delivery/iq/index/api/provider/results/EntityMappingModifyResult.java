package com.jaldeza.delivery.iq.index.api.provider.results;

/**
 * The result of entityMappingModify, holding a single flag for whether the mappings changed.
 */
public interface EntityMappingModifyResult {
    boolean isModified();

    void setModified(boolean modified);
}
