/*
 * Writes a plugin.json with two extensions into a temporary folder, loads the plugin once for each
 * loading phase, and checks which activators ran and what the merged configuration holds. The
 * first extension has loadingPhase BEFORE_APP_INITIALIZED and a mergeable source naming
 * container/conf.xml and container/conf-extension.xml. The second, which has no phase property,
 * uses RecordingActivator. ACTIVATED is static and never cleared, so its assertions hold only
 * while no other test adds to it.
 */
package com.jaldeza.delivery.service;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ResourceDescriptor;
import com.jaldeza.delivery.configuration.xml.XMLConfigurationProvider;
import com.jaldeza.delivery.service.extension.PluginLoaderImpl;
import com.jaldeza.delivery.service.plugin.LoadingPhase;
import com.jaldeza.delivery.service.plugin.PluginActivator;
import com.jaldeza.delivery.service.plugin.model.ExtensionData;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PluginLoaderTest {

    /**
     * The loader is given only the activator's class name as entryPoint, so the test has no handle
     * on the instance it makes. A static list lets the test see the calls.
     */
    private static final List<String> ACTIVATED = new ArrayList<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Records each activation by the extension type.
     */
    public static class RecordingActivator implements PluginActivator {
        /**
         * Records "name:type", for example "p:Recorded" for this plugin.
         */
        @Override
        public boolean activate(PluginPackage pluginPackage, ExtensionData extensionData) {
            ACTIVATED.add(pluginPackage.getName() + ":" + extensionData.getType());
            return true;
        }
    }

    @Test
    public void activatesEachExtensionInItsPhaseAndMergesConfiguration() throws Exception {
        File plugin = folder.newFolder("merge-plugin");
        Files.write(new File(plugin, "plugin.json").toPath(), ("{\"name\":\"p\",\"version\":\"1\",\"extensions\":["
                + "{\"type\":\"MergeableConfigurationExtension\","
                + "\"entryPoint\":\"com.jaldeza.delivery.service.plugin.impl.MergeableConfigurationActivator\","
                + "\"properties\":{\"loadingPhase\":\"BEFORE_APP_INITIALIZED\"},\"configurationSources\":[{\"name\":\"conf\","
                + "\"type\":\"mergeableconfig\",\"properties\":{\"OriginalConfigFile\":\"container/conf.xml\","
                + "\"ExtensionConfigFile\":\"container/conf-extension.xml\"}}]},"
                + "{\"type\":\"Recorded\",\"entryPoint\":\"" + RecordingActivator.class.getName() + "\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        PluginLoaderImpl loader = new PluginLoaderImpl();

        // After the BEFORE phase the list is still empty, so the Recorded extension does not run
        // in this phase.
        loader.loadPlugin(plugin.toPath(), LoadingPhase.BEFORE_APP_INITIALIZED);
        assertTrue(ACTIVATED.isEmpty());
        // Exactly one entry after the AFTER phase shows that the Recorded extension runs here and
        // runs once.
        loader.loadPlugin(plugin.toPath(), LoadingPhase.AFTER_APP_INITIALIZED);
        assertEquals("[p:Recorded]", ACTIVATED.toString());

        // Reads container/conf.xml again through the XML provider and checks the merge done during
        // the BEFORE phase: the Cache and Storage values, and a count of two Server elements.
        Configuration merged = new XMLConfigurationProvider().provide(source("container/conf.xml")).getConfiguration();
        assertEquals(Boolean.TRUE, merged.getConfiguration("Cache").getValue("Enabled").asBoolean());
        assertEquals("/data", merged.getConfiguration("Storage").getValue("Path").asString());
        assertEquals(2, merged.getConfigurations().stream().filter(c -> "Server".equals(c.getName())).count());
    }

    /**
     * Type "XML"; xmlFileName answers the given file, schemaFileName always answers
     * container/conf.xsd, and any other property is null.
     */
    private static ResourceDescriptor source(String xmlFileName) {
        return new ResourceDescriptor() {
            @Override
            public String getType() {
                return "XML";
            }

            @Override
            public String getProperty(String name) {
                return "xmlFileName".equals(name) ? xmlFileName : "schemaFileName".equals(name) ? "container/conf.xsd" : null;
            }
        };
    }
}
