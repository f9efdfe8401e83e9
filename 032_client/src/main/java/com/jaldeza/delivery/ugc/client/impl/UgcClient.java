/*
 * Wraps an OData client set up for the UGC service's comment, comment meta, rating and user
 * entities, and runs each read, create, update and delete through a retry supporter. The
 * constructor builds the request-parameter and retry supporters from the configuration loader,
 * then creates the OData client. Every operation passes runWithRetry a lambda that calls the OData
 * client with request parameters, together with buildRequestProperties as the source of those
 * parameters.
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
import com.jaldeza.web.client.configuration.api.ConfigurationException;
import com.jaldeza.web.content.client.RequestParametersSupporter;
import com.jaldeza.web.content.client.RequestRetrySupporter;
import com.jaldeza.web.content.client.impl.ClientRequestParamsSupporter;
import com.jaldeza.web.content.client.impl.ClientRequestRetrySupporter;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link UgcClientApi}.
 */
public class UgcClient implements UgcClientApi {

    private static final Logger LOG = LoggerFactory.getLogger(UgcClient.class);

    /**
     * Only these four entity class names are handed to the components provider when the OData
     * client is built.
     */
    private static final Set<String> UGC_EDM_ENTITY_CLASSES = Stream.of(CommentEdm.class.getName(), CommentMetaEdm.class.getName(),
            RatingEdm.class.getName(), UserEdm.class.getName()).collect(Collectors.toSet());

    /**
     * Not final because it is assigned inside initializeODataClient, which the constructor calls
     * after both supporters are set; nothing reassigns it after construction.
     */
    private ODataClient ugcODataClient;

    private final RequestParametersSupporter requestParametersSupporter;
    private final RequestRetrySupporter retrySupporter;

    /**
     * Package-private, so instances are created from within this package; the same loader is
     * passed as both arguments of ClientRequestParamsSupporter.
     */
    UgcClient(UGCServiceConfigurationLoader configurationLoader) throws ConfigurationException {
        this.requestParametersSupporter = new ClientRequestParamsSupporter(configurationLoader, configurationLoader);
        this.retrySupporter = new ClientRequestRetrySupporter();

        initializeODataClient(configurationLoader);
    }

    @Override
    public List<?> getEntities(ODataClientQuery clientQuery) {
        // The raw List cast fits the List<?> return type; the element types are whatever the OData
        // client returns for the query.
        return (List) retrySupporter.runWithRetry(
                requestParams -> ugcODataClient.getEntities(requestParams, clientQuery),
                requestParametersSupporter::buildRequestProperties
        );
    }

    @Override
    public Object createEntity(Object entity) {
        LOG.debug("Creating new entity: {}", entity);

        // The entity object is passed as given, and the returned value is what the OData client's
        // create yields, which callers cast to their entity type.
        return retrySupporter.runWithRetry(
                requestParams -> ugcODataClient.createEntity(requestParams, entity),
                requestParametersSupporter::buildRequestProperties
        );
    }

    @Override
    public Object updateEntity(ODataIdAwareEntity entity) {
        LOG.debug("Updating existing entity: {}", entity);

        return retrySupporter.runWithRetry(
                requestParams -> ugcODataClient.updateEntity(requestParams, entity),
                requestParametersSupporter::buildRequestProperties
        );
    }

    @Override
    public void removeEntity(ODataIdAwareEntity entity) {
        LOG.debug("Removing existing entity: {}", entity);

        // The lambda returns null only so that it yields a value like the other operations; the
        // result is discarded.
        retrySupporter.runWithRetry(
                requestParams -> {
                    ugcODataClient.deleteEntity(requestParams, entity);
                    return null;
                },
                requestParametersSupporter::buildRequestProperties
        );
    }

    private void initializeODataClient(UGCServiceConfigurationLoader configurationLoader) {
        LOG.info("Initializing ugc OData client with config: {}", configurationLoader.getUgcConfiguration());

        // The same Properties object is logged above and handed to the components provider here.
        Properties ugcConfiguration = configurationLoader.getUgcConfiguration();

        UgcClientComponentsProvider provider = new UgcClientComponentsProvider(UGC_EDM_ENTITY_CLASSES, ugcConfiguration);
        ugcODataClient = new ODataClientFactoryImpl().create(provider);

        // Called once, right after creation and inside the constructor, before any request can go
        // through this instance.
        ugcODataClient.encodeURL(false);
    }
}
