package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.configuration.ConfigurationException;

import java.util.Optional;

/**
 * Receives Steps from configuration and returns ExecutableStep which is ready to run.
 */
@FunctionalInterface
public interface ExecutableStepFactory {
    /**
     * Creates ExecutableStep that is ready to process in the given Step.
     * @param step read from configuration
     * @return created ExecutableStep
     * @throws ConfigurationException when something is not correct from configuration point of view
     */
    Optional<ExecutableStep> create(Step step) throws ConfigurationException;
}
