/*
 * Static helpers that read page JSON for PageIndex. One walks a content node and lists component
 * ids, descending into regions recursively. The other delegates concept extraction for a page to a
 * ConceptsProcessor and returns the processor's resulting map.
 */
package com.telmerex.deployer.modules.index;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmJsonFields;
import com.jaldeza.delivery.iq.index.transform.ConceptsProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PageJsonParser {

    private PageJsonParser() {}

    /**
     * Ids are listed depth-first in field order, with duplicates kept; a missing or non-object
     * node has no fields and gives an empty list. Example: a components entry with id c1 followed
     * by a regions entry holding component c2 yields [c1, c2].
     */
    @NotNull
    static List<String> getComponentIdsFromPageContentNode(JsonNode pageContentNode) {
        Iterator<Map.Entry<String, JsonNode>> fields = pageContentNode.fields();
        List<String> componentIds = new ArrayList<>();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            JsonNode currentNode = entry.getValue();
            if (TcmJsonFields.COMPONENTS.get().equals(entry.getKey())) {
                currentNode.forEach(componentEntity ->
                        componentIds.add(componentEntity.path(TcmJsonFields.ID.get()).asText()));
            } else if (TcmJsonFields.REGIONS.get().equals(entry.getKey())) {
                currentNode.forEach(regionEntity ->
                        componentIds.addAll(getComponentIdsFromPageContentNode(regionEntity)));
            }
        }
        return componentIds;
    }

    @NotNull
    static LinkedHashMap<String, Set<String>> getConceptsOnPage(JsonNode pageJson, ConceptsProcessor conceptsProcessor) {
        // A null page node fails fast with NullPointerException before the processor is touched.
        Objects.requireNonNull(pageJson);
        // The processor is filled as a side effect; the result is whatever concept map it holds
        // afterwards.
        conceptsProcessor.populateConcepts(pageJson, new LinkedList<>());
        return conceptsProcessor.getConcepts();
    }
}
