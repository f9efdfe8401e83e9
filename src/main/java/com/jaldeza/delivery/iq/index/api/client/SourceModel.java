package com.jaldeza.delivery.iq.index.api.client;

import com.jaldeza.delivery.iq.index.api.data.BaseEntity;

/**
 * The source model data object where the data transformer (DataTransformer) provider is iterated over
 * to find a compatible data transformer that knows how to transform the source / parsed content (ie. package XML)
 * to an entity - the index entity - that can be submitted to the index service client
 */
public interface SourceModel<T extends BaseEntity> {
    /**
     * Set the key, i.e. step level content key
     *
     * @param key the key to set
     */
    void setKey(String key);

    /**
     * Get the key, i.e. step level content key
     *
     * @return the key
     */
    String getKey();

    /**
     * Set the model name (i.e. package name)
     *
     * @param name the name of the model name (i.e. package name)
     */
    void setModelName(String name);

    /**
     * Get the model name (i.e. package name)
     *
     * @return the model name (i.e. package name)
     */
    String getModelName();

    /**
     * Set the model type
     *
     * @param type the model type to set
     */
    void setType(String type);

    /**
     * Get the model type
     *
     * @return the model type
     */
    String getType();

    /**
     * Set the model namespace
     *
     * @param namespace the model namespace to set
     */
    void setNamespace(String namespace);

    /**
     * Get the model namespace
     *
     * @return the model namespace
     */
    String getNamespace();

    /**
     * Returns the transformed entity
     *
     * @return the transformed entity
     */
    T toIndexEntity();

    /**
     * Returns the transformed entity for UpdateByQuery
     *
     * @return the transformed entity
     */
    T toIndexEntityForUpdateByQuery();

    /**
     * Update all required fields within the provided iq entity from the publication metadata
     * (taxonomy and taxonomyKeywords fields)
     *
     * @param indexEntity entity to update
     */
    void updateEntityWithPublicationMeta(T indexEntity);
}
