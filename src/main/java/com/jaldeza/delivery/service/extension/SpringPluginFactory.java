/*
 * Looks up a plugin activator as a bean of its class in the Spring application context, so the
 * activator comes with its dependencies injected. A failed lookup yields an empty result so the
 * loader can try its next factory.
 */
package com.jaldeza.delivery.service.extension;

import com.jaldeza.delivery.service.plugin.PluginActivator;
import com.jaldeza.delivery.service.plugin.model.ExtensionData;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

public class SpringPluginFactory extends BasePluginFactory {

    private static final Logger LOG = LoggerFactory.getLogger(SpringPluginFactory.class);
    private ApplicationContext applicationContext;

    public SpringPluginFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Optional<PluginActivator> create(PluginPackage pluginPackage, ExtensionData extensionData) {
        try {
            LOG.info("Attempting loading of activator using spring: {}", extensionData.getEntryPoint());
            Class<? extends PluginActivator> c = createActivatorClass(extensionData.getEntryPoint());
            // getBean by type throws a BeansException when no bean or more than one bean of the
            // class exists, and that case becomes empty; a class that cannot be loaded still ends
            // in an exception.
            PluginActivator p = applicationContext.getBean(c);
            return Optional.of(p);
        } catch (BeansException e) {
            LOG.error("Could not load plugin activator: {} using spring, using default", extensionData.getEntryPoint());
            return Optional.empty();
        }
    }
}
