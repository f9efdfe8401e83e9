/*
 * Key-based property lookup, with typed retrieval returned as an Optional.
 */
package com.jaldeza.delivery.deployer.api.properties;

import java.util.Optional;
import java.util.Set;

public interface PropertyRepository {
    Set<String> getAllKeys();

    boolean hasProperty(String key);

    <T> Optional<T> getProperty(String key, Class<T> type);
}
