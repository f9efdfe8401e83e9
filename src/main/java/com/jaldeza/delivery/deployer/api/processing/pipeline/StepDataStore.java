package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Stored step datas would be used inside processor to hold step related temp data.
 * Also to retry steps properly, it is used to holding data for related steps, because of step can be retried many times.
 * Related step data exist until related command has finished.
 */
public interface StepDataStore {

    /**
     * Stores given processingdata to data store
     *
     * @param executionId related with current request
     * @param pipelineId related with current pipeline
     * @param stepId related with current step
     * @param state which has been got from executionStep. It will be stored in StateStore
     */
    void storeData(String executionId, String pipelineId, String stepId, ExecutableStepResult state) throws ProcessingException;

    /**
     * Finds ProcessingData given parameters
     *
     * @param executionId for identifying the execution
     * @param pipelineId of the related pipeline
     * @param stepId of the related step
     * @return related processing list for given parameters
     */
    List<StepData> findData(String executionId, String pipelineId, String stepId);

    /**
     * Finds ProcessingData given executionId.
     *
     * @param executionId related with current request
     * @return related processing data for the given executionId
     */
    List<StepData> findData(String executionId);

    /**
     * Finds ProcessingData given executionId and key.
     *
     * @param executionId related with current request
     * @param key of the processing data
     * @return related processing data for the given executionId
     */
    List<StepData> findData(String executionId, String key);

    /**
     * Finds ProcessingData given executionId and key prefix (where key starts with it).
     *
     * @param executionId related with current request
     * @param keyPrefix part of the key of the processing data
     * @return related processing data for the given executionId
     */
    List<StepData> findDataWhereKeyStartsWith(String executionId, String keyPrefix);


    /**
     * Finds keys for given params.
     *
     * @param executionId for identifying the execution
     * @param key to be used for searching the keys
     * @return related keys for given params
     */
    List<String> findStepDataKeys(String executionId, String key);

    /**
     * It removes the CommandRef Data which is related with the specified executionId and key
     *
     * @param executionId for identifying the execution
     * @param key which will be removed from the storage.
     */
    void removeData(String executionId, String key);

    /**
     * It removes the binary CommandRef Data which is related with the specified executionId and key prefix (where key starts with it)
     *
     * @param executionId related with current request
     * @param keyPrefix which will be removed if key starts with it
     */
    void removeDataWhereKeyStartsWith(String executionId, String keyPrefix);

    /**
     * It gets the StepData using the identifiers of the execution and keys.
     *
     * @param executionId to be used for identifying the execution.
     * @param keys to be used for searching the data.
     * @return found list of StepData.
     */
    List<StepData> findData(String executionId, Set<String> keys);

    /**
     * Finds ProcessingData given parameters
     *
     * @param executionId for identifying the execution
     * @param pipelineId of the related pipeline
     * @param stepId of the related step
     * @param key of the processing data
     * @return related processing data
     */
    Optional<StepData> findData(String executionId, String pipelineId, String stepId, String key);

    /**
     * It deletes the executions step data using binary storage
     *
     * @param executionId which has been running previously
     */
    void deleteBinaryStepData(String executionId);
}
