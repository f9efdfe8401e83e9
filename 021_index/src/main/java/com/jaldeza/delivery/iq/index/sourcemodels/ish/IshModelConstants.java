/*
 * Holds the string constants shared by the Ish models and a table that maps language codes to the
 * suffixes of language-analyzed content fields. IshModel uses the table to name its content field,
 * and it uses the metadata keys to pull common values out of the property map.
 */
package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Static definitions centralized for using against varying models
 */
public class IshModelConstants {


    private IshModelConstants() {
        // Not to instantiate
    }

    /**
     * Each entry pairs a language code with a field suffix; several codes share one suffix, such
     * as the three Chinese entries and the three Norwegian ones.
     */
    public enum LocaleMap {

        ARABIC("ar", "arabic"),
        ARMENIAN("hy", "armenian"),
        BASQUE("eu", "basque"),
        BRAZILIAN("pt", "brazilian"),
        BULGARIAN("bg", "bulgarian"),
        CATALAN("ca", "catalan"),
        // all use cjk since this covers multiple
        CHINESE_ZH("zh", "cjk"),
        /**
         * Matched only when a caller passes this exact string, since lookup uses exact,
         * case-sensitive equality and Locale.getLanguage gives only the language part.
         */
        CHINESE_SIMPLIFIED("zh-Hans", "cjk"),
        CHINESE_TRADITIONAL("zh-Hant", "cjk"),
        CZECH("cs", "czech"),
        DANISH("da", "danish"),
        DUTCH("nl", "dutch"),
        ENGLISH("en", "english"),
        FINNISH("fi", "finnish"),
        FRENCH("fr", "french"),
        GALICIAN("gl", "galician"),
        GERMAN("de", "german"),
        GREEK("el", "greek"),
        HINDI("hi", "hindi"),
        HUNGARIAN("hu", "hungarian"),
        INDONESIAN("id", "indonesian"),
        INDONESIAN_IN("in", "indonesian"),
        IRISH("ga", "irish"),
        ITALIAN("it", "italian"),
        JAPANESE("jp", "cjk"),
        JAPANESE_JA("ja", "cjk"),
        KOREAN("ko", "cjk"),

        LATVIAN("lv", "latvian"),
        LITHUANIAN("lt", "lithuanian"),

        NORWEGIAN_NO("no", "norwegian"),
        NORWEGIAN_BOKMAL("nb", "norwegian"),
        NORWEGIAN_NYNORSK("nn", "norwegian"),

        PERSIAN("fa", "persian"),
        PORTUGUESE("pt", "portuguese"),
        ROMANIAN("ro", "romanian"),
        RUSSIAN("ru", "russian"),
        SORANI("ku", "sorani"),
        SPANISH("es", "spanish"),
        SWEDISH("sv", "swedish"),
        TURKISH("tr", "turkish"),
        THAI("th", "thai"),

        // General is used for every language not configured/supported
        GENERAL("general", "general");

        private String code;
        private String fieldSuffix;

        LocaleMap(String code, String fieldSuffix) {
            this.code = code;
            this.fieldSuffix = fieldSuffix;
        }


        public String getCode() {
            return code;
        }

        public String getFieldSuffix() {
            return fieldSuffix;
        }


        /**
         * Scans in declaration order and returns the first exact match, so "pt" gives BRAZILIAN
         * rather than PORTUGUESE; null and unknown codes give GENERAL.
         */
        public static LocaleMap findByLanguageCode(String code) {

            for (LocaleMap l : LocaleMap.values()) {
                if (Objects.equals(l.getCode(), code)) {
                    return l;
                }
            }
            return GENERAL;
        }

        /**
         * The first match also wins here, so "cjk" gives CHINESE_ZH and "norwegian" gives
         * NORWEGIAN_NO; unknown suffixes give GENERAL.
         */
        public static LocaleMap findByFieldSuffix(String fieldSuffix) {

            for (LocaleMap l : LocaleMap.values()) {
                if (Objects.equals(l.getFieldSuffix(), fieldSuffix)) {
                    return l;
                }
            }
            return GENERAL;
        }
    }

    /**
     * Set as the entity name on every entity IshModel builds.
     */
    public static final String DEFAULT_ENTITY_NAME = "udp-content-default";

    public static final String ISH_CONTENT_FIELD_NAME = "content";
    public static final String ISH_RAW_CONTENT_FIELD_NAME = "rawcontent";

    /**
     * Default pattern for date
     */
    public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZZ";

    /**
     * Property names compared in IshModel.setCommonFieldValue; VERSION_VALUE fills only the major
     * version.
     */
    public static final String CREATED_ON_LNG_VALUE = "CREATED-ON.lng.value";
    public static final String MODIFIED_ON_LNG_VALUE = "MODIFIED-ON.lng.value";
    public static final String FAUTHOR_LNG_VALUE = "FAUTHOR.lng.value";
    public static final String VERSION_VALUE = "VERSION.version.value";
    public static final String PUBLICATIONTITLE_GENERATED_VALUE = "publicationtitle.generated.value";

    /**
     * Metadata fields handled by IshModel#setCommonFieldValue.
     */
    public static final List<String> COMMON_FIELDS = Arrays.asList(
            CREATED_ON_LNG_VALUE,
            MODIFIED_ON_LNG_VALUE,
            FAUTHOR_LNG_VALUE,
            VERSION_VALUE,
            PUBLICATIONTITLE_GENERATED_VALUE

    );


}
