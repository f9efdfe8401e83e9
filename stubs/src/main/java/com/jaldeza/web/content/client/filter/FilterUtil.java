/*
 * Stand-in for the maker's content client library: builds OData $filter expressions. Operands are
 * given as ready text (property paths or literals); and/or are parenthesised and a placeholder
 * operand drops out of them.
 */
package com.jaldeza.web.content.client.filter;

import com.jaldeza.web.api.dynamic.FilterQueryStringParameter;

public final class FilterUtil {

    private FilterUtil() {
    }

    public static FilterQueryStringParameter asStringFP(String text) {
        return new FilterQueryStringParameter(text);
    }

    public static FilterQueryStringParameter asLongFP(long value) {
        return new FilterQueryStringParameter(Long.toString(value));
    }

    public static FilterQueryStringParameter asPlaceholderFP() {
        return new FilterQueryStringParameter(null);
    }

    public static FilterQueryStringParameter eq(FilterQueryStringParameter left, FilterQueryStringParameter right) {
        return compare(left, "eq", right);
    }

    public static FilterQueryStringParameter ge(FilterQueryStringParameter left, FilterQueryStringParameter right) {
        return compare(left, "ge", right);
    }

    public static FilterQueryStringParameter le(FilterQueryStringParameter left, FilterQueryStringParameter right) {
        return compare(left, "le", right);
    }

    public static FilterQueryStringParameter and(FilterQueryStringParameter left, FilterQueryStringParameter right) {
        return join(left, "and", right);
    }

    public static FilterQueryStringParameter or(FilterQueryStringParameter left, FilterQueryStringParameter right) {
        return join(left, "or", right);
    }

    private static FilterQueryStringParameter compare(FilterQueryStringParameter left, String operator,
                                                      FilterQueryStringParameter right) {
        return new FilterQueryStringParameter(left.build() + " " + operator + " " + right.build());
    }

    private static FilterQueryStringParameter join(FilterQueryStringParameter left, String operator,
                                                   FilterQueryStringParameter right) {
        if (left.isPlaceholder()) {
            return right;
        }
        if (right.isPlaceholder()) {
            return left;
        }
        return new FilterQueryStringParameter("(" + left.build() + " " + operator + " " + right.build() + ")");
    }
}
