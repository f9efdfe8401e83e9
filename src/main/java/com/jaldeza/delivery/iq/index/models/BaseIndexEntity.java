/*
 * Describes an indexable text item. Besides the shared entity data it holds a structured content
 * field, raw content text, author, creation date, raw language title and binary file details. Each
 * value is a plain property bound to its JSON name by Jackson, and the content field is read as a
 * ContentField.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jaldeza.delivery.iq.index.api.data.EntityContentField;
import com.jaldeza.delivery.iq.index.api.data.IndexEntity;

public class BaseIndexEntity extends AbstractEntity implements IndexEntity {

    @JsonProperty(value = "content")
    private EntityContentField entityContentField;

    /**
     * Bound to the all-lowercase JSON key "rawcontent", unlike the camel-case Java name, so
     * incoming JSON must use that spelling.
     */
    @JsonProperty(value = "rawcontent")
    private String rawContent;

    @JsonProperty(value = "createdDate")
    private String createdDate;

    @JsonProperty(value = "author")
    private String author;

    @JsonProperty(value = "rawLanguageTitle")
    private String rawLanguageTitle;

    @JsonProperty(value = "binaryFileName")
    private String binaryFileName;

    @JsonProperty(value = "binaryContentType")
    private String binaryContentType;

    /**
     * A primitive, so an entity without binary data reports a length of 0.
     */
    @JsonProperty(value = "binaryContentLength")
    private long binaryContentLength;

    public BaseIndexEntity() {
    }

    /**
     * Jackson needs a concrete class for the interface-typed parameter, so content is deserialized
     * as a ContentField.
     */
    @JsonDeserialize(as = ContentField.class)
    public void setContent(final EntityContentField entityContentField) {
        this.entityContentField = entityContentField;
    }

    public EntityContentField getContent() {
        return this.entityContentField;
    }

    public String getRawContent() {
        return rawContent;
    }

    public void setRawContent(String rawContent) {
        this.rawContent = rawContent;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getRawLanguageTitle() {
        return rawLanguageTitle;
    }

    public void setRawLanguageTitle(String rawLanguageTitle) {
        this.rawLanguageTitle = rawLanguageTitle;
    }

    public String getBinaryFileName() {
        return binaryFileName;
    }

    public void setBinaryFileName(String binaryFileName) {
        this.binaryFileName = binaryFileName;
    }

    public String getBinaryContentType() {
        return binaryContentType;
    }

    public void setBinaryContentType(String binaryContentType) {
        this.binaryContentType = binaryContentType;
    }

    public long getBinaryContentLength() {
        return binaryContentLength;
    }

    public void setBinaryContentLength(long binaryContentLength) {
        this.binaryContentLength = binaryContentLength;
    }
}
