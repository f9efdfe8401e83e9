/*
 * Base for the plugin factories, turning an activator class name into a class that subclasses then
 * instantiate or look up.
 */
package com.jaldeza.delivery.service.extension;

import com.jaldeza.delivery.service.plugin.PluginActivator;
import com.jaldeza.delivery.service.plugin.PluginException;
import com.jaldeza.delivery.service.plugin.PluginFactory;

public abstract class BasePluginFactory implements PluginFactory {

    Class<? extends PluginActivator> createActivatorClass(String activator) {
        try {
            // asSubclass throws ClassCastException, not PluginException, when the loaded class
            // does not implement PluginActivator.
            return getClass().getClassLoader().
                    loadClass(activator).
                    asSubclass(PluginActivator.class);
        } catch (ClassNotFoundException e) {
            throw new PluginException("Could not load plugin activator class: " + activator, e);
        }
    }
}
