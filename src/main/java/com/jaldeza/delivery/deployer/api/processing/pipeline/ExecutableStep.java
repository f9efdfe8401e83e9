package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;

import java.util.Optional;

/**
 * A step contains a specific part of a Pipeline. The step's output will
 * be stored into StateStore.
 */
public interface ExecutableStep {
    /**
     * Shared name for the retry point element, inherited by every step implementation.
     */
    String RETRY_POINT_ELEMENT="RetryPoint";

    /**
     * Configures this Step for a given Configuration.
     *
     * @param config the Configuration set at spring context under the deployer configuration section inside the step element.
     * @throws ConfigurationException when something went wrong with the configuration of this class.
     */
    void configure(Configuration config) throws ConfigurationException;

    /**
     * Processes the provided step with the help of the step state and returns the step processing result which will be saved in the state store.
     *
     * @param processingContext of the processing lifecycle
     * @param dataProvider  to load/save/find/delete data got from previous steps
     * @return the result of this step's processing
     *
     * @throws ProcessingException if something went wrong during the processing
     */

    ExecutableStepResult process(ProcessingContext processingContext, StepDataProvider dataProvider) throws ProcessingException;

    /**
     * Evaluates a processing context for an error, and if needed and possible, returns a RetryPoint
     * to start processing.
     *
     * @param processingContext in an error state
     * @return an optional containing a retry point if retry can be started, otherwise empty optional.
     */
    default Optional<RetryPoint> retryPoint(ProcessingContext processingContext) {
        // By default a step offers no retry point, so processing cannot restart from it after a
        // failure. Override to allow a retry.
        return Optional.empty();
    }
}
