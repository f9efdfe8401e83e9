package com.jaldeza.delivery.deployer.api.processing.pipeline;

import java.util.Map;

/**
 * Contains results / data from the step processing.
 */
@FunctionalInterface
public interface ExecutableStepResult {

    /**
     * It stores steps's exeucted result
     * @return data
     */
    Map<String, Object> getStepData();
}
