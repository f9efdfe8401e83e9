/*
 * Mutable outcome of reading an index's mappings, held as two separate parts: an optional list of
 * entity mappings and a map of mapping lists under string keys for dynamic mappings.
 */
package com.jaldeza.delivery.iq.index.api.provider.results;

import com.jaldeza.delivery.iq.index.api.data.Mapping;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface EntityMappingGetResult {
    /**
     * The Optional lets an absent list be told apart from an empty one.
     */
    Optional<List<Mapping>> getEntityMappings();

    void setEntityMappings(Optional<List<Mapping>> entityMappings);

    Map<String, List<Mapping>> getDynamicMappings();

    void setDynamicMappings(Map<String, List<Mapping>> dynamicMappings);
}
