/*
 * Collects the entities for one index instruction together with an optional refresh action. The
 * entity list is created lazily as entities are added one at a time or in bulk.
 */
package com.jaldeza.delivery.iq.index.instruction;

import com.jaldeza.delivery.iq.index.api.client.IndexAction;
import com.jaldeza.delivery.iq.index.api.client.IndexInstruction;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;

import java.util.ArrayList;
import java.util.List;

public class DefaultIndexInstruction extends AbstractIndexInstruction implements IndexInstruction {

    private List<BaseEntity> entities;
    private IndexAction.RefreshAction refresh;

    /**
     * Creates the list on first use, so an instruction that never receives an entity keeps
     * returning null from getEntities.
     */
    public void setEntity(BaseEntity entity) {
        if (entities == null) {
            this.entities = new ArrayList<>();
        }
        entities.add(entity);
    }

    /**
     * On the first call the given list object itself becomes the store, so later setEntity calls
     * add into the caller's list. After that, entries are appended rather than replacing earlier
     * ones.
     */
    public void setEntities(List<BaseEntity> entities) {
        if (this.entities == null) {
            this.entities = entities;
        } else {
            this.entities.addAll(entities);
        }
    }

    public List<BaseEntity> getEntities() {
        return entities;
    }

    public void setRefresh(IndexAction.RefreshAction action) {
        this.refresh = action;
    }

    /**
     * Returns the action's toString text in lower case, or null when no action was set.
     */
    public String getRefresh() {
        return (this.refresh != null) ? this.refresh.toString().toLowerCase() : null;
    }

}
