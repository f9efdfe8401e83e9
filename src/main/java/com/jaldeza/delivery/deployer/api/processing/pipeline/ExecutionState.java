package com.jaldeza.delivery.deployer.api.processing.pipeline;

import java.util.List;

/**
 * ExecutionState represents state of given command execution with given executionId.
 */
public interface ExecutionState extends StatusItem {
    /**
     * Get ExecutionId which comes within the command.
     * All related data will be stored under this executionId.
     * @return executionId
     */
    String getExecutionId();

    /**
     * Get info about processing state of the pipelines for current execution.
     * @return pipelineStates which is related with executionId.
     */
    List<PipelineState> getPipelineStates();

}
