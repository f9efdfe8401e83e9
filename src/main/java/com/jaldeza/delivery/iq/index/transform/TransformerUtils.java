package com.jaldeza.delivery.iq.index.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static helpers shared by the TCM transformers; not instantiable.
 */
public final class TransformerUtils {

    private static final String TCM_NAMESPACE = "tcm:";
    private static final String INDEX_NAMESPACE = "tcm_";
    /**
     * Item type suffix of component ids; components are indexed without it.
     */
    private static final String COMPONENT_ITEM_TYPE = "-16";
    private static final DateTimeFormatter SOURCE_DATE_FORMAT =
            DateTimeFormatter.ofPattern(TcmModelConstants.TCM_SOURCE_DATE_PATTERN.get());
    private static final DateTimeFormatter MODEL_DATE_FORMAT =
            DateTimeFormatter.ofPattern(TcmModelConstants.TCM_MODEL_DATE_PATTERN.get());

    private TransformerUtils() {
    }

    /**
     * Trims the text and removes the double quotes a JSON text node keeps in its toString form,
     * e.g. "\"Hello\"" becomes "Hello". Null stays null.
     */
    public static String stripString(String value) {
        if (value == null) {
            return null;
        }
        String stripped = value.trim();
        if (stripped.length() > 1 && stripped.startsWith("\"") && stripped.endsWith("\"")) {
            stripped = stripped.substring(1, stripped.length() - 1);
        }
        return stripped;
    }

    /**
     * The fields of an object node by name, looked up ignoring case ("Title" and "title" find the
     * same field). Any other node gives an empty map.
     */
    public static Map<String, JsonNode> transformKeys(JsonNode node) {
        Map<String, JsonNode> keys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (node != null && node.isObject()) {
            node.fields().forEachRemaining(entry -> keys.put(entry.getKey(), entry.getValue()));
        }
        return keys;
    }

    /**
     * The id an item is indexed under: "tcm:5-11-16" gives "tcm_5-11", "tcm:5-20-64" gives
     * "tcm_5-20-64".
     */
    public static String constructIdForIndex(String itemId) {
        if (itemId == null) {
            return null;
        }
        String id = itemId.trim().replace(TCM_NAMESPACE, INDEX_NAMESPACE);
        if (id.endsWith(COMPONENT_ITEM_TYPE)) {
            id = id.substring(0, id.length() - COMPONENT_ITEM_TYPE.length());
        }
        return id;
    }

    /**
     * Converts a source date (e.g. "2020-01-31T10:15:30.123") to the model date pattern
     * ("2020-01-31T10:15:30Z"). Null stays null.
     */
    public static String convertDate(String sourceDate) {
        if (sourceDate == null) {
            return null;
        }
        return LocalDateTime.parse(sourceDate.trim(), SOURCE_DATE_FORMAT).format(MODEL_DATE_FORMAT);
    }
}
