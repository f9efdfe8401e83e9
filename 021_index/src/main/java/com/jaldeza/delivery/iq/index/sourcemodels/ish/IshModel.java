/*
 * Turns one exported Ish document, already split into meta, schema meta and content, into an index
 * entity for the search provider. Callers fill the model through its constructors and setters,
 * including the metadata map, the indexed content and the locale, and then call toIndexEntity or
 * toIndexEntityForUpdateByQuery. The content type of the indexed content decides between a text
 * entity and a binary entity. Every metadata property becomes a dynamic index field. Its type
 * comes from the schema entry of the same name when one exists, and otherwise from the Java class
 * recorded when the property was deserialized.
 */
package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.index.api.client.SourceModel;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;
import com.jaldeza.delivery.iq.index.api.data.BinaryContentField;
import com.jaldeza.delivery.iq.index.models.BaseBinaryEntity;
import com.jaldeza.delivery.iq.index.models.BaseIndexEntity;
import com.jaldeza.delivery.iq.index.models.ContentField;
import com.jaldeza.delivery.iq.index.models.DefaultBinaryContentField;
import com.jaldeza.delivery.iq.index.models.IndexField;
import com.jaldeza.delivery.iq.index.models.deserializers.BaseUpdateByQueryEntity;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Container for the Ish document refers to the JSON representing Ish document.
 * <p>
 * Note: Rich other intermediate models defined in the package to support the Ish document.
 */
public class IshModel implements SourceModel<BaseEntity> {

    /**
     * Container for dynamic meta data of the Ish document
     */
    private IshMeta ishMeta;

    /**
     * The raw meta field extracted from the Ish document
     */
    private String rawMeta;

    /**
     * Container for dynamic meta data schema of the Ish document
     */
    private IshSchemaMeta ishSchemaMeta;

    /**
     * The raw schema meta field extracted from the Ish document
     */
    private String rawSchemaMeta;

    /**
     * The actual content from the Ish document
     */
    private IndexedIshContent indexedIshContent;

    /**
     * The raw content field extracted from the Ish document
     */
    private Object rawContent;

    /**
     * Key to be used for the indexable entity
     */
    private String key;

    /**
     * Only the language part is used, to pick the analyzer suffix of the content field; null falls
     * back to the general suffix.
     */
    private Locale locale;

    /**
     * Created date, author and publication title are copied only onto text entities, while the
     * modified date goes onto both kinds through buildBaseEntity.
     */
    private String createdDate;
    private String modifiedDate;
    private String author;
    private Integer publicationId;
    private String publicationTitle;

    /**
     * setCommonFieldValue fills majorVersion from the version key; minorVersion changes only
     * through its setter.
     */
    private String majorVersion;
    private String minorVersion;
    private String namespace;

    private String modelName;

    private String type;

    /**
     * Some instrumentation to see if we populating updateByQuery entity
     */
    private boolean updateByQuery;

    /**
     * Leaves every field null; the metadata and the indexed content must be set before an entity
     * is built, since both are dereferenced without null checks.
     */
    public IshModel() {
    }

    /**
     * Text content has control characters removed and then any remaining line breaks; a null input
     * stays null because both helpers return null for null.
     */
    public IshModel(String rawIshMeta, String rawIshSchemaMeta, String rawIshContent) {

        this.rawMeta = rawIshMeta;
        this.rawSchemaMeta = rawIshSchemaMeta;
        this.rawContent = ModelUtils.stripNewlines(ModelUtils.stripControlCharacters(rawIshContent));

    }

    /**
     * Bytes are kept as given; setRawContentField decodes them as UTF-8 only when a text entity is
     * built.
     */
    public IshModel(String rawIshMeta, String rawIshSchemaMeta, byte[] rawBinaryContent) {
        this.rawMeta = rawIshMeta;
        this.rawSchemaMeta = rawIshSchemaMeta;
        this.rawContent = rawBinaryContent;
    }

    public IshMeta getIshMeta() {
        return ishMeta;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Integer getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(Integer publicationId) {
        this.publicationId = publicationId;
    }

    public String getPublicationTitle() {
        return publicationTitle;
    }

    public void setPublicationTitle(String publicationTitle) {
        this.publicationTitle = publicationTitle;
    }

    public String getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(String majorVersion) {
        this.majorVersion = majorVersion;
    }

    public String getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(String minorVersion) {
        this.minorVersion = minorVersion;
    }

    public IndexedIshContent getIndexedIshContent() {
        return indexedIshContent;
    }

    public void setIndexedIshContent(IndexedIshContent indexedIshContent) {
        this.indexedIshContent = indexedIshContent;
    }

    public void setIshMeta(IshMeta ishMeta) {
        this.ishMeta = ishMeta;
    }

    public Optional<IshSchemaMeta> getIshSchemaMeta() {
        return Optional.ofNullable(ishSchemaMeta);
    }

    public void setIshSchemaMeta(IshSchemaMeta ishSchemaMeta) {
        this.ishSchemaMeta = ishSchemaMeta;
    }

    public String getRawMeta() {
        return rawMeta;
    }

    public void setRawMeta(String rawMeta) {
        this.rawMeta = rawMeta;
    }

    public String getRawSchemaMeta() {
        return rawSchemaMeta;
    }

    public void setRawSchemaMeta(String rawSchemaMeta) {
        this.rawSchemaMeta = rawSchemaMeta;
    }

    public Object getRawContent() {
        return rawContent;
    }

    /**
     * Accepts only text, so raw content holds a byte array only when it was set by the binary
     * constructor.
     */
    public void setRawContent(String rawContent) {
        this.rawContent = rawContent;
    }

    /**
     * Empty both when no schema is set and when the schema has no entry for the name; a set schema
     * must have a non-null properties map.
     */
    private Optional<IshMetadataPropertyType> getSchemaMetaForProperty(String name) {
        if (ishSchemaMeta != null) {
            return Optional.ofNullable(ishSchemaMeta.getProperties().get(name));
        }
        return Optional.empty();
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    public boolean isUpdateByQuery() {
        return updateByQuery;
    }

    public void setUpdateByQuery(boolean updateByQuery) {
        this.updateByQuery = updateByQuery;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Throws a NullPointerException if no indexed content is set. PLAIN gives a text entity with
     * analyzed content, raw content, created date, author and publication title. BASE64 gives a
     * binary entity with only the base fields, the metadata fields and the binary content field.
     */
    @Override
    public BaseEntity toIndexEntity() {
        switch (getIndexedIshContent().getContentType()) {
            case PLAIN:
                BaseIndexEntity indexEntity = new BaseIndexEntity();
                buildBaseEntity(indexEntity);
                setContentField(indexEntity);
                setRawContentField(indexEntity);
                indexEntity.setCreatedDate(this.getCreatedDate());
                indexEntity.setAuthor(this.getAuthor());
                indexEntity.setPublicationTitle(this.getPublicationTitle());
                return indexEntity;
            case BASE64:
                BaseBinaryEntity binaryEntity = new BaseBinaryEntity();
                buildBaseEntity(binaryEntity);
                setBinaryContentField(binaryEntity);
                return binaryEntity;
            default:
                throw new IllegalArgumentException("Unhandled type: " + type);
        }
    }

    /**
     * Only text content is handled here; BASE64 content ends in the IllegalArgumentException
     * branch.
     */
    public BaseEntity toIndexEntityForUpdateByQuery() {
        switch (getIndexedIshContent().getContentType()) {
            case PLAIN:
                BaseUpdateByQueryEntity indexEntity = new BaseUpdateByQueryEntity();
                buildBaseEntity(indexEntity);
                setContentField(indexEntity);
                setRawContentField(indexEntity);
                indexEntity.setCreatedDate(this.getCreatedDate());
                indexEntity.setAuthor(this.getAuthor());
                indexEntity.setPublicationTitle(this.getPublicationTitle());
                return indexEntity;
            default:
                throw new IllegalArgumentException("Unhandled type: " + type);
        }
    }

    /**
     * Adds only the properties whose names the entity does not already hold, so the entity's
     * existing fields win. For example, if the entity has "a" and this model's meta has "a" and
     * "b", only "b" is added.
     */
    public void updateEntityWithPublicationMeta(BaseEntity indexEntity) {
        getIshMeta().getProperties().entrySet()
                .stream()
                .filter(entry -> !indexEntity.getField(entry.getKey()).isPresent())
                .forEach(
                        entry -> indexEntity.addField(
                                createIndexField(
                                        entry.getKey(),
                                        entry.getValue())));
    }

    /**
     * Requires metadata with a non-null properties map; each property is added as one dynamic
     * field, in the map's insertion order.
     */
    private void buildBaseEntity(BaseEntity baseEntity) {
        baseEntity.setId(getKey());
        baseEntity.setLocale(getLocale());
        baseEntity.setEntityName(IshModelConstants.DEFAULT_ENTITY_NAME);
        baseEntity.setItemType(getType());
        baseEntity.setModifiedDate(getModifiedDate());
        baseEntity.setMajorVersion(getMajorVersion());
        baseEntity.setMinorVersion(getMinorVersion());
        baseEntity.setPublicationId(getPublicationId());
        baseEntity.setNamespace(getNamespace());
        getIshMeta().getProperties().forEach((propKey, propValue) -> baseEntity.addField(createIndexField(propKey, propValue)));
    }

    /**
     * Matches on Locale.getLanguage, which holds only the language part, so de_DE gives "de",
     * GERMAN and the suffix "german"; a null locale or an unknown code gives GENERAL.
     */
    private IshModelConstants.LocaleMap findContentLanguage() {
        if (locale != null) {
            return IshModelConstants.LocaleMap.findByLanguageCode(locale.getLanguage());
        }
        return IshModelConstants.LocaleMap.GENERAL;
    }

    /**
     * Missing content becomes an empty string, so the content field is always set.
     */
    private void setContentField(BaseIndexEntity indexEntity) {
        ContentField contentField = new ContentField(
                findContentLanguage().getFieldSuffix(),
                indexedIshContent == null ? "" : indexedIshContent.toString());

        indexEntity.setContent(contentField);
    }

    private void setBinaryContentField(BaseBinaryEntity baseBinaryEntity) {
        BinaryContentField contentField = new DefaultBinaryContentField(
                findContentLanguage().getFieldSuffix(),
                indexedIshContent == null ? "" : indexedIshContent.toString());
        baseBinaryEntity.setContent(contentField);
    }

    /**
     * Bytes from the binary constructor are decoded as UTF-8, a string is stored as is, and null
     * leaves raw content unset.
     */
    private void setRawContentField(BaseIndexEntity indexEntity) {
        Object b = getRawContent();
        if (b != null && b instanceof byte[]) {
            indexEntity.setRawContent(new String((byte[]) b, Charset.forName("UTF-8")));
        } else if (b != null) {
            indexEntity.setRawContent((String) b);
        }
    }

    /**
     * The INTEGER type given here is always replaced below, by either the schema branch or the
     * fallback branch.
     */
    private IndexField createIndexField(String propKey, IshMetadataProperty propValue) {

        IndexField indexField = new IndexField(EntityFieldType.INTEGER);
        indexField.setFieldName(propKey);
        indexField.setIsDynamicFieldInIndex(true);

        Optional<IshMetadataPropertyType> schemaMetaProperty = getSchemaMetaForProperty(propKey);

        // With a schema entry, type and searchability both come from the schema; without one, only
        // the type is set, from the deserialized value.
        if (schemaMetaProperty.isPresent()) {
            IshMetadataPropertyType ishMetadataPropertyType = schemaMetaProperty.get();
            indexField.setFieldType(getFieldType(ishMetadataPropertyType));
            indexField.setIsSearchable(ishMetadataPropertyType.isSearchable());

            // Arrays are flagged multi-valued and carry the item class parsed from the schema's
            // items entry, which stays null when the schema gives no item type.
            if (indexField.getFieldType().equals(EntityFieldType.ARRAY)) {
                indexField.setIsMultiValued(true);
                Class arrayItemType = ishMetadataPropertyType.getArrayItemType();
                indexField.setListItemType(arrayItemType);
            }

        } else {
            indexField.setFieldType(getDeserializedType(propValue));
        }

        // A null property still yields a field, with no value and the schema's type or STRING.
        if (propValue != null) {
            indexField.setValue(propValue.getValue());
        }

        return indexField;
    }

    /**
     * Some FS meta property fields may not have str type specified. Hence, default to lenient de-serialized property type
     */
    private static EntityFieldType getDeserializedType(IshMetadataProperty propValue) {

        // The stored Type is cast to Class; every IshMetadataProperty constructor stores a Class,
        // but any other Type set through setType would fail the cast.
        if (propValue != null && propValue.getType() != null) {
            return fromClass((Class) propValue.getType());
        } else {
            return EntityFieldType.STRING;
        }
    }

    private static EntityFieldType getFieldType(IshMetadataPropertyType ishMetadataPropertyType) {

        if (ishMetadataPropertyType.getType() == null) {
            return EntityFieldType.STRING;
        } else {
            return fromClass(ishMetadataPropertyType.getType());
        }
    }

    /**
     * Compares exact classes, so subclasses and unlisted classes such as Number or Object fall
     * through to STRING. For example, a property built through the Number constructor, or a schema
     * type "number", becomes a STRING field.
     */
    private static EntityFieldType fromClass(Class<?> c) {

        // String
        if (c.equals(String.class)) {
            return EntityFieldType.STRING;
        }

        // Integer
        if (c.equals(Integer.class)) {
            return EntityFieldType.INTEGER;
        }

        // Float
        if (c.equals(Float.class)) {
            return EntityFieldType.FLOAT;
        }

        // Double
        if (c.equals(Double.class)) {
            return EntityFieldType.DOUBLE;
        }

        // Date
        if (c.equals(Date.class)) {
            return EntityFieldType.DATE;
        }

        // Array
        if (c.equals(List.class)) {
            return EntityFieldType.ARRAY;
        }

        // All other json types
        return EntityFieldType.STRING;
    }

    /**
     * Compares the field name with the common metadata keys and ignores names not among them. A
     * matching field needs a non-null value, since toString is called on it.
     */
    public void setCommonFieldValue(Object value, String field) {
        if (IshModelConstants.CREATED_ON_LNG_VALUE.equals(field)) {
            setCreatedDate(value.toString());
        } else if (IshModelConstants.MODIFIED_ON_LNG_VALUE.equals(field)) {
            setModifiedDate(value.toString());
        } else if (IshModelConstants.FAUTHOR_LNG_VALUE.equals(field)) {
            setAuthor(value.toString());
        } else if (IshModelConstants.VERSION_VALUE.equals(field)) {
            setMajorVersion(value.toString());
        } else if (IshModelConstants.PUBLICATIONTITLE_GENERATED_VALUE.equals(field)) {
            setPublicationTitle(value.toString());
        }
    }
}
