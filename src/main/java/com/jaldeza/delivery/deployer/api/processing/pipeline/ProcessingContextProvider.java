/*
 * Creates a processing context from a command and derives further contexts from an existing one,
 * given nothing else, an exception, a step result or a retry point; only creation from a command
 * and retry derivation declare ProcessingException.
 */
package com.jaldeza.delivery.deployer.api.processing.pipeline;

import com.jaldeza.delivery.deployer.api.model.Command;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;

public interface ProcessingContextProvider {
    ProcessingContext provideProcessingContext(Command command) throws ProcessingException;

    ProcessingContext provideProcessingContext(ProcessingContext currentProcessingContext);

    ProcessingContext addProcessingException(ProcessingContext currentProcessingContext, Throwable pipelineException);

    ProcessingContext evaluateStepResults(ProcessingContext currentProcessingContext, ExecutableStepResult stepState);

    ProcessingContext provideRetryProcessingContext(ProcessingContext currentProcessingContext, RetryPoint retryPoint) throws ProcessingException;
}
