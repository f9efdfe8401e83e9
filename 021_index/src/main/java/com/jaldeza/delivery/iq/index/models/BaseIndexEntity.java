/*
 * Adds the payload of an index entity to the common entity data: structured content, a raw content
 * string, creation date, author and publication title. Each is a plain value that Jackson maps to
 * the JSON property named on its field, and none of them is checked or converted here.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jaldeza.delivery.iq.index.api.data.EntityContentField;
import com.jaldeza.delivery.iq.index.api.data.IndexEntity;

/**
 * Base/common class for index entities
 *
 */
public class BaseIndexEntity extends AbstractEntity implements IndexEntity
{

    @JsonProperty(value = "content")
    private EntityContentField entityContentField;

    /**
     * Read from and written to the lower-case JSON key rawcontent, not rawContent.
     */
    @JsonProperty(value = "rawcontent")
    private String rawContent;

    /**
     * Kept as a string, like modifiedDate in the parent, so its format is whatever the JSON
     * carried.
     */
    @JsonProperty(value = "createdDate")
    private String createdDate;

    @JsonProperty(value = "author")
    private String author;
    
    @JsonProperty(value ="publicationTitle")
    private String publicationTitle;
    
    /**
     * Jackson creates a DefaultEntityContentField for the JSON content object, since the declared
     * type gives it no class to build.
     */
    @JsonDeserialize(as = DefaultEntityContentField.class)
    public void setContent(EntityContentField content)
    {
        this.entityContentField = content;
    }

    public EntityContentField getContent()
    {
        return this.entityContentField;
    }

    public String getRawContent()
    {
        return this.rawContent;
    }

    public void setRawContent(String rawContent)
    {
        this.rawContent = rawContent;
    }

    public String getAuthor()
    {
        return this.author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getCreatedDate()
    {
        return this.createdDate;
    }

    public void setCreatedDate(String createdDate)
    {
        this.createdDate = createdDate;
    }
    
    public String getPublicationTitle() {
        return publicationTitle;
    }
    public void setPublicationTitle(String publicationTitle) {
        this.publicationTitle = publicationTitle;
        
    }
}
