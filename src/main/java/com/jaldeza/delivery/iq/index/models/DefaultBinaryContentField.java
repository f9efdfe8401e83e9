/*
 * Pairs a language with a binary payload held as a string, both bound to required JSON properties.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.api.common.IqRequiredField;
import com.jaldeza.delivery.iq.index.api.data.BinaryContentField;

public class DefaultBinaryContentField implements BinaryContentField {
    @IqRequiredField
    @JsonProperty(value = "language", required = true)
    private String language;

    @IqRequiredField
    @JsonProperty(value = "binaryContent", required = true)
    private String binaryContent;

    /**
     * Creates an empty instance that Jackson can fill property by property.
     */
    public DefaultBinaryContentField() {
    }

    /**
     * Sets both values at once, with val becoming binaryContent.
     */
    public DefaultBinaryContentField(String language, String val) {
        this.language = language;
        this.binaryContent = val;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(final String value) {
        this.language = value;
    }

    public String getBinaryContent() {
        return binaryContent;
    }

    public void setBinaryContent(String binaryContent) {
        this.binaryContent = binaryContent;
    }
}
