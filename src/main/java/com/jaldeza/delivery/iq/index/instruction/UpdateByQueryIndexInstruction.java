package com.jaldeza.delivery.iq.index.instruction;

import com.jaldeza.delivery.iq.index.api.client.UpdateByQueryInstruction;

/**
 * Implementation of an {@link com.jaldeza.delivery.iq.index.api.client.Instruction} for updating the indexed entities with
 * the query & provided entity
 *
 */
public class UpdateByQueryIndexInstruction extends DefaultIndexInstruction implements UpdateByQueryInstruction
{
    private String query;
    /**
     * False until setUpdate is called.
     */
    private boolean isUpdate;

    public void setQuery(String queryForUpdate)
    {
        this.query = queryForUpdate;
    }

    public String getQuery()
    {
        return query;
    }

    public boolean isUpdate()
    {
        return isUpdate;
    }

    public void setUpdate(boolean update)
    {
        isUpdate = update;
    }
}
