package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

/**
 * Read and cleanup access to data saved by earlier steps of the same execution, plus the
 * BinaryStorage. The default finders turn missing, duplicate or wrongly typed data into a
 * ProcessingException.
 */
public interface StepDataProvider {

    /**
     * Gets current step data from state store for given execution id, step key and optional step id.
     *
     * @param executionId for identifying the execution
     * @param key to be used for searching the step data
     * @param stepId to be used to narrow search if specified
     * @return Found step data
     */
    List<StepData> getStepDatas(String executionId, String key, String stepId);

    /**
     * Finds step data for given execution id, pipeline id, step id and key.
     * There must be none or only one step data for given the list of parameters.
     *
     * @param executionId for identifying the execution
     * @param pipelineId of the pipeline that stored the step data
     * @param stepId of the step that stored the step data
     * @param key to be used for searching the step data
     * @return Optional of a found step data
     */
    Optional<StepData> findStepData(String executionId, String pipelineId, String stepId, String key);

    /**
     * Finds single and mandatory step data for given execution id and a key.
     * There must be exactly one step data for given the list of parameters.
     *
     * @param executionId for identifying the execution
     * @param key to be used for searching the step data
     * @return a found step data
     * @throws ProcessingException if no step data, more than one, or one of another type is found
     */
    default <T extends StepData> T findMandatorySingleStepData(String executionId, String key, Class<T> stepDataClass) throws ProcessingException {
        // Builds on findSingleStepData, so several matches or a wrong type still throw from there;
        // only the no-data case is added here. In MessageFormat a doubled apostrophe prints one
        // quote, so the ids appear in single quotes. A lone apostrophe would stop the
        // substitution.
        return findSingleStepData(executionId, key, stepDataClass)
                .orElseThrow(() -> new ProcessingException(MessageFormat.format(
                        "Mandatory step data for executionId: ''{0}'' and key: ''{1}'' not found",
                        executionId, key)));
    }

    /**
     * Finds single step data for given execution id and a key.
     * There must be only one step data for given the list of keys.
     *
     * @param executionId for identifying the execution
     * @param key to be used for searching the step data
     * @return Optional of a single found step data
     */
    @SuppressWarnings("unchecked")
    default <T extends StepData> Optional<T> findSingleStepData(String executionId, String key, Class<T> stepDataClass) throws ProcessingException {
        // Uses the two-argument findStepData, so matches from every step under this key are
        // counted, not one step's.
        List<StepData> foundData = findStepData(executionId, key);
        // A null list is treated like an empty one.
        if(foundData == null || foundData.isEmpty()) {
            return Optional.empty();
        }

        // Ambiguity is an error rather than a silent pick of the first match. For example, two
        // matches report found: '2'.
        if(foundData.size() > 1) {
            throw new ProcessingException(
                    MessageFormat.format(
                            "Asked for single step data for executionId: ''{0}'' and key: ''{1}'', but found: ''{2}''",
                            executionId, key, foundData.size()));

        }

        StepData stepData = foundData.get(0);
        // isInstance also accepts subclasses of the asked type, so the cast below cannot fail.
        if(!stepDataClass.isInstance(stepData)) {
            throw new ProcessingException(
                    MessageFormat.format("Invalid step data type. Asked: ''{0}'', but found: ''{1}''", stepDataClass, stepData.getClass()));
        }

        return Optional.of(stepDataClass.cast(stepData));
    }

    /**
     * Finds a list of step data for given execution id and a key.
     *
     * @param executionId for identifying the execution
     * @param key to be used for searching the step data
     * @return found list of step data
     */
    List<StepData> findStepData(String executionId, String key);

    /**
     * Finds a list of mandatory step data for given execution id and a key prefix.
     *
     * @param executionId for identifying the execution
     * @param keyPrefix to be used for searching the step data
     * @return found list of step data for given parameters, only if at least one is found
     * @throws ProcessingException if the list of found step data is empty
     */
    default List<StepData> findMandatoryStepDataStartsWith(String executionId, String keyPrefix) throws ProcessingException {
        List<StepData> result = findStepDataStartsWith(executionId, keyPrefix);
        // result must not be null here. An empty list becomes a ProcessingException naming the
        // execution and the prefix.
        if (result.isEmpty()) {
            throw new ProcessingException(MessageFormat.format(
                    "Mandatory step data for executionId: ''{0}'' and key which startsWith: ''{1}'' not found",
                    executionId, keyPrefix));
        }
        return result;
    }

    /**
     * Finds a list of step data for given execution id and startsWith with keyPrefix.
     *
     * @param executionId for identifying the execution
     * @param keyPrefix to be used for searching the step data
     * @return found step data
     */
    List<StepData> findStepDataStartsWith(String executionId, String keyPrefix);


    /**
     * Finds a list of keys for given execution id and key.
     *
     * @param executionId for identifying the execution
     * @param key to be used for searching the step data
     * @return found keys
     */
    List<String> findStepDataKeys(String executionId, String key);

    /**
     * Gets BinaryStorage. Normally it has been set in the spring context.
     *
     * @return BinaryStorage of StepDataProvider
     */
    BinaryStorage getBinaryStorage();

    /**
     * Removes step data for given execution id and key.
     *
     * @param executionId for identifying the execution
     * @param key to be used for searching the step data
     */
    void removeData(String executionId, String key);

    /**
     * Removes step data for given execution id whose key starts with the given prefix.
     *
     * @param executionId for identifying the execution
     * @param keyPrefix to be used for searching the step data
     */
    void removeDataStartsWith(String executionId, String keyPrefix);

    /**
     * Gets optional execution state for given execution id.
     *
     * @param executionId for identifying the execution
     * @return Optional ExecutionState
     */
    Optional<ExecutionState> getCurrentExecutionState(String executionId);

}
