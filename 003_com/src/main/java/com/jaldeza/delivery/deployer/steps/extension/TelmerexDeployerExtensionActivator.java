package com.jaldeza.delivery.deployer.steps.extension;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.configuration.BaseDeployerExtensionActivator;
import com.jaldeza.delivery.deployer.steps.TelmerexExecutableStepFactory;
import com.jaldeza.delivery.service.extension.ExtensionException;
import com.jaldeza.delivery.service.extension.model.ConfigurationSource;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own activator, so the injected step factory is registered
 * per configuration source.
 */
@Component
@Scope("prototype")
public class TelmerexDeployerExtensionActivator extends BaseDeployerExtensionActivator {

    private static final Logger LOG = LoggerFactory.getLogger(TelmerexDeployerExtensionActivator.class);

    @Autowired
    private TelmerexExecutableStepFactory telmerexExecutableStepFactory;

    @Override
    protected void loadFromConfigurationSource(final ConfigurationSource configurationSource) throws ConfigurationException {
        // Base configuration is loaded first; the legacy pipelines are registered only after it
        // succeeds.
        super.loadFromConfigurationSource(configurationSource);

        Configuration legacyConfig = loadLegacyConfig(configurationSource);
        if (legacyConfig != null) {
            loadLegacyConfiguration(legacyConfig);
        } else {
            // The legacy XML is mandatory: a source without "xmlFileName" ends here with an
            // ExtensionException.
            throw new ExtensionException("Could not find extension legacy configuration");
        }
    }

    private void loadLegacyConfiguration(Configuration legacyConfiguration) {
        LOG.info("Registering legacy configuration");
        // "Pipelines" is matched case-sensitively and each child is registered as its own
        // pipeline. "Pipeline" is matched ignoring case. Any other root registers nothing.
        if (legacyConfiguration.getName().equals("Pipelines")) {
            legacyConfiguration.getChildren().forEach(c->telmerexExecutableStepFactory.registerLegacyPipelineConfiguration(c));
        } else if (legacyConfiguration.getName().equalsIgnoreCase("Pipeline")) {
            telmerexExecutableStepFactory.registerLegacyPipelineConfiguration(legacyConfiguration);
        } else {
            LOG.warn("Extension legacy configuration has an unexpected root element: {}", legacyConfiguration.getName());
        }
    }

    /**
     * Returns null only when "xmlFileName" is empty or absent. A file that fails to read is
     * rethrown as ExtensionException.
     */
    private Configuration loadLegacyConfig(final ConfigurationSource configurationSource) {
        String xmlFileName = configurationSource.getProperty("xmlFileName");
        if (StringUtils.isNotEmpty(xmlFileName)) {
            try {
                return new XMLConfigurationReader().readConfiguration(xmlFileName);
            } catch (com.telmerex.configuration.ConfigurationException e) {
                throw new ExtensionException("Could not load legacy configuration: " + configurationSource, e);
            }
        }
        LOG.warn("Could not load legacy configuration for source: {}", configurationSource);
        return null;
    }
}
