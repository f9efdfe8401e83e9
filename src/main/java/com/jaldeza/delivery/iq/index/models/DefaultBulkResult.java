package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jaldeza.delivery.iq.index.api.provider.results.BulkResult;

import java.util.List;
import java.util.Map;

/**
 * The index service's answer to a bulk request: time taken in ms, whether any item failed, and
 * one map per item (id, action, status and, for a failed item, error).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultBulkResult implements BulkResult {

    private int took;
    private boolean errors;
    private List<Map<String, Object>> items;

    public int getTook() {
        return took;
    }

    public void setTook(int took) {
        this.took = took;
    }

    public boolean getErrors() {
        return errors;
    }

    public void setErrors(boolean errors) {
        this.errors = errors;
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }
}
