package com.jaldeza.delivery.iq.index.api.client;

import com.jaldeza.delivery.iq.index.api.data.BaseEntity;

import java.util.List;

/**
 * The index instruction serves as a DTO for an operation that should be performed on index service(s)
 */
public interface IndexInstruction extends Instruction {
    /**
     * Set the entity that will be indexed, deleted, etc
     *
     * @param entity the entity that will be indexed, deleted, etc
     */
    void setEntity(BaseEntity entity);

    /**
     * Set the entities that will be indexed, deleted, etc
     *
     * @param entities the entities that will be indexed, deleted, etc
     */
    void setEntities(List<BaseEntity> entities);

    /**
     * Get the entities that will be indexed, deleted, etc
     *
     * @return the entities that will be indexed, deleted, etc
     */
    List<BaseEntity> getEntities();

    /**
     * Set the refresh to enforce an index refresh as part of this request.
     *
     * @param refresh the refresh action to use
     */
    void setRefresh(IndexAction.RefreshAction refresh);

    /**
     * Returns the value of the refresh parameter
     *
     * @return the refresh parameter value
     */
    String getRefresh();
}
