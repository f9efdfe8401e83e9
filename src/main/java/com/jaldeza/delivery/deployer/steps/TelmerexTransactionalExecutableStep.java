/*
 * Provides the shared parts of transactional storage steps: an optional retry point read from
 * configuration, the rule that decides whether a failed step may be retried, and helpers that
 * start, commit or roll back a storage transaction. Every transaction helper takes the same
 * executionId, so start, commit and rollback for one execution address a single transaction in
 * StorageManagerFactory. retryPoint refuses a retry when any recorded failure's root cause is one
 * of two Hibernate SQL exceptions. Otherwise it returns the configured point or, failing that, the
 * current pipeline and step.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Pipeline;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;
import com.jaldeza.delivery.deployer.impl.model.step.StepRetryPoint;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.SQLGrammarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TelmerexTransactionalExecutableStep implements ExecutableStep {
    private static final Logger LOG = LoggerFactory.getLogger(TelmerexTransactionalExecutableStep.class);

    /**
     * Stays empty unless configure finds a RetryPoint section; once set, retryPoint returns it
     * instead of the current pipeline and step.
     */
    protected Optional<RetryPoint> retryPoint = Optional.empty();

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        // A null result means the section is absent, which leaves retryPoint on its default of the
        // current pipeline and step.
        Configuration retryPointConfig = configuration.getConfiguration("RetryPoint");
        if (retryPointConfig != null) {
            LOG.debug("Retry configuration for step {} is {} ",this.getClass().getSimpleName(), retryPointConfig);
            retryPoint = Optional.of(new StepRetryPoint(retryPointConfig.getValue("PipelineId").asString(),
                    retryPointConfig.getValue("StepId").asString()));
        }
    }

    @Override
    public Optional<RetryPoint> retryPoint(ProcessingContext processingContext) {
      // Membership is checked by exact class, so subclasses of these two exceptions do not block a
      // retry.
      final Set<Class<? extends Throwable>> unrecoverableExceptions = new HashSet<>(
              Arrays.asList(SQLGrammarException.class, GenericJDBCException.class));
      // Each recorded exception is unwrapped with findOriginalCause, and one match among them is
      // enough to refuse the retry; with no recorded exceptions anyMatch is false and a retry is
      // allowed.
      boolean isRetryableException =
           !processingContext.getProcessingExceptions().stream().map(TelmerexStepUtil::findOriginalCause)
           .anyMatch(t -> unrecoverableExceptions.contains(t.getClass()));
      if (!isRetryableException) return Optional.empty();
      if(retryPoint.isPresent()) {
         return retryPoint;
      }
      // Falls back to re-running the failing step; both Optional.get calls require the context to
      // have a current pipeline and step.
      return  Optional.of(new StepRetryPoint(processingContext.currentPipeline().get().getId(),
                                               processingContext.currentStep().get().getId()));
    }

    void startTransaction(String executionId) throws ProcessingException {
        try {
            StorageManagerFactory.startTransaction(executionId);
        } catch (StorageException e) {
            // Converts the storage failure into the pipeline's checked exception and keeps the
            // original as its cause.
            throw new ProcessingException("Unable to start transactions. ExecutionId:" + executionId, e);
        }
    }

    void commitTransaction(String executionId) throws ProcessingException {
        try {
            StorageManagerFactory.commitTransaction(executionId);
        } catch (StorageException e) {
            throw new ProcessingException(String.format("Unable to commit transactions. ExecutionId: %s. Error: %s.", executionId, e.getMessage()), e);
        }
    }

    /**
     * Unlike start and commit, nothing here converts a StorageException into a
     * ProcessingException.
     */
    void rollbackTransaction(String executionId) {
        StorageManagerFactory.rollbackTransaction(executionId);
    }

    /**
     * Rollback transaction if any exception occurs.
     * @param executionId the execution ID
     * @param e exception simply for printing
     */
    void handleFailure(String executionId, Exception e) {
        // The error is logged before the rollback, so it is recorded even if the rollback itself
        // throws.
        LOG.error("Rollback transaction due to error. ExecutionId: {} error: ", executionId, e);
        rollbackTransaction(executionId);
    }
}
