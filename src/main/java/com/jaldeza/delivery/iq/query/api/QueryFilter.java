package com.jaldeza.delivery.iq.query.api;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * This interface represents the parameters and filters of the query.
 */
public interface QueryFilter {

    /**
     * Check isPresent first: getAsInt on an empty OptionalInt throws NoSuchElementException.
     */
    OptionalInt getMaxResults();

    OptionalInt getStartOfRange();

    OptionalInt getEndOfRange();

    Optional<Set<String>> getExcludeFields();

    boolean highLightingIsEnabled();

    boolean highLightInAllIsEnabled();

    String getIndex();
}
