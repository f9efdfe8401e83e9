/*
 * Stand-in for the maker's structure group transformer (taxonomy library, not published): the
 * structure groups of a package's structure group RDF file as keywords (RdfKeywordReader).
 */
package com.telmerex.broker.taxonomies;

import com.telmerex.taxonomies.Keyword;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class StructureGroupCMTransformer {

    public List<Keyword> transformStructureGroup(InputStream rdf) {
        return RdfKeywordReader.read(rdf, Collections.emptyMap());
    }
}
