/*
 * Stand-in for the maker's content client library: runs a request, again after a delay when the
 * service can't be reached, up to the configured number of attempts.
 */
package com.jaldeza.web.content.client;

import com.jaldeza.web.content.client.impl.ContentClient;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public interface RequestRetrySupporter {

    <T> T runWithRetry(ContentClient.RetryConnectionVariables variables,
                       Function<Map<String, String>, T> request,
                       Supplier<Map<String, String>> requestProperties);
}
