/*
 * Holds a bulk operation's summary: an integer took value, one overall errors flag, and a list of
 * untyped string-keyed maps for the items.
 */
package com.jaldeza.delivery.iq.index.api.provider.results;

import java.util.List;
import java.util.Map;

public interface BulkResult {
    int getTook();
    void setTook(int took);
    boolean getErrors();
    void setErrors(boolean errors);
    List<Map<String, Object>> getItems();
    void setItems(List<Map<String, Object>> items);
}
