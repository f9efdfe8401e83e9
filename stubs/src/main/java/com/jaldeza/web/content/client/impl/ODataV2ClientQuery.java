/*
 * Stand-in for the maker's content client library: an OData v2 read, built step by step. The
 * builder's with.../add... calls change the builder itself.
 */
package com.jaldeza.web.content.client.impl;

import com.jaldeza.odata.client.api.ODataClientQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ODataV2ClientQuery implements ODataClientQuery {

    private final Class<?> entityType;
    private final Map<String, String> keyParameters;
    private final boolean countQuery;
    private final String filter;
    private final List<String> expandParameters;
    private final Map<String, String> queryParameters;

    private ODataV2ClientQuery(Builder builder) {
        this.entityType = builder.entityType;
        this.keyParameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.keyParameters));
        this.countQuery = builder.countQuery;
        this.filter = builder.filter;
        this.expandParameters = Collections.unmodifiableList(new ArrayList<>(builder.expandParameters));
        this.queryParameters = Collections.unmodifiableMap(new LinkedHashMap<>(builder.queryParameters));
    }

    @Override
    public Class<?> getEntityType() {
        return entityType;
    }

    @Override
    public Map<String, String> getKeyParameters() {
        return keyParameters;
    }

    @Override
    public boolean isCountQuery() {
        return countQuery;
    }

    @Override
    public String getFilter() {
        return filter;
    }

    @Override
    public List<String> getExpandParameters() {
        return expandParameters;
    }

    @Override
    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public static class Builder {
        private Class<?> entityType;
        private final Map<String, String> keyParameters = new LinkedHashMap<>();
        private boolean countQuery;
        private String filter;
        private final List<String> expandParameters = new ArrayList<>();
        private final Map<String, String> queryParameters = new LinkedHashMap<>();

        public Builder withEntityType(Class<?> type) {
            this.entityType = type;
            return this;
        }

        public Builder withFilteringParameter(String filterText) {
            this.filter = filterText;
            return this;
        }

        public Builder withExpandParameters(String expand) {
            this.expandParameters.add(expand);
            return this;
        }

        public Builder withEntityParameterMap(String keyName, String keyValue) {
            this.keyParameters.put(keyName, keyValue);
            return this;
        }

        public Builder withCountQuery(boolean count) {
            this.countQuery = count;
            return this;
        }

        public Builder addQueryParameters(Map<String, String> parameters) {
            this.queryParameters.putAll(parameters);
            return this;
        }

        public ODataV2ClientQuery build() {
            return new ODataV2ClientQuery(this);
        }
    }
}
