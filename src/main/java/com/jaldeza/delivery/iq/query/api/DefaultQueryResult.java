package com.jaldeza.delivery.iq.query.api;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A mutable result record: every property has a setter, so an instance is filled field by field
 * and can still change after it is handed out. Only locale, content, fields and highlighted come
 * back wrapped in Optional. The other getters return plain references. The boxed ones, publication
 * id, binary content length and score, can be null, so unboxing them into int, long or double
 * without a check throws NullPointerException. Dates and versions are held as String, so nothing
 * here parses them or checks their format. Comparing them with compareTo orders by characters, not
 * by time or number: "10" sorts before "9". The binary properties describe the binary metadata
 * entity and sit beside the item's own title, author and dates, so one result can carry both sets.
 * Concepts map each taxonomy id to a Set of names. Each taxonomy id is one key, and adding the
 * same name twice under it keeps one copy. Highlighted maps a field name to a List, so one field
 * can carry several fragments, kept in list order.
 */
public interface DefaultQueryResult extends QueryResult {

    /**
     * Sets the id of the result record.
     *
     * @param id the id
     */
    void setId(String id);

    /**
     * Returns the id of the result record
     *
     * @return the id of the result.
     */
    String getId();

    /**
     * Gets the db result item type.
     *
     * @return the item type
     */
    String getItemType();

    /**
     * Sets the item type.
     *
     * @param type the item type
     */
    void setItemType(String type);

    /**
     * Sets the locale.
     *
     * @param locale the {@link Locale}
     */
    void setLocale(Locale locale);

    /**
     * Returns the optional {@link Locale}
     *
     * @return the Locale
     */
    Optional<Locale> getLocale();

    /**
     * Sets the content.
     *
     * @param content the content
     */
    void setContent(String content);

    /**
     * Gets the optional content
     *
     * @return the content
     */
    Optional<String> getContent();

    /**
     * Sets the fields.
     *
     * @param fields the field map
     */
    void setFields(Map<String, Object> fields);

    /**
     * Gets the optional fields.
     *
     * @return the fields
     */
    Optional<Map<String, Object>> getFields();

    /**
     * Sets the highlighted
     *
     * @param highlighted the highlighted field-value map
     */
    void setHighlighted(Map<String, List<String>> highlighted);

    /**
     * Gets the highlighted field/value map
     *
     * @return the optional highlighted
     */
    Optional<Map<String, List<String>>> getHighlighted();

    /**
     * Sets the url.
     *
     * @param url the url
     */
    void setUrl(String url);

    /**
     * Gets the url
     *
     * @return the url
     */
    String getUrl();

    /**
     * Sets the created date.
     *
     * @param createdDate the created date
     */
    void setCreatedDate(String createdDate);

    /**
     * Gets the created date
     *
     * @return the created date
     */
    String getCreatedDate();

    /**
     * Sets the modified date.
     *
     * @param modifiedDate the modified date
     */
    void setModifiedDate(String modifiedDate);

    /**
     * Gets the modified date
     *
     * @return the modified date
     */
    String getModifiedDate();

    /**
     * Sets the author
     *
     * @param author the author.
     */
    void setAuthor(String author);

    /**
     * Gets the author
     *
     * @return the author
     */
    String getAuthor();

    /**
     * Sets the major version.
     *
     * @param majorVersion the major version
     */
    void setMajorVersion(String majorVersion);

    /**
     * Gets the major version.
     *
     * @return the major version
     */
    String getMajorVersion();

    /**
     * Sets the minor version
     *
     * @param minorVersion the minor version
     */
    void setMinorVersion(String minorVersion);

    /**
     * Gets the minor version
     *
     * @return the minor version
     */
    String getMinorVersion();

    /**
     * Sets the namespace.
     *
     * @param namespace the namespace
     */
    void setNamespace(String namespace);

    /**
     * Gets the namespace
     *
     * @return the namespace
     */
    String getNamespace();

    /**
     * Sets the location.
     *
     * @param location the location
     */
    void setLocation(String location);

    /**
     * Gets the location.
     *
     * @return the location
     */
    String getLocation();

    /**
     * Sets the publication id.
     *
     * @param publicationId an {@link Integer} representing publication id
     */
    void setPublicationId(Integer publicationId);

    /**
     * Gets the publication id
     *
     * @return the publication id
     */
    Integer getPublicationId();

    /**
     * Sets the publication title
     *
     * @param publicationTitle the publication title
     */
    void setPublicationTitle(String publicationTitle);

    /**
     * Gets the publication title.
     *
     * @return the publication title.
     */
    String getPublicationTitle();

    /**
     * Sets the raw language title.
     *
     * @param rawLanguageTitle the raw language title object
     */
    void setRawLanguageTitle(String rawLanguageTitle);

    /**
     * Gets the raw language title.
     *
     * @return the language title.
     */
    String getRawLanguageTitle();

    /**
     * Sets the schema id
     *
     * @param schemaId the schema id
     */
    void setSchemaId(String schemaId);

    /**
     * Gets the schema id
     *
     * @return the schema id.
     */
    String getSchemaId();

    /**
     * Sets the raw content.
     *
     * @param rawContent the raw content
     */
    void setRawContent(String rawContent);

    /**
     * Gets the raw content
     *
     * @return the raw content
     */
    String getRawContent();

    /**
     * Returns the binary file name from the binary metadata entity
     * @return binary file name
     */
    String getBinaryFileName();

    /**
     * Sets the binary file name to the binary metadata entity
     * @param binaryFileName the binary file name
     */
    void setBinaryFileName(String binaryFileName);

    /**
     * Returns the binary content type.
     * To see the list of allowed types, please check the implementations
     * @return binary content type
     */
    String getBinaryContentType();

    /**
     * Sets the binary content type
     * @param binaryContentType the binary content type
     */
    void setBinaryContentType(String binaryContentType);

    /**
     * Returns the binary content length
     * @return binary content length
     */
    Long getBinaryContentLength();

    /**
     * Sets the binary content length
     * @param binaryContentLength the binary content length
     */
    void setBinaryContentLength(Long binaryContentLength);

    /**
     * Returns the binary language
     * @return the binary language
     */
    String getBinaryLanguage();

    /**
     * Sets the binary language
     * @param binaryLanguage the binary language
     */
    void setBinaryLanguage(String binaryLanguage);

    /**
     * Returns the binary metadata created date
     * @return the binary metadata created date
     */
    String getBinaryCreatedDate();

    /**
     * Sets the binary metadata created date
     * @param binaryCreatedDate the binary metadata created date
     */
    void setBinaryCreatedDate(String binaryCreatedDate);

    /**
     * Returns the binary metadata author
     * @return the binary metadata author
     */
    String getBinaryAuthor();

    /**
     * Sets the binary metadata author
     * @param binaryAuthor the binary metadata author
     */
    void setBinaryAuthor(String binaryAuthor);

    /**
     * Returns the binary metadata title
     * @return the binary metadata title
     */
    String getBinaryTitle();

    /**
     * Sets the binary metadata title
     * @param binaryTitle the binary metadata title
     */
    void setBinaryTitle(String binaryTitle);

    /**
     * Gets the concepts mapping the relevant kind of taxonomy (type) to the names of concepts.
     *
     * @return the map containing the taxonomy id and it's concept names. The value is a set of names.
     */
    Map<String, Set<String>> getConcepts();

    /**
     * Sets the concepts mapping the relevant kind of taxonomy (type) to the names of concepts.
     *
     * @param concepts the map containing the taxonomy id as a key and it's concept names as the value. The value is a
     *                 set of names.
     */
    void setConcepts(Map<String, Set<String>> concepts);

    /**
     * Gets the score of the query result.
     *
     * @return the score or null if there was no scored values.
     */
    Double getScore();

    /**
     * Sets the value of the score for the result.
     *
     * @param score the score value of the query result.
     */
    void setScore(Double score);

}
