package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

/**
 * Builds one pipeline from one configuration and rejects an invalid configuration with
 * ConfigurationException.
 */
public interface PipelineFactory {

    /**
     * Creates a pipeline from a configuration.
     * @param configuration to create pipeline. Should not be null.
     * @return a pipeline instance
     * @throws ConfigurationException if configuration is invalid
     */
    Pipeline createPipeline(final Configuration configuration) throws ConfigurationException;
}
