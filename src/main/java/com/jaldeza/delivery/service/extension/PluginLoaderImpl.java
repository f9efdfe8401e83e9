/*
 * Loads a plugin folder and activates the extensions that belong to the requested loading phase.
 * loadPlugin reads the folder's plugin.json descriptor and file listing into a PluginPackage. It
 * then works out each extension's phase from its properties and hands matching extensions to
 * activatePlugin. activatePlugin asks the factories in list order for an activator and stops at
 * the first that supplies one. The factory list is fixed at construction: with a Spring context,
 * bean lookup is tried before plain reflective instantiation.
 */
package com.jaldeza.delivery.service.extension;

import com.google.common.io.CharStreams;
import com.jaldeza.delivery.service.plugin.LoadingPhase;
import com.jaldeza.delivery.service.plugin.PluginActivator;
import com.jaldeza.delivery.service.plugin.PluginException;
import com.jaldeza.delivery.service.plugin.PluginFactory;
import com.jaldeza.delivery.service.plugin.PluginLoader;
import com.jaldeza.delivery.service.plugin.impl.PluginDataLoaderUtil;
import com.jaldeza.delivery.service.plugin.model.ExtensionData;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class PluginLoaderImpl implements PluginLoader {

    private static final Logger LOG = LoggerFactory.getLogger(PluginLoaderImpl.class);

    private static final String PLUGIN_JSON = "plugin.json";
    private static final String LOADING_PHASE = "loadingPhase";

    private final List<PluginFactory> pluginFactories;

    /**
     * The Spring factory goes first so activators defined as beans get their injected
     * dependencies; the default factory then handles entry points with no matching bean.
     */
    public PluginLoaderImpl(ApplicationContext applicationContext) {
        this.pluginFactories = new ArrayList<>();
        SpringPluginFactory springPluginFactory = new SpringPluginFactory(applicationContext);
        pluginFactories.add(springPluginFactory);
        pluginFactories.add(new DefaultPluginFactory());
    }

    public PluginLoaderImpl() {
        this.pluginFactories = new ArrayList<>();
        pluginFactories.add(new DefaultPluginFactory());
    }

    @Override
    public void loadPlugin(Path pluginFolder, LoadingPhase phase) {
        try {
            PluginPackage pluginPackage = loadPluginData(pluginFolder);
            for (ExtensionData extension : pluginPackage.getExtensions()) {
                // Extensions of other phases are left for a later call with their phase; the
                // boolean result of activatePlugin is not checked here.
                if (phase == getPhase(extension)) {
                    LOG.info("Activating plugin: {} in phase: {}", pluginPackage.getName(), phase);
                    activatePlugin(pluginPackage, extension);
                } else {
                    LOG.debug("Skipping loading extension: {} for phase: {}", extension, phase);
                }
            }
        } catch (IOException e) {
            LOG.error("Could not load plugin", e);
            throw new PluginException("Could not load plugin", e);
        }
    }

    private LoadingPhase getPhase(ExtensionData extension) {
        // Extensions with no properties map or no loadingPhase key default to
        // AFTER_APP_INITIALIZED; otherwise the string value is converted by
        // LoadingPhase.fromString.
        LoadingPhase intendedPhase = LoadingPhase.AFTER_APP_INITIALIZED;
        Map<String, String> properties = extension.getProperties();
        if (properties != null && properties.containsKey(LOADING_PHASE)) {
            intendedPhase = LoadingPhase.fromString(extension.getProperties().get(LOADING_PHASE));
        }
        return intendedPhase;
    }

    private PluginPackage loadPluginData(Path pluginPath) throws IOException {
        LOG.info("Loading plugin data from path: {}", pluginPath);
        Path pluginDescriptor = pluginPath.resolve(PLUGIN_JSON);
        if (Files.exists(pluginDescriptor)) {
            try (FileInputStream inputStream = new FileInputStream(pluginDescriptor.toFile())) {
                // The descriptor is decoded with the platform default charset because
                // InputStreamReader is given none.
                String pluginJson = CharStreams.toString(new InputStreamReader(inputStream));
                LOG.trace("Plugin data: {}", pluginJson);
                // The listing stream is closed as soon as load returns, so PluginDataLoaderUtil
                // must use the folder entries within that call.
                try (Stream<Path> files = Files.list(pluginPath)) {
                    return PluginDataLoaderUtil.load(pluginJson, files);
                }
            }
        } else {
            LOG.warn("Could not find plugin on path: {}", pluginDescriptor);
            throw new PluginException("Could not load plugin data");
        }
    }

    private boolean activatePlugin(PluginPackage pluginPackage, ExtensionData extension) {
        LOG.info("Attempting to create extension entrypoint: {}", extension.getEntryPoint());
        // The first factory returning a present activator wins, and its activate result becomes
        // the return value; an exception from any factory aborts the search.
        for (PluginFactory pluginFactory : pluginFactories) {
            Optional<PluginActivator> activatorOptional = pluginFactory.create(pluginPackage, extension);
            if (activatorOptional.isPresent()) {
                LOG.info("Activating extension: {} using factory: {}", pluginPackage.getName(), pluginFactory);
                return activatorOptional.get().activate(pluginPackage, extension);
            }
        }
        LOG.warn("Failed to activate extension: {} could not create entrypoint", extension.getEntryPoint());
        return false;
    }
}
