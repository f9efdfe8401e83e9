package com.jaldeza.delivery.iq.index.api.data;

/**
 * The abstract implementations are base for all concept scheme index entities (i.e. taxonomies)
 */
public interface ConceptSchemeBaseEntity extends BaseEntity {
    /**
     * Gets the URI that is the concept scheme base entity identifier
     *
     * @return base uri
     */
    String getUri();

    /**
     * Sets the URI that is the concept scheme base entity identifier
     *
     * @param uri URI that is the concept scheme base entity identifier
     * @return entity with the provided uri
     */
    ConceptSchemeBaseEntity setUri(String uri);
}
