package com.jaldeza.delivery.service.plugin.model;

import java.util.List;
import java.util.Map;

/**
 * Constitutes plugin extension metadata
 */
public interface ExtensionData {

    /**
     * @return the type
     */
    String getType();

    /**
     * @return the min version
     */
    String getMinVersion();

    /**
     * @return the entry point class for the extension
     */
    String getEntryPoint();

    /**
     * Get plugin properties.
     *
     * @return the additional properties
     */
    Map<String, String> getProperties();

    /**
     * @return the configuration sources
     */
    List<ConfigurationSource> getConfigurationSources();
}
