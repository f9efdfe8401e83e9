/*
 * Stand-in for the maker's OData client library: what an OData read addresses (entity set, key,
 * $count) and the query options it sends.
 */
package com.jaldeza.odata.client.api;

import java.util.List;
import java.util.Map;

public interface ODataClientQuery {

    Class<?> getEntityType();

    /** Key property name to value; empty for a read of the whole entity set. */
    Map<String, String> getKeyParameters();

    boolean isCountQuery();

    /** The $filter text; null or empty when there is none. */
    String getFilter();

    List<String> getExpandParameters();

    /** Further query options, sent as given (e.g. $top, $orderby). */
    Map<String, String> getQueryParameters();
}
