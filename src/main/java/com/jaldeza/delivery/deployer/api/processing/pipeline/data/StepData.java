/*
 * Typed keyed value tied to an execution, pipeline and step id.
 */
package com.jaldeza.delivery.deployer.api.processing.pipeline.data;

public interface StepData<T> {
    String getExecutionId();

    String getPipelineId();

    String getStepId();

    String getKey();

    T getValue();

    DataType getDataType();
}
