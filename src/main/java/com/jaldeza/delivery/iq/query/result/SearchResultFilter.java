/*
 * Collects the options of a search result request through a fluent builder: excluded fields, a
 * result range, a result limit, highlighting flags and an index name. Each setter returns this for
 * chaining. Options that were never set are reported as an empty Optional or OptionalInt.
 */
package com.jaldeza.delivery.iq.query.result;

import com.jaldeza.delivery.iq.query.api.ResultFilter;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

public class SearchResultFilter implements ResultFilter {

    private Set<String> excludeFields;
    /**
     * Boxed so null can mean that no range was set; the getters map null to OptionalInt.empty().
     */
    private Integer startRange;
    private Integer endRange;
    private Integer resultLimit;
    private boolean enableHighlighting = false;
    private boolean enableHighlightInAll = false;
    private String index = "";

    public static ResultFilter create() {
        return new SearchResultFilter();
    }

    @Override
    public ResultFilter excludeFields(Set<String> fields) {
        // A null set leaves any earlier exclusion set in place instead of clearing it.
        if (fields == null) {
            //No fields to exclude.
        } else {
            excludeFields = fields;
        }
        return this;
    }

    @Override
    public ResultFilter withResultSetRange(int start, int end) {
        // Equal bounds pass, so withResultSetRange(5, 5) is accepted, while (5, 4) throws;
        // negative values are not checked.
        if (end < start) {
            throw new IllegalArgumentException("End of range can not be smaller than start of range.");
        }

        this.startRange = start;
        this.endRange = end;

        return this;
    }

    @Override
    public ResultFilter maxResults(int maxResults) {
        // The value is stored as given; zero and negative limits are not rejected.
        this.resultLimit = maxResults;
        return this;
    }

    @Override
    public ResultFilter enableHighlighting() {
        // Both highlighting flags start false and can only be switched on for an instance.
        enableHighlighting = true;
        return this;
    }

    @Override
    public ResultFilter enableHighlightInAll() {
        enableHighlightInAll = true;
        return this;
    }

    @Override
    public Optional<Set<String>> getExcludeFields() {
        return Optional.ofNullable(excludeFields);
    }

    @Override
    public OptionalInt getStartOfRange() {
        return startRange != null ? OptionalInt.of(startRange) : OptionalInt.empty();
    }

    @Override
    public OptionalInt getEndOfRange() {
        return endRange != null ? OptionalInt.of(endRange) : OptionalInt.empty();
    }

    @Override
    public OptionalInt getMaxResults() {
        return resultLimit != null ? OptionalInt.of(resultLimit) : OptionalInt.empty();
    }

    @Override
    public boolean highLightingIsEnabled() {
        return enableHighlighting;
    }

    @Override
    public boolean highLightInAllIsEnabled() {
        return enableHighlightInAll;
    }

    @Override
    public ResultFilter setIndex(final String indexParam) {
        // A null index is stored as an empty string, so getIndex never returns null.
        this.index = indexParam != null ? indexParam : "";
        return this;
    }

    public String getIndex() {
        return index;
    }

}
