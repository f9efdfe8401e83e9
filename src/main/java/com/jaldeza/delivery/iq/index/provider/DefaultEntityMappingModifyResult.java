/*
 * Records whether an entity mapping change took effect, exposing it through isModified; the flag
 * stays false unless setModified stores true.
 */
package com.jaldeza.delivery.iq.index.provider;

import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingModifyResult;

public class DefaultEntityMappingModifyResult implements EntityMappingModifyResult {

    private boolean modified;

    @Override
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
