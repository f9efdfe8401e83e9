/*
 * Holds the state of one step: its identifier and the data items it produced, extending StateItem.
 */
package com.jaldeza.delivery.deployer.impl.model.state;

import com.jaldeza.delivery.deployer.api.processing.pipeline.StepState;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;

import java.util.List;

public class BasicStepState extends StateItem implements StepState {

    private String stepId;
    private List<StepData> stepData;

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    /**
     * The getter is named getData while the setter is named setStepData, yet both read and write
     * the same stepData field.
     */
    public List<StepData> getData() {
        return stepData;
    }

    public void setStepData(List<StepData> stepData) {
        this.stepData = stepData;
    }
}
