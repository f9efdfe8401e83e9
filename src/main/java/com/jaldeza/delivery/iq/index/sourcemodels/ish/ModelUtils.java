package com.jaldeza.delivery.iq.index.sourcemodels.ish;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Helper methods
 */
public class ModelUtils {

    private ModelUtils() {
        // Not to instantiate
    }

    /**
     * Sanitize input string of all non-printable characters
     *
     * @param str string to be sanitized
     * @return input string without control characters
     */
    public static String stripControlCharacters(String str) {
        if (null == str) {
            return null;
        }
        // \p{Cc} also covers tab, newline and carriage return, so "a\tb" becomes "ab".
        return str.replaceAll("\\p{Cc}", "");
    }

    /**
     * Strip of newlines and carriage returns from the provided string
     *
     * @param str string to remove newlines for
     * @return input string without any newlines
     */
    public static String stripNewlines(String str) {
        if (null == str) {
            return null;
        }
        return str.replace("\n", "").replace("\r", "");
    }

    /**
     * Validate that the locale is valid
     *
     * @param locale to validate
     * @return true if locale is valid, otherwise false
     */
    public static boolean isValidLocale(Locale locale) {
        // A locale passes if the JVM lists it or its lowercased language is a LocaleMap code. new
        // Locale("xx") fails because lookup falls back to GENERAL, whose code is "general".
        return (null != locale &&
                (Arrays.asList(Locale.getAvailableLocales()).contains(locale) ||
                        Objects.equals(IshModelConstants.LocaleMap.findByLanguageCode(locale.getLanguage().toLowerCase()).getCode(),
                                locale.getLanguage().toLowerCase())));
    }

}
