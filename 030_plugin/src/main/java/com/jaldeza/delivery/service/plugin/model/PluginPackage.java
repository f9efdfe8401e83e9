package com.jaldeza.delivery.service.plugin.model;

import java.util.List;

/**
 * Constitutes plugin metadata, including the list of extensions of this plugin
 */
public interface PluginPackage {

    /**
     * @return the name
     */
    String getName();

    /**
     * @return the version
     */
    String getVersion();

    /**
     * @return the manifest version
     */
    String getManifestVersion();

    /**
     * @return the extensions
     */
    List<ExtensionData> getExtensions();
}
