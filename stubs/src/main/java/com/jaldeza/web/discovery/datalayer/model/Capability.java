package com.jaldeza.web.discovery.datalayer.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Stand-in for the discovery service's capability entity, the base of every capability: where the
 * service that has the capability is.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Capability {

    @JsonProperty("Uri")
    private String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + uri + "}";
    }
}
