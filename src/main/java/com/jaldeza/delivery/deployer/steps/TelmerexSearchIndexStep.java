/*
 * Holds configuration shared by the search indexing steps: an optional retry point per step
 * instance and a fail-on-fatal-error flag that is static and so common to all of them.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;
import com.jaldeza.delivery.deployer.impl.model.step.StepRetryPoint;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for any Search indexing steps needed in Deployer pipeline
 */
public abstract class TelmerexSearchIndexStep {
    private static final Logger LOG = LoggerFactory.getLogger(TelmerexSearchIndexStep.class);
    /**
     * Static, so every step instance reads and writes the same flag. It starts true, and the last
     * step configured with the attribute decides its value.
     */
    private static boolean failPipelineTransactionOnFatalIndexingError = true;
    private static final String FAIL_ON_FATAL_ERROR_ATTRIBUTE = "failPipelineTransactionOnFatalIndexingError";
    static final String TRANSACTION_NODE = "Transaction";
    /**
     * Empty until loadRetryPoint receives a non-null node.
     */
    private Optional<RetryPoint> retryPoint = Optional.empty();

    /**
     * Needs both PipelineId and StepId values in the node; a null node keeps the retry point
     * empty.
     */
    void loadRetryPoint(Configuration deployerConf) throws ConfigurationException {
        if (deployerConf != null) {
            this.retryPoint = Optional.of(new StepRetryPoint(deployerConf.getValue("PipelineId").asString(),
                                                             deployerConf.getValue("StepId").asString()));
        }
    }

    void loadDieOnFatalError(Configuration deployerConf) throws ConfigurationException {
        // A missing node or attribute leaves the flag as it was rather than resetting it to true.
        if (deployerConf != null && deployerConf.hasValue(FAIL_ON_FATAL_ERROR_ATTRIBUTE)) {
            TelmerexSearchIndexStep.failPipelineTransactionOnFatalIndexingError =
                deployerConf.getValue(FAIL_ON_FATAL_ERROR_ATTRIBUTE).asBoolean();
            LOG.debug("Transaction configuration for step {} is {} ", this.getClass().getSimpleName(),
                      TelmerexSearchIndexStep.failPipelineTransactionOnFatalIndexingError);
        }
    }

    public Optional<RetryPoint> getRetryPoint() {
        return retryPoint;
    }

    public static boolean doFailPipelineTransactionOnFatalIndexingError() {
        return TelmerexSearchIndexStep.failPipelineTransactionOnFatalIndexingError;
    }

}
