/*
 * Jackson binding target whose three setters, for publication_meta, page_meta and binary_meta, all
 * write the single ishMeta field, so getIshMeta returns whichever was set last, or null when none
 * is present.
 */
package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.index.sourcemodels.Meta;

public class IshMetaDocument {
    @JsonProperty("publication_meta")
    public void setIshPublicationMeta(final Meta publicationMeta) {
        this.ishMeta = publicationMeta;
    }

    public IshMetaDocument() {
    }

    @JsonProperty("page_meta")
    public void setIshPageMeta(final Meta ishPageMeta) {
        this.ishMeta = ishPageMeta;
    }

    @JsonProperty("binary_meta")
    public void setIshBinaryMeta (final Meta ishBinaryMeta) {
        this.ishMeta = ishBinaryMeta;
    }

    private Meta ishMeta;

    public Meta getIshMeta() {
        return ishMeta;
    }

    public void setIshMeta(Meta ishMeta) {
        this.ishMeta = ishMeta;
    }
}
