package com.jaldeza.delivery.iq.query.result;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jaldeza.delivery.iq.query.api.QueryResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ConceptSchemeResult bean
 *
 * all multilingual fields have this structure-
 *
 * "field": {
 *     "en": "english value",
 *     "nl": "dutch value"
 * }
 *
 * @see com.jaldeza.delivery.iq.query.api.QueryResult
 */
public class ConceptSchemeResult  implements QueryResult {

    /**
     * These constants repeat the JSON property names used on the fields below. Keep both in step
     * when renaming.
     */
    public static final String CONNECTOR_NAMESPACE_ID = "id";
    public static final String CONCEPT_SCHEME_URI = "uri";
    public static final String TITLE = "title"; // multilingual field
    public static final String SUBJECT = "subject"; // multilingual field
    public static final String DESCRIPTION = "description"; // multilingual field
    public static final String CREATED_DATE = "createdDate";
    public static final String DEFAULT_LANGUAGE = "defaultLanguage";
    public static final String CONCEPTS = "concepts"; // List<ConceptResult>

    /**
     * The JSON property "id" binds to connectorId.
     */
    @JsonProperty("id")
    private String connectorId;

    @JsonProperty("uri")
    private String uri;

    /**
     * The JSON property "title" binds to the plural field titles.
     */
    @JsonProperty("title")
    private Map<String, String> titles;


    @JsonProperty("subject")
    private Map<String, String> subject;

    @JsonProperty("description")
    private Map<String, String> description;

    /**
     * Kept as the raw string. Nothing here parses it.
     */
    @JsonProperty("createdDate")
    private String createdDate;

    @JsonProperty("defaultLanguage")
    private String defaultLanguage;

    @JsonProperty("concepts")
    private List<ConceptResult> concepts;

    public String getUri() {
        return uri;
    }

    public ConceptSchemeResult setUri(String uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Map containing the name field in the following format: {"locale":"value"}. For example {"en": "english value", "nl": "dutch value"}
     */
    public Map<String, String> getTitles() {
        return titles;
    }

    public ConceptSchemeResult setTitles(Map<String, String> titles) {
        // Only titles turns null into an empty map. subject and description keep null as given.
        // titles is still null until set, so the getter can return null.
        this.titles = titles == null ? new HashMap<>() : titles;
        return this;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public ConceptSchemeResult setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
        return this;
    }

    /**
     * Map containing the name field in the following format: {"locale":"value"}. For example {"en": "english value", "nl": "dutch value"}
     */
    public Map<String, String> getSubject() {
        return subject;
    }

    public ConceptSchemeResult setSubject(Map<String, String> subject) {
        this.subject = subject;
        return this;
    }


    /**
     * Map containing the name field in the following format: {"locale":"value"}. For example {"en": "english value", "nl": "dutch value"}
     */
    public Map<String, String> getDescription() {
        return description;
    }

    public ConceptSchemeResult setDescription(Map<String, String> description) {
        this.description = description;
        return this;
    }

    /**
     * {@link com.jaldeza.delivery.iq.query.result.ConceptSchemeResult#DEFAULT_LANGUAGE}
     */
    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public ConceptSchemeResult setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
        return this;
    }


    /**
     * {@link com.jaldeza.delivery.iq.query.result.ConceptSchemeResult#CONCEPTS}
     */

    public List<ConceptResult> getConcepts() {
        return concepts;
    }

    public ConceptSchemeResult setConcepts(List<ConceptResult> concepts) {
        this.concepts = concepts;
        return this;
    }

    /**
     * {@link com.jaldeza.delivery.iq.query.result.ConceptSchemeResult#CONNECTOR_NAMESPACE_ID}
     */
    public String getConnectorId() {
        return connectorId;
    }

    /**
     * Returns void, unlike the other setters, so it cannot end a call chain.
     */
    public void setConnectorId(String connectorId) {
        this.connectorId = connectorId;
    }
}
