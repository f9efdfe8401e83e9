package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;

/**
 * Commits the storage transaction that the pre-commit step started for this execution, so what
 * the modules deployed or undeployed lands in storage. A failed commit rolls it back.
 */
@Step("TelmerexCommitStep")
public class TelmerexCommitStep extends TelmerexTransactionalExecutableStep {

    @Override
    public ExecutableStepResult process(ProcessingContext context, StepDataProvider provider)
            throws ProcessingException {
        String executionId = context.getExecutionId();
        try {
            commitTransaction(executionId);
        } catch (ProcessingException e) {
            handleFailure(executionId, e);
            throw e;
        }
        return null;
    }
}
