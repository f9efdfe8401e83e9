/*
 * Builds one pipeline from a configuration section and reports unusable configuration with
 * ConfigurationException.
 */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

public interface PipelineConfigurationLoader {
    Pipeline loadPipeline(Configuration config) throws ConfigurationException;
}
