/*
 * Mutable holder for a single query string that satisfies Queryable; Jackson fills it from the
 * JSON key "query".
 */
package com.jaldeza.delivery.iq.index.models.deserializers;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.index.api.data.Queryable;

public class QueryableData implements Queryable{
    @JsonProperty("query")
    private String query;

    public QueryableData(String query){
        this.query = query;
    }

    /**
     * Used by Jackson; query stays null until the field or setQuery sets it.
     */
    public QueryableData(){

    }

    public void setQuery(String query){this.query = query;}

    @Override
    public String getQuery() {
        return this.query;
    }
}
