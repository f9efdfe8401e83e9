package com.jaldeza.delivery.iq.index.sourcemodels;

import com.jaldeza.delivery.iq.index.sourcemodels.ish.IshModelConstants;
import com.jaldeza.delivery.security.LoggerFactory;
import com.jaldeza.delivery.security.uri.SecureUriProcessingUtil;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;

public class ModelUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ModelUtils.class);

    /**
     * Private constructor to prevent instantiation
     */
    private ModelUtils() {
        // do nothing
    }

    /**
     * Clean string from all control characters
     *
     * @param input - input string
     * @return cleaned string
     */
    public static String stripControlCharacters(String input) {
        if (null == input)
            return null;
        // \p{Cc} matches the C0 and C1 control characters, including tab, CR and LF.
        return input.replaceAll("\\p{Cc}", "");
    }

    /**
     * Clean string from newlines
     *
     * @param input - input string
     * @return cleaned string
     */
    public static String stripNewlines(String input) {
        if (null == input)
            return null;
        // Only LF and CR are removed. Other line separators, such as U+2028, remain.
        return input.replace("\n", "").replace("\r", "");
    }

    /**
     * Function that returns true if the available locales contain the provided locale or its language code matches a defined locale.
     *
     * @param locale - input value to be checked
     * @return true if the provided value is valid
     */
    public static boolean isValidLocale(Locale locale) {
        if (locale == null) {
            return false;
        }

        IshModelConstants.LocaleMap languageCode = IshModelConstants.LocaleMap.findByLanguageCode(locale.getLanguage().toLowerCase());
        // Accepts a locale that exactly matches one of the JVM's available locales, or one whose
        // lower-cased language code matches a LocaleMap entry.
        return Arrays.asList(Locale.getAvailableLocales()).contains(locale) || Objects.equals(languageCode.getCode(), locale.getLanguage().toLowerCase());

    }

    /**
     * Checks that the string forms a URL and contains neither encoded characters nor spaces.
     */
    public static boolean isValid(String urlString) {
        // A null argument throws NullPointerException instead of returning false.
        Objects.requireNonNull(urlString);


        try {
            // The URL is built only so that malformed input throws. The exception is caught below,
            // and the method returns false.
            SecureUriProcessingUtil.createUri(urlString).toURL();

            // Rejects input that decoding would change, and any literal space. For example,
            // "a%20b" decodes to "a b", and "a+b" decodes to "a b" as well, so both return false.
            if (!URLDecoder.decode(urlString).equals(urlString)
                    ||
                    urlString.contains(" ")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOG.warn("URL cannot be constructed from '{}'", urlString, e);
            return false;
        }

    }

}
