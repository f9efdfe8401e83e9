package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;

import java.util.List;

/**
 * Represents step states related with for given retry or other operations.
 */
public interface StepState extends StatusItem {
    /**
     * @return step identitfier which is defined in configuration.
     */
    String getStepId();

    /**
     * @return ProcessingData which is related with the execution.
     */
    List<StepData> getData();
}
