/*
 * Adds a binary content field to the common entity data and otherwise inherits everything from
 * AbstractEntity.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jaldeza.delivery.iq.index.api.data.BinaryContentField;
import com.jaldeza.delivery.iq.index.api.data.BinaryEntity;

/**
 * Base/common class for binary entities
 */
public class BaseBinaryEntity extends AbstractEntity implements BinaryEntity
{
    @JsonProperty(value = "binaryContent", required = true)
    private BinaryContentField content;

    /**
     * Jackson reads the JSON binaryContent object into a DefaultBinaryContentField, because the
     * declared type is an interface and gives it no class to build.
     */
    @JsonDeserialize(as = DefaultBinaryContentField.class)
    public void setContent(BinaryContentField content)
    {
        this.content = content;
    }

    public BinaryContentField getContent()
    {
        return this.content;
    }
}
