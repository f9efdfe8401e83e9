package com.jaldeza.delivery.service.plugin.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jaldeza.delivery.service.plugin.model.ConfigurationSource;
import com.jaldeza.delivery.service.plugin.model.ExtensionData;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plugin descriptor (plugin.json) as read by Jackson, with the files found beside it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginPackageImpl implements PluginPackage {

    private String name;
    private String version;
    private String manifestVersion;
    @JsonDeserialize(contentAs = Extension.class)
    private List<ExtensionData> extensions = new ArrayList<>();
    @JsonIgnore
    private List<Path> files = new ArrayList<>();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getManifestVersion() {
        return manifestVersion;
    }

    @Override
    public List<ExtensionData> getExtensions() {
        return extensions;
    }

    @Override
    public List<Path> getFiles() {
        return files;
    }

    public void setFiles(List<Path> files) {
        this.files = files;
    }

    @Override
    public String toString() {
        return "PluginPackage{name='" + name + "', version='" + version + "'}";
    }

    /**
     * One extension of the plugin: its type, entry point class, properties and configuration sources.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Extension implements ExtensionData {
        private String type;
        private String minVersion;
        private String entryPoint;
        private Map<String, String> properties = new HashMap<>();
        @JsonDeserialize(contentAs = Source.class)
        private List<ConfigurationSource> configurationSources = new ArrayList<>();

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getMinVersion() {
            return minVersion;
        }

        @Override
        public String getEntryPoint() {
            return entryPoint;
        }

        @Override
        public Map<String, String> getProperties() {
            return properties;
        }

        @Override
        public List<ConfigurationSource> getConfigurationSources() {
            return configurationSources;
        }

        @Override
        public String toString() {
            return "Extension{type='" + type + "', entryPoint='" + entryPoint + "', properties=" + properties + "}";
        }
    }

    /**
     * A configuration source of an extension: its name, type and the properties its provider reads.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Source implements ConfigurationSource {
        private String name;
        private String type;
        private Map<String, String> properties = new HashMap<>();

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public Map<String, String> getProperties() {
            return properties;
        }

        @Override
        public String getProperty(String key) {
            return properties == null ? null : properties.get(key);
        }
    }
}
