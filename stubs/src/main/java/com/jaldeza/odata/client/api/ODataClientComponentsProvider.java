/*
 * Stand-in for the maker's OData client library: what a client of one service is built from.
 */
package com.jaldeza.odata.client.api;

import java.util.Collection;

public interface ODataClientComponentsProvider {

    String getServiceUri();

    Collection<Class<?>> getEntityClasses();
}
