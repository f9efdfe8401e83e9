/*
 * Builds a plugin package from its JSON descriptor and the files it contains. Jackson binds the
 * descriptor to PluginPackageImpl, and the given file stream is then drained into the package's
 * file list.
 */
package com.jaldeza.delivery.service.plugin.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.delivery.service.plugin.PluginException;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PluginDataLoaderUtil {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static PluginPackage load(final String pluginJson, final Stream<Path> pluginFiles) {
        try {
            final PluginPackageImpl pluginPackage = OBJECT_MAPPER.readValue(pluginJson, PluginPackageImpl.class);
            // Collecting is a terminal operation, so the caller's stream is consumed and cannot be
            // reused.
            pluginPackage.setFiles(pluginFiles.collect(Collectors.toList()));
            return pluginPackage;
        } catch (IOException e) {
            // Jackson reports unreadable JSON as an IOException, which is rethrown wrapped with
            // its cause kept.
            throw new PluginException("Could not read plugin descriptor", e);
        }
    }
}
