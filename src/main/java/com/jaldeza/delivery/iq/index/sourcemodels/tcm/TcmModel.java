/*
 * Holds one TCM item's raw metadata and content, plus the properties that callers fill in through
 * the setters, and turns it into an index entity. Callers must set the indexed content before
 * calling toIndexEntity or toIndexEntityForUpdateByQuery. Both read its content type without a
 * null check to pick a plain, binary or update-by-query entity. Each builder copies the scalar
 * properties, adds one dynamic index field per metadata property through createIndexField, and
 * attaches the concepts. createIndexField consults the fields holder to decide whether a property
 * is searchable and which index type it gets.
 */
package com.jaldeza.delivery.iq.index.sourcemodels.tcm;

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
import com.jaldeza.delivery.iq.index.sourcemodels.ModelUtils;
import com.jaldeza.delivery.iq.index.sourcemodels.ish.IshModelConstants.LocaleMap;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;

import static com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants.FIELDS_DELIMITER;
import static com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants.MAJOR_VERSION;
import static com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants.MINOR_VERSION;
import static com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants.TCM_MODEL_DATE_PATTERN;

/**
 * Represents TCM entity
 */
public class TcmModel implements SourceModel<BaseItemEntity> {

    /**
     * Chooses the language suffix of the content field; when null, the general language entry is
     * used.
     */
    private Locale locale;
    private IndexedContent indexedTcmContent;
    /**
     * Its properties become dynamic index fields in every built entity.
     */
    private Meta tcmMeta = new Meta();
    private String rawMeta;
    /**
     * A String when built from text and a byte array when built from binary content; setRawContent
     * can only store a String.
     */
    private Object rawContent;
    private String key;
    private String modelName;
    private String type;
    private String title;
    private String url;
    private String schemaId;
    private String publicationTitle;
    private String location;
    private String binaryFileName;
    private String binaryContentType;
    private long binaryContentLength;
    private String createdDate;
    private String modifiedDate;
    private Integer publicationId;
    /**
     * The version defaults come from TcmModelConstants, major 1 and minor 0, until overwritten.
     */
    private String majorVersion = MAJOR_VERSION.get();
    private String minorVersion = MINOR_VERSION.get();
    /**
     * Defaults to tcm and is copied onto every built entity.
     */
    private String namespace = "tcm";
    private boolean updateByQuery;
    private TcmModel parentModel;
    /**
     * Starts empty, so no metadata property matches a schema field and createIndexField sets no
     * searchable flag until a populated holder is set.
     */
    private TcmModelFieldsHolder tcmModelFieldsHolder = new TcmModelFieldsHolder();
    // link concepts
    private LinkedHashMap<String, Set<String>> concepts = new LinkedHashMap<>();

    /**
     * Stamps the created and modified dates with the same current local date-time, formatted with
     * TCM_MODEL_DATE_PATTERN, so a model has dates even if the date setters are never called.
     */
    public TcmModel() {
        LocalDateTime currentDateTime = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TCM_MODEL_DATE_PATTERN.get());
        setCreatedDate(currentDateTime.format(formatter));
        setModifiedDate(currentDateTime.format(formatter));
    }

    /**
     * this() runs first so the dates are stamped; control characters are stripped before newlines,
     * and the cleaned text becomes the raw content.
     */
    public TcmModel(String rawMeta, String rawContent) {
        this();
        this.rawMeta = rawMeta;
        this.rawContent = ModelUtils.stripNewlines(ModelUtils.stripControlCharacters(rawContent));
    }

    /**
     * Binary content is stored unchanged as bytes; setRawContentField decodes it as UTF-8 only on
     * the plain path.
     */
    public TcmModel(String rawMeta, byte[] rawBinaryContent) {
        this();
        this.rawMeta = rawMeta;
        this.rawContent = rawBinaryContent;
    }

    public Meta getTcmMeta() {
        return tcmMeta;
    }

    public String getPublicationTitle() {
        return publicationTitle;
    }

    public void setPublicationTitle(String publicationTitle) {
        this.publicationTitle = publicationTitle;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public Integer getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(Integer publicationId) {
        this.publicationId = publicationId;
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

    public IndexedContent getIndexedTcmContent() {
        return indexedTcmContent;
    }

    public void setIndexedTcmContent(IndexedContent indexedTcmContent) {
        this.indexedTcmContent = indexedTcmContent;
    }

    public void setTcmMeta(Meta tcmMeta) {
        this.tcmMeta = tcmMeta;
    }

    public String getRawMeta() {
        return rawMeta;
    }

    public void setRawMeta(String rawMeta) {
        this.rawMeta = rawMeta;
    }

    public Object getRawContent() {
        return rawContent;
    }

    /**
     * Accepts only a String, so it replaces a byte array given to the binary constructor.
     */
    public void setRawContent(String rawContent) {
        this.rawContent = rawContent;
    }

    public boolean isUpdateByQuery() {
        return updateByQuery;
    }

    public void setUpdateByQuery(boolean updateByQuery) {
        this.updateByQuery = updateByQuery;
    }

    public TcmModel getParentModel() {
        return parentModel;
    }

    public void setParentModel(TcmModel parentModel) {
        this.parentModel = parentModel;
    }


    public void setTcmModelFieldsHolder(TcmModelFieldsHolder tcmModelFieldsHolder) {
        this.tcmModelFieldsHolder = tcmModelFieldsHolder;
    }

    public TcmModelFieldsHolder getTcmModelFieldsHolder() {
        return tcmModelFieldsHolder;
    }

    public String getBinaryFileName() {
        return binaryFileName;
    }

    public void setBinaryFileName(String binaryFileName) {
        this.binaryFileName = binaryFileName;
    }

    public String getBinaryContentType() {
        return binaryContentType;
    }

    public void setBinaryContentType(String binaryContentType) {
        this.binaryContentType = binaryContentType;
    }

    public long getBinaryContentLength() {
        return binaryContentLength;
    }

    public void setBinaryContentLength(long binaryContentLength) {
        this.binaryContentLength = binaryContentLength;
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

    public LinkedHashMap<String, Set<String>> getConcepts() {
        return concepts;
    }

    public void setConcepts(LinkedHashMap<String, Set<String>> concepts) {
        this.concepts = concepts;
    }

    /**
     * PLAIN content yields a BaseIndexEntity carrying the language-suffixed content text and the
     * raw content. The created date is set here because that overload of buildBaseEntity leaves it
     * out. BASE64 yields a BaseBinaryEntity whose content field holds the indexed content text.
     * Any other content type throws IllegalArgumentException.
     */
    @Override
    public BaseItemEntity toIndexEntity() {
        switch (getIndexedTcmContent().getContentType()) {
            case PLAIN: {
                BaseIndexEntity indexEntity = new BaseIndexEntity();
                buildBaseEntity(indexEntity);
                setContentField(indexEntity);
                setRawContentField(indexEntity);
                indexEntity.setCreatedDate(getCreatedDate());
                indexEntity.setItemType(getType());
                return indexEntity;
            }
            case BASE64: {
                BaseBinaryEntity binaryEntity = new BaseBinaryEntity();
                buildBaseEntity(binaryEntity);
                setBinaryContentField(binaryEntity);
                return binaryEntity;
            }
            default:
                throw new IllegalArgumentException("Unhandled type: " + type);
        }
    }

    /**
     * Same as the plain branch of toIndexEntity but on a BaseUpdateByQueryEntity, with the title
     * set again after building; only PLAIN content is supported, and others throw
     * IllegalArgumentException.
     */
    @Override
    public BaseItemEntity toIndexEntityForUpdateByQuery() {
        switch (getIndexedTcmContent().getContentType()) {
            case PLAIN: {
                BaseUpdateByQueryEntity indexEntity = new BaseUpdateByQueryEntity();
                buildBaseEntity(indexEntity);
                setContentField(indexEntity);
                setRawContentField(indexEntity);
                indexEntity.setCreatedDate(getCreatedDate());
                indexEntity.setItemType(getType());
                indexEntity.setRawLanguageTitle(title);
                return indexEntity;
            }
            default:
                throw new IllegalArgumentException("Unhandled type: " + type);
        }
    }

    /**
     * Adds only metadata properties whose key is not already a field of the entity, so existing
     * fields win; for example, with an entity holding author and metadata holding author and
     * keywords, only keywords is added.
     */
    @Override
    public void updateEntityWithPublicationMeta(BaseItemEntity entity) {
        this.getTcmMeta().getProperties()
                .entrySet()
                .stream()
                .filter(entry -> !entity.getField(entry.getKey()).isPresent())
                .forEach(entry -> entity.addField(createIndexField(entry.getKey(), entry.getValue())));
    }


    /**
     * Copies this model's properties onto an index entity, adds one index field per metadata
     * property, and sets the concepts; it sets no created date, so both callers set it afterwards.
     */
    private void buildBaseEntity(BaseIndexEntity entity) {
        entity.setId(getKey());
        entity.setLocale(getLocale());
        entity.setItemType(type);
        entity.setModifiedDate(getModifiedDate());
        entity.setMajorVersion(getMajorVersion());
        entity.setMinorVersion(getMinorVersion());
        entity.setPublicationId(getPublicationId());
        entity.setPublicationTitle(getPublicationTitle());
        entity.setNamespace(getNamespace());
        entity.setRawLanguageTitle(getTitle());
        entity.setUrl(getUrl());
        entity.setSchemaId(getSchemaId());
        entity.setLocation(getLocation());
        entity.setBinaryFileName(getBinaryFileName());
        entity.setBinaryContentLength(getBinaryContentLength());
        entity.setBinaryContentType(getBinaryContentType());
        getTcmMeta().getProperties().
                forEach((propKey, propValue) -> entity.addField(createIndexField(propKey, propValue)));
        entity.setConcepts(concepts);
    }

    /**
     * Binary counterpart of the overload above; unlike it, this one also sets the created date,
     * since toIndexEntity sets nothing further on binary entities.
     */
    private void buildBaseEntity(BaseBinaryEntity entity) {
        entity.setId(getKey());
        entity.setLocale(getLocale());
        entity.setItemType(type);
        entity.setCreatedDate(getCreatedDate());
        entity.setModifiedDate(getModifiedDate());
        entity.setMajorVersion(getMajorVersion());
        entity.setMinorVersion(getMinorVersion());
        entity.setPublicationId(getPublicationId());
        entity.setPublicationTitle(getPublicationTitle());
        entity.setNamespace(getNamespace());
        entity.setUrl(getUrl());
        entity.setSchemaId(getSchemaId());
        entity.setRawLanguageTitle(title);
        entity.setLocation(getLocation());
        entity.setBinaryFileName(getBinaryFileName());
        entity.setBinaryContentLength(getBinaryContentLength());
        entity.setBinaryContentType(getBinaryContentType());
        getTcmMeta().getProperties().
                forEach((propKey, propValue) -> entity.addField(createIndexField(propKey, propValue)));
        entity.setConcepts(concepts);
    }


    /**
     * Looks the locale's language code up in LocaleMap; a null locale gives LocaleMap.GENERAL.
     */
    private LocaleMap findContentLanguage() {
        if (locale != null) {
            return LocaleMap.findByLanguageCode(locale.getLanguage());
        }

        return LocaleMap.GENERAL;
    }

    /**
     * The field suffix comes from the content language, and the text comes from the indexed
     * content's toString, or an empty string when it is null.
     */
    private void setContentField(BaseIndexEntity indexEntity) {
        ContentField contentField = new ContentField(findContentLanguage().getFieldSuffix(),
                indexedTcmContent == null ? "" : indexedTcmContent.toString());
        indexEntity.setContent(contentField);
    }

    private void setBinaryContentField(BaseBinaryEntity binaryEntity) {
        BinaryContentField contentField = new DefaultBinaryContentField(findContentLanguage().getFieldSuffix(),
                indexedTcmContent == null ? "" : indexedTcmContent.toString());
        binaryEntity.setContent(contentField);
    }

    /**
     * Byte-array raw content is decoded as UTF-8, anything else non-null is cast to String, and
     * null leaves the raw content unset.
     */
    private void setRawContentField(BaseIndexEntity indexEntity) {
        Object content = getRawContent();
        if (content != null && content instanceof byte[]) {
            indexEntity.setRawContent(new String((byte[]) content, StandardCharsets.UTF_8));
        } else if (content != null) {
            indexEntity.setRawContent((String) content);
        }
    }


    /**
     * Builds one dynamic index field named by the property key. The INTEGER given to the
     * constructor is always overwritten, since both branches set the field type from the
     * property's Java class.
     */
    private IndexField createIndexField(String propKey, MetadataProperty propValue) {
        IndexField indexField = new IndexField(EntityFieldType.INTEGER);
        indexField.setFieldName(propKey);
        indexField.setIsDynamicFieldInIndex(true);
        EntityFieldType propValueType = getDeserializedType(propValue);

        // Multi-valued is set only when the declared type is exactly List, the same case in which
        // the Java-class type is ARRAY.
        if (propValue.getType().equals(List.class)) {
            indexField.setIsMultiValued(Boolean.TRUE);
        }

        // nested fields are flattened into keys joined with the fields delimiter
        if ((propValue.getValue()) instanceof HashMap) {
            // Each nested entry becomes a child field built recursively; for example, key address
            // with nested city holding two values gives two children named address+city, kept as
            // this field's list value.
            indexField.setListItemType(IndexField.class);
            HashMap<String, List<MetadataProperty>> nestedFields = (HashMap<String, List<MetadataProperty>>) propValue.getValue();
            List<IndexField> resultNestedList = new ArrayList<>();
            for (Map.Entry<String, List<MetadataProperty>> entry : nestedFields.entrySet()) {
                String nestedKey = propKey + FIELDS_DELIMITER.get() + entry.getKey();
                for (MetadataProperty value : entry.getValue()) {
                    resultNestedList.add(createIndexField(nestedKey, value));
                }
            }
            indexField.setValue(resultNestedList);
            // The parent's type comes from the property's declared class, independent of the
            // children's types.
            indexField.setFieldType(propValueType);
        } else {
            // Looks the key up by exact, case-sensitive name, first among metadata fields and then
            // among storage fields; if several fields in a set share a name, which one is found
            // depends on set iteration.
            Optional<TcmModelField> fieldFromHolder = tcmModelFieldsHolder.getMetadataFields().stream().filter(f -> f.getName().equals(propKey)).findFirst();
            Optional<TcmModelField> storageFromHolder = tcmModelFieldsHolder.getMetadataStorageFields().stream().filter(f -> f.getName().equals(propKey)).findFirst();
            indexField.setFieldType(propValueType);
            // A metadata field match makes the field searchable, and a storage match makes it not
            // searchable. No match leaves the flag untouched and keeps the Java-class type. For
            // arrays, the schema type sets the list item type instead of the field type. A schema
            // type of list maps to ARRAY, which convertEntityFieldTypeToClass rejects with
            // NotImplementedException.
            if (fieldFromHolder.isPresent()) {
                indexField.setIsSearchable(true);
                if (propValueType != EntityFieldType.ARRAY) {
                    indexField.setFieldType(convertFieldType(fieldFromHolder.get().getType(), propValue.getValue()));
                } else {
                    indexField.setListItemType(convertEntityFieldTypeToClass(convertFieldType(fieldFromHolder.get().getType(), propValue.getValue())));
                }
            } else if (storageFromHolder.isPresent()) {
                indexField.setIsSearchable(false);
                if (propValueType != EntityFieldType.ARRAY) {
                    indexField.setFieldType(convertFieldType(storageFromHolder.get().getType(), propValue.getValue()));
                } else {
                    indexField.setListItemType(convertEntityFieldTypeToClass(convertFieldType(storageFromHolder.get().getType(), propValue.getValue())));
                }
            }
            // The raw property value is stored whatever type was chosen.
            indexField.setValue(propValue.getValue());
        }
        return indexField;
    }

    /**
     * Maps a schema field type to an index type. For number the value's text decides: 3.5 gives
     * FLOAT, 42 gives LONG, and a list value printed as [1.5, 2] gives FLOAT. A null value fails
     * on toString.
     */
    private EntityFieldType convertFieldType(TcmModelFieldType tcmModelFieldType, Object fieldValue) {
        switch (tcmModelFieldType) {
            case text:
                return EntityFieldType.STRING;
            case date:
                return EntityFieldType.DATE;
            case number:
                if (fieldValue.toString().contains(".")) {
                    return EntityFieldType.FLOAT;
                }
                return EntityFieldType.LONG;
            case list:
                return EntityFieldType.ARRAY;
            default:
                return EntityFieldType.STRING;
        }
    }

    /**
     * Gives the element class of an array field: integers map to Long, floating types to Float and
     * dates to LocalDateTime; ARRAY and any other type throw NotImplementedException.
     */
    private Class convertEntityFieldTypeToClass(EntityFieldType tcmModelFieldType) {
        switch (tcmModelFieldType) {
            case STRING:
                return String.class;
            case BOOLEAN:
                return Boolean.class;
            case INTEGER:
            case LONG:
                return Long.class;
            case DOUBLE:
            case FLOAT:
                return Float.class;
            case DATE:
                return LocalDateTime.class;
            default:
                throw new NotImplementedException("Unhandled metadata field type: " + tcmModelFieldType);
        }
    }

    /**
     * A null property or a null declared type defaults to STRING.
     */
    private static EntityFieldType getDeserializedType(MetadataProperty propValue) {
        if (propValue == null || propValue.getType() == null) {
            return EntityFieldType.STRING;
        }
        return fromClass((Class<?>) propValue.getType());
    }

    /**
     * Classes are compared exactly, so subclasses such as ArrayList or HashMap fall through to
     * STRING.
     */
    private static EntityFieldType fromClass(Class<?> clazz) {
        if (Integer.class.equals(clazz) || Long.class.equals(clazz)) {
            return EntityFieldType.LONG;
        }

        if (Float.class.equals(clazz) || Double.class.equals(clazz)) {
            return EntityFieldType.FLOAT;
        }

        if (LocalDateTime.class.equals(clazz)) {
            return EntityFieldType.DATE;
        }

        if (Boolean.class.equals(clazz)) {
            return EntityFieldType.BOOLEAN;
        }

        if (List.class.equals(clazz)) {
            return EntityFieldType.ARRAY;
        }

        return EntityFieldType.STRING;
    }

    /**
     * Includes the parent model's own toString, so it prints the whole parent chain; byte-array
     * raw content prints as an array reference, not text.
     */
    @Override
    public String toString() {
        return "TcmModel{" +
                "locale=" + locale +
                ", indexedTcmContent=" + indexedTcmContent +
                ", tcmMeta=" + tcmMeta +
                ", rawMeta='" + rawMeta + '\'' +
                ", rawContent=" + rawContent +
                ", key='" + key + '\'' +
                ", modelName='" + modelName + '\'' +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", schemaId='" + schemaId + '\'' +
                ", publicationTitle='" + publicationTitle + '\'' +
                ", location='" + location + '\'' +
                ", createdDate='" + createdDate + '\'' +
                ", modifiedDate='" + modifiedDate + '\'' +
                ", publicationId=" + publicationId +
                ", majorVersion='" + majorVersion + '\'' +
                ", minorVersion='" + minorVersion + '\'' +
                ", namespace='" + namespace + '\'' +
                ", updateByQuery=" + updateByQuery +
                ", parentModel=" + parentModel +
                ", tcmModelFieldsHolder=" + tcmModelFieldsHolder +
                '}';
    }
}
