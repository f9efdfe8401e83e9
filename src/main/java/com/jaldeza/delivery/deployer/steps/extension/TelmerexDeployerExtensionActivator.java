/*
 * Activates a deployer extension in two stages. First the base activator loads the configuration
 * source. Then the legacy XML file named by the source's "xmlFileName" property is read and its
 * pipeline definitions are registered with the injected step factory. A root named "Pipelines" has
 * each child registered, a root named "Pipeline" in any letter case is registered itself, and any
 * other root only produces a warning. The bean is prototype-scoped, so each lookup from the Spring
 * context yields a new activator instance.
 */
package com.jaldeza.delivery.deployer.steps.extension;

import com.jaldeza.delivery.deployer.configuration.BaseDeployerPluginActivator;
import com.jaldeza.delivery.deployer.steps.TelmerexExecutableStepFactory;
import com.jaldeza.delivery.service.plugin.PluginException;
import com.jaldeza.delivery.service.plugin.model.ConfigurationSource;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TelmerexDeployerExtensionActivator extends BaseDeployerPluginActivator {

    private static final Logger LOG = LoggerFactory.getLogger(TelmerexDeployerExtensionActivator.class);

    @Autowired
    private TelmerexExecutableStepFactory telmerexExecutableStepFactory;

    @Override
    protected boolean loadFromConfigurationSource(final ConfigurationSource configurationSource) {
        // When the base activator rejects the source, the legacy XML is never read and false is
        // returned straight away.
        if (!super.loadFromConfigurationSource(configurationSource)) {
            return false;
        }

        // Read failures have already surfaced as PluginException inside loadLegacyConfig, so null
        // here means only that the file name was empty or missing.
        Configuration legacyConfig = loadLegacyConfig(configurationSource);
        if (legacyConfig != null) {
            loadLegacyConfiguration(legacyConfig);
            return true;
        } else {
            // The legacy XML is mandatory: a source without "xmlFileName" ends here with a
            // PluginException.
            throw new PluginException("Could not find extension legacy configuration");
        }
    }

    private void loadLegacyConfiguration(Configuration legacyConfiguration) {
        LOG.info("Registering legacy configuration");
        // The plural match is case-sensitive while the singular one ignores case, so a root named
        // "pipelines" matches neither and falls through to the warning branch.
        if (legacyConfiguration.getName().equals("Pipelines")) {
            // Every child of the plural root is handed to the factory as its own pipeline
            // definition, in the order getChildren yields them.
            legacyConfiguration.getChildren().forEach(c->telmerexExecutableStepFactory.registerLegacyPipelineConfiguration(c));
        } else if (legacyConfiguration.getName().equalsIgnoreCase("Pipeline")) {
            telmerexExecutableStepFactory.registerLegacyPipelineConfiguration(legacyConfiguration);
        } else {
            // An unexpected root is not treated as an error: the caller still returns true and
            // nothing is registered.
            LOG.warn("Extension legacy configuration has an unexpected root element: {}", legacyConfiguration.getName());
        }
    }

    /**
     * Returns null only when "xmlFileName" is empty or absent. A file that fails to read is
     * rethrown as PluginException.
     */
    private Configuration loadLegacyConfig(final ConfigurationSource configurationSource) {
        // Only this property key is consulted; a missing key yields null, which isNotEmpty rejects
        // just like an empty string.
        String xmlFileName = configurationSource.getProperties().get("xmlFileName");
        if (StringUtils.isNotEmpty(xmlFileName)) {
            try {
                return new XMLConfigurationReader().readConfiguration(xmlFileName);
            } catch (com.telmerex.configuration.ConfigurationException e) {
                throw new PluginException("Could not load legacy configuration: " + configurationSource, e);
            }
        }
        // The warning precedes the null return, which the caller turns into a PluginException.
        LOG.warn("Could not load legacy configuration for source: {}", configurationSource);
        return null;
    }
}
