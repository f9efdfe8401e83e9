package com.jaldeza.delivery.service.plugin.model;

import com.jaldeza.delivery.configuration.ResourceDescriptor;

import java.util.Map;

/**
 * Constitutes plugin configuration source metadata
 */
public interface ConfigurationSource extends ResourceDescriptor {

    /**
     * @return the name
     */
    String getName();

    /**
     * Gets properties.
     *
     * @return the properties
     */
    Map<String, String> getProperties();
}
