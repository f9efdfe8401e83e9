/*
 * Describes an indexable binary item. On top of the shared entity data it carries the binary
 * payload as a language-tagged field, plus the file name, content type, length, creation date and
 * raw language title. Jackson maps each property by its JSON name and reads the payload into a
 * DefaultBinaryContentField.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jaldeza.delivery.iq.api.common.IqRequiredField;
import com.jaldeza.delivery.iq.index.api.data.BinaryContentField;
import com.jaldeza.delivery.iq.index.api.data.BinaryEntity;

public class BaseBinaryEntity extends AbstractEntity implements BinaryEntity {

    /**
     * Bound to the JSON key "binaryContent", so in JSON the payload object sits under that key and
     * holds its own binaryContent string inside.
     */
    @IqRequiredField
    @JsonProperty(value = "binaryContent", required = true)
    private BinaryContentField content;

    @JsonProperty(value = "rawLanguageTitle")
    private String rawLanguageTitle;

    @JsonProperty(value = "createdDate")
    private String createdDate;

    @JsonProperty(value = "binaryFileName")
    private String binaryFileName;

    @JsonProperty(value = "binaryContentType")
    private String binaryContentType;

    /**
     * A primitive, so it reads 0 when the JSON leaves the property out.
     */
    @JsonProperty(value = "binaryContentLength")
    private long binaryContentLength;


    public BaseBinaryEntity() {
    }

    /**
     * Gives Jackson a concrete class to build for the interface-typed parameter.
     */
    @JsonDeserialize(as = DefaultBinaryContentField.class)
    public void setContent(BinaryContentField binaryContentField) {
        this.content = binaryContentField;
    }

    public BinaryContentField getContent() {
        return content;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedDate() {
        return createdDate;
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

    public String getRawLanguageTitle() {
        return rawLanguageTitle;
    }

    public void setRawLanguageTitle(String rawLanguageTitle) {
        this.rawLanguageTitle = rawLanguageTitle;
    }
}
