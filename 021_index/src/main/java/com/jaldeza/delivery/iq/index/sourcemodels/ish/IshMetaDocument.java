package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container for the Ish document refers to the root object in the JSON document exported from FS.
 * <p>
 * Three types of meta data properties distinguished by different root node
 */
public class IshMetaDocument {
    /**
     * All three root nodes write this one field; if a document holds several, the last one set
     * wins.
     */
    private IshMeta ishMeta;

    @JsonProperty("publication_meta")
    public void setIshPublicationMeta(IshMeta publicationMeta) {
        this.ishMeta = publicationMeta;
    }

    @JsonProperty("page_meta")
    public void setIshPageMeta(IshMeta ishPageMeta) {
        this.ishMeta = ishPageMeta;
    }

    @JsonProperty("binary_meta")
    public void setIshBinaryMeta(IshMeta ishBinaryMeta) {
        this.ishMeta = ishBinaryMeta;
    }

    public IshMeta getIshMeta() {
        return ishMeta;
    }

    public void setIshMeta(IshMeta ishMeta) {
        this.ishMeta = ishMeta;
    }
}
