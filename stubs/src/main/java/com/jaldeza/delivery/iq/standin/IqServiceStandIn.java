package com.jaldeza.delivery.iq.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jaldeza.delivery.iq.provider.opensearch.api.ConceptUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Stand-in for the search index service ({@code .../index.svc/v1}) and the search query service
 * ({@code .../search.svc/v1/search}) that the index and query clients talk to. Both work on one
 * store of documents kept in memory, per index name, so a search finds what was indexed.
 * <p>
 * Index routes, under {@code index.svc/v1/{index}}: {@code PUT documents/{id}}, {@code PUT
 * binaries/{id}}, {@code DELETE documents/{id}}, {@code POST bulk}, {@code POST
 * documents/update-by-query}, {@code POST documents/delete-by-query}, {@code PUT mappings}, {@code
 * GET mappings}, {@code POST refresh}, {@code DELETE} (the index). Search routes, under {@code
 * search.svc/v1/search}: {@code POST {index}} (query JSON or plain text), {@code GET {index}/{id}},
 * {@code GET locale-map}. The query language is evaluated by {@link QueryEvaluator}.
 * <p>
 * Start: {@code java ... com.jaldeza.delivery.iq.standin.IqServiceStandIn}; host and port from the
 * system properties or environment variables {@code iq.standin.host}/{@code IQ_STANDIN_HOST}
 * (127.0.0.1) and {@code iq.standin.port}/{@code IQ_STANDIN_PORT} (8097).
 */
public class IqServiceStandIn {

    private static final String INDEX_ROOT = "index.svc/v1/";
    private static final String SEARCH_ROOT = "search.svc/v1/search/";
    private static final String LOCALE_MAP = "locale-map";
    private static final String LOCALE_MAP_MODEL = "LocaleMapResult";
    private static final Pattern INDEX_NAME = Pattern.compile("[a-z0-9][a-z0-9_.-]*");
    private static final Set<String> NOT_MERGED = new HashSet<>(Arrays.asList("bulkAction", "retryCount", "query"));
    private static final Set<String> NOT_IN_RESULTS =
            new HashSet<>(Arrays.asList("content", "rawcontent", "fields", "bulkAction", "retryCount", "query"));

    private final ObjectMapper mapper = new ObjectMapper();
    private final QueryEvaluator evaluator = new QueryEvaluator();
    private final Map<String, Map<String, ObjectNode>> indexes = new TreeMap<>();
    private final Map<String, JsonNode> mappings = new TreeMap<>();
    private final HttpServer server;

    private IqServiceStandIn(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Starts the service; port 0 takes a free port.
     */
    public static IqServiceStandIn start(String host, int port) throws IOException {
        IqServiceStandIn service = new IqServiceStandIn(host, port);
        service.server.start();
        return service;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        String host = setting("iq.standin.host", "IQ_STANDIN_HOST", "127.0.0.1");
        int port = Integer.parseInt(setting("iq.standin.port", "IQ_STANDIN_PORT", "8097"));
        IqServiceStandIn service = start(host, port);
        System.out.println("Index and query service stand-in listening on http://" + host + ":" + service.getPort()
                + "/index.svc and /search.svc");
    }

    private static String setting(String property, String variable, String defaultValue) {
        String value = System.getProperty(property, System.getenv(variable));
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> params = queryParameters(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            Answer answer;
            synchronized (indexes) {
                if (path.contains(INDEX_ROOT)) {
                    answer = index(method, segments(path, INDEX_ROOT), body);
                } else if (path.contains(SEARCH_ROOT)) {
                    answer = search(method, segments(path, SEARCH_ROOT), params, body);
                } else {
                    answer = Answer.error(404, "No such route: " + path);
                }
            }
            send(exchange, answer);
        } catch (IOException | RuntimeException e) {
            send(exchange, Answer.error(400, "Bad request: " + e.getMessage()));
        }
    }

    // ---- index service ----

    private Answer index(String method, List<String> path, byte[] body) throws IOException {
        if (path.isEmpty()) {
            return Answer.error(404, "No index named");
        }
        String indexName = path.get(0);
        if (!INDEX_NAME.matcher(indexName).matches()) {
            return Answer.error(400, "Invalid index name '" + indexName + "': lower case letters, digits, '_', '-', '.'");
        }
        String route = method + " " + String.join("/", path.subList(1, Math.min(path.size(), 2)));
        String id = path.size() > 2 ? path.get(2) : null;
        switch (route) {
            case "PUT documents":
            case "PUT binaries":
                return id == null || path.size() > 3 ? Answer.error(404, "No such route") : put(indexName, id, body);
            case "DELETE documents":
                return deleteDocument(indexName, id);
            case "POST documents":
                if ("update-by-query".equals(id)) {
                    return updateByQuery(indexName, (ObjectNode) mapper.readTree(body));
                }
                return "delete-by-query".equals(id) ? deleteByQuery(indexName, mapper.readTree(body))
                        : Answer.error(404, "No such route");
            case "POST bulk":
                return bulk(indexName, mapper.readTree(body));
            case "PUT mappings":
                mappings.put(indexName, mapper.readTree(body));
                return Answer.ok(mapper.createObjectNode().put("acknowledged", true));
            case "GET mappings":
                return mappings.containsKey(indexName) ? Answer.ok(mappings.get(indexName))
                        : Answer.error(404, "No mapping for index " + indexName);
            case "POST refresh":
                return Answer.ok(mapper.createObjectNode().put("refreshed", indexName));
            case "DELETE ":
                boolean existed = indexes.remove(indexName) != null;
                existed |= mappings.remove(indexName) != null;
                if (!existed) {
                    return Answer.error(404, "No such index: " + indexName);
                }
                return Answer.ok(mapper.createObjectNode().put("acknowledged", true));
            default:
                return Answer.error(404, "No such route: " + route);
        }
    }

    private Answer put(String indexName, String id, byte[] body) throws IOException {
        ObjectNode document = (ObjectNode) mapper.readTree(body);
        if (!id.equals(document.path("id").asText(null))) {
            return Answer.error(400, "Document id '" + document.path("id").asText(null) + "' does not match '" + id + "'");
        }
        boolean created = store(indexName).put(id, prepare(document)) == null;
        return new Answer(created ? 201 : 200, mapper.createObjectNode().put("id", id).put("result", created ? "created" : "updated"));
    }

    private Answer deleteDocument(String indexName, String id) {
        if (id == null || store(indexName).remove(id) == null) {
            return Answer.error(404, "No document '" + id + "' in index " + indexName);
        }
        return Answer.ok(mapper.createObjectNode().put("id", id).put("result", "deleted"));
    }

    private Answer bulk(String indexName, JsonNode entities) {
        long started = System.currentTimeMillis();
        Map<String, ObjectNode> store = store(indexName);
        ArrayNode items = mapper.createArrayNode();
        boolean errors = false;
        for (JsonNode entity : entities) {
            String id = entity.path("id").asText(null);
            String action = entity.path("bulkAction").asText("INDEX");
            ObjectNode item = items.addObject().put("id", id).put("action", action.toLowerCase());
            int status;
            if (id == null) {
                status = 400;
            } else if ("INDEX".equals(action)) {
                status = store.put(id, prepare((ObjectNode) entity.deepCopy())) == null ? 201 : 200;
            } else if ("CREATE".equals(action)) {
                status = store.containsKey(id) ? 409 : 201;
                store.putIfAbsent(id, prepare((ObjectNode) entity.deepCopy()));
            } else if ("UPDATE".equals(action)) {
                status = store.containsKey(id) ? 200 : 404;
                if (status == 200) {
                    merge(store.get(id), entity);
                }
            } else {
                status = store.remove(id) != null ? 200 : 404;
            }
            item.put("status", status);
            // a missing document to delete is reported but is no error
            boolean failed = status >= 400 && !(status == 404 && "DELETE".equals(action));
            if (failed) {
                item.put("error", "status " + status + " for " + action.toLowerCase() + " of '" + id + "'");
            }
            errors |= failed;
        }
        ObjectNode result = mapper.createObjectNode().put("took", (int) (System.currentTimeMillis() - started)).put("errors", errors);
        result.set("items", items);
        return Answer.ok(result);
    }

    private Answer updateByQuery(String indexName, ObjectNode entity) throws IOException {
        List<ObjectNode> matches = matching(indexName, parseQuery(entity.path("query").asText()));
        matches.forEach(document -> merge(document, entity));
        return Answer.ok(mapper.createObjectNode().put("total", matches.size()).put("updated", matches.size()));
    }

    private Answer deleteByQuery(String indexName, JsonNode body) throws IOException {
        List<ObjectNode> matches = matching(indexName, parseQuery(body.path("query").asText()));
        matches.forEach(document -> store(indexName).remove(document.path("id").asText()));
        ObjectNode result = mapper.createObjectNode().put("timedOut", false).put("total", matches.size())
                .put("deleted", matches.size()).put("versionConflicts", 0);
        result.putArray("failures");
        return Answer.ok(result);
    }

    private List<ObjectNode> matching(String indexName, JsonNode query) {
        List<ObjectNode> result = new ArrayList<>();
        for (ObjectNode document : store(indexName).values()) {
            if (evaluator.score(query, document) >= 0) {
                result.add(document);
            }
        }
        return result;
    }

    /**
     * A partial update: the entity's values that are set replace the stored ones.
     */
    private void merge(ObjectNode document, JsonNode entity) {
        entity.fields().forEachRemaining(property -> {
            JsonNode value = property.getValue();
            boolean unset = value.isNull() || (value.isArray() && value.size() == 0)
                    || ("binaryContentLength".equals(property.getKey()) && value.asLong() == 0);
            if (!unset && !NOT_MERGED.contains(property.getKey())) {
                document.set(property.getKey(), value);
            }
        });
        prepare(document);
    }

    /**
     * Stores concepts as the index does: concept URLs become ids.
     */
    private ObjectNode prepare(ObjectNode document) {
        NOT_MERGED.forEach(document::remove);
        if (document.path("concepts").isObject()) {
            Map<String, Set<String>> concepts = new LinkedHashMap<>();
            document.path("concepts").fields().forEachRemaining(concept -> {
                Set<String> values = new LinkedHashSet<>();
                concept.getValue().forEach(value -> values.add(value.asText()));
                concepts.put(concept.getKey(), values);
            });
            document.set("concepts", mapper.valueToTree(ConceptUtils.replaceProhibitedCharactersToMapOfSet(concepts)));
        }
        return document;
    }

    private Map<String, ObjectNode> store(String indexName) {
        return indexes.computeIfAbsent(indexName, name -> new LinkedHashMap<>());
    }

    // ---- query service ----

    private Answer search(String method, List<String> path, Map<String, String> params, byte[] body) throws IOException {
        String resultModel = params.get("resultModel");
        if (path.size() == 1 && LOCALE_MAP.equals(path.get(0)) && "GET".equals(method)) {
            return LOCALE_MAP_MODEL.equals(resultModel) ? localeMap()
                    : Answer.error(400, "The locale map is given as resultModel=" + LOCALE_MAP_MODEL);
        }
        if (resultModel != null) {
            return Answer.error(400, "Unknown result model: " + resultModel);
        }
        if (path.size() == 2 && "GET".equals(method)) {
            List<ObjectNode> found = new ArrayList<>();
            for (Map<String, ObjectNode> store : indexesNamed(path.get(0))) {
                if (store.containsKey(path.get(1))) {
                    found.add(store.get(path.get(1)));
                }
            }
            return Answer.ok(resultSet(found, new double[found.size()], params, null));
        }
        if (path.size() != 1 || !"POST".equals(method)) {
            return Answer.error(404, "No such route: " + method + " " + String.join("/", path));
        }
        JsonNode query = parseQuery(new String(body, StandardCharsets.UTF_8));
        List<ObjectNode> found = new ArrayList<>();
        List<Double> scores = new ArrayList<>();
        for (Map<String, ObjectNode> store : indexesNamed(path.get(0))) {
            for (ObjectNode document : store.values()) {
                double score = evaluator.score(query, document);
                if (score >= 0) {
                    found.add(document);
                    scores.add(score);
                }
            }
        }
        Integer[] order = new Integer[found.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, comparator(query, found, scores));
        List<ObjectNode> sorted = new ArrayList<>();
        double[] sortedScores = new double[order.length];
        for (int i = 0; i < order.length; i++) {
            sorted.add(found.get(order[i]));
            sortedScores[i] = scores.get(order[i]);
        }
        return Answer.ok(resultSet(sorted, sortedScores, params, query));
    }

    /**
     * A body that is no query JSON is searched as text in the content and dynamic fields.
     */
    private JsonNode parseQuery(String body) {
        try {
            JsonNode query = mapper.readTree(body);
            if (query != null && query.isObject() && query.has("type")) {
                return query;
            }
        } catch (IOException e) {
            // plain text
        }
        ObjectNode text = mapper.createObjectNode().put("type", "multiMatch").put("query", body)
                .put("matchOp", "OR").put("matchType", "MATCH");
        text.putArray("fieldlist").add("content.*").add("dynamic.*");
        return text;
    }

    /**
     * By the query's sort keys, else by score, highest first; ties keep the order of indexing.
     */
    private Comparator<Integer> comparator(JsonNode query, List<ObjectNode> found, List<Double> scores) {
        if (!query.path("sort").isArray() || query.path("sort").size() == 0) {
            return (a, b) -> Double.compare(scores.get(b), scores.get(a));
        }
        boolean descending = query.path("descending").asBoolean(false);
        Comparator<Integer> comparator = (a, b) -> 0;
        for (JsonNode sortKey : query.path("sort")) {
            comparator = comparator.thenComparing((a, b) -> {
                JsonNode x = sortValue(found.get(a), sortKey.asText());
                JsonNode y = sortValue(found.get(b), sortKey.asText());
                if (x == null || y == null) {
                    // documents without the value go last
                    return x == null ? (y == null ? 0 : 1) : -1;
                }
                int c = QueryEvaluator.compareValues(x, y);
                return descending ? -c : c;
            });
        }
        return comparator;
    }

    private JsonNode sortValue(ObjectNode document, String key) {
        List<JsonNode> values = evaluator.valuesOf(evaluator.flatten(document), key);
        return values.isEmpty() ? null : values.get(0);
    }

    private List<Map<String, ObjectNode>> indexesNamed(String pattern) {
        Pattern names = QueryEvaluator.glob(pattern);
        List<Map<String, ObjectNode>> result = new ArrayList<>();
        indexes.forEach((name, store) -> {
            if (names.matcher(name).matches()) {
                result.add(store);
            }
        });
        return result;
    }

    private ObjectNode resultSet(List<ObjectNode> found, double[] scores, Map<String, String> params, JsonNode query) {
        int start = Math.max(0, intParam(params, "resultSetStart", 0));
        int end = Math.min(found.size(), intParam(params, "resultSetEnd", found.size()));
        if (params.containsKey("maxResults")) {
            end = Math.min(end, start + Math.max(0, intParam(params, "maxResults", 0)));
        }
        Set<String> excluded = new HashSet<>();
        if (params.containsKey("excludeFields")) {
            excluded.addAll(Arrays.asList(params.get("excludeFields").split(",")));
        }
        boolean highlighting = "true".equals(params.get("highlighting"));
        boolean highlightInAll = "true".equals(params.get("highlightInAll"));

        ObjectNode resultSet = mapper.createObjectNode().put("hits", found.size());
        ArrayNode results = resultSet.putArray("queryResults");
        for (int i = start; i < end; i++) {
            ObjectNode result = toResult(found.get(i), excluded);
            result.put("score", scores[i]);
            if (query != null && (highlighting || highlightInAll)) {
                result.set("highlighted", evaluator.highlight(query, found.get(i), highlightInAll));
            }
            results.add(result);
        }
        if (query != null && query.path("facets").isArray()) {
            resultSet.set("aggregations", facets(query.path("facets"), found));
        }
        return resultSet;
    }

    private ObjectNode facets(JsonNode facets, List<ObjectNode> found) {
        ObjectNode aggregations = mapper.createObjectNode();
        for (JsonNode facet : facets) {
            String key = facet.path("value").asText();
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (ObjectNode document : found) {
                new LinkedHashSet<>(evaluator.valuesOf(evaluator.flatten(document), key))
                        .forEach(value -> counts.merge(value.asText(), 1, Integer::sum));
            }
            ArrayNode buckets = aggregations.putArray(key);
            counts.entrySet().stream()
                    .sorted((a, b) -> b.getValue() - a.getValue())
                    .limit(facet.path("size").asInt(10))
                    .forEach(entry -> buckets.addObject().put("value", entry.getKey()).put("count", entry.getValue()));
        }
        return aggregations;
    }

    /**
     * A stored entity as a query result: fields as a map by name (nested fields as a map of their
     * own), content as text, raw content as rawContent.
     */
    private ObjectNode toResult(ObjectNode document, Set<String> excluded) {
        ObjectNode result = mapper.createObjectNode();
        document.fields().forEachRemaining(property -> {
            if (!property.getValue().isNull() && !NOT_IN_RESULTS.contains(property.getKey())
                    && !excluded.contains(property.getKey())) {
                result.set(property.getKey(), property.getValue());
            }
        });
        if (document.path("content").isObject() && !excluded.contains("content")) {
            result.set("content", document.path("content").path("content"));
        }
        if (document.hasNonNull("rawcontent") && !excluded.contains("rawContent") && !excluded.contains("rawcontent")) {
            result.set("rawContent", document.get("rawcontent"));
        }
        ObjectNode fields = mapper.createObjectNode();
        for (JsonNode field : document.path("fields")) {
            String name = field.path("name").asText();
            if (!excluded.contains(name)) {
                fields.set(name, resultValue(name, field.path("value")));
            }
        }
        if (fields.size() > 0 && !excluded.contains("fields")) {
            result.set("fields", fields);
        }
        return result;
    }

    private JsonNode resultValue(String name, JsonNode value) {
        if (value.isArray() && value.size() > 0 && value.get(0).has("name")) {
            ObjectNode nested = mapper.createObjectNode();
            for (JsonNode field : value) {
                String subName = field.path("name").asText().substring(name.length() + 1);
                nested.withArray(subName).add(resultValue(field.path("name").asText(), field.path("value")));
            }
            return nested;
        }
        // JSON object text is given back as the object, as an object field of the index would be
        if (value.isTextual() && value.asText().startsWith("{")) {
            try {
                return mapper.readTree(value.asText());
            } catch (IOException e) {
                return value;
            }
        }
        return value;
    }

    /**
     * Each content language of the indexed documents with the locale of its documents.
     */
    private Answer localeMap() {
        Map<String, String> languages = new TreeMap<>();
        indexes.values().forEach(store -> store.values().forEach(document -> {
            String language = document.path("content").path("language").asText(null);
            String locale = document.path("locale").asText(null);
            if (language != null && locale != null) {
                languages.putIfAbsent(language, locale);
            }
        }));
        ObjectNode resultSet = mapper.createObjectNode().put("hits", languages.size());
        ArrayNode results = resultSet.putArray("queryResults");
        languages.forEach((language, locale) -> results.addObject().put("language", language).put("locale", locale));
        return Answer.ok(resultSet);
    }

    // ---- HTTP plumbing ----

    private static List<String> segments(String path, String root) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.substring(path.indexOf(root) + root.length()).split("/")) {
            if (!segment.isEmpty()) {
                segments.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return segments;
    }

    private static Map<String, String> queryParameters(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static int intParam(Map<String, String> params, String name, int defaultValue) {
        String value = params.get(name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private void send(HttpExchange exchange, Answer answer) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(answer.body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Answer {
        private final int status;
        private final JsonNode body;

        private Answer(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }

        static Answer ok(JsonNode body) {
            return new Answer(200, body);
        }

        static Answer error(int status, String message) {
            return new Answer(status, new ObjectMapper().createObjectNode().put("status", status).put("error", message));
        }
    }
}
