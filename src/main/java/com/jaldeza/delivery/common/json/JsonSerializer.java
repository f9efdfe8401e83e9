/*
 * Builds JSON text by plain concatenation. The wrap helpers add quotes, braces or brackets,
 * writeField joins a quoted key to a value that is already JSON with a colon, and the typed
 * writers format their value before calling it. For example, writeListValue("ids", ["a","b"])
 * gives "ids":["a","b"], while writeListValueWithNoQuotes("ids", ["1","2"]) gives "ids":[1,2].
 */
package com.jaldeza.delivery.common.json;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Writes JSON text piece by piece. Values are written as given: callers escape them beforehand.
 */
public final class JsonSerializer {

    private JsonSerializer() {
    }

    public static String wrapInQuotes(final String value) {
        // A null value becomes the word null inside quotes, because string concatenation prints
        // null.
        return "\"" + value + "\"";
    }

    public static String wrapInCurly(final String members) {
        return "{" + members + "}";
    }

    public static String wrapInBrackets(final String items) {
        return "[" + items + "]";
    }

    /**
     * Joins JSON members or array items with commas.
     */
    public static Collector<CharSequence, ?, String> concat() {
        // An empty stream joins to an empty string, so wrapInBrackets around it gives [].
        return Collectors.joining(",");
    }

    /**
     * Writes a member whose value is already JSON.
     */
    public static String writeField(final String key, final String json) {
        return wrapInQuotes(key) + ":" + json;
    }

    public static String writeField(final String key, final String value, final Function<String, String> wrapper) {
        // The wrapper runs first, so with JsonSerializer::wrapInCurly and "a":1 the member reads
        // "key":{"a":1}.
        return writeField(key, wrapper.apply(value));
    }

    public static String writeSimpleValue(final String key, final String value) {
        return writeField(key, wrapInQuotes(value));
    }

    public static String writeNumericValue(final String key, final Number value) {
        // A null Number is written as the bare JSON literal null.
        return writeField(key, String.valueOf(value));
    }

    public static String writeBooleanValue(final String key, final boolean value) {
        return writeField(key, String.valueOf(value));
    }

    public static String writeListValue(final String key, final List<String> values) {
        return writeField(key, wrapInBrackets(values.stream().map(JsonSerializer::wrapInQuotes).collect(concat())));
    }

    public static String writeListValueWithNoQuotes(final String key, final List<String> values) {
        // Items are joined as they are, so each must already be JSON, such as a number, a boolean
        // or an object.
        return writeField(key, wrapInBrackets(String.join(",", values)));
    }
}
