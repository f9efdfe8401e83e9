package com.jaldeza.delivery.iq.index.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaldeza.delivery.common.utils.TaxonomyParser;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmJsonFields;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelFieldsHolder;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the concepts an item links to: keywords of external (ECL) concept schemes, whose "id"
 * is an ECL concept id such as "ecl:5-pparty-http!3A;!2F;!2F;example.org!2F;lion-Concept-data",
 * found in a searchable field. The concepts are kept by connector namespace ("pparty") as concept
 * URLs ("http://example.org/lion"), and add up over the calls of populateConcepts.
 */
public class ConceptsProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(ConceptsProcessor.class);
    private static final String ECL_PREFIX = "ecl:";

    private TcmModelFieldsHolder searchableFields = new TcmModelFieldsHolder();
    private final LinkedHashMap<String, Set<String>> concepts = new LinkedHashMap<>();

    public void setSearchableFields(TcmModelFieldsHolder searchableFields) {
        this.searchableFields = searchableFields;
    }

    /**
     * Walks the node; fieldsJoiner holds the path of field names down to it ("$values" and
     * "$type" are not part of a path). A keyword counts when its path, e.g. "tags+id", equals or
     * ends with a content or metadata field name of the searchable fields, ignoring case.
     */
    public void populateConcepts(JsonNode node, LinkedList<String> fieldsJoiner) {
        node.fields().forEachRemaining(entry -> {
            if (TcmJsonFields.VALUES.get().equals(entry.getKey())) {
                visit(entry.getValue(), fieldsJoiner);
            } else if (!TcmJsonFields.TYPE.get().equals(entry.getKey())) {
                fieldsJoiner.add(entry.getKey());
                visit(entry.getValue(), fieldsJoiner);
                fieldsJoiner.removeLast();
            }
        });
    }

    public LinkedHashMap<String, Set<String>> getConcepts() {
        return concepts;
    }

    private void visit(JsonNode value, LinkedList<String> fieldsJoiner) {
        if (value.isArray()) {
            value.forEach(element -> visit(element, fieldsJoiner));
        } else if (value.isObject()) {
            populateConcepts(value, fieldsJoiner);
        } else if (value.isTextual() && value.asText().startsWith(ECL_PREFIX)
                && TcmJsonFields.ID.get().equalsIgnoreCase(fieldsJoiner.peekLast())
                && isSearchable(StringUtils.join(fieldsJoiner, TcmModelConstants.FIELDS_DELIMITER.get()))) {
            addConcept(value.asText());
        }
    }

    private boolean isSearchable(String path) {
        String lowerCasePath = path.toLowerCase();
        return Stream.concat(searchableFields.getContentFields().stream(), searchableFields.getMetadataFields().stream())
                .map(field -> field.getName().toLowerCase())
                .anyMatch(name -> lowerCasePath.equals(name) || lowerCasePath.endsWith(TcmModelConstants.FIELDS_DELIMITER.get() + name));
    }

    private void addConcept(String eclId) {
        try {
            String conceptUrl = com.jaldeza.delivery.deployer.steps.util.TaxonomyParser.decodeECLUri(eclId);
            String connectorNamespaceId = TaxonomyParser.decodeECLUri(eclId).getConnectorNamespaceId();
            concepts.computeIfAbsent(connectorNamespaceId, key -> new LinkedHashSet<>()).add(conceptUrl);
        } catch (IllegalArgumentException e) {
            LOG.debug("{} is not the id of a concept", eclId);
        }
    }
}
