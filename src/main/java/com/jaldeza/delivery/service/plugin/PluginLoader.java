package com.jaldeza.delivery.service.plugin;

import java.nio.file.Path;

/**
 * Interface for plugin loaders
 */
public interface PluginLoader {

    /**
     * Load plugin from local file path
     *
     * @param pluginFilePath plugin file path
     * @param phase loading phase of this plugin
     */
    void loadPlugin(Path pluginFilePath, LoadingPhase phase);
}
