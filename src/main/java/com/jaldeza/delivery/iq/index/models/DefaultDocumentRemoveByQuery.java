/*
 * Holds the delete-by-query result the index service returns. Jackson fills it through the
 * setters. Unknown JSON properties are ignored, and any property that is absent keeps its default:
 * false, 0 or null.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jaldeza.delivery.iq.index.api.data.DocumentRemoveByQuery;

import java.util.List;

/**
 * The index service's answer to a delete-by-query request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultDocumentRemoveByQuery implements DocumentRemoveByQuery {

    /**
     * Read from the JSON property "timedOut", following Jackson's naming for the isTimedOut
     * getter.
     */
    private boolean timedOut;
    /**
     * Number of documents the query matched.
     */
    private int total;
    /**
     * Number of matched documents that were deleted.
     */
    private int deleted;
    /**
     * Number of matched documents that could not be deleted because of a version conflict.
     */
    private int versionConflicts;
    /**
     * Null when the response has no "failures" property.
     */
    private List<String> failures;

    public boolean isTimedOut() {
        return timedOut;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public int getVersionConflicts() {
        return versionConflicts;
    }

    public void setVersionConflicts(int versionConflicts) {
        this.versionConflicts = versionConflicts;
    }

    public List<String> getFailures() {
        return failures;
    }

    public void setFailures(List<String> failures) {
        this.failures = failures;
    }
}
