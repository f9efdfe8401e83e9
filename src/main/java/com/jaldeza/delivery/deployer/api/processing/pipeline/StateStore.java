package com.jaldeza.delivery.deployer.api.processing.pipeline;

import java.util.List;
import java.util.Optional;

/**
 * State store is like a cache for storing temporary data which relates with the processing command.
 * It can be in memory, or store them persistantly.
 */
public interface StateStore {

    /**
     * Updates the status of an ExecutionState, by setting its status and message.
     * The information is used to monitor the execution process, but also used to determine
     * if retry is needed if error messages exist.
     *
     * @param executionId of the execution
     * @param status of the execution
     * @param message related to the status of the execution
     */
    void setExecutionState(String executionId, Status status, String message);

    /**
     * Updates the status of an ExecutionState' underlying PipelineState, by setting its status and message.
     * The information is used to monitor the execution process, but also used to determine
     * if retry is needed if error messages exist.
     *
     * @param executionId of the execution
     * @param pipelineId of the pipeline we attempt to update state
     * @param status of the execution
     * @param message related to the status of the execution
     */
    void setPipelineState(String executionId, String pipelineId, Status status, String message);

    /**
     * Updates the status of an ExecutionState' underlying StepState, by setting its status and message.
     * The information is used to monitor the execution process, but also used to determine
     * if retry is needed if error messages exist.
     *
     * @param executionId of the execution
     * @param pipelineId of the pipeline the step belongs to
     * @param stepId of the step we attempt to update state
     * @param status of the step
     * @param message related to the status of the step
     */
    void setStepState(String executionId, String pipelineId, String stepId, Status status, String message);

    /**
     * Finds an Optional of ExecutionState for a given executionId.
     *
     * @param executionId to be searched
     *
     * @return an Optional for the ExecutionState to find, empty Optional otherwise
     */
    Optional<ExecutionState> findExecutionState(String executionId);

    /**
     * It removes all stored data for a given executionId.
     *
     * @param executionId to be removed from the StateStore
     */
    void deleteExecution(String executionId);

    /**
     * Finds top N ExecutionStates. The list is ordered from the most recent one.
     *
     * @param maxNumber number of executionStates to be fetched.
     *
     * @return ExecutionStates fetched. Empty list otherwise.
     */
    List<ExecutionState> findTopExecutionStates(Integer maxNumber);
}
