/*
 * Immutable pair of pipeline id and step id, fixed at construction and returned unchanged by the
 * RetryPoint getters.
 */
package com.jaldeza.delivery.deployer.impl.model.step;

import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;

/**
 * The pipeline and step a failed step asks to be retried from.
 */
public class StepRetryPoint implements RetryPoint {

    private final String pipelineId;
    private final String stepId;

    public StepRetryPoint(String pipelineId, String stepId) {
        this.pipelineId = pipelineId;
        this.stepId = stepId;
    }

    @Override
    public String getPipelineId() {
        return pipelineId;
    }

    @Override
    public String getStepId() {
        return stepId;
    }

    /**
     * Quotes both ids so a retry point reads clearly in log output; a null id prints as null.
     */
    @Override
    public String toString() {
        return "StepRetryPoint{pipelineId='" + pipelineId + "', stepId='" + stepId + "'}";
    }
}
