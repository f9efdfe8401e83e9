/*
 * Declares the item fields shared by index entities as paired setters and getters, on top of the
 * identifier from BaseEntity. Extra fields can be held as a list of EntityField values, added one
 * at a time or looked up by name.
 */
package com.jaldeza.delivery.iq.index.api.data;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Interface representing all common item fields
 */
public interface BaseItemEntity extends BaseEntity {
    void setItemType(String type);

    String getItemType();

    void setLocale(Locale locale);

    Locale getLocale();

    void setFields(List<EntityField> fields);

    List<EntityField> getFields();

    void addField(EntityField field);

    /**
     * Looks a field up by name; the Optional return lets a caller handle a name that has no field.
     */
    Optional<EntityField> getField(String fieldName);

    void setUrl(String url);

    String getUrl();

    void setSchemaId(String schemaId);

    String getSchemaId();

    void setLocation(String location);

    String getLocation();

    void setModifiedDate(String modifiedDate);

    String getModifiedDate();

    void setMajorVersion(String majorVersion);

    String getMajorVersion();

    void setMinorVersion(String minorVersion);

    String getMinorVersion();

    /**
     * Takes a boxed Integer, so null can be passed as the publication id.
     */
    void setPublicationId(Integer publicationId);

    Integer getPublicationId();

    void setPublicationTitle(String publicationTitle);

    String getPublicationTitle();

    void setNamespace(String namespace);

    String getNamespace();

    /**
     * Maps each key to a set of strings, so repeated values under one key are kept once.
     */
    void setConcepts(Map<String, Set<String>> taxonomies);

    Map<String, Set<String>> getConcepts();
}
