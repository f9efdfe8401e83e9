/*
 * Holds the raw query string given at construction and returns it unchanged, under the Criteria
 * type.
 */
package com.jaldeza.delivery.iq.query.search;

import com.jaldeza.delivery.iq.query.api.Criteria;

public class SearchCriteria implements Criteria {
    private final String rawQuery;

    public SearchCriteria(String rawQuery) {
        this.rawQuery = rawQuery;
    }

    public String getRawQuery() {
        return rawQuery;
    }
}
