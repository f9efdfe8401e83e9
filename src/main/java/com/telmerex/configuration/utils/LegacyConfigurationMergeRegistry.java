/*
 * Process-wide singleton that collects the configuration extensions registered for each original
 * configuration file name, keeping each name's extensions in the order they were registered.
 */
package com.telmerex.configuration.utils;

import com.telmerex.configuration.Configuration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the legacy configuration extensions that plugins register for an original configuration file.
 */
public final class LegacyConfigurationMergeRegistry {

    private static final LegacyConfigurationMergeRegistry INSTANCE = new LegacyConfigurationMergeRegistry();

    private final Map<String, List<Configuration>> extensions = new ConcurrentHashMap<>();

    private LegacyConfigurationMergeRegistry() {
    }

    public static LegacyConfigurationMergeRegistry getInstance() {
        return INSTANCE;
    }

    public void addConfigExtension(String originalConfigFile, Configuration extension) {
        // computeIfAbsent creates the list atomically, so concurrent first registrations for one
        // file share a single list. Duplicates are kept, and code that iterates a list sees a
        // snapshot of it.
        extensions.computeIfAbsent(originalConfigFile, k -> new CopyOnWriteArrayList<>()).add(extension);
    }
}
