package com.jaldeza.delivery.iq.provider.opensearch.api;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in for the search provider library's concept helper: turns concept URLs into the concept
 * ids the index stores, by replacing each character other than a letter, digit, '-' or '_' with '_'.
 */
public final class ConceptUtils {

    private static final String PROHIBITED_CHARACTERS = "[^A-Za-z0-9_-]";

    private ConceptUtils() {
    }

    public static Map<String, Set<String>> replaceProhibitedCharactersToMapOfSet(Map<String, Set<String>> concepts) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        if (concepts != null) {
            concepts.forEach((connectorId, values) -> result.put(connectorId, values.stream()
                    .map(value -> value.replaceAll(PROHIBITED_CHARACTERS, "_"))
                    .collect(Collectors.toCollection(LinkedHashSet::new))));
        }
        return result;
    }
}
