/*
 * Stand-in for the maker's OData client library: reads and writes entities of an OData service.
 * The request properties are sent as HTTP headers.
 */
package com.jaldeza.odata.client.api;

import com.jaldeza.odata.client.api.model.ODataIdAwareEntity;

import java.util.List;
import java.util.Map;

public interface ODataClient {

    List<?> getEntities(Map<String, String> requestProperties, ODataClientQuery query);

    /** One entity by key (null when the service has none), or an Integer for a count query. */
    Object getEntity(Map<String, String> requestProperties, ODataClientQuery query);

    Object createEntity(Map<String, String> requestProperties, Object entity);

    Object updateEntity(Map<String, String> requestProperties, ODataIdAwareEntity entity);

    void deleteEntity(Map<String, String> requestProperties, ODataIdAwareEntity entity);

    /** When false, query option values are sent as given, escaping only what a URL can't hold. */
    void encodeURL(boolean encode);
}
