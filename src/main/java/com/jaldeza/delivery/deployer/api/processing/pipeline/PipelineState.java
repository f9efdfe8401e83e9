package com.jaldeza.delivery.deployer.api.processing.pipeline;

import java.util.List;

/**
 * Represents processing status given pipeline.
 */
public interface PipelineState extends StatusItem {
    /**
     * @return pipeline id which gets from configuration.
     */
    String getPipelineId();

    /**
     * @return information about step statues which has already been processed.
     */
    List<StepState> getStepStates();
}
