package com.jaldeza.delivery.service.plugin;

import com.jaldeza.delivery.configuration.ResourceDescriptor;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;

import java.util.Map;

/**
 * Pairs a plugin's package metadata with a string-keyed map of its resource descriptors.
 */
public interface Plugin {

    /**
     * Gets plugin data.
     *
     * @return the plugin data
     */
    PluginPackage getPluginData();

    /**
     * Gets resources of the plugin.
     *
     * @return the resources
     */
    Map<String, ResourceDescriptor> getResources();
}
