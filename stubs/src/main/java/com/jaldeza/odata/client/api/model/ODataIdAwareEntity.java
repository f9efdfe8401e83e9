/*
 * Stand-in for the maker's OData client library: an entity that knows its key, used to address
 * updates and deletes.
 */
package com.jaldeza.odata.client.api.model;

public interface ODataIdAwareEntity {

    String getId();
}
