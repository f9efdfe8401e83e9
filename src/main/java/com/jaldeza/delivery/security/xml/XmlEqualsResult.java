/*
 * Normalizes whitespace in two XML strings and records whether the normalized forms are equal,
 * computed once in the constructor.
 */
package com.jaldeza.delivery.security.xml;

import java.util.regex.Pattern;

/**
 * Result from an equals match of two xml strings.
 */
public class XmlEqualsResult {

    private final boolean equals;

    private final String expected;
    private final String actual;

    public XmlEqualsResult(String expected, String actual) {
        this.expected = strip(expected);
        this.actual = strip(actual);
        equals = this.expected.equals(this.actual);
    }

    public boolean isEquals() {
        return equals;
    }

    public String getExpected() {
        return expected;
    }

    public String getActual() {
        return actual;
    }

    /**
     * Puts a newline into empty or single-space element bodies, then collapses each whitespace run
     * to one newline; for example, "<a></a>" and "<a>  </a>" both become "<a>\n</a>".
     */
    String strip(final String transform) {
        return WHITESPACES.matcher(transform.replaceAll(">\\s?</", ">\n</")).replaceAll("\n");
    }

    private static final Pattern WHITESPACES = Pattern.compile("\\s+|\\r|\\n|\\t");

}
