package com.jaldeza.delivery.iq.query.compile;

import com.jaldeza.delivery.iq.query.search.SearchNode;

/**
 * Interface providing the compile() method for translating
 * SearchNodes into their string representation which can be used
 * to query the search service.
 */
public interface QueryCompiler {
    /**
     * Serializes compiled nodes into semantic query string which semantic search service can directly understand.
     *
     * @param node search node to compile
     * @return string containing the serialized search node
     * @throws CompileException when compilation errors occur
     */
    String compile(SearchNode node) throws CompileException;
}
