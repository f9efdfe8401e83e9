/*
 * Mutable outcome of creating mappings: an exists flag and a location string.
 */
package com.jaldeza.delivery.iq.index.api.provider.results;

public interface EntityMappingCreateResult {
    boolean isExists();

    void setExists(boolean isExists);

    String getLocation();

    void setLocation(String location);
}
