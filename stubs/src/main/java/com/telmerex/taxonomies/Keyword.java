/*
 * Stand-in for the maker's taxonomy library keyword (not published): a keyword or structure group
 * read from RDF by the transformers in com.telmerex.broker.taxonomies.
 */
package com.telmerex.taxonomies;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Keyword implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String keywordURI;

    private final String title;

    private final String parentURI;

    private final Map<String, String> metadata = new LinkedHashMap<>();

    private boolean usedForIdentification;

    public Keyword(String keywordURI, String title, String parentURI) {
        this.keywordURI = keywordURI;
        this.title = title;
        this.parentURI = parentURI;
    }

    public String getKeywordURI() {
        return keywordURI;
    }

    public String getTitle() {
        return title;
    }

    public String getParentURI() {
        return parentURI;
    }

    /**
     * Metadata field name to value; a field whose schema type is known is named "name:type".
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    public boolean isUsedForIdentification() {
        return usedForIdentification;
    }

    public void setUsedForIdentification(boolean usedForIdentification) {
        this.usedForIdentification = usedForIdentification;
    }

    @Override
    public String toString() {
        return keywordURI;
    }
}
