package com.jaldeza.delivery.iq.query.compile;

import com.jaldeza.delivery.common.json.JsonSerializer;
import com.jaldeza.delivery.common.utils.DateUtils;
import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants;
import com.jaldeza.delivery.iq.query.api.BooleanOperationType;
import com.jaldeza.delivery.iq.query.api.Facet;
import com.jaldeza.delivery.iq.query.api.TermValue;
import com.jaldeza.delivery.iq.query.api.TermValues;
import com.jaldeza.delivery.iq.query.field.DefaultTermValue;
import com.jaldeza.delivery.iq.query.field.GroupedField;
import com.jaldeza.delivery.iq.query.field.IdField;
import com.jaldeza.delivery.iq.query.field.ItemTypeField;
import com.jaldeza.delivery.iq.query.field.MultiMatchField;
import com.jaldeza.delivery.iq.query.field.RangeField;
import com.jaldeza.delivery.iq.query.field.SingleField;
import com.jaldeza.delivery.iq.query.field.SingleFieldMultiTerm;
import com.jaldeza.delivery.iq.query.search.SearchNode;
import com.jaldeza.delivery.iq.query.search.SearchQuery;

import java.time.OffsetDateTime;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Default implementation of a QueryCompiler which uses JSON representation
 * of the semantic search parameters.
 */
public class DefaultQueryCompiler implements QueryCompiler {
    /**
     * JSON key written only when a field explicitly disables dot escaping in its key.
     */
    public static final String ESCAPE_DOTS_IN_KEY="escapeDotsInKey";

    /**
     * Compiles a search query node, which may be a composite query consists of single search fields
     * into the JSON representation which semantic search service can directly understand.
     *
     * @param node search query node
     * @return string containing the JSON representation of the search query node
     * @throws CompileException when compile errors occur
     */
    @Override
    public String compile(final SearchNode node) throws CompileException {
        // A NIL node compiles to nothing, so compiling it directly fails here instead of returning
        // an empty string.
        return compileOptional(node).orElseThrow(() -> new CompileException("Not a valid query!"));
    }

    /**
     * Builds one JSON object for a query node. The boolean operation is mandatory, and a NIL left
     * side is rejected.
     */
    String serializeQuery(final SearchQuery query) throws CompileException {
        final BooleanOperationType op = query.getBooleanOperation().
                orElseThrow(() -> new CompileException("Operation is not specified"));

        final SearchNode left = query.left();
        final String queryNodes;
        // ID and GROUPED left sides compile only the left node, and the right node is ignored.
        // Other types compile both sides and drop a NIL right side, so "nodes" may hold one entry.
        switch (left.getType()) {
            case NIL:
                throw new CompileException("Query is empty!");
            case ID:
            case GROUPED:
                queryNodes = JsonSerializer.writeField("nodes", compileOptional(query.left()).orElseThrow(() -> new CompileException("Missing node!")), JsonSerializer::wrapInBrackets);
                break;
            default:
                // QUERY and other field types can be compiled with left/right nodes
                queryNodes = JsonSerializer.writeField("nodes", Stream.of(compileOptional(query.left()), compileOptional(query.right()))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(JsonSerializer.concat()), JsonSerializer::wrapInBrackets);
                break;
        }

        // Members are written in a fixed order: type, op, negate, nested, sort, descending, facets, nodes.
        // Members that are absent are left out rather than written as null.
        return JsonSerializer.wrapInCurly(
                Stream.of(
                        Optional.of(JsonSerializer.writeSimpleValue("type", "query")),
                        Optional.of(JsonSerializer.writeSimpleValue("op", op.toString())),
                        Optional.ofNullable(query.isNegate() ? JsonSerializer.writeSimpleValue("negate", "true") : null),
                        // serialize if the query content should be nested
                        Optional.ofNullable(serializeNestedSection(query.isNested(), query.getNestedPath())),
                        // sorting information
                        query.getSortFields().map(sortList -> serializeSortSection(sortList, query.isSortStrings())),
                        Optional.ofNullable(query.isSortDescending() ? JsonSerializer.writeSimpleValue("descending", "true") : null),
                        Optional.ofNullable(query.hasFacets() ? JsonSerializer.writeListValueWithNoQuotes("facets", serializeFacets(query.getFacets())) : null),
                        Optional.of(queryNodes))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(JsonSerializer.concat()));
    }

    private List<String> serializeFacets(final List<Facet> facets) {
        return facets.stream()
                .map(this::serializeFacet)
                .collect(Collectors.toList());
    }

    /**
     * Each facet becomes an object holding only its value and size.
     */
    private String serializeFacet(final Facet facet) {
        return JsonSerializer.wrapInCurly(Arrays.asList(
                Optional.of(JsonSerializer.writeSimpleValue("value", facet.getValue())),
                Optional.of(JsonSerializer.writeNumericValue("size", facet.getSize())))
                .stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(JsonSerializer.concat()));
    }

    /**
     * Returns null when the query is not nested, so the caller's Optional.ofNullable drops the
     * member.
     */
    String serializeNestedSection(final boolean nested, final String path) {
        return (nested) ? JsonSerializer.writeSimpleValue("nested", path) : null;
    }

    /**
     * With sortStrings set, each field name gets the TcmModelConstants delimiter plus "keyword"
     * appended. Otherwise the list is written unchanged.
     */
    String serializeSortSection(final List<String> sortList, final boolean sortStrings) {
        final List<String> adjustedSortList = sortStrings ?
                sortList.stream()
                        .map(field -> field + TcmModelConstants.FIELDS_DELIMITER.get() + "keyword")
                        .collect(Collectors.toList()) : sortList;
        return JsonSerializer.writeListValue("sort", adjustedSortList);
    }

    /**
     * DATE values must be OffsetDateTime instances, or the cast throws ClassCastException. All
     * other values must be non-null, because toString is called on them.
     */
    String serializeValue(final Object value, final EntityFieldType type) {
        switch (type) {
            case DATE:
                return DateUtils.getFormattedDate(DateUtils.DEFAULT_DATE_TIME_FORMAT.format((OffsetDateTime) value));
            default:
                return escapeText(value.toString());
        }
    }

    /**
     * Serializes the collection of values as an array of values
     *
     * @param values collection of values to serialize
     * @param type   the type of the field the values belong to
     * @return string containing the JSON representation of the values
     */
    String serializeValues(final Collection<Object> values, final EntityFieldType type) {
        // Each value is escaped and quoted on its own, then the values are joined with commas
        // inside brackets.
        return JsonSerializer.wrapInBrackets(values.stream()
                .map(v -> JsonSerializer.wrapInQuotes(serializeValue(v, type)))
                .collect(Collectors.joining(",")));
    }

    /**
     * A boost of 0 counts as unset and is left out. Term values must be DefaultTermValue instances
     * for the cast to succeed.
     */
    String serializeTermBoost(final SingleField singleField) {
        if (singleField.isTerm()) {
            final double boost = ((DefaultTermValue) singleField.getTermValue()).getBoost();
            if (boost != 0) {
                return JsonSerializer.writeSimpleValue("boost", String.valueOf(boost));
            }
        }
        return null;
    }

    String serializeTermType(final SingleField singleField) {
        // The same DefaultTermValue cast applies here as for the boost.
        return singleField.isTerm() ? JsonSerializer.writeSimpleValue("termType", ((DefaultTermValue) singleField.getTermValue()).getType().toString()) : null;
    }

    /**
     * Converts a single search field into the JSON members of its query part,
     * without the enclosing curly braces.
     *
     * @param singleField single field to serialize
     * @return string containing the search query part as JSON members
     */
    String serializeSingleSearchField(final SingleField singleField) {
        final Object value = singleField.getValue();
        final EntityFieldType fieldType = singleField.getFieldType();

        return Arrays.asList(
                // type here is "field"
                Optional.of(JsonSerializer.writeSimpleValue("type", "field")),
                Optional.ofNullable(singleField.isNegate() ? JsonSerializer.writeSimpleValue("negate", "true") : null),
                Optional.of(JsonSerializer.writeSimpleValue("key", singleField.getName())),
                Optional.of(JsonSerializer.writeSimpleValue("value", serializeValue(singleField.isTerm() ? singleField.getTermValue().getValue() : value, fieldType))),
                Optional.ofNullable(serializeTermType(singleField)),
                Optional.ofNullable(serializeTermBoost(singleField)),
                Optional.ofNullable(serializeEscapeKeyDot(singleField)),
                Optional.of(JsonSerializer.writeSimpleValue("fieldType", fieldType.toString())),
                // include the nested flag if necessary
                Optional.ofNullable(singleField.isNested() ? JsonSerializer.writeBooleanValue("nested", true) : null)
        ).stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(JsonSerializer.concat());
    }

    private String serializeEscapeKeyDot(final SingleField singleField) {
        // Only an explicit FALSE writes the flag. Both null and TRUE leave it out.
        return Boolean.FALSE.equals(singleField.isEscapeDotsInKey()) ?
                JsonSerializer.writeBooleanValue(ESCAPE_DOTS_IN_KEY,false):null;
    }

    /**
     * Converts a multi term single field into the JSON string representation
     * which can be called against semantic search service
     *
     * @param singleField multi term single field to serialize
     * @return string containing the search query as JSON
     */
    String serializeSingleSearchField(final SingleFieldMultiTerm singleField) {
        // Every value shares the field's one type, and each is quoted by serializeValues.
        final TermValues termValues = singleField.getTermValues();
        final EntityFieldType fieldType = singleField.getFieldType();

        return Stream.of(
                // type here is fieldMultiTerm
                Optional.of(JsonSerializer.writeSimpleValue("type", "fieldMultiTerm")),
                Optional.ofNullable(singleField.isNegate() ? JsonSerializer.writeSimpleValue("negate", "true") : null),
                Optional.of(JsonSerializer.writeSimpleValue("key", singleField.getName())),
                Optional.of(JsonSerializer.writeField("values", serializeValues(termValues.getValues(), fieldType))),
                Optional.of(JsonSerializer.writeSimpleValue("fieldType", fieldType.toString()))
        )
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(JsonSerializer.concat());
    }

    /**
     * Converts a range search field into its JSON representation
     *
     * @param rangeField range field to serialize
     * @return string with JSON representation of the range query
     */
    String serializeRangeSearchField(final RangeField rangeField) {
        final EntityFieldType fieldType = rangeField.getFieldType();

        return Arrays.asList(
                Optional.of(JsonSerializer.writeSimpleValue("type", "range")),
                Optional.ofNullable(rangeField.isNegate() ? JsonSerializer.writeSimpleValue("negate", "true") : null),
                Optional.of(JsonSerializer.writeSimpleValue("key", rangeField.getName())),
                Optional.ofNullable(rangeField.getLeft()).map(leftVal -> JsonSerializer.writeSimpleValue("left", serializeValue(leftVal, fieldType))),
                Optional.ofNullable(rangeField.getRight()).map(rightVal -> JsonSerializer.writeSimpleValue("right", serializeValue(rightVal, fieldType))),
                Optional.of(JsonSerializer.writeSimpleValue("leftClosed", Boolean.toString(rangeField.isLeftClosed()))),
                Optional.of(JsonSerializer.writeSimpleValue("rightClosed", Boolean.toString(rangeField.isRightClosed()))),
                Optional.of(JsonSerializer.writeSimpleValue("fieldType", fieldType.toString()))
        )
                .stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(JsonSerializer.concat());
    }


    /**
     * Converts a grouped field into its JSON representation
     *
     * @param multiField multi field to serialize as JSON string representation
     * @return string containing the JSON representation of the multi field query
     */
    String serializeMultiSearchField(final GroupedField multiField) {
        // collapse to a single field type if all field types are the same
        final Optional<EntityFieldType> fieldTypesOpt = multiField.getFieldTypes().stream()
                .collect(Collectors.reducing((type1, type2) -> (type1 == type2) ? type1 : null));
        // After collapsing, "types" lists a single entry, and that type is applied to every value.
        final List<EntityFieldType> fieldTypes = fieldTypesOpt.map(Collections::singletonList).orElseGet(multiField::getFieldTypes);

        // zip the values with their field types
        final Function<Object, Map.Entry<Object, EntityFieldType>> zipper;
        // The shared iterator pairs values with types by position, for example values [a, t] with
        // types [STRING, DATE]. A value with no matching type throws NoSuchElementException.
        // Because the zipper holds state, it must run once and sequentially over the values.
        if (fieldTypes.size() > 1) {
            final Iterator<EntityFieldType> typeIterator = fieldTypes.iterator();
            zipper = val -> new AbstractMap.SimpleEntry<>(val, typeIterator.next());
        } else {
            // only a type, an easy case
            zipper = val -> new AbstractMap.SimpleEntry<>(val, fieldTypes.get(0));
        }
        // In term mode the entry keys are TermValue objects. The value, termType and boost lists
        // below all read from them in the same order.
        final List<Map.Entry<Object, EntityFieldType>> valEntries = multiField.isTerm() ?
                multiField.getTermValues().stream().map(zipper).collect(Collectors.toList()) :
                multiField.getValues().stream().map(zipper).collect(Collectors.toList());

        return Arrays.asList(
                // type here is group
                Optional.of(JsonSerializer.writeSimpleValue("type", "group")),
                Optional.ofNullable(multiField.isNegate() ? JsonSerializer.writeSimpleValue("negate", "true") : null),
                Optional.of(JsonSerializer.writeListValue("keys", multiField.getNames())),
                Optional.of(JsonSerializer.writeListValue("values", multiField.isTerm() ?
                        valEntries.stream()
                                .map(entry -> serializeValue(((TermValue) entry.getKey()).getValue(), entry.getValue()))
                                .collect(Collectors.toList()) :
                        valEntries.stream()
                                .map(entry -> serializeValue(entry.getKey(), entry.getValue()))
                                .collect(Collectors.toList()))),
                Optional.ofNullable(multiField.isTerm() ? JsonSerializer.writeListValue("termTypes",
                        valEntries.stream()
                                .map(entry -> ((DefaultTermValue) entry.getKey()).getType().toString())
                                .collect(Collectors.toList())): null),
                Optional.ofNullable(multiField.isTerm() ?
                        JsonSerializer.writeListValue("boostValues", valEntries.stream()
                                .map(entry -> String.valueOf(((DefaultTermValue) entry.getKey()).getBoost()))
                                .collect(Collectors.toList())
                                ) : null),
                Optional.of(JsonSerializer.writeListValue("types", fieldTypes.stream()
                        .map(Enum::toString)
                        .collect(Collectors.toList())))
        )
                .stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(JsonSerializer.concat());
    }

    /**
     * Convert ID field to JSON string representation
     *
     * @param idField id field to serialize
     * @return string containing the JSON representation of the ID field query part
     */
    String serializeIdField(final IdField idField) {
        // ID, multi-match and item type nodes wrap themselves in braces. Field, range and grouped
        // nodes are wrapped by the helper methods below.
        return JsonSerializer.wrapInCurly(Arrays.asList(
                Optional.of(JsonSerializer.writeSimpleValue("type", "id")),
                Optional.ofNullable(idField.isNegate() ? JsonSerializer.writeSimpleValue("negate", "true") : null),
                Optional.of(JsonSerializer.writeSimpleValue("key", idField.getId()))).stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(JsonSerializer.concat()));
    }

    /**
     * Convert multimatch field to JSON string representation
     *
     * @param mmField multimatch field to serialize
     * @return string containing the JSON representation of the multimatch search query part
     */
    String serializeMultiMatchField(final MultiMatchField mmField) {
        return JsonSerializer.wrapInCurly(Arrays.asList(
                Optional.of(JsonSerializer.writeSimpleValue("type", "multiMatch")),
                Optional.ofNullable(mmField.isNegate() ? JsonSerializer.writeSimpleValue("negate", "true") : null),
                Optional.of(JsonSerializer.writeSimpleValue("query", escapeText(mmField.getQuery()))),
                Optional.of(JsonSerializer.writeListValue("fieldlist", mmField.getFields())),
                Optional.of(JsonSerializer.writeSimpleValue("matchOp", mmField.getOperation().toString())),
                Optional.of(JsonSerializer.writeSimpleValue("matchType", mmField.getType().toString()))).stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(JsonSerializer.concat()));
    }

    private static String escapeText(final String text) {
        // backslashes are escaped first so an escaped quote cannot end the JSON string early
        return text == null ? null : text.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"").replaceAll("\\p{Cc}", "");
    }

    /**
     * Serialize item type field search node as JSON string
     *
     * @param itemTypeField item type field
     * @return string containing the JSON string of the item type field
     */
    String serializeItemTypeField(final ItemTypeField itemTypeField) {
        return JsonSerializer.wrapInCurly(Arrays.asList(
                Optional.of(JsonSerializer.writeSimpleValue("type", "itemType")),
                Optional.ofNullable(itemTypeField.isNegate() ? JsonSerializer.writeSimpleValue("negate", "true") : null),
                Optional.of(JsonSerializer.writeSimpleValue("key", itemTypeField.getItemType()))).stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(JsonSerializer.concat()));
    }


    /**
     * These helpers add the curly braces around the member lists built by the serialize methods.
     */
    String serializeField(final SingleField field) throws CompileException {
        return JsonSerializer.wrapInCurly(serializeSingleSearchField(field));
    }

    String serializeField(final SingleFieldMultiTerm field) throws CompileException {
        return JsonSerializer.wrapInCurly(serializeSingleSearchField(field));
    }

    String serializeRange(final RangeField field) throws CompileException {
        return JsonSerializer.wrapInCurly(serializeRangeSearchField(field));
    }

    String serializeGrouped(final GroupedField field) throws CompileException {
        return JsonSerializer.wrapInCurly(serializeMultiSearchField(field));
    }

    /**
     * Compile optional JSON representation of the query parts
     *
     * @param node search query part to compile
     * @return optional containing the query compilation result
     * @throws CompileException when error occurs during compilation
     */
    Optional<String> compileOptional(final SearchNode node) throws CompileException {
        // NIL maps to an empty Optional so that serializeQuery can drop empty sides. Any type not
        // listed here throws.
        switch (node.getType()) {
            case NIL:
                return Optional.empty();
            case ID:
                return Optional.of(serializeIdField(node.getId()));
            case GROUPED:
                return Optional.of(serializeGrouped(node.getGrouped()));
            case MULTI_MATCH:
                return Optional.of(serializeMultiMatchField(node.getMultiMatch()));
            case ITEM_TYPE:
                return Optional.of(serializeItemTypeField(node.getItemType()));
            case FIELD:
                return Optional.of(serializeField(node.getField()));
            case FIELD_MULTI_TERM:
                return Optional.of(serializeField(node.getFieldMultiTerm()));
            case RANGE:
                return Optional.of(serializeRange(node.getRange()));
            case QUERY:
                // Nested queries recurse through serializeQuery, so each level needs its own
                // operation and a non-NIL left side.
                return Optional.of(serializeQuery((SearchQuery) node.getQuery()));
            default:
                throw new CompileException("Unhandled node type!");
        }
    }
}
