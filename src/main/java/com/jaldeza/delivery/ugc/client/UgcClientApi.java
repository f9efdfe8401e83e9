/*
 * Generic OData entity client: queries return a list or one untyped object, while update and
 * removal take an id-aware entity.
 */
package com.jaldeza.delivery.ugc.client;

import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.odata.client.api.model.ODataIdAwareEntity;

import java.util.List;

public interface UgcClientApi {

    List<?> getEntities(ODataClientQuery clientQuery);

    Object getEntity(ODataClientQuery clientQuery);

    Object createEntity(Object object);

    Object updateEntity(ODataIdAwareEntity entity);

    void removeEntity(ODataIdAwareEntity entity);
}
