/*
 * Carries binary content as a string together with its language, filled either by Jackson through
 * the no-argument constructor and setters or directly through the two-argument constructor.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.index.api.data.BinaryContentField;

public class DefaultBinaryContentField implements BinaryContentField
{
    @JsonProperty(value = "language", required = true)
    private String language;

    @JsonProperty(value = "binaryContent", required = true)
    private String binaryContent;

    public DefaultBinaryContentField()
    {
        // no default value for language and binary content
    }

    /**
     * Takes the language first and the content second; both are stored as given, with no check for
     * null.
     */
    public DefaultBinaryContentField(String language, String content)
    {
        this.language = language;
        this.binaryContent = content;
    }
    public String getLanguage()
    {
        return this.language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String getBinaryContent()
    {
        return this.binaryContent;
    }

    public void setBinaryContent(String binaryContent)
    {
        this.binaryContent = binaryContent;
    }
}
