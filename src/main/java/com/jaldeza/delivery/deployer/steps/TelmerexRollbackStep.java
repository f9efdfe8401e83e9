package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;

/**
 * Discards the storage transaction of this execution (a ROLLBACK package): nothing it holds lands
 * in storage.
 */
@Step("TelmerexRollbackStep")
public class TelmerexRollbackStep extends TelmerexTransactionalExecutableStep {

    @Override
    public ExecutableStepResult process(ProcessingContext context, StepDataProvider provider) {
        rollbackTransaction(context.getExecutionId());
        return null;
    }
}
