package com.jaldeza.delivery.iq.query.api;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

/**
 * This interface represents the general interface for a fluent Query object the contains updated query arguments.
 */
@SuppressWarnings("unused")
public interface Query {

    /**
     * Opens a group of criteria that groupEnd closes, so the criteria added in between act as one
     * operand of the surrounding expression. Pair each groupStart with a later groupEnd. This call
     * returns Query, not BooleanOperation, which puts it at the same chaining level as not(),
     * withOperation and the sort and facet setters. It is declared to throw QueryException, so
     * building a query can fail at a group boundary, not only in compile(). id() has to be the
     * first criterion or part of a grouped AND. An id criterion inside a group therefore fits only
     * where that group is AND-joined. groupedAnd, groupedOr and groupedNot return Operation, which
     * offers only compile, sorting and facets. After one of them the returned object cannot take
     * further criteria or close a group, so open and close any group before that call.
     */
    Query groupStart() throws QueryException;

    /**
     * Makes the next operation negated.
     * It will be removed as soon as the next operation processed.
     *
     * @return this predicate for chained calls.
     */
    Query not();

    /**
     * Returns the current boolean operation used.
     *
     * @return current boolean operation.
     */
    Optional<BooleanOperationType> getBooleanOperation();

    /**
     * Put an id criteria in the query predicate. Since it only matter for having an id for request query for now,
     * the field and operation are ignored. This has to be either the first filter criteria or a grouped AND
     * filter criteria. Mostly for delete-query to tag it as ids-delete-query.
     *
     * @param identifier the given document id value.
     * @return current boolean operation.
     */
    BooleanOperation id(String identifier) throws QueryException;

    /**
     * Put an id criteria in the query predicate. Since it only matter for having an id for request query for now,
     * the field and operation are ignored. This has to be either the first filter criteria or a grouped AND
     * filter criteria. Mostly for delete-query to tag it as ids-delete-query.
     *
     * @param identifier the given document id value.
     * @param parentStart the index of the start of a parent node parentStart. Example of a nested query against entity:
     *                    "item.description": {type: struts, value: string}
     *                    if we want to do a match on "item.description.type", then:
     *                    parentStart = 0;
     *                    parentEnd = 5;
     *                    start = 6;
     *                    end = 15;
     * @param parentEnd the index of the end of a parent node.
     * @param position the index of the start of this field in the query string.
     * @return current boolean operation.
     */
    BooleanOperation id(String identifier, int parentStart, int parentEnd, int position) throws QueryException;

    /**
     * Adds multi match query.
     * This operation uses full text query and will query on all fields of entity used for the query.
     *
     * @param text the full text query on all fields.
     * @return a chained object.
     */
    BooleanOperation multiMatch(final String text) throws QueryException;

    /**
     * Adds multi match query.
     * This operation uses full text query and will query on the given list of fields.
     *
     * @param fields the list of fields on which the full text query will be performed.
     * @param text   th full text query.
     * @return a chained object.
     */
    BooleanOperation multiMatch(final List<String> fields, final String text) throws QueryException;

    /**
     * Adds multi match query.
     * This operation uses full text query and will query on the given list of fields.
     *
     * @param fields    the list of fields on which the full text query will be performed.
     * @param text      th full text query.
     * @param operation the logical operation to be applied between two text values.
     * @return a chained object.
     */
    BooleanOperation multiMatch(final List<String> fields, final String text, final MatchOperation operation)
            throws QueryException;

    /**
     * Adds multi match query.
     * This operation uses full text query and will query on the given list of fields.
     *
     * @param fields    the list of fields on which the full text query will be performed.
     * @param text      th full text query.
     * @param operation the logical operation to be applied between two text values.
     * @param matchType match type (MATCH, PHRASE or PREFIX)
     * @return a chained object.
     */
    BooleanOperation multiMatch(final List<String> fields, final String text, final MatchOperation operation,
                                final MatchType matchType) throws QueryException;

    /**
     * Adds item type equals criteria
     *
     * @param itemType the item type
     * @return a chained object.
     */
    BooleanOperation itemType(String itemType) throws QueryException;

    /**
     * This method facilitates search by field value. Configurable as category field.
     *
     * @param name     field name
     * @param category field category
     * @return a chained object.
     * @throws QueryException
     */
    BooleanOperation field(String name, String category) throws QueryException;

    /**
     * This method facilitates search by field value. Configurable as category field.
     *
     * @param name    field name
     * @param category field category
     * @param hasMultipleTerms if there are multiple words in the category it has to be true otherwise false.
     * @return a chained object.
     * @throws QueryException
     */
    BooleanOperation field(String name, String category, boolean hasMultipleTerms) throws QueryException;

    /**
     * This method facilitates search by one field value and one field name.
     * An EQ operation is used by default.
     *
     * @param name  the field name.
     * @param value the field value.
     * @return a chained object.
     */
    BooleanOperation field(String name, TermValue value) throws QueryException;

    /**
     * This method facilitates search by one field value and one field name.
     * An EQ operation is used by default.
     *
     * @param name     the field name.
     * @param values the field values.
     * @return a chained object.
     */
    BooleanOperation field(String name, TermValues values) throws QueryException;

    /**
     * This method facilitates search by the field and it's value.
     * Please note that the value is strongly typed and operation is used as EQ by default.
     *
     * @param name  the field name.
     * @param value the field object.
     * @return a chained object.
     */
    BooleanOperation field(String name, Object value) throws QueryException;

    /**
     * Add range operation for dates.
     *
     * @param name the field name.
     * @param from the OffsetDateTime value to start the range from. Operation GTE.
     * @param to   the OffsetDateTime value to start the range to. Operation LTE.
     * @return a chained object.
     */
    BooleanOperation range(final String name, final OffsetDateTime from, final OffsetDateTime to)
            throws QueryException;

    /**
     * Add range operation for dates.
     *
     * @param name        the field name.
     * @param from        the OffsetDateTime value to start the range from.
     * @param to          the OffsetDateTime value to start the range to.
     * @param fromInclude if the from has to be included.
     * @param toInclude   if the to has to be included.
     * @return a chained object.
     */
    BooleanOperation range(final String name, final OffsetDateTime from, final OffsetDateTime to,
                           final boolean fromInclude, final boolean toInclude) throws QueryException;

    /**
     * Adds range operation for integers.
     * Uses GTE and LTE operation by default.
     *
     * @param name the field name.
     * @param from the Integer value to start the range from.
     * @param to   the Integer value to start the range to.
     * @return a chained object.
     */
    BooleanOperation range(final String name, final Integer from, final Integer to) throws QueryException;

    /**
     * Adds range operation for integers.
     *
     * @param name        the field name.
     * @param from        the Integer value to start the range from.
     * @param to          the Integer value to start the range to.
     * @param fromInclude if the from has to be included.
     * @param toInclude   if the to has to be included.
     * @return a chained object.
     */
    BooleanOperation range(final String name, final Integer from, final Integer to,
                           final boolean fromInclude, final boolean toInclude) throws QueryException;

    /**
     * Adds range operation for doubles.
     * Uses GTE and LTE operation by default.
     *
     * @param name the field name.
     * @param from the Double value to start the range from.
     * @param to   the Double value to start the range to.
     * @return a chained object.
     */
    BooleanOperation range(final String name, final Double from, final Double to) throws QueryException;

    /**
     * Adds range operation for doubles.
     *
     * @param name        the field name.
     * @param from        the Double value to start the range from.
     * @param to          the Double value to start the range to.
     * @param fromInclude if the from has to be included.
     * @param toInclude   if the to has to be included.
     * @return a chained object.
     */
    BooleanOperation range(final String name, final Double from, final Double to,
                           final boolean fromInclude, final boolean toInclude) throws QueryException;

    /**
     * Adds range operation for float numbers.
     * Uses GTE and LTE operation by default.
     *
     * @param name the field name.
     * @param from the Float value to start the range from.
     * @param to   the Float value to start the range to.
     * @return a chained object.
     */
    BooleanOperation range(final String name, final Float from, final Float to) throws QueryException;

    /**
     * Adds range operation for float numbers.
     *
     * @param name        the field name.
     * @param from        the Float value to start the range from.
     * @param to          the Float value to start the range to.
     * @param fromInclude if the from has to be included.
     * @param toInclude   if the to has to be included.
     * @return a chained object.
     */
    BooleanOperation range(final String name, final Float from, final Float to,
                           final boolean fromInclude, final boolean toInclude) throws QueryException;

    /**
     * Adds range operation for longs.
     * Uses GTE and LTE operation by default.
     *
     * @param name the field name.
     * @param from the Long value to start the range from.
     * @param to   the Long value to start the range to.
     * @return a chained object.
     */
    BooleanOperation range(final String name, final Long from, final Long to) throws QueryException;

    /**
     * Adds range operation for longs.
     *
     * @param name        the field name.
     * @param from        the Long value to start the range from.
     * @param to          the Long value to start the range to.
     * @param fromInclude if the from has to be included.
     * @param toInclude   if the to has to be included.
     * @return a chained object.
     */
    BooleanOperation range(final String name, final Long from, final Long to,
                           final boolean fromInclude, final boolean toInclude) throws QueryException;

    /**
     * Adds range operation for Strings.
     * Uses GTE and LTE operation by default.
     *
     * @param name the field name.
     * @param from the String value to start the range from.
     * @param to   the String value to start the range to.
     * @return a chained object.
     */
    BooleanOperation range(final String name, final String from, final String to)
            throws QueryException;

    /**
     * Adds range operation for String values.
     *
     * @param name        the field name.
     * @param from        the String value to start the range from.
     * @param to          the String value to start the range to.
     * @param fromInclude if the from has to be included.
     * @param toInclude   if the to has to be included.
     * @return a chained object.
     */
    BooleanOperation range(final String name, final String from, final String to,
                           final boolean fromInclude, final boolean toInclude) throws QueryException;

    /**
     * Adds a flat object of fields and category(Strings). The equivalent to the fields in a nested object and values
     * to match the fields against. Can it be exact category terms or full text searches like "Money transfer classic
     * scandic".
     *
     * @param fields     A flat list of fields representing the path to a nested field. Example:
     *                    Root/Item                nested and has properties Name and Type.
     *                    RootItem/Name     atomic object field.
     * @param categories  The value the field is matched against.
     * @return a chained object.
     */
    Operation groupedAnd(final List<String> fields, final List<?> categories) throws QueryException;

    /**
     * Adds a flat object of fields and category(Strings). The equivalent to the fields in a nested object and values
     * to match the fields against. This value can be one term or more or a full-text search string. The grouped filter
     * criteria are concatenated with OR operation.
     *
     * @param fields     A flat list of fields in a nested object and their properties.
     * @param categories  The value the field is matched against.
     * @return a chained object.
     */
    Operation groupedOr(final List<String> fields, final List<?> categories) throws QueryException;

    /**
     * Adds a flat object of fields and category(Strings). The equivalent to the fields in a nested object and values
     * to match the fields against. This value can be one term or more or a full-text search string. The grouped filter
     * criteria are concatenated with NOT operation.
     *
     * @param fields     A flat list of fields in a nested object and their properties.
     * @param categories  The value the field is matched against.
     * @return a chained object.
     */
    Operation groupedNot(final List<String> fields, final List<?> categories) throws QueryException;

    /**
     * Use that if you need to add one criteria operation or query string with the boolean expression applied.
     *
     * @param op the operation with already added boolean expression.
     * @return a filter with the last added operation.
     */
    Query withOperation(final BooleanOperation op);

    /**
     * Adds sorting criteria to sort the result field by descending order. This sorting criteria applies only to the fields that
     * represents numbers. If a field of StringType is used to be sorted, the result is undefined.
     *
     * @param name a list of the names of the fields for sorting purpose.
     * @return a chained object.
     */
    Query sortFieldsDescending(final List<String> name);

    /**
     * Adds sorting criteria to sort the result field by ascending order. This sorting criteria applies only to the fields that
     * represents numbers. If a field of StringType is used to be sorted, the result is undefined.
     *
     * @param name a list of the names of the fields for sorting purpose.
     * @return a chained object.
     */
    Query sortFieldsAscending(final List<String> name);

    /**
     * Adds sorting criteria to sort the result field by descending order. Should be used  only on fields of StringType:
     * strings, categories, terms etc.
     *
     * @param name a list of the names of the fields for sorting purpose.
     * @return a chained object.
     */
    Query sortStringFieldsDescending(final List<String> name);

    /**
     * Adds sorting criteria to sort the result field by ascending order. Should be used  only on fields of StringType:
     * strings, categories, terms etc.
     *
     * @param name a list of the names of the fields for sorting purpose.
     * @return a chained object.
     */
    Query sortStringFieldsAscending(final List<String> name);

    /**
     * Closes the group opened by groupStart and returns Query, so the chain continues at the outer
     * level. Criteria added after this call belong to that outer level, not to the closed group.
     * Like groupStart, it is declared to throw QueryException, so a group boundary is a point
     * where building the query can fail.
     */
    Query groupEnd() throws QueryException;

    /**
     * Add facet arguments by the list of objects.
     *
     * @param facets the list of query facets
     * @return an updated filter.
     */
    Query facets(List<Facet> facets);

    /**
     * Will return true if nested query.
     */
    boolean isNested();

    /**
     * Will return the nested path for nested query
     */
    String getNestedPath();
}
