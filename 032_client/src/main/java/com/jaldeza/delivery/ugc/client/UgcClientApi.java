package com.jaldeza.delivery.ugc.client;

import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.odata.client.api.model.ODataIdAwareEntity;

import java.util.List;

/**
 * UGC API provides a single entry point to get access to UGC data model and basic operations on this model.
 */
public interface UgcClientApi {
    /**
     * Does the query and retrieves entities.
     *
     * @param clientQuery structured {@link ODataClientQuery} query
     * @return list of objects
     */
    List<?> getEntities(ODataClientQuery clientQuery);

    /**
     * Creates entity.
     *
     * @param entity object to be created
     * @return saved representation of created object
     */
    Object createEntity(Object entity);

    /**
     * Updates entity.
     *
     * @param entity instance of object that supports ids to be updated
     * @return update representation of updated object
     */
    Object updateEntity(ODataIdAwareEntity entity);

    /**
     * Removes entity.
     *
     * @param entity instance of object that supports ids to be removed
     */
    void removeEntity(ODataIdAwareEntity entity);
}
