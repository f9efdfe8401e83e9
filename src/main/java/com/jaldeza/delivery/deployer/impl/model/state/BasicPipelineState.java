/*
 * Holds the state of one pipeline within an execution: a pipeline identifier and the states of its
 * steps, extending StateItem.
 */
package com.jaldeza.delivery.deployer.impl.model.state;

import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepState;

import java.util.List;

public class BasicPipelineState extends StateItem implements PipelineState {

    private String pipelineId;
    /**
     * This is kept by reference rather than copied, so the list passed to setStepStates is the one
     * getStepStates returns.
     */
    private List<StepState> stepStates;

    public String getPipelineId() {
        return this.pipelineId;
    }

    public void setPipelineId(String pipelineId) {
        this.pipelineId = pipelineId;
    }

    public List<StepState> getStepStates() {
        return this.stepStates;
    }

    public void setStepStates(List<StepState> stepStates) {
        this.stepStates = stepStates;
    }
}
