/*
 * Stand-in for the maker's content client library: gives the request properties (HTTP headers)
 * of each request.
 */
package com.jaldeza.web.content.client;

import java.util.Map;

public interface RequestParametersSupporter {

    Map<String, String> buildRequestProperties();
}
