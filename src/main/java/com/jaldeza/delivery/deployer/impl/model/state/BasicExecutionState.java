/*
 * Holds the recorded state of one execution: its identifier plus the list of per-pipeline states,
 * on top of what it inherits from StateItem. Both fields are plain mutable references that are set
 * and read through accessors.
 */
package com.jaldeza.delivery.deployer.impl.model.state;

import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutionState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;

import java.util.List;

public class BasicExecutionState extends StateItem implements ExecutionState {

    private String executionId;
    /**
     * The setter stores the caller's list itself, so later changes to that list show through this
     * getter.
     */
    private List<PipelineState> pipelineStates;

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public List<PipelineState> getPipelineStates() {
        return pipelineStates;
    }

    public void setPipelineStates(List<PipelineState> pipelineStates) {
        this.pipelineStates = pipelineStates;
    }
}
