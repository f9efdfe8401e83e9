/*
 * Activates a deployer plugin by taking its configuration source named "pipeline-conf" (matched
 * ignoring case), turning it into a Configuration with the first provider that supports it, and
 * registering every pipeline it describes. activate picks the source, loadFromConfigurationSource
 * accepts either a Pipelines root holding child pipelines or a single Pipeline root, and
 * registerPipeline builds each pipeline with the injected loader and places it in the injected
 * registry. Failures are logged and reported as a false result rather than thrown to the caller.
 * The provider list is static, so all activator instances share it.
 */
package com.jaldeza.delivery.deployer.configuration;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.ConfigurationProvider;
import com.jaldeza.delivery.configuration.xml.XMLConfigurationProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Pipeline;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineConfigurationLoader;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineRegistry;
import com.jaldeza.delivery.service.plugin.PluginActivator;
import com.jaldeza.delivery.service.plugin.PluginException;
import com.jaldeza.delivery.service.plugin.model.ConfigurationSource;
import com.jaldeza.delivery.service.plugin.model.ExtensionData;
import com.jaldeza.delivery.service.plugin.model.PluginPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseDeployerPluginActivator implements PluginActivator {
    private static final Logger LOG = LoggerFactory.getLogger(BaseDeployerPluginActivator.class);
    private static final String PIPELINE_CONF = "pipeline-conf";
    private static final String PIPELINES = "Pipelines";
    private static final String PIPELINE = "Pipeline";
    private static final String AFTER_PIPELINE = "AfterPipeline";
    private static final String BEFORE_PIPELINE = "BeforePipeline";

    /**
     * Filled once by the static initializer; loadConfig uses the first entry whose supports check
     * passes, so list order decides which provider wins.
     */
    private static final List<ConfigurationProvider> CONFIG_PROVIDERS = new ArrayList<>();

    static {
        CONFIG_PROVIDERS.add(new XMLConfigurationProvider());
    }

    @Autowired
    private PipelineRegistry pipelineRegistry;

    @Autowired
    private PipelineConfigurationLoader pipelineConfigurationLoader;

    @Override
    public boolean activate(final PluginPackage pluginPackage, final ExtensionData extensionData) {
        LOG.info("Activating deployer plugin: {}", pluginPackage.getName());
        // Only the first source named "pipeline-conf" is used; any later source with the same name
        // is ignored.
        Optional<ConfigurationSource> configSource = extensionData.getConfigurationSources().stream().filter(c -> c.getName().equalsIgnoreCase(PIPELINE_CONF)).findFirst();

        if (configSource.isPresent()) {
            ConfigurationSource configurationSource = configSource.get();
            return loadFromConfigurationSource(configurationSource);
        }

        LOG.warn("Cannot activate deployer plugin: {} no configuration present", pluginPackage.getName());
        return false;
    }

    /**
     * Returns true only when every pipeline was registered. If one child of a Pipelines root
     * fails, the exception is caught and false is returned, but pipelines registered before it
     * stay registered, since nothing here removes them.
     */
    protected boolean loadFromConfigurationSource(final ConfigurationSource configurationSource) {
        try {
            Configuration configuration = loadConfig(configurationSource);
            // Root element names are compared case-sensitively, unlike the source name match in
            // activate.
            if (configuration.getName().equals(PIPELINES)) {
                // Each direct child is treated as one pipeline definition, whatever its own
                // element name.
                for (Configuration child : configuration.getConfigurations()) {
                    registerPipeline(child);
                }
                return true;
            } else if (configuration.getName().equals(PIPELINE)) {
                registerPipeline(configuration);
                return true;
            } else {
                LOG.warn("Invalid configuration, expected Pipelines or Pipeline element found: {}", configuration.getName());
                return false;
            }
        } catch (PluginException | ConfigurationException e) {
            LOG.error("Could not load pipeline", e);
            return false;
        }
    }

    private void registerPipeline(final Configuration pipelineConfig) throws ConfigurationException {
        Pipeline pipeline = pipelineConfigurationLoader.loadPipeline(pipelineConfig);
        // AfterPipeline takes precedence; when both AfterPipeline and BeforePipeline are set,
        // BeforePipeline is ignored.
        if (pipelineConfig.hasValue(AFTER_PIPELINE)) {
            String afterPipelineId = pipelineConfig.getValue(AFTER_PIPELINE).asString();
            LOG.info("Registering pipeline: {} after: {}", pipeline.getId(), afterPipelineId);
            pipelineRegistry.registerAfter(pipeline, afterPipelineId);
        } else if (pipelineConfig.hasValue(BEFORE_PIPELINE)) {
            String beforePipelineId = pipelineConfig.getValue(BEFORE_PIPELINE).asString();
            LOG.info("Registering pipeline: {} before: {}", pipeline.getId(), beforePipelineId);
            pipelineRegistry.registerBefore(pipeline, beforePipelineId);
        } else {
            LOG.info("Registering pipeline: {}", pipeline.getId());
            pipelineRegistry.register(pipeline);
        }
        LOG.info("Pipeline: {} registered", pipeline.getId());
    }

    /**
     * The static list holds raw ConfigurationProvider values, so giving the chosen one a
     * ConfigurationSource type argument is an unchecked assignment.
     */
    @SuppressWarnings("unchecked")
    private Configuration loadConfig(ConfigurationSource configurationSource) {
        Optional<ConfigurationProvider> provider = CONFIG_PROVIDERS.stream().filter(candidate -> candidate.supports(configurationSource)).findFirst();
        if (provider.isPresent()) {
            try {
                ConfigurationProvider<ConfigurationSource> typedProvider = provider.get();
                return typedProvider.provide(configurationSource).getConfiguration();
            } catch (ConfigurationException e) {
                throw new PluginException("Could not load plugin configuration source: " + configurationSource, e);
            }
        } else {
            throw new PluginException("Could not load plugin configuration source: " + configurationSource + " no suitable provider found");
        }
    }
}
