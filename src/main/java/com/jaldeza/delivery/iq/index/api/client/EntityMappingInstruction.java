package com.jaldeza.delivery.iq.index.api.client;

import com.jaldeza.delivery.iq.index.api.data.IndexConfiguration;

/**
 * All entity mapping operations (create, delete, get) will be called with this instruction
 */
public interface EntityMappingInstruction extends Instruction {
    /**
     * Set the entity mapping (index configuration instance)
     *
     * @param configuration the entity mapping (index configuration instance)
     */
    void setEntityMappingConfiguration(IndexConfiguration configuration);

    /**
     * Get the entity mapping (index configuration instance)
     *
     * @return get the entity mapping (index configuration instance)
     */
    IndexConfiguration getEntityMappingConfiguration();
}
