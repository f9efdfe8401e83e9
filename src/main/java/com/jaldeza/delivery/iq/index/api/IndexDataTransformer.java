package com.jaldeza.delivery.iq.index.api;

import com.jaldeza.delivery.iq.index.api.client.SourceModel;
import com.jaldeza.delivery.iq.index.api.data.BaseItemEntity;

import java.util.List;

/**
 * Index data transformer is chained / obtained from a transformer provider
 * i.e. an implementation can add multiple transformers
 */
public interface IndexDataTransformer {
    /**
     * Transform a source model to an iq index entity
     *
     * @param data source model to transform
     * @return an iq entity based on the source model
     * @throws IndexException in case any problems occur during the entity transformation
     */
    BaseItemEntity transform(SourceModel data) throws IndexException;

    /**
     * Transform a source model to an iq index entity for update by query
     *
     * @param data source model to transform
     * @return an iq entity based on the source model
     * @throws IndexException in case any problems occur during the entity transformation
     */
    BaseItemEntity transformForUpdateByQuery(SourceModel data) throws IndexException;

    /**
     * Add, based on the publication meta data, entity fields to the base item entities
     *
     * @param publicationMetaData publication meta data model
     * @param entities            the entities to update
     * @throws IndexException in case any problems occur during the transformation
     */
    void transformPublicationMetaIntoEntities(SourceModel publicationMetaData, List<BaseItemEntity> entities) throws IndexException;
}
