package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.configuration.Configuration;

/**
 * Step is a processing jobs which will be processed step by step.
 */
public interface Step {
    /**
     * @return Unique id of this step for its parent pipeline.
     */
    String getId();

    /**
     * Relates with step factory registered in the spring context.
     *
     * @return factory bean name which is registered in spring context.
     */
    String getFactory();

    /**
     * It contains the step'configuration which included inside the pipeline item's step element.
     *
     * @return configuration for given step.
     */
    Configuration getConfiguration();
}
