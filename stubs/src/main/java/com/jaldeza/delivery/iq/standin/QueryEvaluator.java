package com.jaldeza.delivery.iq.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the search index and query services (see {@link IqServiceStandIn}):
 * evaluates the JSON query language that the query client's DefaultQueryCompiler writes against
 * one stored document, and finds the terms to highlight.
 * <p>
 * A document is the index entity JSON as the index client sent it. Keys name top-level properties
 * ({@code id}, {@code publicationId}, ...), the content ({@code content}, {@code content.english},
 * {@code content.*}), concepts ({@code concepts.<namespace>}) or entries of the {@code fields} list
 * by name (nested fields as {@code parent+sub}, dynamic fields also as {@code dynamic.<name>}). A
 * leading {@code dynamic<Type>+} is dropped; a trailing {@code +keyword} asks for an exact match.
 * Keys may hold {@code *} wildcards.
 */
class QueryEvaluator {

    private static final String DELIMITER = "+";
    private static final String KEYWORD = DELIMITER + "keyword";
    private static final Pattern DYNAMIC_PREFIX = Pattern.compile("^dynamic[A-Z][A-Za-z]*\\+");
    private static final Pattern WORDS = Pattern.compile("[^\\p{L}\\p{N}]+");
    private static final int MAX_FUZZY_EDITS = 2;

    /**
     * @return the score of the document for the query, or -1 when it does not match
     */
    double score(JsonNode query, JsonNode document) {
        Match match = evaluate(query, flatten(document), "UNIT");
        return match.matched ? match.score : -1;
    }

    /**
     * All searchable values of a document by key; each key holds one or more scalar values.
     */
    Map<String, List<JsonNode>> flatten(JsonNode document) {
        Map<String, List<JsonNode>> values = new LinkedHashMap<>();
        document.fields().forEachRemaining(property -> {
            String name = property.getKey();
            JsonNode value = property.getValue();
            if ("fields".equals(name)) {
                addFields(values, value);
            } else if ("content".equals(name) && value.isObject()) {
                add(values, "content", value.path("content"));
                add(values, "content." + value.path("language").asText(), value.path("content"));
            } else if ("concepts".equals(name) && value.isObject()) {
                value.fields().forEachRemaining(concept -> {
                    add(values, "concepts", concept.getValue());
                    add(values, "concepts." + concept.getKey(), concept.getValue());
                });
            } else if (!value.isObject()) {
                add(values, name, value);
            }
        });
        return values;
    }

    private void addFields(Map<String, List<JsonNode>> values, JsonNode fields) {
        for (JsonNode field : fields) {
            String name = field.path("name").asText();
            JsonNode value = field.path("value");
            if (value.isArray() && value.size() > 0 && value.get(0).has("name")) {
                // nested fields, named parent+sub
                addFields(values, value);
                continue;
            }
            add(values, name, value);
            if (field.path("dynamic").asBoolean()) {
                add(values, "dynamic." + name, value);
            }
        }
    }

    private static void add(Map<String, List<JsonNode>> values, String key, JsonNode value) {
        if (value == null || value.isNull() || value.isMissingNode()) {
            return;
        }
        List<JsonNode> list = values.computeIfAbsent(key, k -> new ArrayList<>());
        if (value.isArray()) {
            value.forEach(list::add);
        } else {
            list.add(value);
        }
    }

    /**
     * The fields of the nested list at the path, as the fields of a document of their own.
     */
    private Map<String, List<JsonNode>> nestedDocument(Map<String, List<JsonNode>> values, String path) {
        Map<String, List<JsonNode>> nested = new LinkedHashMap<>();
        String prefix = path + DELIMITER;
        values.forEach((key, list) -> {
            if (key.startsWith(prefix)) {
                nested.put(key, list);
                nested.put(key.substring(prefix.length()), list);
            }
        });
        return nested;
    }

    private Match evaluate(JsonNode node, Map<String, List<JsonNode>> values, String parentOp) {
        String type = node.path("type").asText();
        Match match;
        switch (type) {
            case "query":
                match = evaluateQuery(node, values);
                break;
            case "field":
                match = Match.of(anyValue(values, node.path("key").asText(), v ->
                        matchesValue(v, node.path("value").asText(), node.path("fieldType").asText("STRING"),
                                node.path("termType").asText(null), exact(node.path("key").asText())))
                        * boost(node.path("boost").asText("1")));
                break;
            case "fieldMultiTerm":
                match = Match.of(countMatches(node, values));
                break;
            case "range":
                match = Match.of(anyValue(values, node.path("key").asText(), v -> inRange(v, node)));
                break;
            case "group":
                match = evaluateGroup(node, values, parentOp);
                break;
            case "id":
                match = Match.of(node.path("key").asText().equals(first(values, "id")) ? 1 : 0);
                break;
            case "itemType":
                match = Match.of(node.path("key").asText().equalsIgnoreCase(first(values, "itemType")) ? 1 : 0);
                break;
            case "multiMatch":
                match = Match.of(multiMatch(node, values));
                break;
            default:
                throw new IllegalArgumentException("Unknown query node type: " + type);
        }
        return node.path("negate").asBoolean(false) ? match.negate() : match;
    }

    private Match evaluateQuery(JsonNode query, Map<String, List<JsonNode>> values) {
        String op = query.path("op").asText("UNIT");
        Map<String, List<JsonNode>> scope = query.hasNonNull("nested")
                ? nestedDocument(values, query.path("nested").asText()) : values;
        List<Match> matches = new ArrayList<>();
        for (JsonNode child : query.path("nodes")) {
            matches.add(evaluate(child, scope, op));
        }
        if (matches.isEmpty()) {
            return Match.of(0);
        }
        boolean matched = "OR".equals(op)
                ? matches.stream().anyMatch(m -> m.matched)
                : matches.stream().allMatch(m -> m.matched);
        double score = matches.stream().filter(m -> m.matched).mapToDouble(m -> m.score).sum();
        return matched ? Match.of(Math.max(score, 1)) : Match.of(0);
    }

    /**
     * A group compares key i with value i (or the only value), with type i (or the only type), and
     * combines the comparisons with the operation of the query it stands in.
     */
    private Match evaluateGroup(JsonNode group, Map<String, List<JsonNode>> values, String op) {
        JsonNode keys = group.path("keys");
        JsonNode groupValues = group.path("values");
        JsonNode types = group.path("types");
        JsonNode termTypes = group.path("termTypes");
        int count = Math.max(keys.size(), groupValues.size());
        int matched = 0;
        for (int i = 0; i < count; i++) {
            String key = keys.get(Math.min(i, keys.size() - 1)).asText();
            String value = groupValues.get(Math.min(i, groupValues.size() - 1)).asText();
            String type = types.get(Math.min(i, types.size() - 1)).asText();
            String termType = termTypes.size() > 0 ? termTypes.get(Math.min(i, termTypes.size() - 1)).asText() : null;
            if (anyValue(values, key, v -> matchesValue(v, value, type, termType, exact(key))) > 0) {
                matched++;
            }
        }
        boolean result = "OR".equals(op) ? matched > 0 : matched == count;
        return Match.of(result ? matched : 0);
    }

    private int countMatches(JsonNode node, Map<String, List<JsonNode>> values) {
        String key = node.path("key").asText();
        int count = 0;
        for (JsonNode value : node.path("values")) {
            count += anyValue(values, key, v -> matchesValue(v, value.asText(), node.path("fieldType").asText("STRING"),
                    null, exact(key)));
        }
        return count;
    }

    private double multiMatch(JsonNode node, Map<String, List<JsonNode>> values) {
        List<String> fieldList = new ArrayList<>();
        node.path("fieldlist").forEach(f -> fieldList.add(f.asText()));
        if (fieldList.isEmpty()) {
            fieldList.add("content.*");
            fieldList.add("dynamic.*");
        }
        String text = node.path("query").asText();
        String matchType = node.path("matchType").asText("MATCH");
        List<String> queryWords = words(text);
        if (queryWords.isEmpty()) {
            return 0;
        }
        StringBuilder all = new StringBuilder();
        for (String field : fieldList) {
            for (JsonNode value : valuesOf(values, field)) {
                all.append(' ').append(value.asText());
            }
        }
        String haystack = String.join(" ", words(all.toString()));
        List<String> documentWords = words(haystack);
        switch (matchType) {
            case "PHRASE":
                return (" " + haystack + " ").contains(" " + String.join(" ", queryWords) + " ") ? queryWords.size() : 0;
            case "PREFIX":
                String last = queryWords.get(queryWords.size() - 1);
                List<String> leading = queryWords.subList(0, queryWords.size() - 1);
                boolean prefixFound = documentWords.stream().anyMatch(w -> w.startsWith(last));
                return prefixFound && documentWords.containsAll(leading) ? queryWords.size() : 0;
            default:
                long found = queryWords.stream().filter(documentWords::contains).count();
                boolean and = "AND".equals(node.path("matchOp").asText("OR"));
                return (and ? found == queryWords.size() : found > 0) ? found : 0;
        }
    }

    /**
     * @return how many values under the key satisfy the test
     */
    private int anyValue(Map<String, List<JsonNode>> values, String key, Predicate<JsonNode> test) {
        int count = 0;
        for (JsonNode value : valuesOf(values, key)) {
            if (test.test(value)) {
                count++;
            }
        }
        return count;
    }

    List<JsonNode> valuesOf(Map<String, List<JsonNode>> values, String rawKey) {
        String key = DYNAMIC_PREFIX.matcher(strip(rawKey)).replaceFirst("");
        if (!key.contains("*")) {
            return values.getOrDefault(key, values.getOrDefault(key.replace('.', '+'), new ArrayList<>()));
        }
        Pattern pattern = glob(key);
        List<JsonNode> result = new ArrayList<>();
        values.forEach((name, list) -> {
            if (pattern.matcher(name).matches()) {
                result.addAll(list);
            }
        });
        return result;
    }

    private static String strip(String key) {
        return key.endsWith(KEYWORD) ? key.substring(0, key.length() - KEYWORD.length()) : key;
    }

    private static boolean exact(String key) {
        return key.endsWith(KEYWORD);
    }

    private boolean matchesValue(JsonNode stored, String wanted, String fieldType, String termType, boolean exact) {
        switch (fieldType) {
            case "INTEGER":
            case "LONG":
            case "FLOAT":
            case "DOUBLE":
                return compareNumbers(stored.asText(), wanted) == 0;
            case "DATE":
                return compareDates(stored.asText(), wanted) == 0;
            case "BOOLEAN":
                return stored.asText().equalsIgnoreCase(wanted);
            default:
                return matchesText(stored.asText(), wanted, termType, exact);
        }
    }

    private boolean matchesText(String stored, String wanted, String termType, boolean exact) {
        if ("WILDCARD".equals(termType)) {
            Pattern pattern = glob(wanted.toLowerCase(Locale.ROOT));
            return pattern.matcher(stored.toLowerCase(Locale.ROOT)).matches()
                    || words(stored).stream().anyMatch(w -> pattern.matcher(w).matches());
        }
        if (exact || "EXACT".equals(termType)) {
            return stored.equals(wanted);
        }
        List<String> storedWords = words(stored);
        List<String> wantedWords = words(wanted);
        if ("FUZZY".equals(termType)) {
            return !wantedWords.isEmpty() && wantedWords.stream().allMatch(w ->
                    storedWords.stream().anyMatch(s -> editDistance(s, w) <= MAX_FUZZY_EDITS));
        }
        return stored.equalsIgnoreCase(wanted) || (!wantedWords.isEmpty() && storedWords.containsAll(wantedWords));
    }

    private boolean inRange(JsonNode stored, JsonNode range) {
        String fieldType = range.path("fieldType").asText("STRING");
        if (range.hasNonNull("left")) {
            int c = compare(stored.asText(), range.path("left").asText(), fieldType);
            if (c < 0 || (c == 0 && !range.path("leftClosed").asBoolean(true))) {
                return false;
            }
        }
        if (range.hasNonNull("right")) {
            int c = compare(stored.asText(), range.path("right").asText(), fieldType);
            return c < 0 || (c == 0 && range.path("rightClosed").asBoolean(true));
        }
        return true;
    }

    static int compare(String a, String b, String fieldType) {
        switch (fieldType) {
            case "INTEGER":
            case "LONG":
            case "FLOAT":
            case "DOUBLE":
                return compareNumbers(a, b);
            case "DATE":
                return compareDates(a, b);
            default:
                return a.compareTo(b);
        }
    }

    /**
     * Compares as numbers when both are numbers, else as text.
     */
    static int compareValues(JsonNode a, JsonNode b) {
        try {
            return new BigDecimal(a.asText()).compareTo(new BigDecimal(b.asText()));
        } catch (NumberFormatException e) {
            return a.asText().compareTo(b.asText());
        }
    }

    private static int compareNumbers(String a, String b) {
        try {
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static int compareDates(String a, String b) {
        return instant(a).compareTo(instant(b));
    }

    /**
     * Dates with an offset or "Z", or local dates taken as UTC.
     */
    private static OffsetDateTime instant(String date) {
        try {
            return OffsetDateTime.parse(date);
        } catch (RuntimeException e) {
            return LocalDateTime.parse(date).atOffset(ZoneOffset.UTC);
        }
    }

    private static String first(Map<String, List<JsonNode>> values, String key) {
        List<JsonNode> list = values.get(key);
        return list == null || list.isEmpty() ? "" : list.get(0).asText();
    }

    private static double boost(String boost) {
        try {
            double value = Double.parseDouble(boost);
            return value > 0 ? value : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static List<String> words(String text) {
        List<String> result = new ArrayList<>();
        for (String word : WORDS.split(text.toLowerCase(Locale.ROOT))) {
            if (!word.isEmpty()) {
                result.add(word);
            }
        }
        return result;
    }

    static Pattern glob(String glob) {
        String[] parts = glob.split("\\*", -1);
        StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            regex.append(".*").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString());
    }

    private static int editDistance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            previous = current;
        }
        return previous[b.length()];
    }

    /**
     * The fragments of the document's values that hold the query's words, the words marked with
     * {@code <em>}: per key of the query's field and text conditions, or in every value when
     * {@code inAll} is set.
     */
    ObjectNode highlight(JsonNode query, JsonNode document, boolean inAll) {
        Map<String, List<String>> termsByKey = new LinkedHashMap<>();
        collectTerms(query, termsByKey);
        List<String> allTerms = new ArrayList<>();
        termsByKey.values().forEach(allTerms::addAll);
        if (inAll) {
            termsByKey.clear();
            termsByKey.put("*", allTerms);
        }
        Map<String, List<JsonNode>> values = flatten(document);
        ObjectNode highlighted = JsonNodeFactory.instance.objectNode();
        termsByKey.forEach((key, terms) -> {
            String field = DYNAMIC_PREFIX.matcher(strip(key)).replaceFirst("");
            // fragments are named by the full field name, e.g. content.english for content
            Pattern keyPattern = glob("content".equals(field) || "concepts".equals(field) ? field + ".*" : field);
            values.forEach((name, list) -> {
                boolean alias = name.startsWith("dynamic.") || "content".equals(name) || "concepts".equals(name);
                if (!keyPattern.matcher(name).matches() || alias || highlighted.has(name)) {
                    return;
                }
                for (JsonNode value : list) {
                    String fragment = value.isTextual() ? mark(value.asText(), terms) : null;
                    if (fragment != null) {
                        highlighted.withArray(name).add(fragment);
                    }
                }
            });
        });
        return highlighted;
    }

    private void collectTerms(JsonNode node, Map<String, List<String>> termsByKey) {
        if (node.path("negate").asBoolean(false)) {
            return;
        }
        switch (node.path("type").asText()) {
            case "query":
                node.path("nodes").forEach(child -> collectTerms(child, termsByKey));
                break;
            case "field":
                termsByKey.computeIfAbsent(node.path("key").asText(), k -> new ArrayList<>())
                        .addAll(words(node.path("value").asText()));
                break;
            case "fieldMultiTerm":
                node.path("values").forEach(v -> termsByKey.computeIfAbsent(node.path("key").asText(),
                        k -> new ArrayList<>()).addAll(words(v.asText())));
                break;
            case "group":
                for (int i = 0; i < node.path("keys").size(); i++) {
                    JsonNode groupValues = node.path("values");
                    termsByKey.computeIfAbsent(node.path("keys").get(i).asText(), k -> new ArrayList<>())
                            .addAll(words(groupValues.get(Math.min(i, groupValues.size() - 1)).asText()));
                }
                break;
            case "multiMatch":
                List<String> fieldList = new ArrayList<>();
                node.path("fieldlist").forEach(f -> fieldList.add(f.asText().replace("dynamic.", "")));
                if (fieldList.isEmpty()) {
                    fieldList.add("content.*");
                    fieldList.add("*");
                }
                fieldList.forEach(f -> termsByKey.computeIfAbsent(f, k -> new ArrayList<>())
                        .addAll(words(node.path("query").asText())));
                break;
            default:
                break;
        }
    }

    private static String mark(String text, List<String> terms) {
        String marked = text;
        boolean found = false;
        for (String term : terms) {
            Pattern pattern = Pattern.compile("(?<![\\p{L}\\p{N}])(" + Pattern.quote(term) + ")(?![\\p{L}\\p{N}])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            if (pattern.matcher(marked).find()) {
                found = true;
                marked = pattern.matcher(marked).replaceAll("<em>$1</em>");
            }
        }
        return found ? marked : null;
    }

    /**
     * Whether a condition held, and how strongly.
     */
    private static final class Match {
        private final boolean matched;
        private final double score;

        private Match(boolean matched, double score) {
            this.matched = matched;
            this.score = score;
        }

        static Match of(double score) {
            return new Match(score > 0, score);
        }

        Match negate() {
            return new Match(!matched, matched ? 0 : 1);
        }
    }
}
