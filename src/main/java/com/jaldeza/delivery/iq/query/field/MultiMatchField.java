/*
 * Holds a free-text query matched against several fields, with the operation that combines the
 * query's terms and the match type. Constructors without a field list search the two default
 * patterns; ones without an operation use OR, and every constructor that takes no type uses MATCH.
 */
package com.jaldeza.delivery.iq.query.field;

import com.jaldeza.delivery.iq.query.api.MatchOperation;
import com.jaldeza.delivery.iq.query.api.MatchType;

import java.util.Arrays;
import java.util.List;

public class MultiMatchField extends BaseField {

    private final String query;
    private final List<String> fields;
    private final MatchOperation operation;
    private final MatchType type;

    public MultiMatchField(final boolean negate, final String query) {
        this(negate, query, MatchOperation.OR);
    }

    public MultiMatchField(final boolean negate, final String query, final MatchOperation operation) {
        super(negate);
        this.query = query;
        // Arrays.asList gives a fixed-size list, so callers of getFields cannot add or remove
        // entries from these defaults.
        this.fields = Arrays.asList("content.*", "dynamic.*");
        this.operation = operation;
        this.type = MatchType.MATCH;
    }

    public MultiMatchField(final boolean negate, final String query, final List<String> fields) {
        this(negate, query, fields, MatchOperation.OR);
    }

    /**
     * Delegates to the full constructor, which stores the given fields list as passed.
     */
    public MultiMatchField(final boolean negate, final String query, final List<String> fields, final MatchOperation operation) {
        this(negate, query, fields, operation, MatchType.MATCH);
    }

    public MultiMatchField(final boolean negate, final String query, final List<String> fields, final MatchOperation operation,
                           final MatchType type) {
        super(negate);
        this.query = query;
        this.fields = fields;
        this.operation = operation;
        this.type = type;
    }

    public String getQuery() {
        return query;
    }

    public List<String> getFields() {
        return fields;
    }

    public MatchOperation getOperation() {
        return operation;
    }

    public MatchType getType() {
        return type;
    }
}
