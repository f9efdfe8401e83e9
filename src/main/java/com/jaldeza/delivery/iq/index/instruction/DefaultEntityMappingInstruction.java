/*
 * Pairs the shared instruction data from AbstractIndexInstruction with an IndexConfiguration that
 * carries the entity mappings to apply. The configuration is stored as given and stays null until
 * the setter is called.
 */
package com.jaldeza.delivery.iq.index.instruction;

import com.jaldeza.delivery.iq.index.api.client.EntityMappingInstruction;
import com.jaldeza.delivery.iq.index.api.data.IndexConfiguration;

/**
 * Default implementation of {@link com.jaldeza.delivery.iq.index.api.client.EntityMappingInstruction}
 *
 */
public class DefaultEntityMappingInstruction extends AbstractIndexInstruction implements EntityMappingInstruction
{
    private IndexConfiguration indexConfiguration;

    public void setEntityMappingConfiguration(IndexConfiguration mappingConfiguration)
    {
        this.indexConfiguration = mappingConfiguration;
    }

    public IndexConfiguration getEntityMappingConfiguration()
    {
        return this.indexConfiguration;
    }
}
