/*
 * Sends UGC OData reads, creates, updates and deletes through a shared ODataClient, and each call
 * goes through RequestRetrySupporter.runWithRetry. The constructor has to finish
 * initializeODataClient before any operation runs, because that method sets both the OData client
 * and the retry settings the operations read. Each operation passes runWithRetry the retry
 * settings, a lambda that receives the request parameters and calls the OData client, and
 * buildRequestProperties from the parameters supporter to produce those parameters.
 */
package com.jaldeza.delivery.ugc.client.impl;

import com.jaldeza.delivery.ugc.client.UgcClientApi;
import com.jaldeza.delivery.ugc.client.configuration.UGCServiceConfigurationLoader;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.CommentEdm;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.CommentMetaEdm;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.RatingEdm;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.UserEdm;
import com.jaldeza.odata.client.ODataClientFactoryImpl;
import com.jaldeza.odata.client.api.ODataClient;
import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.odata.client.api.model.ODataIdAwareEntity;
import com.jaldeza.web.content.client.RequestParametersSupporter;
import com.jaldeza.web.content.client.RequestRetrySupporter;
import com.jaldeza.web.content.client.impl.ClientRequestParamsSupporter;
import com.jaldeza.web.content.client.impl.ClientRequestRetrySupporter;
import com.jaldeza.web.content.client.impl.ContentClient;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UGC client that handles communication with UGC service.
 */
public class UgcClient implements UgcClientApi {

    private static final Logger LOG = LoggerFactory.getLogger(UgcClient.class);

    /**
     * Class names of the four EDM entity types given to UgcClientComponentsProvider when the OData
     * client is created.
     */
    private static final Set<String> UGC_EDM_ENTITY_CLASSES = Stream.of(
            CommentEdm.class.getName(),
            CommentMetaEdm.class.getName(),
            RatingEdm.class.getName(),
            UserEdm.class.getName())
            .collect(Collectors.toSet());

    /**
     * Configuration keys read from the UGC properties for the retry delay and the attempt count.
     */
    private static final String DELAY_BETWEEN_RETRIES_NAME = "DiscoveryServiceDelayBetweenRetries";

    private static final String MAXIMUM_ATTEMPTS_TO_RETRY = "DiscoveryServiceMaximumAttemptsToRetry";

    /**
     * Fallbacks used when a retry property is absent, empty or not a valid integer.
     */
    private static final int DEFAULT_DELAY = 100;

    private static final int DEFAULT_ATTEMPTS = 3;

    private ODataClient ugcODataClient;

    /**
     * Built once in initializeODataClient and shared by every operation.
     */
    private ContentClient.RetryConnectionVariables variables;

    private final RequestParametersSupporter requestParametersSupporter;

    private final RequestRetrySupporter retrySupporter;

    UgcClient(final UGCServiceConfigurationLoader configurationLoader) {
        // The same configuration loader fills both constructor arguments of
        // ClientRequestParamsSupporter.
        this.requestParametersSupporter = new ClientRequestParamsSupporter(configurationLoader, configurationLoader);
        this.retrySupporter = new ClientRequestRetrySupporter();
        initializeODataClient(configurationLoader);
    }

    @Override
    public List<?> getEntities(final ODataClientQuery clientQuery) {
        // The value returned by runWithRetry is cast to a raw List.
        return (List) retrySupporter.runWithRetry(variables,
                requestParams -> this.ugcODataClient.getEntities(requestParams, clientQuery),
                this.requestParametersSupporter::buildRequestProperties);
    }

    @Override
    public Object getEntity(final ODataClientQuery clientQuery) {
        return retrySupporter.runWithRetry(variables,
                requestParams -> this.ugcODataClient.getEntity(requestParams, clientQuery),
                this.requestParametersSupporter::buildRequestProperties);
    }

    @Override
    public Object createEntity(final Object entity) {
        LOG.debug("Creating new entity: {}", entity);
        return retrySupporter.runWithRetry(variables,
                requestParams -> this.ugcODataClient.createEntity(requestParams, entity),
                this.requestParametersSupporter::buildRequestProperties);
    }

    @Override
    public Object updateEntity(final ODataIdAwareEntity entity) {
        LOG.debug("Updating existing entity: {}", entity);
        return retrySupporter.runWithRetry(variables,
                requestParams -> this.ugcODataClient.updateEntity(requestParams, entity),
                this.requestParametersSupporter::buildRequestProperties);
    }

    @Override
    public void removeEntity(final ODataIdAwareEntity entity) {
        LOG.debug("Removing existing entity: {}", entity);

        // deleteEntity returns nothing, so the lambda returns null to fit the function
        // runWithRetry expects, and that result is discarded.
        retrySupporter.runWithRetry(variables,
                requestParams -> {
                    this.ugcODataClient.deleteEntity(requestParams, entity);
                    return null;
                },
                this.requestParametersSupporter::buildRequestProperties);

    }

    private void initializeODataClient(final UGCServiceConfigurationLoader configurationLoader) {
        LOG.info("Initializing ugc OData client with config: {}", configurationLoader.getUgcConfiguration());

        Properties ugcConfiguration = configurationLoader.getUgcConfiguration();

        final UgcClientComponentsProvider componentsProvider =
                new UgcClientComponentsProvider(UGC_EDM_ENTITY_CLASSES, ugcConfiguration);
        ugcODataClient = new ODataClientFactoryImpl().create(componentsProvider);
        // Turns off URL encoding in the OData client.
        this.ugcODataClient.encodeURL(false);

        // With neither property set, delay is 100 and retries is 3; a delay value of "250" gives
        // 250.
        int delay = getPropertyAsInteger(ugcConfiguration, DELAY_BETWEEN_RETRIES_NAME, DEFAULT_DELAY);
        int retries = getPropertyAsInteger(ugcConfiguration, MAXIMUM_ATTEMPTS_TO_RETRY, DEFAULT_ATTEMPTS);

        variables = new ContentClient.RetryConnectionVariables(delay, retries);
    }

    int getPropertyAsInteger(final Properties configuration, final String propertyName, final int defaultValue) {
        // The cast assumes the stored value is a String; any other type would throw
        // ClassCastException.
        final String propertyValue = (String) configuration.get(propertyName);
        // A null or empty value returns the default without logging.
        if (propertyValue == null || propertyValue.length() < 1) {
            return defaultValue;
        } else {
            try {
                return Integer.parseInt(propertyValue);
            } catch (final NumberFormatException ex) {
                // A value such as " 5" or "abc" fails parseInt, so it is logged with the exception
                // and the default is returned; negative numbers parse and are kept.
                LOG.warn("Could not parse property's [" + propertyName + "] value [" + propertyValue + "]", ex);
                return defaultValue;
            }
        }
    }
}
