/*
 * Stand-in for the maker's content client library: retries a request that failed because the
 * service could not be reached (an OData client failure caused by an I/O error), with fresh request
 * properties each time; any other failure, and the last one, reaches the caller.
 */
package com.jaldeza.web.content.client.impl;

import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;
import com.jaldeza.web.content.client.RequestRetrySupporter;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientRequestRetrySupporter implements RequestRetrySupporter {
    private static final Logger LOG = LoggerFactory.getLogger(ClientRequestRetrySupporter.class);

    @Override
    public <T> T runWithRetry(ContentClient.RetryConnectionVariables variables,
                              Function<Map<String, String>, T> request,
                              Supplier<Map<String, String>> requestProperties) {
        int attempts = Math.max(1, variables.getMaximumAttempts());
        for (int attempt = 1; ; attempt++) {
            try {
                return request.apply(requestProperties.get());
            } catch (ODataClientRuntimeException e) {
                if (attempt >= attempts || !(e.getCause() instanceof IOException)) {
                    throw e;
                }
                LOG.warn("Attempt {} of {} failed: {}; retrying in {} ms", attempt, attempts, e.getMessage(),
                        variables.getDelayBetweenRetries());
                try {
                    Thread.sleep(Math.max(0, variables.getDelayBetweenRetries()));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}
