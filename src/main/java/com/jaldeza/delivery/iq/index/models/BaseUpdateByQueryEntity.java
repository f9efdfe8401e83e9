package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.index.api.data.UpdateByQueryEntity;

/**
 * An index entity whose values are written to every document the query selects.
 */
public class BaseUpdateByQueryEntity extends BaseIndexEntity implements UpdateByQueryEntity {

    @JsonProperty(value = "query")
    private String query;

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
