/*
 * Stand-in for the UGC (user generated content) OData service that the UGC client
 * talks to. It keeps Comments, CommentMetas, Users and Ratings in memory and answers the client's
 * requests in OData v2 JSON: reads by key, lists and /$count with $filter, $expand, $orderby,
 * $top/$skip (-1 = unset), $threaded/$depth and $metaValues for comments, $distinct for metas;
 * creates (with the inline User and CommentMetas), updates and deletes. Everything it answers
 * comes from what was posted to it.
 *
 * Start: java -cp ... com.jaldeza.ugc.stub.UgcServiceStub [port [basePath]]; the port defaults to
 * the UGC_SERVICE_PORT environment variable, else 8099, the base path to /ugc/v1. It listens on
 * 127.0.0.1.
 */
package com.jaldeza.ugc.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UgcServiceStub {
    private static final Logger LOG = LoggerFactory.getLogger(UgcServiceStub.class);

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);
    private static final Pattern ADDRESS = Pattern.compile("/(Comments|CommentMetas|Users|Ratings)(?:\\((.*)\\))?(/\\$count)?/?");

    private static final String COMMENTS = "Comments";
    private static final String METAS = "CommentMetas";
    private static final String USERS = "Users";
    private static final String RATINGS = "Ratings";
    /** The properties a PUT may change; the rest is the service's own. */
    private static final Map<String, List<String>> UPDATABLE = new HashMap<>();

    static {
        UPDATABLE.put(COMMENTS, Arrays.asList("Content", "Status", "Moderator", "ModeratedDate"));
        UPDATABLE.put(RATINGS, Arrays.asList("RatingValue"));
        UPDATABLE.put(USERS, Arrays.asList("Name", "EmailAddress", "ExternalId"));
        UPDATABLE.put(METAS, Arrays.asList("KeyName", "KeyValue"));
    }

    private final HttpServer server;
    private final String basePath;
    private final Map<String, Map<String, ObjectNode>> sets = new HashMap<>();
    private long nextId = 1;

    private UgcServiceStub(int port, String basePath) throws IOException {
        this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        for (String set : Arrays.asList(COMMENTS, METAS, USERS, RATINGS)) {
            sets.put(set, new LinkedHashMap<>());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(this.basePath.isEmpty() ? "/" : this.basePath, this::handle);
        server.start();
    }

    public static UgcServiceStub start(int port, String basePath) throws IOException {
        UgcServiceStub stub = new UgcServiceStub(port, basePath);
        LOG.info("UGC service stand-in listening on http://127.0.0.1:{}{}", stub.getPort(), stub.basePath);
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getenv().getOrDefault("UGC_SERVICE_PORT", "8099");
        start(Integer.parseInt(port), args.length > 1 ? args[1] : "/ugc/v1");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        LOG.info("{} {}", method, exchange.getRequestURI());
        try {
            Matcher address = ADDRESS.matcher(exchange.getRequestURI().getPath().substring(basePath.length()));
            if (!address.matches()) {
                send(exchange, 404, "text/plain", "No such resource");
                return;
            }
            String set = address.group(1);
            String key = address.group(2) == null ? null : unquote(address.group(2));
            Map<String, String> options = options(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                if ("GET".equals(method) && address.group(3) != null) {
                    send(exchange, 200, "text/plain", Integer.toString(query(set, options, true).size()));
                } else if ("GET".equals(method) && key == null) {
                    ObjectNode answer = JSON.createObjectNode();
                    ArrayNode results = answer.putObject("d").putArray("results");
                    Set<String> expand = expand(options);
                    query(set, options, false).forEach(entity -> results.add(render(set, entity, expand)));
                    sendJson(exchange, 200, answer);
                } else if ("GET".equals(method)) {
                    reply(exchange, 200, set, sets.get(set).get(key), expand(options));
                } else if ("POST".equals(method) && key == null) {
                    reply(exchange, 201, set, create(set, body(exchange)), new HashSet<>(Arrays.asList("User", METAS)));
                } else if (("PUT".equals(method) || "MERGE".equals(method) || "PATCH".equals(method)) && key != null) {
                    reply(exchange, 200, set, update(set, key, body(exchange)), new HashSet<>(Arrays.asList("User", METAS)));
                } else if ("DELETE".equals(method) && key != null) {
                    boolean removed = delete(set, key);
                    send(exchange, removed ? 204 : 404, "text/plain", "");
                } else {
                    send(exchange, 405, "text/plain", method + " is not supported here");
                }
            }
        } catch (IllegalArgumentException | IOException e) {
            LOG.warn("Bad request: {}", e.getMessage());
            // Errors go out as plain text here, while an OData v2 service answers with an error
            // object in the JSON format.
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            LOG.error("Request failed", e);
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    // region queries

    private List<ObjectNode> query(String set, Map<String, String> options, boolean count) {
        Predicate<ODataFilter.Entity> filter = ODataFilter.parse(options.get("$filter"));
        List<ObjectNode> matches = sets.get(set).values().stream()
                .filter(entity -> filter.test(path -> value(set, entity, path)))
                .collect(Collectors.toList());
        if (COMMENTS.equals(set) && options.containsKey("$metaValues")) {
            JsonNode wanted = json(options.get("$metaValues"));
            matches.removeIf(comment -> !hasMetas(comment, wanted));
        }
        if (METAS.equals(set) && "true".equals(options.get("$distinct"))) {
            Map<String, ObjectNode> distinct = new LinkedHashMap<>();
            matches.forEach(meta -> distinct.putIfAbsent(meta.path("KeyName").asText() + "\n" + meta.path("KeyValue").asText(), meta));
            matches = new ArrayList<>(distinct.values());
        }
        Comparator<ObjectNode> order = order(set, options.get("$orderby"));
        matches.sort(order);
        int top = number(options.get("$top"));
        int skip = number(options.get("$skip"));
        if (!COMMENTS.equals(set) || !"true".equals(options.get("$threaded"))) {
            return count ? matches : page(matches, top, skip);
        }
        // Threaded: the matches whose parent is not matched are the roots; the page is made of
        // roots, each followed by its replies down to $depth levels (all when below 0).
        Set<Long> matched = matches.stream().map(c -> c.path("Id").asLong()).collect(Collectors.toSet());
        List<ObjectNode> roots = matches.stream()
                .filter(c -> !matched.contains(c.path("ParentId").asLong()))
                .collect(Collectors.toList());
        int depth = number(options.get("$depth"));
        List<ObjectNode> result = new ArrayList<>();
        for (ObjectNode root : count ? roots : page(roots, top, skip)) {
            result.add(root);
            List<ObjectNode> level = Arrays.asList(root);
            for (int d = 1; (depth < 0 || d <= depth) && !level.isEmpty(); d++) {
                Set<Long> parents = level.stream().map(c -> c.path("Id").asLong()).collect(Collectors.toSet());
                level = sets.get(COMMENTS).values().stream()
                        .filter(c -> parents.contains(c.path("ParentId").asLong()))
                        .sorted(order)
                        .collect(Collectors.toList());
                result.addAll(level);
            }
        }
        return result;
    }

    private Object value(String set, ObjectNode entity, String path) {
        String[] steps = path.split("/");
        if (steps.length == 2) {
            if ("User".equals(steps[0])) {
                ObjectNode user = sets.get(USERS).get(entity.path("UserId").asText());
                return user == null ? null : value(USERS, user, steps[1]);
            } else if ("Comment".equals(steps[0])) {
                ObjectNode comment = sets.get(COMMENTS).get(entity.path("CommentId").asText());
                return comment == null ? null : value(COMMENTS, comment, steps[1]);
            }
            throw new IllegalArgumentException("Unknown navigation property: " + steps[0]);
        }
        if (COMMENTS.equals(set) && "ChildCount".equals(path)) {
            return (long) children(entity.path("Id").asLong()).size();
        }
        JsonNode value = entity.get(path);
        if (value == null || value.isNull()) {
            return null;
        }
        return value.isNumber() ? (Object) value.asLong() : value.asText();
    }

    private boolean hasMetas(ObjectNode comment, JsonNode wanted) {
        List<ObjectNode> metas = metasOf(comment.path("Id").asLong());
        Iterator<Map.Entry<String, JsonNode>> pairs = wanted.fields();
        while (pairs.hasNext()) {
            Map.Entry<String, JsonNode> pair = pairs.next();
            if (metas.stream().noneMatch(meta -> pair.getKey().equals(meta.path("KeyName").asText())
                    && pair.getValue().asText().equals(meta.path("KeyValue").asText()))) {
                return false;
            }
        }
        return true;
    }

    private Comparator<ObjectNode> order(String set, String orderBy) {
        Comparator<ObjectNode> byId = Comparator.comparing(entity -> entity.path("Id").asText(),
                Comparator.comparing((String id) -> id.length()).thenComparing(id -> id));
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return byId;
        }
        // Only the first property of $orderby and its direction are used, because the text is
        // split at whitespace. OData allows a comma-separated list of sort keys.
        String[] parts = orderBy.trim().split("\\s+");
        Comparator<ObjectNode> byProperty = Comparator.comparing(entity -> value(set, entity, parts[0]),
                Comparator.nullsFirst((a, b) -> a instanceof Long && b instanceof Long
                        ? ((Long) a).compareTo((Long) b) : a.toString().compareTo(b.toString())));
        if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
            byProperty = byProperty.reversed();
        }
        return byProperty.thenComparing(byId);
    }

    private static List<ObjectNode> page(List<ObjectNode> entities, int top, int skip) {
        int from = Math.min(entities.size(), Math.max(0, skip));
        int to = top < 0 ? entities.size() : Math.min(entities.size(), from + top);
        return new ArrayList<>(entities.subList(from, to));
    }

    // endregion

    // region writes

    private ObjectNode create(String set, JsonNode body) {
        if (USERS.equals(set)) {
            return upsertUser(body);
        }
        ObjectNode entity = body.deepCopy();
        entity.remove(Arrays.asList("User", METAS, "Comment", "ChildCount"));
        entity.put("Id", nextId++);
        if (METAS.equals(set)) {
            if (!sets.get(COMMENTS).containsKey(entity.path("CommentId").asText())) {
                throw new IllegalArgumentException("No comment " + entity.path("CommentId").asText());
            }
        } else {
            long parentId = entity.path("ParentId").asLong();
            if (COMMENTS.equals(set) && parentId > 0 && !sets.get(COMMENTS).containsKey(Long.toString(parentId))) {
                throw new IllegalArgumentException("No parent comment " + parentId);
            }
            String now = DATE_FORMAT.format(Instant.now());
            entity.put("CreationDate", now);
            entity.put("LastModifiedDate", now);
            if (COMMENTS.equals(set)) {
                entity.put("Score", 0);
            }
            if (body.hasNonNull("User")) {
                entity.put("UserId", upsertUser(body.get("User")).path("Id").asText());
            }
        }
        sets.get(set).put(entity.path("Id").asText(), entity);
        if (COMMENTS.equals(set)) {
            storeMetas(entity.path("Id").asLong(), body.path(METAS));
        }
        return entity;
    }

    private ObjectNode upsertUser(JsonNode body) {
        String id = body.path("Id").asText("");
        ObjectNode user = id.isEmpty() ? null : sets.get(USERS).get(id);
        if (user == null) {
            user = JSON.createObjectNode().put("Id", id.isEmpty() ? "user-" + nextId++ : id);
            sets.get(USERS).put(user.get("Id").asText(), user);
        }
        copy(body, user, UPDATABLE.get(USERS));
        return user;
    }

    private void storeMetas(long commentId, JsonNode metas) {
        for (JsonNode meta : metas) {
            ObjectNode stored = JSON.createObjectNode()
                    .put("Id", nextId++)
                    .put("CommentId", commentId)
                    .put("KeyName", meta.path("KeyName").asText())
                    .put("KeyValue", meta.path("KeyValue").asText());
            sets.get(METAS).put(stored.get("Id").asText(), stored);
        }
    }

    private ObjectNode update(String set, String key, JsonNode body) {
        ObjectNode entity = sets.get(set).get(key);
        if (entity == null) {
            return null;
        }
        copy(body, entity, UPDATABLE.get(set));
        if (COMMENTS.equals(set) || RATINGS.equals(set)) {
            entity.put("LastModifiedDate", DATE_FORMAT.format(Instant.now()));
        }
        if (COMMENTS.equals(set) && body.has(METAS)) {
            long commentId = entity.path("Id").asLong();
            sets.get(METAS).values().removeIf(meta -> meta.path("CommentId").asLong() == commentId);
            storeMetas(commentId, body.path(METAS));
        }
        return entity;
    }

    private boolean delete(String set, String key) {
        ObjectNode removed = sets.get(set).remove(key);
        if (removed != null && COMMENTS.equals(set)) {
            sets.get(METAS).values().removeIf(meta -> meta.path("CommentId").asText().equals(key));
        }
        return removed != null;
    }

    private static void copy(JsonNode from, ObjectNode to, List<String> properties) {
        for (String property : properties) {
            if (from.hasNonNull(property)) {
                to.set(property, from.get(property));
            }
        }
    }

    // endregion

    private ObjectNode render(String set, ObjectNode entity, Set<String> expand) {
        // Entities go out without the __metadata object that the OData v2 JSON format puts on each
        // entity.
        ObjectNode out = entity.deepCopy();
        out.remove("UserId");
        if (COMMENTS.equals(set)) {
            out.put("ChildCount", children(entity.path("Id").asLong()).size());
            if (expand.contains(METAS)) {
                ArrayNode metas = out.putArray(METAS);
                metasOf(entity.path("Id").asLong()).forEach(metas::add);
            }
        }
        if ((COMMENTS.equals(set) || RATINGS.equals(set)) && expand.contains("User")) {
            out.set("User", sets.get(USERS).get(entity.path("UserId").asText()));
        }
        return out;
    }

    private List<ObjectNode> children(long commentId) {
        return sets.get(COMMENTS).values().stream()
                .filter(c -> c.path("ParentId").asLong() == commentId)
                .collect(Collectors.toList());
    }

    private List<ObjectNode> metasOf(long commentId) {
        return sets.get(METAS).values().stream()
                .filter(meta -> meta.path("CommentId").asLong() == commentId)
                .collect(Collectors.toList());
    }

    private static Set<String> expand(Map<String, String> options) {
        String expand = options.get("$expand");
        return expand == null ? new HashSet<>() : new HashSet<>(Arrays.asList(expand.split("\\s*,\\s*")));
    }

    private static int number(String value) {
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    private static String unquote(String key) {
        return key.startsWith("'") && key.endsWith("'") && key.length() > 1
                ? key.substring(1, key.length() - 1).replace("''", "'") : key;
    }

    /** Query options, percent-decoded only: a '+' stays a '+' (date offsets travel raw). */
    private static Map<String, String> options(String rawQuery) {
        Map<String, String> options = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                options.put(decode(name), decode(value));
            }
        }
        return options;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static JsonNode body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JSON.readTree(in);
        }
    }

    private static JsonNode json(String text) {
        try {
            return JSON.readTree(text);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not JSON: " + text);
        }
    }

    private void reply(HttpExchange exchange, int code, String set, ObjectNode entity, Set<String> expand) throws IOException {
        if (entity == null) {
            send(exchange, 404, "text/plain", "No such entity");
            return;
        }
        ObjectNode answer = JSON.createObjectNode();
        answer.set("d", render(set, entity, expand));
        sendJson(exchange, code, answer);
    }

    private static void sendJson(HttpExchange exchange, int code, JsonNode answer) throws IOException {
        send(exchange, code, "application/json", JSON.writeValueAsString(answer));
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (code != 204) {
                out.write(bytes);
            }
        }
    }
}
