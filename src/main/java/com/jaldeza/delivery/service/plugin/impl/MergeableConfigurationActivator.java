/*
 * Activates plugin extensions that add XML configuration fragments to be merged into existing
 * configuration files. activate checks the extension type and rejects packages that ship a file
 * named like one of the configuration files they target. It also requires at least one
 * configuration source and the before-app-initialized phase, then hands each source to
 * loadExtension in turn. loadExtension parses the fragment twice, once with each reader library,
 * and adds each result to the matching shared registry returned by getInstance, keyed by the
 * original file name.
 */
package com.jaldeza.delivery.service.plugin.impl;

import com.jaldeza.delivery.configuration.utils.ConfigurationMergeRegistry;
import com.jaldeza.delivery.configuration.xml.XMLConfigurationReaderImpl;
import com.jaldeza.delivery.service.plugin.LoadingPhase;
import com.jaldeza.delivery.service.plugin.PluginActivator;
import com.jaldeza.delivery.service.plugin.model.ConfigurationSource;
import com.jaldeza.delivery.service.plugin.model.ExtensionData;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.configuration.utils.LegacyConfigurationMergeRegistry;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeableConfigurationActivator implements PluginActivator {

    /**
     * Only extensions whose type equals this exactly are handled; any other type is passed over
     * with a success result.
     */
    static final String EXTENSION_TYPE = "MergeableConfigurationExtension";
    static final String ORIGINAL_CONFIG_FILE = "OriginalConfigFile";
    static final String EXTENSION_CONFIG_FILE = "ExtensionConfigFile";
    /**
     * Compared case-insensitively against the type of each configuration source.
     */
    static final String TYPE_MERGEABLE = "mergeableconfig";
    private static final Logger LOG = LoggerFactory.getLogger(MergeableConfigurationActivator.class);

    @Override
    public boolean activate(PluginPackage pluginPackage, ExtensionData extensionData) {
        // The loader activates an extension only in the phase it declares, so that phase is the current one.
        final Map<String, String> properties = extensionData.getProperties();
        final LoadingPhase loadingPhase = LoadingPhase.fromString(properties == null ? null : properties.get("loadingPhase"));
        LOG.info("Activating plugin loader for package: {}", pluginPackage.getName());
        // The comparison is case-sensitive, and a null type takes this skip branch rather than
        // throwing.
        if (!EXTENSION_TYPE.equals(extensionData.getType())) {
            LOG.warn("Skipped plugin: {} incompatible type", pluginPackage.getName());
            // plugin package has another type handler for us this will not stop the loading
            return true;
        }
        final List<Path> pluginPackageFiles = pluginPackage.getFiles();
        // Gathers the original file name that each source targets; the package must not itself
        // contain a file with any of these names.
        final List<String> originalConfigFilenames = extensionData.getConfigurationSources()
                .stream()
                .map(c -> c.getProperty(ORIGINAL_CONFIG_FILE))
                .collect(Collectors.toList());

        // Path.endsWith compares whole name elements, so a package file lib/conf/app.xml matches a
        // target of conf/app.xml or app.xml but not pp.xml.
        if (pluginPackageFiles.stream().anyMatch(f -> originalConfigFilenames.stream().anyMatch(f::endsWith))) {
            LOG.warn("Cannot load plugin: {}, the extension contains the following reserved file(s): {}", pluginPackage.getName(), originalConfigFilenames);
            return false;
        }

        // This runs after the reserved-file check, which finds nothing when there are no sources,
        // so an empty source list is refused here.
        if (extensionData.getConfigurationSources().isEmpty()) {
            LOG.warn("Cannot activate transformation plugin: {} no configuration present", pluginPackage.getName());
            return false;
        }

        if (!loadingPhase.equals(LoadingPhase.BEFORE_APP_INITIALIZED)) {
            LOG.warn("Cannot activate plugin, need to load before the App initialized; Loading Phase is not {}",
                    LoadingPhase.BEFORE_APP_INITIALIZED);
            return false;
        }

        // The stream is lazy and findFirst stops at the first false: with three sources where the
        // second fails, the first stays registered, the third is never read and the result is
        // false. If every source loads, the result is true.
        return extensionData.getConfigurationSources().stream().map(configurationSource -> {
            LOG.info("Loading {} configuration", configurationSource.getName());
            return loadExtension(configurationSource);
        }).filter(Boolean.FALSE::equals).findFirst().orElse(true);
    }

    private boolean loadExtension(ConfigurationSource configurationSource) {
        final LegacyConfigurationMergeRegistry registry = LegacyConfigurationMergeRegistry.getInstance();
        final com.jaldeza.delivery.configuration.utils.ConfigurationMergeRegistry configurationMergeRegistry =
                com.jaldeza.delivery.configuration.utils.ConfigurationMergeRegistry.getInstance();

        // Case-insensitive, so a source type of MergeableConfig is accepted too.
        if (TYPE_MERGEABLE.equalsIgnoreCase(configurationSource.getType())) {
            final String extensionConfigFile = configurationSource.getProperty(EXTENSION_CONFIG_FILE);
            final String originalConfigFile = configurationSource.getProperty(ORIGINAL_CONFIG_FILE);
            try {
                XMLConfigurationReader reader = new XMLConfigurationReader();
                final Configuration configuration = reader.readConfiguration(extensionConfigFile);
                registry.addConfigExtension(originalConfigFile, configuration);
                // The legacy registry is updated before this second parse, so if only this reader
                // fails, the legacy registry keeps the extension while the method still returns
                // false.
                com.jaldeza.delivery.configuration.Configuration config = new XMLConfigurationReaderImpl().readConfiguration(extensionConfigFile);
                configurationMergeRegistry.addConfigExtension(originalConfigFile, config);
            } catch (ConfigurationException | com.jaldeza.delivery.configuration.ConfigurationException e) {
                // Returning false ends the stream in activate, so later sources are not loaded.
                LOG.error("Cannot load {}: aborting loading more plugins.", extensionConfigFile);
                return false;
            }
            LOG.debug("ConfigurationSource '{}' successfully loaded into merge registries", configurationSource.getName());
        } else {
            LOG.error("ConfigurationSource Type is not one of the supported types, expected [{}] but instead got: {}",
                    TYPE_MERGEABLE, configurationSource.getType());
            return false;
        }
        return true;
    }
}
