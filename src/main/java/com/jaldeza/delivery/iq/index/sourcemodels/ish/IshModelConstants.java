/*
 * Holds field-name keys and a language table for the ISH source model. COMMON_FIELDS lists the six
 * keys that IshModel.setCommonFieldValue routes to setters. CONCEPTS is the substring that
 * IshModel.buildBaseEntity uses to keep concept properties out of ordinary fields. LocaleMap pairs
 * language codes with the suffixes that name language-specific content fields.
 */
package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class IshModelConstants {
    /**
     * Prevent this class from being instantiated.
     */
    private IshModelConstants() {

    }

    public static final String ISH_CONTENT_FIELD_NAME = "content";
    public static final String ISH_RAW_CONTENT_FIELD_NAME = "rawcontent";
    /**
     * Date-time down to seconds, followed by a numeric zone offset.
     */
    public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZZ";

    /*  Following is list of field that can be used in IndexField
        after extraction & transformation.
     */
    public static final String CREATED_ON_LNG_VALUE = "CREATED-ON.lng.value";
    public static final String MODIFIED_ON_LNG_VALUE = "MODIFIED-ON.lng.value";
    public static final String FAUTHOR_LNG_VALUE = "FAUTHOR.lng.value";
    public static final String VERSION_VALUE = "VERSION.version.value";
    public static final String DOC_LANGUAGE_LNG_VALUE = "DOC-LANGUAGE.lng.value";
    public static final String PUBLICATIONTITLE_GENERATED_VALUE = "publicationtitle.generated.value";
    public static final String RAWLANGUAGETITLE_GENERATED_VALUE = "rawlanguagetitle.generated.value";

    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException. DOC_LANGUAGE_LNG_VALUE is not in it.
     */
    public static final List<String> COMMON_FIELDS = Arrays.asList(CREATED_ON_LNG_VALUE
            , MODIFIED_ON_LNG_VALUE
            , FAUTHOR_LNG_VALUE
            , VERSION_VALUE
            , PUBLICATIONTITLE_GENERATED_VALUE
            , RAWLANGUAGETITLE_GENERATED_VALUE
    );
    /**
     * Matched with contains, not equals, so any property key containing this text counts as a
     * concept key.
     */
    public static final String CONCEPTS = "concepts+";
    @Deprecated
    public enum LocaleMap {
        ARABIC("ar","arabic"),
        ARMENIAN("hy", "armenian"),
        BASQUE("eu","basque"),
        BENGALI("bn","bengali"),
        /**
         * BRAZILIAN and PORTUGUESE share the code "pt"; findByLanguageCode returns the first in
         * declaration order, so "pt" gives BRAZILIAN, and PORTUGUESE is reachable only through
         * findByFieldSuffix("portuguese").
         */
        BRAZILIAN("pt","brazilian"),
        BULGARIAN("bg","bulgarian"),
        CATALAN("ca","catalan"),
        /**
         * Several constants share the suffix chinese_simplified_prc, and findByFieldSuffix returns
         * this one, the first of them.
         */
        CHINESE_ZH("zh","chinese_simplified_prc"),

        //Chinese countries
        //Simplified Chinese - Default chinese simplified
        CHINESE_ZH_CN("zh-cn","chinese_simplified_prc"),
        //Simplified Chinese advanced
        CHINESE_SIMPLIFIED("zh-Hans","chinese_simplified_prc"),
        //Traditional Chinese advanced
        CHINESE_TRADITIONAL("zh-Hant","chinese_traditional_tw"),
        //Simplified Chinese - Singapore
        CHINESE_SIMPLIFIED_SGP("zh-sg","chinese_simplified_sgp"),
        //Traditional Chinese
        CHINESE_TRADITIONAL_TW("zh-tw","chinese_traditional_tw"),
        //Traditional Chinese - Hong Kong
        CHINESE_TRADITIONAL_HK("zh-hk","chinese_traditional_hk"),
        //Traditional Chinese - Macau
        CHINESE_TRADITIONAL_MO("zh-mo","chinese_traditional_mo"),

        CZECH("cs","czech"),
        DANISH("da","danish"),
        DUTCH("nl","dutch"),
        ENGLISH("en","english"),
        FINNISH("fi","finnish"),
        FRENCH("fr","french"),
        GALICIAN("gl","galician"),
        GERMAN("de","german"),
        GREEK("el","greek"),
        HINDI("hi","hindi"),
        HUNGARIAN("hu","hungarian"),
        INDONESIAN("id","indonesian"),
        /**
         * "id" and "in" both map to indonesian; a lookup by suffix returns INDONESIAN.
         */
        INDONESIAN_IN("in","indonesian"),
        IRISH("ga","irish"),
        ITALIAN("it","italian"),
        JAPANESE("jp","japanese"),
        JAPANESE_JA("ja","japanese"),
        KOREAN("ko","korean"),
        LATVIAN("lv","latvian"),
        LITHUANIAN("lt", "lithuanian"),
        /**
         * Three codes share the suffix norwegian; a lookup by suffix returns NORWEGIAN_NO.
         */
        NORWEGIAN_NO("no", "norwegian"),
        NORWEGIAN_BOKMAL("nb", "norwegian"),
        NORWEGIAN_NYNORSK("nn", "norwegian"),
        PERSIAN("fa","persian"),
        PORTUGUESE("pt","portuguese"),
        ROMANIAN("ro", "romanian"),
        RUSSIAN("ru","russian"),
        SORANI("ku","sorani"),
        SPANISH("es", "spanish"),
        SWEDISH("sv", "swedish"),
        TURKISH("tr","turkish"),
        THAI("th", "thai"),
        /**
         * Fallback for both lookups; it is also returned directly for the code or suffix
         * "general".
         */
        GENERAL("general", "general");

        private String code;
        private String fieldSuffix;

        LocaleMap(final String languageCode, final String fieldMapping) {
            this.code = languageCode;
            this.fieldSuffix = fieldMapping;
        }

        public String getCode() {
            return this.code;
        }

        public String getFieldSuffix() {
            return this.fieldSuffix;
        }

        /**
         * A linear scan in declaration order with an exact, case-sensitive match, so "ZH" or null
         * falls through to GENERAL; for shared codes the earliest constant wins.
         */
        public static LocaleMap findByLanguageCode(final String languageCode) {
            for (LocaleMap locale : LocaleMap.values()) {
                if (Objects.equals(locale.getCode(), languageCode)) {
                    return locale;
                }
            }
            return LocaleMap.GENERAL;
        }

        /**
         * Same scan on the suffix; for a shared suffix the first declared constant wins, and no
         * match gives GENERAL.
         */
        public static LocaleMap findByFieldSuffix(final String fieldSuffix) {
            for (LocaleMap locale : LocaleMap.values()) {
                if (Objects.equals(locale.getFieldSuffix(), fieldSuffix)) {
                    return locale;
                }
            }
            return LocaleMap.GENERAL;
        }
    }
}
