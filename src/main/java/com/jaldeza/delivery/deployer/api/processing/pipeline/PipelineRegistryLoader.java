package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

/**
 * Used to register the pipelines defined in by the provided configuration.
 */
public interface PipelineRegistryLoader {

    /**
     * Register a pipeline to the provider based on a configuration.
     * @param config the configuration to create the pipeline.
     * @throws ConfigurationException if configuration is invalid
     */
    void registerPipeline(final Configuration config) throws ConfigurationException;
}
