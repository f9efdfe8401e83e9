/*
 * Looks up an executable step by action name and step id; an empty Optional means no step.
 */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.configuration.ConfigurationException;

import java.util.Optional;

public interface ExecutableStepFactoryManager {
    Optional<ExecutableStep> getStep(String actionName, String stepId) throws ConfigurationException;
}
