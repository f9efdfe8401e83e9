/*
 * Read-only view of a plugin: descriptor metadata, its declared extensions and its file paths.
 */
package com.jaldeza.delivery.service.plugin.model;

import java.nio.file.Path;
import java.util.List;

public interface PluginPackage {
    String getName();

    String getVersion();

    String getManifestVersion();

    List<ExtensionData> getExtensions();

    List<Path> getFiles();
}
