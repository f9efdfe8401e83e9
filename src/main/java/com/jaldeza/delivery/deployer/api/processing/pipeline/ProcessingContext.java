package com.jaldeza.delivery.deployer.api.processing.pipeline;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Represents Processing Context for given pipeline.
 * ProcessingContext includes information about action and verbs.
 * Also, it is responsible for holding errors and status of current pipeline processing.
 */
public interface ProcessingContext {

    /**
     * Comes from command.
     * ExecutionId is unique ID for request chain.
     *
     * @return Unique identification for given request
     */
    String getExecutionId();

    /**
     * Action taken from the corresponding command.
     *
     * @return Action identification of the command.
     */
    String getAction();

    /**
     * Set of verb which contains command's action' pipeline definition.
     *
     * @return verbs which are defined in the command's action.
     */
    Set<String> getVerbs();

    /**
     * It holds the binary file id that is being processed.
     *
     * @return binary id for processiong context.
     */
    String getBinaryId();

    /**
     * @return currently processing pipeline
     */
    Optional<Pipeline> currentPipeline();

    /**
     * @return currently processing step
     */
    Optional<Step> currentStep();

    /**
     * To get throwable list for given pipeline which is related processing.
     *
     * @return ProcessingExceptions
     */
    List<Throwable> getProcessingExceptions();
}
