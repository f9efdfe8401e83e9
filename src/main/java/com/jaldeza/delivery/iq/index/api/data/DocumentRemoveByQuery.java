package com.jaldeza.delivery.iq.index.api.data;

import java.util.List;

/**
 * Returned information after an Delete-By-Query operation
 */
public interface DocumentRemoveByQuery {

    boolean isTimedOut();

    int getTotal();

    /**
     * Deleted can be lower than total when conflicts or failures occur.
     */
    int getDeleted();

    int getVersionConflicts();

    List<String> getFailures();
}
