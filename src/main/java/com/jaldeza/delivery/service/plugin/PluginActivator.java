package com.jaldeza.delivery.service.plugin;

import com.jaldeza.delivery.service.plugin.model.ExtensionData;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;

/**
 * Plugin activation facade
 */
public interface PluginActivator {

    /**
     * Activate plugin
     *
     * @param pluginPackage plugin data
     * @param extensionData plugin's extension data
     * @return true, if activation is done successfully; false otherwise
     */
    boolean activate(PluginPackage pluginPackage, ExtensionData extensionData);
}
