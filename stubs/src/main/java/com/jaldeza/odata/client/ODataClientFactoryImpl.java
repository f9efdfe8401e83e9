/*
 * Stand-in for the maker's OData client library: builds an OData client (JSON over HTTP, OData v2
 * "d" envelope) for the service and entity classes a components provider names.
 */
package com.jaldeza.odata.client;

import com.jaldeza.odata.client.api.ODataClient;
import com.jaldeza.odata.client.api.ODataClientComponentsProvider;

public class ODataClientFactoryImpl {

    public ODataClient create(ODataClientComponentsProvider componentsProvider) {
        return new HttpODataClient(componentsProvider.getServiceUri(),
                new EdmMapper(componentsProvider.getEntityClasses()));
    }
}
