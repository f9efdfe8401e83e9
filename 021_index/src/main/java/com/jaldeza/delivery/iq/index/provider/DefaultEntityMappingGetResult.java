/*
 * Mutable holder for the outcome of reading entity mappings, filled through its setter and read
 * through the interface getter.
 */
package com.jaldeza.delivery.iq.index.provider;

import com.jaldeza.delivery.iq.index.api.data.Mapping;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingGetResult;

import java.util.List;
import java.util.Optional;

public class DefaultEntityMappingGetResult implements EntityMappingGetResult {

    /**
     * Null until setEntityMappings runs, so the getter can return null rather than an empty
     * Optional.
     */
    private Optional<List<Mapping>> mappings;

    @Override
    public Optional<List<Mapping>> getEntityMappings() {
        return mappings;
    }

    public void setEntityMappings(Optional<List<Mapping>> entityMappings) {
        this.mappings = entityMappings;
    }
}
