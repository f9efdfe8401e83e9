/*
 * Part of the stand-in UGC service (UgcServiceStub): reads an OData $filter expression and tests
 * entities against it. Grammar: expr := and ('or' and)*; and := prim ('and' prim)*;
 * prim := '(' expr ')' | operand op operand; op is eq ne gt ge lt le; an operand is a property path
 * (A or A/B), an integer, a 'string' ('' for a quote) or a datetime'...' literal.
 */
package com.jaldeza.ugc.stub;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

final class ODataFilter {

    private static final List<DateTimeFormatter> DATE_FORMATS = Arrays.asList(
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"),
            DateTimeFormatter.ISO_OFFSET_DATE_TIME);

    /** An entity as the filter sees it: property path to value (Long, String or null). */
    interface Entity extends Function<String, Object> {
    }

    private final List<String> tokens;
    private int position;

    private ODataFilter(String text) {
        this.tokens = tokenize(text);
    }

    static Predicate<Entity> parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return entity -> true;
        }
        ODataFilter parser = new ODataFilter(text);
        Predicate<Entity> predicate = parser.expression();
        if (parser.position < parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.position) + "' in $filter: " + text);
        }
        return predicate;
    }

    private Predicate<Entity> expression() {
        Predicate<Entity> predicate = conjunction();
        while (accept("or")) {
            predicate = predicate.or(conjunction());
        }
        return predicate;
    }

    private Predicate<Entity> conjunction() {
        Predicate<Entity> predicate = primary();
        while (accept("and")) {
            predicate = predicate.and(primary());
        }
        return predicate;
    }

    private Predicate<Entity> primary() {
        if (accept("(")) {
            Predicate<Entity> predicate = expression();
            expect(")");
            return predicate;
        }
        Function<Entity, Object> left = operand(next());
        String operator = next();
        Function<Entity, Object> right = operand(next());
        switch (operator) {
            case "eq": return e -> compare(left.apply(e), right.apply(e)) == 0;
            case "ne": return e -> compare(left.apply(e), right.apply(e)) != 0;
            case "gt": return e -> bothSet(left.apply(e), right.apply(e)) && compare(left.apply(e), right.apply(e)) > 0;
            case "ge": return e -> bothSet(left.apply(e), right.apply(e)) && compare(left.apply(e), right.apply(e)) >= 0;
            case "lt": return e -> bothSet(left.apply(e), right.apply(e)) && compare(left.apply(e), right.apply(e)) < 0;
            case "le": return e -> bothSet(left.apply(e), right.apply(e)) && compare(left.apply(e), right.apply(e)) <= 0;
            default: throw new IllegalArgumentException("Unknown operator in $filter: " + operator);
        }
    }

    private static Function<Entity, Object> operand(String token) {
        if (token.startsWith("datetime'")) {
            Instant instant = instant(unquote(token.substring("datetime".length())));
            return e -> instant;
        } else if (token.startsWith("'")) {
            String text = unquote(token);
            return e -> text;
        } else if (token.matches("-?\\d+")) {
            Long number = Long.valueOf(token);
            return e -> number;
        } else if (token.matches("[A-Za-z_][\\w/]*")) {
            return e -> e.apply(token);
        }
        throw new IllegalArgumentException("Not an operand in $filter: " + token);
    }

    private static boolean bothSet(Object left, Object right) {
        return left != null && right != null;
    }

    private static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : 1;
        }
        if (left instanceof Instant || right instanceof Instant) {
            return toInstant(left).compareTo(toInstant(right));
        }
        if (left instanceof Long && right instanceof Long) {
            return ((Long) left).compareTo((Long) right);
        }
        return left.toString().compareTo(right.toString());
    }

    private static Instant toInstant(Object value) {
        return value instanceof Instant ? (Instant) value : instant(value.toString());
    }

    static Instant instant(String text) {
        for (DateTimeFormatter format : DATE_FORMATS) {
            try {
                return OffsetDateTime.parse(text, format).toInstant();
            } catch (DateTimeParseException e) {
                // next format
            }
        }
        throw new IllegalArgumentException("Not a date: " + text);
    }

    private static String unquote(String literal) {
        return literal.substring(1, literal.length() - 1).replace("''", "'");
    }

    private boolean accept(String token) {
        if (position < tokens.size() && tokens.get(position).equals(token)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("Expected '" + token + "' in $filter");
        }
    }

    private String next() {
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Incomplete $filter");
        }
        return tokens.get(position++);
    }

    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int start = i;
                if (text.startsWith("datetime'", i)) {
                    i += "datetime".length();
                }
                if (i < text.length() && text.charAt(i) == '\'') {
                    i = endOfString(text, i);
                } else {
                    while (i < text.length() && !Character.isWhitespace(text.charAt(i))
                            && text.charAt(i) != '(' && text.charAt(i) != ')') {
                        i++;
                    }
                }
                tokens.add(text.substring(start, i));
            }
        }
        return tokens;
    }

    private static int endOfString(String text, int quote) {
        int i = quote + 1;
        while (i < text.length()) {
            if (text.charAt(i) == '\'') {
                if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        throw new IllegalArgumentException("Unterminated string in $filter: " + text);
    }
}
