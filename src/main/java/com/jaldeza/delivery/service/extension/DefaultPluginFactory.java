/*
 * Fallback factory that creates a plugin activator reflectively through its accessible no-argument
 * constructor, with no dependency injection.
 */
package com.jaldeza.delivery.service.extension;

import com.jaldeza.delivery.service.plugin.PluginActivator;
import com.jaldeza.delivery.service.plugin.PluginException;
import com.jaldeza.delivery.service.plugin.model.ExtensionData;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;

import java.util.Optional;

public class DefaultPluginFactory extends BasePluginFactory {

    @Override
    public Optional<PluginActivator> create(PluginPackage pluginPackage, ExtensionData extensionData) {
        try {
            Class<? extends PluginActivator> activatorClass = createActivatorClass(extensionData.getEntryPoint());
            // The result is never empty: a missing class, an abstract class, or a missing or
            // inaccessible constructor ends in an exception instead, so factories after this one
            // in a list are never consulted.
            return Optional.of(activatorClass.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new PluginException("Could not load plugin activator class: " + extensionData.getEntryPoint(), e);
        }
    }
}
