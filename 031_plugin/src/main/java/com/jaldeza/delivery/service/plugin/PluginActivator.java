package com.jaldeza.delivery.service.plugin;

import com.jaldeza.delivery.service.plugin.model.ExtensionData;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;

/**
 * Implementations return false when activation fails; an extension of another type may still
 * return true.
 */
public interface PluginActivator {
    /**
     * Activate the plugin
     *  @param pluginPackage package which provides the plugin
     * @param extension the extension to activate
     * @param loadingPhase application phase in which the plugin should be loaded
     */
    boolean activate(PluginPackage pluginPackage, ExtensionData extension, LoadingPhase loadingPhase);
}
