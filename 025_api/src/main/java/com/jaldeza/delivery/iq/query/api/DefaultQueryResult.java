/*
 * A mutable result entry whose setters and getters cover id, item type, entity name, locale,
 * content, field and highlight maps, URL, dates, author, version parts and publication data.
 */
package com.jaldeza.delivery.iq.query.api;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public interface DefaultQueryResult extends QueryResult {


    void setId(String id);

    String getId();

    String getItemType();


    void setItemType(String itemType);

    String getEntityName();

    void setEntityName(String entityName);

    void setLocale( Locale locale);

    /**
     * Locale, content, fields and highlighted are read back as Optional, so callers must handle
     * their absence; the other getters return plain values.
     */
    Optional<Locale> getLocale();

    void setContent(String content);

    Optional<String> getContent();

    void setFields(Map<String, Object> fields);

    Optional<Map<String, Object>> getFields();

    void setHighlighted(Map<String, List<String>> highlighted);

    Optional<Map<String, List<String>>> getHighlighted();

    void setUrl(String url);

    String getUrl();

    /**
     * The created and modified dates are held as strings, so parsing them is up to the caller.
     */
    void setCreatedDate(String createdDate);

    String getCreatedDate();

    void setModifiedDate(String modifiedDate);

    String getModifiedDate();

    void setAuthor(String author);

    String getAuthor();

    void setMajorVersion(String majorVersion);

    String getMajorVersion();

    void setMinorVersion(String minorVersion);

    String getMinorVersion();

    void setPublicationId(Integer publicationId);

    Integer getPublicationId();

    void setPublicationTitle(String publicationTitle);

    String getPublicationTitle();


}
