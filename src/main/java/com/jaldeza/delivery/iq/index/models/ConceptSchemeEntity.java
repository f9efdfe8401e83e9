/*
 * Holds a concept scheme as a Jackson-mapped record. It carries the scheme's identifier and URI,
 * string-keyed title, subject and description maps, creation date, default language and the list
 * of concepts it contains. The identifier lives in one field reachable through two pairs of
 * accessors, getConnectorNamespaceId/setConnectorNamespaceId and getId/setId. The setters return
 * the same instance for chaining, except setId, which returns nothing.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.api.common.IqRequiredField;
import com.jaldeza.delivery.iq.index.api.data.ConceptSchemeBaseEntity;

import java.util.List;
import java.util.Map;

public class ConceptSchemeEntity implements ConceptSchemeBaseEntity {

    /**
     * Package-visible copies of the JSON property names used on the fields below. Each must stay
     * equal to its field's annotation value for the two to name the same key.
     */
    static final String CONCEPT_SCHEME_URI = "uri";
    static final String CONNECTOR_NAMESPACE_ID = "id";

    static final String TITLE = "title";
    static final String SUBJECT = "subject";
    static final String DESCRIPTION = "description";
    static final String CREATED_DATE = "createdDate";
    static final String DEFAULT_LANGUAGE = "defaultLanguage";

    static final String CONCEPTS = "concepts";

    /**
     * Written to and read from JSON under "id", even though the Java name is connectorNamespaceId.
     */
    @IqRequiredField
    @JsonProperty("id")
    private String connectorNamespaceId;

    @IqRequiredField
    @JsonProperty("uri")
    private String uri;
    @JsonProperty("title")
    private Map<String, String> title;
    @JsonProperty("subject")
    private Map<String, String> subject;
    @JsonProperty("description")
    private Map<String, String> description;
    @JsonProperty("createdDate")
    private String createdDate;
    @JsonProperty("defaultLanguage")
    private String defaultLanguage;
    /**
     * A single concept object in the JSON is accepted and read as a one-element list.
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    @JsonProperty("concepts")
    private List<ConceptEntity> concepts;

    public String getConnectorNamespaceId() {
        return connectorNamespaceId;
    }

    public ConceptSchemeEntity setConnectorNamespaceId(String connectorNamespaceId) {
        this.connectorNamespaceId = connectorNamespaceId;
        return this;
    }

    @JsonIgnore
    public String getId() {
        return connectorNamespaceId;
    }

    @JsonIgnore
    public void setId(String id) {
        this.connectorNamespaceId = id;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public ConceptSchemeEntity setUri(final String uri) {
        this.uri = uri;
        return this;
    }

    public Map<String, String> getTitle() {
        return title;
    }

    public ConceptSchemeEntity setTitle(final Map<String, String> title) {
        this.title = title;
        return this;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public ConceptSchemeEntity setCreatedDate(final String createdDate) {
        this.createdDate = createdDate;
        return this;
    }

    public Map<String, String> getSubject() {
        return subject;
    }

    public ConceptSchemeEntity setSubject(final Map<String, String> subject) {
        this.subject = subject;
        return this;
    }

    public Map<String, String> getDescription() {
        return description;
    }

    public ConceptSchemeEntity setDescription(final Map<String, String> description) {
        this.description = description;
        return this;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public ConceptSchemeEntity setDefaultLanguage(final String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
        return this;
    }

    public List<ConceptEntity> getConcepts() {
        return concepts;
    }

    public ConceptSchemeEntity setConcepts(final List<ConceptEntity> concepts) {
        this.concepts = concepts;
        return this;
    }
}
