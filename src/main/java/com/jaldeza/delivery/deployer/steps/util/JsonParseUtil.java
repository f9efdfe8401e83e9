/*
 * Returns the text of one listed field found on the node. The result is null when the node or list
 * is null, or when no field is present.
 */
package com.jaldeza.delivery.deployer.steps.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Objects;

public class JsonParseUtil {
  public static String getJsonFieldValue(final JsonNode jsonNode, final List<String> fieldNames) {
    if( jsonNode == null || fieldNames == null) {
      return null;
    }
    return fieldNames.stream()
        .map(jsonNode::get)
        .filter(Objects::nonNull)
        .findAny()
        .map(JsonNode::textValue)
        .orElse(null);
  }
}
