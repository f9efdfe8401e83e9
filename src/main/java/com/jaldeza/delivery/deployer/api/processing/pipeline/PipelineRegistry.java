package com.jaldeza.delivery.deployer.api.processing.pipeline;

import java.util.List;

/**
 * PipelineRegistry is responsible for storing pipelines.
 */
public interface PipelineRegistry {
    /**
     * Registers pipeline at the end of the pipelines.
     * You ordered index for pipelines depends on its order to registeration to the spring context.
     *
     * @param pipeline Pipeline
     */
    void register(Pipeline pipeline);

    /**
     * Registers pipeline before specified pipeline.
     *
     * @param pipeline to be added
     * @param beforePipelineId id of the pipeline before which this pipeline is to be added.
     */
    void registerBefore(Pipeline pipeline, String beforePipelineId);

    /**
     * Registers pipeline after specified pipeline.
     *
     * @param pipeline to be added
     * @param afterPipelineId id of the pipeline after which this pipeline is to be added.
     */
    void registerAfter(Pipeline pipeline, String afterPipelineId);

    /**
     * @return all registered pipelines
     */
    List<Pipeline> getPipelines();
}
