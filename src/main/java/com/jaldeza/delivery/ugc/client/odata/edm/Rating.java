package com.jaldeza.delivery.ugc.client.odata.edm;

/**
 * Represents a rating.
 */
public interface Rating extends Item {

    /**
     * The implementing entity applies no range check to this value.
     */
    int getRatingValue();
}
