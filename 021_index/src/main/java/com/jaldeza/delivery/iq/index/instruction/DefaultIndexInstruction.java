/*
 * Collects the entities an indexing instruction carries, on top of the index name, service URLs
 * and action kept by AbstractIndexInstruction. The list is created on first use, so getEntities
 * returns null until setEntity or setEntities has been called.
 */
package com.jaldeza.delivery.iq.index.instruction;

import com.jaldeza.delivery.iq.index.api.client.IndexInstruction;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link com.jaldeza.delivery.iq.index.api.client.IndexInstruction}
 *
 */
public class DefaultIndexInstruction extends AbstractIndexInstruction implements IndexInstruction
{
    private List<BaseEntity> entities;

    public DefaultIndexInstruction()
    {
    }

    /**
     * Appends one entity rather than replacing earlier ones, creating an ArrayList the first time.
     */
    public void setEntity(BaseEntity entity)
    {
        if (entities == null)
        {
            this.entities = new ArrayList<>();
        }
        entities.add(entity);
    }

    public void setEntities(List<BaseEntity> entityList)
    {
        if (entities == null)
        {
            // The first list passed is kept itself rather than copied, so later setEntity or
            // setEntities calls add into the caller's own list.
            this.entities = entityList;
        }
        else
        {
            this.entities.addAll(entityList);
        }
    }

    public List<BaseEntity> getEntities()
    {
        return entities;
    }
}
