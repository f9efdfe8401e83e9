package com.jaldeza.delivery.iq.index.api.data;

/**
 * Base entity, i.e. binary entity and index entity extend it
 */
public interface BaseEntity {
    /**
     * An entity can be identified by string identifiers (either component id or canonical uri as identifier)
     *
     * @return id based on identifier provided
     */
    String getId();

    /**
     * Sets the identifier that should be used to identify the entity
     *
     * @param identifier entity identifier (i.e. component id, canonical uri, etc)
     */
    void setId(String identifier);
}
