package com.jaldeza.delivery.iq.index.sourcemodels.tcm;

import java.util.Arrays;
import java.util.Optional;

/**
 * TCM Model JSON field
 */
public enum TcmJsonFields {

    SCHEMA("schema"),
    EMPTY("empty"),
    ID("id"),
    VERSION("version"),
    REVISION("revision"),
    CREATION_DATE("creationdate"),
    REVISION_DATE("revisiondate"),
    VERSION_INFO("versioninfo"),
    /**
     * The leading "$" is part of the field text and must be present for fromText to match.
     */
    TYPE("$type"),
    LOCALE("locale"),
    TITLE("title"),
    URL("url"),
    METADATAFIELDS("metadatafields"),
    FIELDS("fields"),
    EMBEDDEDSCHEMA("embeddedschema"),
    EMBEDDEDFIELDDEFINITION("embeddedFieldDefinition"),
    FIELDDEFINITIONTYPE("fieldDefinitionType"),
    EMBEDDEDREGION("embeddedregion"),
    VALUES("$values"),
    IS_INDEXABLE("isindexable"),
    NAME("name"),
    METADATA("metadata"),
    CONTENT("content"),
    PUBLICATION_TITLE("publicationTitle"),
    LOCATION("location"),
    COMPONENTS("components"),
    PAGES("pages"),
    COMPONENT("component"),
    FRAGMENTS("fragments"),
    REGIONS("regions"),
    RELATIVES("relatives"),
    SCHEMAID("schemaId"),
    COMPONENTLINK("componentlink"),
    INTERNALLINK("internallink"),
    KEYWORDLINK("keywordlink"),
    MULTIMEDIACOMPONENTLINK("multimedialink"),
    CONCEPTS("concepts");

    private String field;

    TcmJsonFields(String field) {
        this.field = field;
    }

    public String get() {
        return this.field;
    }

    /**
     * Obtain TcmJsonFields type from the provided text
     *
     * @param field
     * @return Obtained TcmJsonFields
     */
    public static Optional<TcmJsonFields> fromText(String field) {
        // Matching ignores case, so "CreationDate" yields CREATION_DATE. Unknown text or null
        // yields an empty Optional, because equalsIgnoreCase(null) is false.
        return Arrays
                .stream(TcmJsonFields.values())
                .filter(f -> f.field.equalsIgnoreCase(field))
                .findFirst();
    }

    /**
     * In TCM Json arrays have to be handled differently depending on their type so in order to identify arrays
     * the enum below is introduced
     */
    public static enum ArrayType {
        LINKS_ARRAY("Link[]"),
        FIELDS_ARRAY("Fields[]"),
        STRINGS_ARRAY("String[]");

        private String type;

        ArrayType(String type) {
            this.type = type;
        }

        public String get() {
            return this.type;
        }

        /**
         * Obtain ArrayType from the provided text
         *
         * @param field
         * @return Obtained ArrayType
         */
        public static Optional<ArrayType> fromText(String field) {
            // Same case-insensitive rule as TcmJsonFields.fromText. The brackets are part of the
            // text, so "link[]" matches LINKS_ARRAY but "link" matches nothing.
            return Arrays
                    .stream(ArrayType.values())
                    .filter(f -> f.type.equalsIgnoreCase(field))
                    .findFirst();
        }

    }
}
