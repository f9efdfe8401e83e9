package com.jaldeza.delivery.service.plugin;

import com.jaldeza.delivery.service.plugin.model.ExtensionData;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;

import java.util.Optional;

/**
 * A factory for creating PluginActivator objects.
 */
public interface PluginFactory {

    /**
     * Creates a new PluginActivator object.
     *
     * @param pluginPackage plugin data
     * @param extensionData plugin extension data
     * @return optional of PluginActivator
     */
    Optional<PluginActivator> create(PluginPackage pluginPackage, ExtensionData extensionData);
}
