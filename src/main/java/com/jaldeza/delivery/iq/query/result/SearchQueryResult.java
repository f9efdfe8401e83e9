/*
 * Carries one search hit as Jackson reads it from the query service's JSON: each property has a
 * plain field and a get/set pair that implement the DefaultQueryResult contract, with no logic
 * beyond storing values. Locale, content, fields and highlighted come back wrapped in Optional so
 * callers must handle their absence; every other getter returns the bare value, which is null when
 * the JSON lacked it. Maps are stored and returned as they are, not copied.
 */
package com.jaldeza.delivery.iq.query.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.jaldeza.delivery.iq.query.api.DefaultQueryResult;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * One result of a search in the default result model, read from the query service's JSON.
 * Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SearchQueryResult implements DefaultQueryResult {

    /**
     * Left null when the JSON has no locale; the getter turns that into an empty Optional, never a
     * null one.
     */
    private Locale locale;
    private String content;
    /**
     * Values are whatever Jackson builds for an untyped Object, so nested JSON objects arrive as
     * maps, arrays as lists and numbers as their numeric types.
     */
    private Map<String, Object> fields;
    /**
     * One list of strings per key; null, not an empty map, when the JSON has none.
     */
    private Map<String, List<String>> highlighted;
    private String id;
    private String itemType;
    private String url;
    /**
     * Dates stay strings exactly as sent; nothing here parses or checks their format.
     */
    private String createdDate;
    private String modifiedDate;
    private String author;
    private String majorVersion;
    private String minorVersion;
    private String namespace;
    private String location;
    /**
     * Integer rather than int so a missing publication id stays null instead of reading as 0.
     */
    private Integer publicationId;
    private String publicationTitle;
    private String rawLanguageTitle;
    private String schemaId;
    private String rawContent;
    private String binaryFileName;
    private String binaryContentType;
    /**
     * Long so a missing length is null and not 0; callers must check before unboxing.
     */
    private Long binaryContentLength;
    private String binaryLanguage;
    private String binaryCreatedDate;
    private String binaryAuthor;
    private String binaryTitle;
    /**
     * Sets of strings grouped by key; unlike the four Optional properties, its getter returns null
     * when absent.
     */
    private Map<String, Set<String>> concepts;
    /**
     * Null when the JSON has no score; unboxing it without a check throws NullPointerException.
     */
    private Double score;

    @Override
    public Optional<Locale> getLocale() {
        return Optional.ofNullable(locale);
    }

    @Override
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public Optional<String> getContent() {
        // Like the other Optional getters, it never returns null itself.
        return Optional.ofNullable(content);
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public Optional<Map<String, Object>> getFields() {
        // Returns the stored map itself inside the Optional, so edits to it change this result.
        return Optional.ofNullable(fields);
    }

    @Override
    public void setFields(Map<String, Object> fields) {
        // Keeps the caller's map without copying; later changes to that map show through
        // getFields.
        this.fields = fields;
    }

    @Override
    public Optional<Map<String, List<String>>> getHighlighted() {
        // Empty Optional when no highlighting came back, which callers can tell apart from an
        // empty map.
        return Optional.ofNullable(highlighted);
    }

    @Override
    public void setHighlighted(Map<String, List<String>> highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public String getId() {
        // Plain getter with no Optional, so null when the JSON lacked an id.
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getCreatedDate() {
        return createdDate;
    }

    @Override
    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public String getModifiedDate() {
        return modifiedDate;
    }

    @Override
    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public String getMajorVersion() {
        return majorVersion;
    }

    @Override
    public void setMajorVersion(String majorVersion) {
        this.majorVersion = majorVersion;
    }

    @Override
    public String getMinorVersion() {
        return minorVersion;
    }

    @Override
    public void setMinorVersion(String minorVersion) {
        this.minorVersion = minorVersion;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public Integer getPublicationId() {
        return publicationId;
    }

    @Override
    public void setPublicationId(Integer publicationId) {
        // Stores null as given; getPublicationId then returns null.
        this.publicationId = publicationId;
    }

    @Override
    public String getPublicationTitle() {
        return publicationTitle;
    }

    @Override
    public void setPublicationTitle(String publicationTitle) {
        this.publicationTitle = publicationTitle;
    }

    @Override
    public String getRawLanguageTitle() {
        return rawLanguageTitle;
    }

    @Override
    public void setRawLanguageTitle(String rawLanguageTitle) {
        this.rawLanguageTitle = rawLanguageTitle;
    }

    @Override
    public String getSchemaId() {
        return schemaId;
    }

    @Override
    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    @Override
    public String getRawContent() {
        return rawContent;
    }

    @Override
    public void setRawContent(String rawContent) {
        this.rawContent = rawContent;
    }

    @Override
    public String getBinaryFileName() {
        return binaryFileName;
    }

    @Override
    public void setBinaryFileName(String binaryFileName) {
        this.binaryFileName = binaryFileName;
    }

    @Override
    public String getBinaryContentType() {
        return binaryContentType;
    }

    @Override
    public void setBinaryContentType(String binaryContentType) {
        this.binaryContentType = binaryContentType;
    }

    @Override
    public Long getBinaryContentLength() {
        return binaryContentLength;
    }

    @Override
    public void setBinaryContentLength(Long binaryContentLength) {
        this.binaryContentLength = binaryContentLength;
    }

    @Override
    public String getBinaryLanguage() {
        return binaryLanguage;
    }

    @Override
    public void setBinaryLanguage(String binaryLanguage) {
        this.binaryLanguage = binaryLanguage;
    }

    @Override
    public String getBinaryCreatedDate() {
        return binaryCreatedDate;
    }

    @Override
    public void setBinaryCreatedDate(String binaryCreatedDate) {
        this.binaryCreatedDate = binaryCreatedDate;
    }

    @Override
    public String getBinaryAuthor() {
        return binaryAuthor;
    }

    @Override
    public void setBinaryAuthor(String binaryAuthor) {
        this.binaryAuthor = binaryAuthor;
    }

    @Override
    public String getBinaryTitle() {
        return binaryTitle;
    }

    @Override
    public void setBinaryTitle(String binaryTitle) {
        this.binaryTitle = binaryTitle;
    }

    @Override
    public Map<String, Set<String>> getConcepts() {
        return concepts;
    }

    @Override
    public void setConcepts(Map<String, Set<String>> concepts) {
        // Stores the map as given; a null here makes getConcepts return null.
        this.concepts = concepts;
    }

    @Override
    public Double getScore() {
        return score;
    }

    @Override
    public void setScore(Double score) {
        // Accepts null, which marks the score as absent.
        this.score = score;
    }
}
