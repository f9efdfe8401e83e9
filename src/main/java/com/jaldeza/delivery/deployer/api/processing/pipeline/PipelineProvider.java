package com.jaldeza.delivery.deployer.api.processing.pipeline;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Provide pipelines which has been registered to this pipeline.
 * If you want to register pipeline into this provider, you should use PipelineRegistry.
 */
public interface PipelineProvider {
    /**
     * @return all registered pipelines.
     */
    List<Pipeline> getPipelines();

    /**
     * Returns list of pipelines which has been registered to this provider.
     * Returned Pipelines and steps are ordered, which is registered in spring context.
     *
     * @param action .
     * @param verbs .
     *
     * @return Ordered List of Pipelines filtered by action and verbs.
     */
    List<Pipeline> getPipelines(String action, Set<String> verbs);

    /**
     * Get pipeline for given pipelineId.
     *
     * @param pipelineId . First failing pipeline id
     *
     * @return Optional pipeline
     */
    Optional<Pipeline> getPipeline(String pipelineId);

    /**
     * Returns next pipeline related to given args. Returned Pipeline is ordered, which is registered in spring context.
     *
     * @param action Pipeline action name.
     * @param verb Pipeline's verb defined at configuration as verbs.
     * @param pipelineId currentPipelineId that passed.
     * @return next pipeline if exists given action and verb, depending on passed pipeline id.
     */
    Optional<Pipeline> getNextPipeline(String action, Set<String> verb, String pipelineId);

    /**
     * Returns next step for given pipelineId and current stepId.
     *
     * @param pipelineId id of the pipeline.
     *
     * @param stepId id of the step.
     *
     * @return next step if exists
     */
    Optional<Step> getNextStep(String pipelineId, String stepId);

    /**
     * Returns ordered list of steps for given pipeline id.
     *
     * @param pipelineId id of the pipeline
     *
     * @return steps in the given pipeline
     */
    Optional<List<Step>> getSteps(String pipelineId);

    /**
     * Returns given step via pipelineId and stepId.
     *
     * @param pipelineId id of the pipeline
     * @param stepId id of the step on the pipeline.
     * @return step for given pipelineId and id.
     */
    Optional<Step> getStep(String pipelineId, String stepId);
}
