/*
 * Collects an item's metadata, schema metadata, content and common fields, then converts them into
 * index entities. The constructors only keep raw inputs; callers must set the parsed Meta,
 * IndexedContent, locale, key and type, and feed common fields through setCommonFieldValue, before
 * calling toIndexEntity or toIndexEntityForUpdateByQuery. Both conversions dereference
 * getIshMeta() and getIndexedIshContent() without null checks. buildBaseEntity copies the identity
 * fields and turns each metadata property into a dynamic IndexField. That field's type comes from
 * the matching schema entry when there is one, and otherwise from the shape of the value.
 */
package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.index.api.client.SourceModel;
import com.jaldeza.delivery.iq.index.api.data.BaseItemEntity;
import com.jaldeza.delivery.iq.index.api.data.BinaryContentField;
import com.jaldeza.delivery.iq.index.models.BaseBinaryEntity;
import com.jaldeza.delivery.iq.index.models.BaseIndexEntity;
import com.jaldeza.delivery.iq.index.models.BaseUpdateByQueryEntity;
import com.jaldeza.delivery.iq.index.models.ContentField;
import com.jaldeza.delivery.iq.index.models.DefaultBinaryContentField;
import com.jaldeza.delivery.iq.index.models.IndexField;
import com.jaldeza.delivery.iq.index.sourcemodels.IndexedContent;
import com.jaldeza.delivery.iq.index.sourcemodels.Meta;
import com.jaldeza.delivery.iq.index.sourcemodels.MetadataProperty;
import com.jaldeza.delivery.iq.index.sourcemodels.MetadataPropertyType;
import com.jaldeza.delivery.iq.index.sourcemodels.ModelUtils;
import com.jaldeza.delivery.security.LoggerFactory;

import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

public class IshModel implements SourceModel<BaseItemEntity> {
    private static final Logger LOG = LoggerFactory.getLogger(IshModel.class);
    private Locale locale;
    private IndexedContent indexedIshContent;
    private Meta ishMeta;
    private IshSchemaMeta ishSchemaMeta;
    private String rawMeta;
    private String rawSchemaMeta;
    private Object rawContent;

    private String key;
    private String modelName;
    private String type;
    private String createdDate;
    private String modifiedDate;
    private String author;
    private Integer publicationId;
    private String publicationTitle;
    private String rawLanguageTitle;
    private String majorVersion;
    private String minorVersion;
    private String namespace;
    private String url;
    /**
     * Starts as an empty map, so entities receive an empty concept map rather than null unless
     * setConcepts(null) is called.
     */
    private LinkedHashMap<String,Set<String>> concepts = new LinkedHashMap<>();
    private boolean updateByQuery;

    /**
     * Default empty constructor.
     */
    public IshModel() {
    }

    /**
     * Text content is stored with control characters stripped first and newlines second, so
     * rawContent holds a String on this path.
     */
    public IshModel(String rawMeta, String rawSchemaMeta, String rawContent) {
        this.rawMeta = rawMeta;
        this.rawSchemaMeta = rawSchemaMeta;
        this.rawContent = ModelUtils.stripNewlines(ModelUtils.stripControlCharacters(rawContent));
    }

    /**
     * Binary content is stored as the byte array itself; setRawContentField decodes it as UTF-8
     * when a plain entity is built.
     */
    public IshModel(String rawMeta, String rawSchemaMeta, byte[] rawBinaryContent) {
        this.rawMeta = rawMeta;
        this.rawSchemaMeta = rawSchemaMeta;
        this.rawContent = rawBinaryContent;
    }

    public Meta getIshMeta() {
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

    public Integer getPublicationId() { return publicationId; }

    public void setPublicationId(Integer publicationId) {
        this.publicationId = publicationId;
    }

    public String getPublicationTitle() {
        return publicationTitle;
    }

    public void setPublicationTitle(String publicationTitle) {
        this.publicationTitle = publicationTitle;
    }

    public String getRawLanguageTitle() {
        return rawLanguageTitle;
    }

    public void setRawLanguageTitle(String rawLanguageTitle) {
        this.rawLanguageTitle = rawLanguageTitle;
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

    public IndexedContent getIndexedIshContent() {
        return indexedIshContent;
    }

    public void setIndexedIshContent(IndexedContent indexedIshContent) {
        this.indexedIshContent = indexedIshContent;
    }

    public void setIshMeta(Meta ishMeta) {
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
     * Accepts only a String; a byte[] raw content can only arrive through the binary constructor.
     */
    public void setRawContent(String rawContent) {
        this.rawContent = rawContent;
    }

    /**
     * Returns empty both when no schema is set and when the schema has no entry for the name; if a
     * schema is set, its properties map must be non-null.
     */
    private Optional<MetadataPropertyType> getSchemaMetaForProperty(String propertyName) {
        if (ishSchemaMeta != null) {
            return Optional.ofNullable(ishSchemaMeta.getProperties().get(propertyName));
        }
        return Optional.empty();
    }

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
        return this.key;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return this.modelName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public LinkedHashMap<String, Set<String>> getConcepts() {
        return this.concepts;
    }

    public void setConcepts(LinkedHashMap<String, Set<String>> concepts) {
        this.concepts = concepts;
    }

    @Override
    public BaseItemEntity toIndexEntity() {
        // PLAIN produces a text entity and BASE64 a binary one; any other content type throws,
        // with the item type rather than the content type in the message.
        switch (getIndexedIshContent().getContentType()) {
            case PLAIN: {
                BaseIndexEntity indexEntity = new BaseIndexEntity();
                // The base fields and metadata fields go in first; the content fields, then the
                // plain-only fields such as URL, are layered on top.
                buildBaseEntity(indexEntity);
                setContentField(indexEntity);
                setRawContentField(indexEntity);
                indexEntity.setCreatedDate(getCreatedDate());
                indexEntity.setAuthor(getAuthor());
                indexEntity.setPublicationTitle(getPublicationTitle());
                indexEntity.setRawLanguageTitle(getRawLanguageTitle());
                indexEntity.setUrl(getUrl());
                return indexEntity;
            }
            case BASE64: {
                BaseBinaryEntity binaryEntity = new BaseBinaryEntity();
                buildBaseEntity(binaryEntity);
                setBinaryContentField(binaryEntity);
                return binaryEntity;
            }
            default: {
                throw new IllegalArgumentException("Unhandled type: " + type);
            }
        }

    }

    @Override
    public BaseItemEntity toIndexEntityForUpdateByQuery() {
        // Only PLAIN content can be turned into an update-by-query entity; BASE64 content throws
        // here. The URL is not copied on this path.
        switch (getIndexedIshContent().getContentType()) {
            case PLAIN: {
                BaseUpdateByQueryEntity indexEntity = new BaseUpdateByQueryEntity();
                buildBaseEntity(indexEntity);
                setContentField(indexEntity);
                setRawContentField(indexEntity);
                indexEntity.setCreatedDate(getCreatedDate());
                indexEntity.setAuthor(getAuthor());
                indexEntity.setPublicationTitle(getPublicationTitle());
                indexEntity.setRawLanguageTitle(getRawLanguageTitle());
                return indexEntity;
            }
            default: {
                throw new IllegalArgumentException("Unhandled type: " + type);
            }
        }

    }

    /**
     * Adds only properties whose name is not already a field on the entity and whose value is
     * non-null, so existing fields win. Unlike buildBaseEntity, concept-named keys are not
     * filtered out here.
     */
    @Override
    public void updateEntityWithPublicationMeta(BaseItemEntity entity) {
        getIshMeta().getProperties().entrySet().stream()
                .filter(entry -> !entity.getField(entry.getKey()).isPresent())
                .filter(entry -> entry.getValue() != null)
                .forEach(entry -> entity.addField(createIndexField(entry.getKey(), entry.getValue())));
    }

    private void buildBaseEntity(final BaseItemEntity entity) {
        entity.setId(getKey());
        entity.setLocale(getLocale());
        entity.setItemType(this.type);
        entity.setModifiedDate(getModifiedDate());
        entity.setMajorVersion(getMajorVersion());
        entity.setMinorVersion(getMinorVersion());
        entity.setPublicationId(getPublicationId());
        entity.setNamespace(getNamespace());
        // Properties whose key contains the CONCEPTS marker are skipped, because concepts reach
        // the entity through setConcepts below instead; null values are skipped too.
        getIshMeta().getProperties().entrySet().stream()
                .filter(entry->!entry.getKey().contains(IshModelConstants.CONCEPTS))
                .filter(entry -> entry.getValue() != null)
                .forEach(entry -> entity.addField(createIndexField(entry.getKey(), entry.getValue())));
        entity.setConcepts(getConcepts());
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Matches on Locale.getLanguage(), which yields only the language part, so a zh_CN locale
     * gives "zh" and resolves to CHINESE_ZH, suffix chinese_simplified_prc. Region codes such as
     * "zh-cn" are never matched from here. A null locale or an unknown code gives GENERAL.
     */
    private IshModelConstants.LocaleMap findContentLanguage() {
        if (locale != null) {
            return IshModelConstants.LocaleMap.findByLanguageCode(locale.getLanguage());
        }
        return IshModelConstants.LocaleMap.GENERAL;
    }

    private void setContentField(final BaseIndexEntity indexEntity) {
        // The field suffix selects the language-specific content field; missing content becomes an
        // empty string.
        final ContentField contentField = new ContentField(findContentLanguage().getFieldSuffix(),
                indexedIshContent == null ? "" : indexedIshContent.toString());

        indexEntity.setContent(contentField);
    }

    private void setBinaryContentField(final BaseBinaryEntity binaryEntity) {
        final BinaryContentField contentField = new DefaultBinaryContentField(findContentLanguage().getFieldSuffix(),
                indexedIshContent == null ? "" : indexedIshContent.toString());

        binaryEntity.setContent(contentField);
    }

    /**
     * A byte[] is decoded as UTF-8, any other non-null value is cast to String, and null leaves
     * the entity's raw content unset.
     */
    private void setRawContentField(final BaseIndexEntity indexEntity) {
        final Object rawValue = getRawContent();
        if (rawValue != null && rawValue instanceof byte[]) {
            indexEntity.setRawContent(new String((byte[]) rawValue, Charset.forName("UTF-8")));
        } else if (rawValue != null) {
            indexEntity.setRawContent((String) rawValue);
        }
    }

    private IndexField createIndexField(String propKey, MetadataProperty propValue) {
        // INTEGER is only a placeholder; every branch below overwrites the field type.
        IndexField indexField = new IndexField(EntityFieldType.INTEGER);
        indexField.setFieldName(propKey);
        indexField.setIsDynamicFieldInIndex(true);
        Optional<MetadataPropertyType> schemaMetaProperty = getSchemaMetaForProperty(propKey);
        // With a schema entry, searchability and type follow the schema. Without one, a List value
        // becomes a multi-valued String array and everything else becomes a STRING.
        if (schemaMetaProperty.isPresent()) {
            final MetadataPropertyType ishMetadataPropertyType = schemaMetaProperty.get();
            indexField.setIsSearchable(ishMetadataPropertyType.isSearchable());
            indexField.setFieldType(getFieldType(propValue, ishMetadataPropertyType));
            // Array fields also need the multi-valued flag and an item class; that class is
            // derived from the schema's declared array item type.
            if (indexField.getFieldType().equals(EntityFieldType.ARRAY)) {
                indexField.setIsMultiValued(true);
                indexField.setListItemType(processArrayItemsClass(propValue, ishMetadataPropertyType.getArrayItemType()));
            }
        } else {
            if (propValue != null && propValue.getValue() != null && propValue.getValue() instanceof List) {
                indexField.setIsMultiValued(true);
                indexField.setFieldType(EntityFieldType.ARRAY);
                indexField.setListItemType(String.class);
            } else {
                indexField.setFieldType(EntityFieldType.STRING);
            }
        }
        // A null property leaves the field without a value but still typed, as STRING in the
        // fallback branch.
        if (propValue != null) {
            indexField.setValue(propValue.getValue());
        }
        return indexField;
    }

    private static EntityFieldType getFieldType(MetadataProperty propertyValue, final MetadataPropertyType propertyType) {
        return fromClass(propertyValue, propertyType.getType());
    }

    /**
     * For Number schemas the choice depends on the value's text: 3.5 becomes "3.5", which contains
     * a dot, so FLOAT; 42 gives LONG. A null inner value prints as "null", so it gives LONG.
     * LocalDateTime maps to DATE, List to ARRAY, and anything else to STRING.
     */
    private static EntityFieldType fromClass(MetadataProperty propertyValue, Class<?> clazz) {
        if (propertyValue == null) {
            return EntityFieldType.STRING;
        }
        if (Number.class.equals(clazz)) {
            if (String.valueOf(propertyValue.getValue()).contains(".")) {
                return EntityFieldType.FLOAT;
            }
            return EntityFieldType.LONG;
        } else if (LocalDateTime.class.equals(clazz)) {
            return EntityFieldType.DATE;
        } else if (List.class.equals(clazz)) {
            return EntityFieldType.ARRAY;
        }
        return EntityFieldType.STRING;
    }

    /**
     * The dot test runs on the whole value's toString, so a list value [1.5, 2] prints as "[1.5,
     * 2]" and yields Double for every item; [1, 2] yields Long. A null property or value gives
     * String.
     */
    private static Class processArrayItemsClass(MetadataProperty propertyValue, Class<?> clazz) {
        if (propertyValue == null || propertyValue.getValue() == null) {
            return String.class;
        }
        if (Number.class.equals(clazz)) {
            if (propertyValue.getValue().toString().contains(".")) {
                return Double.class;
            }
            return Long.class;
        } else if (LocalDateTime.class.equals(clazz)) {
            return LocalDateTime.class;
        } else {
            return String.class;
        }
    }

    /**
     * Routes a known common-field key to its setter, and unknown keys are ignored. VERSION fills
     * only the major version, and DOC-LANGUAGE is not handled here. A null value throws, because
     * toString is called on it.
     */
    public void setCommonFieldValue(Object value, final String field) {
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
        } else if (IshModelConstants.RAWLANGUAGETITLE_GENERATED_VALUE.equals(field)) {
            setRawLanguageTitle(value.toString());
        }
    }
}
