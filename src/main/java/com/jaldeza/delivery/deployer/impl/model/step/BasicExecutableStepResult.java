/*
 * Wraps a map of step output values keyed by string; getStepData returns that same map instance,
 * not a copy, so the caller and this result share it.
 */
package com.jaldeza.delivery.deployer.impl.model.step;

import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;

import java.util.Map;

public class BasicExecutableStepResult implements ExecutableStepResult {

    private final Map<String, Object> stepDataMap;

    public BasicExecutableStepResult(Map<String, Object> stepData) {
        this.stepDataMap = stepData;
    }

    public Map<String, Object> getStepData() {
        return this.stepDataMap;
    }
}
