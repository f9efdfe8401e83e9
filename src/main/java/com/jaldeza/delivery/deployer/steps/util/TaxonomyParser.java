/*
 * Decodes a taxonomy ECL URI into its concept text. It matches the URI against a fixed shape and
 * extracts the concept part. It then replaces each "!XY;" escape with the character whose hex code
 * is XY.
 */
package com.jaldeza.delivery.deployer.steps.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaxonomyParser {
    private static final String ECL_URI_NULL = "ecl:null";
    /**
     * The pattern matches "ecl:", then digits, then "-pparty-", then the captured concept, then
     * "-Concept-data".
     */
    private static final String ECL_URI_PATTERN_REGEX = "ecl:\\d++-pparty-(.+)-Concept-data";

    private TaxonomyParser() {

    }

    private static final Pattern ECL_URI_PATTERN = Pattern.compile(ECL_URI_PATTERN_REGEX);

    /**
     * The pattern matches two code characters: the first is 0-7 and the second is 0-9 or A-Z. A
     * second character above F makes Integer.valueOf throw NumberFormatException.
     */
    private static final String ENCODED_CHAR_REGEX = "!([0-7][0-9A-Z]);";
    private static final Pattern ENCODED_CHAR_PATTERN = Pattern.compile(ENCODED_CHAR_REGEX);
    private static final int HEX = 16;

    public static String decodeECLUri(final String eclUri) {
        // The literal "ecl:null" is treated the same as a null input.
        if (eclUri == null || eclUri.equals(ECL_URI_NULL)) {
            return null;
        }

        Matcher eclUriMatcher = ECL_URI_PATTERN.matcher(eclUri);
        // find is used rather than matches, so the pattern may sit anywhere inside the string.
        if (eclUriMatcher.find()) {
            String conceptUri = eclUriMatcher.group(1);

            Matcher encodedCharMatcher = ENCODED_CHAR_PATTERN.matcher(conceptUri);
            StringBuffer sb = new StringBuffer();

            // For example, "ecl:5-pparty-a!20;b-Concept-data" captures "a!20;b". Hex 20 is 32, a
            // space, so the result is "a b".
            while (encodedCharMatcher.find()) {
                String hexCharValue = encodedCharMatcher.group(1);
                int n = Integer.valueOf(hexCharValue, HEX);
                // quoteReplacement keeps a decoded "$" or "\" from being read as a group
                // reference.
                encodedCharMatcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) n)));
            }
            encodedCharMatcher.appendTail(sb);
            return sb.toString();
        } else {
            throw new IllegalArgumentException("Provided ECL URI has wrong format: " + eclUri);
        }
    }
}
