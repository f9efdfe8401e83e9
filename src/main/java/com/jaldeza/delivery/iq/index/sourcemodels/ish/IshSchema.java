package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container for the Ish schema document refers to the root object in the JSON document exported from FS.
 * <p>
 * Three types of meta data properties distinguished by different root node
 */
public class IshSchema {
    /**
     * All three root nodes write this one field; if a document holds several, the last one set
     * wins, as in IshMetaDocument.
     */
    private IshSchemaMeta ishSchemaMeta;

    @JsonProperty("publication_meta")
    public void setIshPublicationMeta(IshSchemaMeta publicationMeta) {
        this.ishSchemaMeta = publicationMeta;
    }

    @JsonProperty("page_meta")
    public void setIshPageMeta(IshSchemaMeta ishPageMeta) {
        this.ishSchemaMeta = ishPageMeta;
    }

    @JsonProperty("binary_meta")
    public void setIshBinaryMeta(IshSchemaMeta ishBinaryMeta) {
        this.ishSchemaMeta = ishBinaryMeta;
    }

    public IshSchemaMeta getIshSchemaMeta() {
        return ishSchemaMeta;
    }

    public void setIshSchemaMeta(IshSchemaMeta ishSchemaMeta) {
        this.ishSchemaMeta = ishSchemaMeta;
    }
}
