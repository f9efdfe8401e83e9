/*
 * Parses a plugin descriptor JSON string into a PluginPackage with one shared Jackson mapper, and
 * rethrows read failures as PluginException.
 */
package com.jaldeza.delivery.service.plugin.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.delivery.service.plugin.PluginException;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;

import java.io.IOException;

public class PluginDataLoaderUtil {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static PluginPackage load(String json) {
        try {
            // Targets the concrete PluginPackageImpl because Jackson cannot instantiate an
            // interface.
            return OBJECT_MAPPER.readValue(json, PluginPackageImpl.class);
        } catch (IOException e) {
            throw new PluginException("Could not read plugin descriptor", e);
        }
    }

}
