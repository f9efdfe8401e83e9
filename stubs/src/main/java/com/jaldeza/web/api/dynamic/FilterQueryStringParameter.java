/*
 * Stand-in for the maker's web API library: one part of an OData $filter expression. A placeholder
 * (no text) stands for an unset criterion and drops out of and/or.
 */
package com.jaldeza.web.api.dynamic;

public class FilterQueryStringParameter {

    private final String text;

    public FilterQueryStringParameter(String text) {
        this.text = text;
    }

    public boolean isPlaceholder() {
        return text == null;
    }

    /** The expression text; empty for a placeholder. */
    public String build() {
        return text == null ? "" : text;
    }

    @Override
    public String toString() {
        return build();
    }
}
