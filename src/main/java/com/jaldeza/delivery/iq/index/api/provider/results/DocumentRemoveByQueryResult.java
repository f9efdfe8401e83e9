/*
 * Adds the raw result body to the deleted flag of DocumentRemoveResult, so query removals parse
 * like single ones.
 */
package com.jaldeza.delivery.iq.index.api.provider.results;

public interface DocumentRemoveByQueryResult extends DocumentRemoveResult {
    String getResultBody();
}
