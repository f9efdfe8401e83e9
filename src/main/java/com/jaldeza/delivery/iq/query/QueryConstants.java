/*
 * Collects the query endpoint's request parameter names as string constants in one nested holder,
 * so callers share a single spelling of each name.
 */
package com.jaldeza.delivery.iq.query;

/**
 * Abstraction for query endpoint.
 */
public class QueryConstants {
    /**
     * Private constructors here and in Parameters block instantiation, since both classes hold
     * only static constants.
     */
    private QueryConstants() {
    }

    public static class Parameters {
        public static final String QUERY = "q";
        public static final String EXCLUDE_FIELDS = "excludeFields";
        public static final String START_RANGE = "resultSetStart";
        public static final String END_RANGE = "resultSetEnd";
        public static final String MAX_RESULTS = "maxResults";
        public static final String HIGHLIGHTING = "highlighting";
        public static final String HIGHLIGHT_IN_ALL = "highlightInAll";
        public static final String RESULT_MODEL = "resultModel";
        public static final String MODE = "mode";

        private Parameters() {
        }
    }
}
