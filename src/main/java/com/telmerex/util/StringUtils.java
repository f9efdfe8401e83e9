package com.telmerex.util;

import java.io.File;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for common String operations.
 */
public final class StringUtils {
    private static final Logger LOG = LoggerFactory.getLogger(StringUtils.class);
    private static final String FILE_SEPARATOR = File.separator;
    /**
     * Holds the file separator, not the path list separator.
     */
    @Deprecated
    public static final String PATH_SEPARATOR = StringUtils.FILE_SEPARATOR;
    /**
     * String constant for newline character, according to the system where the
     * Jar is running.
     */
    public static final String NEWLINE_CHARACTER = System.getProperty("line.separator");

    private StringUtils() {
    }

    /**
     * Verifies whether the subpath exists as a subdirectory of path, using
     * 'separator' as the path separator for an operating system<br>
     * <br>
     * The distinction between upper and lower case letters is not taken
     * into account.
     *
     * @param basePath    The parent path which is used for comparison
     * @param comparePath The path which is to be compared
     * @param separator   the character which is to be used as a path separator
     * @return The number of subdirectories between path and subpath; returns 0
     * where subpath = path (full match) returns -1 where subpath does
     * not exist as a subdirectory of path
     *         <p>
     *         <b>Examples:</b><br>
     *         depthBelowCurrentPath("/a/b", "/a/B/c", "/") returns 1<br>
     *         depthBelowCurrentPath("a/b", "a/B/", "/") returns 0<br>
     *         depthBelowCurrentPath("/a/b", "/a/B/", "/") returns 0 <br>
     *         depthBelowCurrentPath("/a/b", "/b/b", "/") returns -1
     */
    public static int depthBelowCurrentPath(String basePath, String comparePath, String separator) {
        LOG.debug("Comparing basePath " + basePath + " to comparePath " + comparePath + " using separator " + separator);
        // Two empty paths are a full match; this check runs before separators are appended, since
        // appending would make both "/" anyway.
        if (basePath.equals("") && comparePath.equals("")) {
            return 0;
        }
        // Trailing separators are normalized so "/a/b" and "/a/b/" compare equal and the prefix
        // test matches whole segments: "/a/b/" is not a prefix of "/a/bc/".
        if (!basePath.endsWith(separator)) {
            basePath += separator;
        }

        if (!comparePath.endsWith(separator)) {
            comparePath += separator;
        }

        if (comparePath.length() < basePath.length()) {
            return -1;
        }

        if (comparePath.equalsIgnoreCase(basePath)) {
            return 0;
        }

        // Paths of equal length that differ ignoring case cannot be nested.
        if (comparePath.length() == basePath.length()) {
            return -1;
        }

        if (!basePath.equalsIgnoreCase(comparePath.substring(0, basePath.length()))) {
            return -1;
        }

        String remainingPath = comparePath.substring(basePath.length());
        // StringTokenizer skips empty tokens. Example: base "/a/b/" and compare "/a/B/c/" leave
        // "c/", giving 1; "c//d/" would give 2.
        StringTokenizer st = new StringTokenizer(remainingPath, separator);
        LOG.debug("There are " + st.countTokens() + " subdirectories in remainingPath " + remainingPath);
        return st.countTokens();
    }

    /**
     * Returns a string containing the input String with every instance of
     * matchString replaced with replacement.
     *
     * @return String
     */

    public static String replace(String someString, String matchString, String replacement) {
        StringBuilder newString = new StringBuilder();
        int currentIndex = 0;
        int matchLength = matchString.length();

        if (matchLength == 0) {
            return someString;
        }

        int startIndex = someString.indexOf(matchString);

        while (startIndex > -1) {
            newString.append(someString.substring(currentIndex, startIndex));
            newString.append(replacement);
            // The search resumes after the match, so matches never overlap and replacement text is
            // not rescanned: replace("aaa", "aa", "b") gives "ba".
            currentIndex = matchLength + startIndex;
            startIndex = someString.indexOf(matchString, currentIndex);
        }
        newString.append(someString.substring(currentIndex));
        return newString.toString();
    }

    /**
     * Returns a string containing the input String with every instance of
     * matchChar replaced with replacement.
     *
     * @return String
     */
    public static String replace(String someString, char matchChar, String replacement) {
        StringBuilder newString = new StringBuilder();
        for (int i = 0; i < someString.length(); i++) {
            if (someString.charAt(i) == matchChar) {
                newString.append(replacement);
            } else {
                newString.append(someString.charAt(i));
            }
        }
        return newString.toString();
    }

    /**
     * Joins the "host" part and the "path" part of a protocol, hostname and
     * path.<br>
     * handles the case where both parts end and begin with the forward-slash
     * character (/) or neither end nor begin with the forward-slash character
     * (/), making sure there is only one forward-slash.
     *
     * @return String data and path joined and ready.
     */
    public static String joinHostStringAndPath(String hostString, String path) {
        String result;
        // A null host is treated as "" without a trailing slash.
        boolean hostEndsInSlash = true;
        if (hostString != null) {
            if (!hostString.endsWith("/")) {
                hostEndsInSlash = false;
            }
        } else {
            hostEndsInSlash = false;
            hostString = "";
        }
        boolean pathStartsWithSlash = true;
        if (path != null) {
            if (!path.startsWith("/")) {
                pathStartsWithSlash = false;
            }
        } else {
            pathStartsWithSlash = false;
            path = "";
        }
        // When both sides have a slash, the path's leading one is dropped: "h/" and "/p" give
        // "h/p"; path "/" gives just "h/".
        if (hostEndsInSlash && pathStartsWithSlash) {
            if (path.length() > 1) {
                result = hostString + path.substring(1);
            } else {
                result = hostString;
            }
        } else if (!hostEndsInSlash && !pathStartsWithSlash) {
            // When neither side has a slash, one is inserted: "h" and "p" give "h/p"; two nulls
            // give "/".
            result = hostString + "/" + path;
        } else {
            // Exactly one side has a slash, so plain concatenation already leaves one.
            result = hostString + path;
        }

        return result;
    }

    public static String getFullURLString(String protocol, String domain, int port, String path) {

        int httpPort = 80;
        // Null is returned only when both domain and path are null.
        if (domain == null && path == null) {
            return null;
        }
        // silently correct improperly formated protocol strings
        if ("".equals(protocol)) {
            protocol = null;
        }
        boolean hasProtocol = (protocol != null);

        // so if there is no protocol specified, resolve it as http
        if (!hasProtocol && domain != null) {
            protocol = "http";
            hasProtocol = true;
        }

        boolean addPort = true;
        boolean isHTTP = true;
        if (hasProtocol) {
            if (!protocol.startsWith("http")) {
                isHTTP = false;

                // For "file" the port is never written.
                if ("file".equals(protocol)) {
                    addPort = false;

                    if (domain == null) {
                        // this is treated as a UNC path
                        // we need at least 2 forward slashes to make this final
                        // URL valid
                        path = modifyPathForNullFileDomain(path);
                    } else {
                        // this is treated as a full URL string, with the
                        // insertion of file:// at the beginning
                        if (!domain.startsWith("/")) {
                            domain = "/" + domain;
                        }
                    }
                }
            }
        }
        if (isHTTP && port == httpPort) {
            addPort = false;
        }
        StringBuilder builder = new StringBuilder();
        if (hasProtocol) {
            builder.append(protocol);
            builder.append("://");
        }

        if (domain != null) {
            builder.append(domain);
        }
        // The port is written only when a protocol is present.
        if (hasProtocol && addPort) {

            builder.append(":");
            builder.append(port);
        }
        return joinHostStringAndPath(builder.toString(), path);
    }

    private static String modifyPathForNullFileDomain(String path) {
        // path is non-null here because the caller has already returned when both domain and path
        // are null. "" and "/" become "//", and "a" becomes "//a".
        if (path.length() < 2) {
            if ("/".equals(path)) {
                path = "//";
            } else {
                path = "//" + path; // need at least 2 '/' in case of a UNC
                // path
            }
        }
        // "/x" becomes "//x" and "x" becomes "//x"; "//x" is left unchanged.
        if (!"//".equals(path.substring(0, 2))) {
            // need to have at least two '/' as the UNC prefix
            if (path.startsWith("/")) {
                path = "/" + path;
            } else {
                path = "//" + path;
            }
        }
        return path;
    }

    /**
     * method joins filesystem paths ('/' is the system path separator in this
     * system; slash is the url separator used in the URL, no matter the
     * separator that is used on the remote file system)
     */
    public static String joinMetaPaths(String dataPath, String metaPath, String urlPath) {
        StringBuilder fullPath = new StringBuilder();

        fullPath.append(dataPath);

        if (dataPath == null || !dataPath.endsWith(FILE_SEPARATOR)) {
            fullPath.append(FILE_SEPARATOR);
        }
        fullPath.append(metaPath);

        // A leading "/" counts as a separator even when FILE_SEPARATOR is "\\". On "/" systems,
        // ("d", "m", "x") gives "d/m/x".
        if (urlPath == null || !(urlPath.startsWith(FILE_SEPARATOR) || urlPath.startsWith("/"))) {
            fullPath.append(FILE_SEPARATOR);
        }
        fullPath.append(urlPath);

        return fullPath.toString();
    }

    /**
     * Normalize for when a NULL string is received to return a non-null value
     *
     * @return String
     */
    public static String normalizeString(String string) {
        if (string == null) {
            return "";
        }
        // Only non-null input is trimmed.
        return string.trim();
    }

    /**
     * Check for empty string
     *
     * @param str {@link String}
     * @return true if empty string
     */
    @Deprecated
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    @Deprecated
    public static boolean isNotEmpty(String... strings) {
        // A null array gives false, but calling with no arguments gives true.
        if (strings == null) {
            return false;
        }
        for (String string : strings) {
            if (isEmpty(string)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Helper method that compares two strings. Supports strings which may be null.
     *
     * @param str1 - first string to be compared
     * @param str2 - second string to be compared
     * @return true if the objects are the same object or they are equal.
     */
    public static boolean stringEquals(final String str1, final String str2) {
        // Two nulls are equal.
        return Objects.isNull(str1) ? Objects.isNull(str2) : str1.equals(str2);
    }

    /**
     * Method that compares two strings. Supports strings which may be null.
     * Ignores case consideration.
     *
     * @param str1 First string to be compared
     * @param str2 Second string to be compared
     * @return true if the objects are the same object or they are equal,
     * otherwise returns false
     */
    public static boolean stringEqualsIgnoreCase(final String str1,
                                                 final String str2) {
        return Objects.isNull(str1) ? Objects.isNull(str2) : str1.equalsIgnoreCase(str2);
    }

    /**
     * Trims the given string, returning null if the string is null or empty.
     *
     * @return A trimmed string, null if the given one was null or empty
     */
    public static String trimIfNotNull(final String string) {
        // The emptiness test runs before trimming, so whitespace-only input returns "" rather than
        // null.
        if (isNotEmpty(string)) {
            return string.trim();
        }
        return null;
    }

    /**
     * Method used to check if a string is found in an array of strings
     *
     * @param array         a string array
     * @param contains      string to be searched in the array
     * @param caseSensitive States if the search should ignore case differences
     * @return true if the string is found in the array, false otherwise
     */
    public static boolean stringArrayContains(final String[] array, final String contains, boolean caseSensitive) {
        // Array items must be non-null; a null value to search for matches nothing.
        for (final String arrayItem : array) {
            if (arrayItem.equals(contains)
                    || (!caseSensitive && arrayItem.equalsIgnoreCase(contains))) {
                return true;
            }
        }
        return false;
    }


    public static String safeSubstring(String source, int beginIndex) throws ParseException {
        return safeSubstring(source, beginIndex, source.length());
    }

    public static String safeSubstring(String source, int beginIndex, int endIndex) throws ParseException {
        // Invalid indices surface as ParseException at offset 0 instead of
        // StringIndexOutOfBoundsException.
        if (source == null || beginIndex < 0 || endIndex > source.length() || beginIndex > endIndex) {
            throw new ParseException("Internal exception while processing content!", 0);
        }
        return source.substring(beginIndex, endIndex);
    }

    /**
     * Get a string and remove the character at postion "pos" from it.
     * @param s    - source string
     * @param pos  - postion if the character that will be removed( starts with 0)
     * @return  a new string without the character at postion "pos".
     */
    public static String removeCharAt(String s, int pos) {
        // pos must be in 0..length-1.
        return s.substring(0, pos) + s.substring(pos + 1);
    }

    /**
     * Removes quotation from the string. If there is no such quotation, the
     * original text is returned.
     * @param s the text from which quotation will be removed.
     * @return the text without quotaion
     */
    public static String removeQuotations(String s) {
        if (s == null || isEmpty(s)) {
            return s;
        }

        // At most one quote is removed from each end. A lone "'" is empty after this step, which
        // is why the emptiness check follows.
        if (s.charAt(0) == '\'') {
            s = StringUtils.removeCharAt(s, 0);
        }

        if (!s.isEmpty() && s.charAt(s.length() - 1) == '\'') {
            s = StringUtils.removeCharAt(s, s.length() - 1);
        }

        return s;
    }

    /**
     * Add quotation to a string if not exist.
     * @param s    the text to add quotaion to.
     * @return tne text with quotation.
     */
    public static String addQuotations(String s) {
        if (s == null || isEmpty(s)) {
            return s;
        }

        // "ab" becomes "'ab'". A lone "'" counts as quoted at both ends and is returned unchanged.
        if (s.charAt(0) != '\'') {
            s = "'" + s;
        }

        if (s.charAt(s.length() - 1) != '\'') {
            s = s + "'";
        }

        return s;
    }

    /**
     * Method used to convert a String to a Long.
     *
     * @param s - the String object to convert
     * @return Converted Long object.
     */
    public static Long parseLong(String s) {
        // One trailing L or l is stripped, so "42L" gives 42. Other text throws
        // NumberFormatException.
        if (s.endsWith("L") || s.endsWith("l")) {
            s = s.substring(0, s.length() - 1);
        }
        return Long.parseLong(s);
    }

    /**
     * Splits input string into tokens separated by the delimiter.
     *
     * @param input joined object names.
     * @param delimiter delimiter regular expression
     * @return a set of object names.
     */
    public static Set<String> splitString(final String input, final String delimiter) {
        // The delimiter is a regular expression, so "." or "|" must be escaped. Duplicates
        // collapse and order is lost. Inner empty tokens stay as "": "a, ,b" gives {"a", "", "b"}.
        return isEmpty(input) ? new HashSet<>() : Stream.of(input.split(delimiter)).map(String::trim)
                .collect(Collectors.toSet());
    }
}
