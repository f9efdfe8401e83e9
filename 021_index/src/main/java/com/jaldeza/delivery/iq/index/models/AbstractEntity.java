/*
 * Holds the data every indexed entity shares, and Jackson maps each piece to and from the JSON
 * property named on its field. Entity fields live in a mutable list that is changed through
 * setFields and addField, while getFields hands out a read-only view and getField looks one up by
 * name. Subclasses add the payload: structured and raw content for index entities, binary content
 * for binary ones.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;
import com.jaldeza.delivery.iq.index.api.data.EntityField;
import com.jaldeza.delivery.iq.index.sourcemodels.ish.ModelUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Base/common class for an entity.
 *
 */
public abstract class AbstractEntity implements BaseEntity
{
    @JsonProperty(value = "id", required = true)
    private String id;

    @JsonProperty(value = "name", required = true)
    private String entityName;

    @JsonProperty(value = "itemType", required = true)
    private String itemType;

    /**
     * Starts as an empty LinkedList so addField works on a fresh entity without setFields being
     * called first.
     */
    @JsonProperty(value = "fields", required = true)
    private List<EntityField> fields = new LinkedList<>();

    @JsonProperty(value = "locale")
    private Locale locale;

    @JsonProperty(value = "url")
    private String url;

    @JsonProperty(value = "modifiedDate")
    private String modifiedDate;

    @JsonProperty(value = "majorVersion")
    private String majorVersion;

    @JsonProperty(value = "minorVersion")
    private String minorVersion;
    
    @JsonProperty(value = "publicationId")
    private Integer publicationId;
    
    @JsonProperty(value = "namespace")
    private String namespace;



    @Override
    public void setId(String key)
    {
        this.id = key;
    }

    public String getId()
    {
        return this.id;
    }

    @Override
    public void setEntityName(String entityName) { this.entityName = entityName; }

    public String getEntityName() { return this.entityName; }

    public String getItemType() { return this.itemType; }

    @Override
    public void setItemType(String itemType) { this.itemType = itemType; }

    @Override
    public void setLocale(Locale locale)
    {
        // A locale that fails ModelUtils.isValidLocale is ignored, leaving the previous value in
        // place, which is null on a new entity.
        if (ModelUtils.isValidLocale(locale))
        {
            this.locale = locale;
        }
    }

    public Locale getLocale()
    {
        return locale;
    }

    /**
     * Jackson builds each list element as an IndexField, since EntityField gives it no concrete
     * class to create; the list passed in replaces the current one and is kept as given.
     */
    @JsonDeserialize(contentAs = IndexField.class)
    public void setFields(List<EntityField> fields)
    {
        this.fields = fields;
    }

    public List<EntityField> getFields()
    {
        // The view is live: fields added later through addField show up in it, but callers cannot
        // change the list through it.
        return Collections.unmodifiableList(fields);
    }

    @Override
    public void addField(EntityField field)
    {
        fields.add(field);
    }

    @Override
    public Optional<EntityField> getField(String fieldName)
    {
        if (fieldName == null)
        {
            return Optional.empty();
        }
        // Compares names with equals, so matching is case-sensitive, and when several fields share
        // a name the first one in list order is returned; a field whose name is null never
        // matches.
        return fields.stream().filter(f -> fieldName.equals(f.getFieldName())).findFirst();
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getModifiedDate()
    {
        return modifiedDate;
    }

    @Override
    public void setModifiedDate(String modifiedDate)
    {
        this.modifiedDate = modifiedDate;
    }

    public String getMajorVersion()
    {
        return majorVersion;
    }

    @Override
    public void setMajorVersion(String majorVersion)
    {
        this.majorVersion = majorVersion;
    }

    public String getMinorVersion()
    {
        return minorVersion;
    }

    @Override
    public void setMinorVersion(String minorVersion)
    {
        this.minorVersion = minorVersion;
    }
    public Integer getPublicationId() {
        return publicationId;
    }
    @Override
    public void setPublicationId(Integer publicationId) {
        this.publicationId = publicationId;
    }
    public String getNamespace() {
        return namespace;
    }
    @Override
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
