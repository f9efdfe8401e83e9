/*
 * Mutable outcome of a document write: a created flag and a location string.
 */
package com.jaldeza.delivery.iq.index.api.provider.results;

public interface DocumentCreateUpdateResult {
    boolean isCreated();

    void setCreated(boolean created);

    String getLocation();

    void setLocation(String location);
}
