/*
 * Gives pipeline steps a single access point to an execution's stored data. Step data lookups and
 * removals go to the StepDataStore, binary storage comes from the StorageSelector, and execution
 * state comes from the StateStore. Each method forwards its call directly with no extra logic.
 * Missing keys, empty results and failures therefore behave as the underlying store defines them.
 */
package com.jaldeza.delivery.deployer.engine.step;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StateStore;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataStore;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StepDataProviderImpl implements StepDataProvider {

    private final StepDataStore stepDataStore;

    private final StorageSelector storageSelector;

    /**
     * Unlike the constructor-injected fields, this one is set by field injection, so an instance
     * built only through the constructor has it null and getCurrentExecutionState throws
     * NullPointerException.
     */
    @Autowired
    private StateStore stateStore;

    @Autowired
    public StepDataProviderImpl(StepDataStore stepDataStore, StorageSelector storageSelector) {
        this.stepDataStore = stepDataStore;
        this.storageSelector = storageSelector;
    }

    /**
     * Returns all data that one step stored within one execution.
     */
    public List<StepData> getStepDatas(String executionId, String pipelineId, String stepId) {
        return this.stepDataStore.findData(executionId, pipelineId, stepId);
    }

    /**
     * Narrowed to one pipeline, step and key, so at most one entry comes back.
     */
    public Optional<StepData> findStepData(String executionId, String pipelineId, String stepId, String key) {
        return this.stepDataStore.findData(executionId, pipelineId, stepId, key);
    }

    /**
     * This overload matches the key across the whole execution, so several steps' entries may be
     * returned.
     */
    public List<StepData> findStepData(String executionId, String key) {
        return this.stepDataStore.findData(executionId, key);
    }

    /**
     * Matches by key prefix across the execution instead of by exact key.
     */
    public List<StepData> findStepDataStartsWith(String executionId, String keyPrefix) {
        return this.stepDataStore.findDataWhereKeyStartsWith(executionId, keyPrefix);
    }

    public List<String> findStepDataKeys(String executionId, String keyPrefix) {
        return stepDataStore.findStepDataKeys(executionId, keyPrefix);
    }

    /**
     * The selector is asked on every call, so no storage choice is cached here.
     */
    public BinaryStorage getBinaryStorage() {
        return this.storageSelector.getBinaryStorage();
    }

    public void removeData(String executionId, String key) {
        this.stepDataStore.removeData(executionId, key);
    }

    /**
     * Deletes every entry in the execution whose key begins with the prefix.
     */
    public void removeDataStartsWith(String executionId, String keyPrefix) {
        this.stepDataStore.removeDataWhereKeyStartsWith(executionId, keyPrefix);
    }

    public Optional<ExecutionState> getCurrentExecutionState(String executionId) {
        return stateStore.findExecutionState(executionId);
    }
}
