package com.jaldeza.delivery.configuration.utils;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the configuration extensions that plugins register for an original configuration file, and merges
 * them into that configuration when it is read.
 */
public final class ConfigurationMergeRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationMergeRegistry.class);

    private static final ConfigurationMergeRegistry INSTANCE = new ConfigurationMergeRegistry();

    private final Map<String, List<Configuration>> extensions = new ConcurrentHashMap<>();

    private ConfigurationMergeRegistry() {
    }

    public static ConfigurationMergeRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an extension for the configuration read from the given original file.
     */
    public void addConfigExtension(String originalConfigFile, Configuration extension) {
        extensions.computeIfAbsent(originalConfigFile, k -> new CopyOnWriteArrayList<>()).add(extension);
    }

    /**
     * Same as {@link #merge(Configuration, String, String)} without a schema: a configuration with
     * extensions then can not be merged.
     */
    public Configuration merge(Configuration configuration, String configFile) throws ConfigurationException {
        return merge(configuration, configFile, null);
    }

    /**
     * Merges, in the order they were registered, the extensions of the given file into the configuration,
     * validating against the schema (a class-path resource).
     *
     * @return the merged configuration, or the given one when the file has no extensions
     */
    public Configuration merge(Configuration configuration, String configFile, String schemaFile)
            throws ConfigurationException {
        Configuration merged = configuration;
        for (Configuration extension : extensions.getOrDefault(configFile, Collections.emptyList())) {
            LOG.info("Merging extension '{}' into configuration '{}'", extension.getName(), configFile);
            merged = merged.merge(extension, schemaFile);
        }
        return merged;
    }
}
