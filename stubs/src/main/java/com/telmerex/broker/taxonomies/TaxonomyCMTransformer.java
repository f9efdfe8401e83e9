/*
 * Stand-in for the maker's taxonomy transformer (taxonomy library, not published): the keywords of
 * a taxonomy RDF file (RdfKeywordReader), their metadata fields typed by the type maps of the
 * taxonomy's schemas, keyed by schema namespace.
 */
package com.telmerex.broker.taxonomies;

import com.telmerex.taxonomies.Keyword;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class TaxonomyCMTransformer {

    private final Map<String, Map<String, String>> typeMapsByNamespace;

    private final boolean useForIdentification;

    public TaxonomyCMTransformer(Map<String, Map<String, String>> typeMapsByNamespace, boolean useForIdentification) {
        this.typeMapsByNamespace = typeMapsByNamespace;
        this.useForIdentification = useForIdentification;
    }

    public Collection<Keyword> transformTaxonomy(InputStream rdf) {
        List<Keyword> keywords = RdfKeywordReader.read(rdf, typeMapsByNamespace);
        keywords.forEach(keyword -> keyword.setUsedForIdentification(useForIdentification));
        return keywords;
    }
}
