/*
 * Shared string keys naming a concept result's fields: its URI, id, labels, parent graphs and
 * related concepts.
 */
package com.jaldeza.delivery.iq.result;

public interface ConceptConstants {
    public static final String CONCEPT_URI = "uri";
    public static final String CONCEPT_ID = "id";
    public static final String PREFERRED_LABEL = "preferredLabel";
    public static final String ALTERNATIVE_LABELS = "alternativeLabels";
    public static final String PARENT_CONCEPTS_GRAPH = "parentConceptsGraph";
    /**
     * The value reads "parentConceptIdsGraph", not the constant's plural wording, so refer to the
     * constant instead of retyping the text.
     */
    public static final String PARENT_CONCEPTS_IDS_GRAPH = "parentConceptIdsGraph";
    public static final String RELATED_CONCEPTS = "relatedConcepts";
    public static final String RELATED_CONCEPT_IDS = "relatedConceptIds";
}
