/*
 * Holds the data shared by indexable items: identity and type, a list of named fields, locale,
 * URL, versioning and publication details, namespace and a concept map, each bound to a JSON
 * property through Jackson. Subclasses add content-specific properties on top. The field list
 * starts empty and can be replaced wholesale by setFields. It is read through an unmodifiable
 * view, appended to by addField and searched by name with getField, all against the same backing
 * list.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jaldeza.delivery.iq.api.common.IqRequiredField;
import com.jaldeza.delivery.iq.index.api.data.BaseItemEntity;
import com.jaldeza.delivery.iq.index.api.data.EntityField;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEntity implements BaseItemEntity {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractEntity.class);

    @IqRequiredField
    @JsonProperty(value = "id", required = true)
    private String id;

    @IqRequiredField
    @JsonProperty(value = "itemType", required = true)
    private String itemType;

    /**
     * Starts as an empty LinkedList so that addField works on a freshly constructed entity without
     * a prior setFields call.
     */
    @IqRequiredField
    @JsonProperty(value = "fields", required = true)
    private List<EntityField> fields = new LinkedList<>();

    @JsonProperty(value = "locale")
    private Locale locale;

    @JsonProperty(value = "url")
    private String url;

    @JsonProperty(value = "schemaId")
    private String schemaId;

    @JsonProperty(value = "location")
    private String location;

    @JsonProperty(value = "modifiedDate")
    private String modifiedDate;

    @JsonProperty(value = "majorVersion")
    private String majorVersion;

    @JsonProperty(value = "minorVersion")
    private String minorVersion;

    @JsonProperty(value = "publicationTitle")
    private String publicationTitle;

    @JsonProperty(value = "publicationId")
    private Integer publicationId;

    @JsonProperty(value = "namespace")
    private String namespace;

    @JsonProperty(value = "concepts")
    private Map<String,Set<String>> concepts;

    public AbstractEntity() {
    }

    @Override
    public void setId(final String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public String getPublicationTitle() {
        return publicationTitle;
    }

    public void setPublicationTitle(String publicationTitle) {
        this.publicationTitle = publicationTitle;
    }

    public String getItemType() {
        return this.itemType;
    }

    @Override
    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    @Override
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Replaces the backing list outright, dropping any fields added before, and Jackson builds
     * each JSON element as an IndexField. The list passed in is kept rather than copied, so later
     * addField calls write into it. It must be non-null for getFields to work and mutable for
     * addField to work.
     */
    @JsonDeserialize(contentAs = IndexField.class)
    public void setFields(List<EntityField> fields) {
        this.fields = fields;
    }

    /**
     * Returns a read-only view rather than a copy: fields added later through addField show up in
     * it, while callers cannot add or remove through it.
     */
    public List<EntityField> getFields() {
        return Collections.unmodifiableList(fields);
    }

    @Override
    public void addField(EntityField field) {
        fields.add(field);
    }

    /**
     * A null name yields an empty result without scanning. Otherwise fields are scanned in list
     * order and the first one with an exactly equal name wins, so with two fields named "title"
     * only the earlier one is returned. A field whose own name is null never matches.
     */
    @Override
    public Optional<EntityField> getField(String name) {

        if (name == null) {
            return Optional.empty();
        }

        return fields.stream()
                .filter((f) -> name.equals(f.getFieldName()))
                .findFirst();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return this.location;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    @Override
    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getMajorVersion() {
        return majorVersion;
    }

    @Override
    public void setMajorVersion(String majorVersion) {
        this.majorVersion = majorVersion;
    }

    public String getMinorVersion() {
        return minorVersion;
    }

    @Override
    public void setMinorVersion(String minorVersion) {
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

    public Map<String, Set<String>> getConcepts() {
        return concepts;
    }

    @Override
    public void setConcepts(Map<String, Set<String>> concepts) {
        this.concepts = concepts;
    }
}
