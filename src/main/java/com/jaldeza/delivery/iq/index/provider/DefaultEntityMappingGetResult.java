/*
 * Result of reading entity mappings: a possibly absent list of mappings plus a name-keyed map of
 * dynamic mappings, both filled through setters.
 */
package com.jaldeza.delivery.iq.index.provider;

import com.jaldeza.delivery.iq.index.api.data.Mapping;
import com.jaldeza.delivery.iq.index.api.provider.results.EntityMappingGetResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DefaultEntityMappingGetResult implements EntityMappingGetResult {
    /**
     * The Optional is stored as given and is null until setEntityMappings runs, so
     * getEntityMappings can return null rather than an empty Optional.
     */
    private Optional<List<Mapping>> mappings;
    private Map<String, List<Mapping>> dynamicMappings;

    @Override
    public Optional<List<Mapping>> getEntityMappings() {
        return this.mappings;
    }

    public void setEntityMappings(Optional<List<Mapping>> entityMappings) {this.mappings = entityMappings;}

    public Map<String, List<Mapping>> getDynamicMappings() {
        return dynamicMappings;
    }

    public void setDynamicMappings(Map<String, List<Mapping>> dynamicMappings) {
        this.dynamicMappings = dynamicMappings;
    }
}
