package com.jaldeza.delivery.deployer.api.processing.pipeline;

/**
 * RetryPoint represents the last failed pipeline and step id.
 */
public interface RetryPoint {
    /**
     * Returns pipelineId which has already been failed.
     * @return pipelineId
     */
    String getPipelineId();

    /**
     * Returns stepId which has already been failed.
     * @return stepId
     */
    String getStepId();
}
