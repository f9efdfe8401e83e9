/*
 * Holds one language and its text content; Jackson maps them to the JSON properties "language" and
 * "content".
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.api.common.IqRequiredField;
import com.jaldeza.delivery.iq.index.api.data.EntityContentField;

/**
 * Text content in one language, the language given as the index's field suffix (e.g. "english").
 */
public class ContentField implements EntityContentField {
    @IqRequiredField
    @JsonProperty(value = "language", required = true)
    private String language;

    @IqRequiredField
    @JsonProperty(value = "content", required = true)
    private String content;

    /**
     * Lets Jackson create an empty instance and fill it through the setters.
     */
    public ContentField() {
    }

    public ContentField(String language, String content) {
        this.language = language;
        this.content = content;
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Stores the value as given, without checking it.
     */
    public void setLanguage(final String languageCode) {
        this.language = languageCode;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
