package com.jaldeza.delivery.service.plugin;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;

/**
 * Representation of references to all resources of an installed plugin
 */
public interface InstalledPlugin {

    /**
     * Gets plugin jar URLs.
     *
     * @return the plugin jar URLs
     */
    List<URL> getJars();

    /**
     * Get plugin local directory
     *
     * @return the plugin directory
     */
    Path getPluginDirectory();
}
