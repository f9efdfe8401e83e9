/*
 * Parks a content package after unzipping: it reads the UnzipLocation written by
 * TelmerexUnzipStep, moves that folder to a sibling with a ".WAIT" suffix, and returns the new
 * path together with the wait flag. The step keeps no state of its own; everything it needs comes
 * from the execution's step data, and everything it produces goes back as step data. Its
 * retryPoint allows a retry of the same step only for an access-denied failure, and every other
 * failure gets no retry point.
 */
package com.jaldeza.delivery.deployer.steps;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.annotations.Step;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Pipeline;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.impl.model.step.BasicExecutableStepResult;
import com.jaldeza.delivery.deployer.impl.model.step.StepRetryPoint;
import com.jaldeza.delivery.deployer.impl.model.step.StringStepData;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.transport.TransactionControlType;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Renames the unzipped package folder to "<name>.WAIT" in the same directory. It records
 * WaitLocation and InWait=true, which TelmerexUnzipStep checks when a later package arrives.
 */
@Component
@Step("TelmerexWaitStep")
public class TelmerexWaitStep implements ExecutableStep {
    private static final Logger LOG = LoggerFactory.getLogger(TelmerexWaitStep.class);

    @Override
    public Optional<RetryPoint> retryPoint(ProcessingContext processingContext) {
        // Only the first recorded exception is examined. With none recorded the result is empty,
        // and the exact-class check means a subclass of AccessDeniedException does not qualify.
        return processingContext.getProcessingExceptions().stream().findFirst()
                 .flatMap( t -> {
                     final Throwable cause = TelmerexStepUtil.findOriginalCause(t);
                     if (cause != null && cause.getClass().equals(AccessDeniedException.class))
                     {
                         // Retries at the current pipeline and step; both Optional.get calls need
                         // the context to hold them.
                         return Optional.of(new StepRetryPoint(processingContext.currentPipeline().get().getId(),
                                 processingContext.currentStep().get().getId()));
                     }
                     return Optional.empty();
        });
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        // do nothing
    }

    @Override
    public ExecutableStepResult process(ProcessingContext context, StepDataProvider stepDataProvider)
        throws ProcessingException {
        // Mandatory step data, which TelmerexUnzipStep writes only for content packages.
        Path unzipPackagePath = loadPackageLocation(context, stepDataProvider);
        // For example, "/s/Zip/pkg" becomes "/s/Zip/pkg.WAIT", in the same directory.
        Path waitPackagePath = constructWaitPackageLocation(unzipPackagePath);

        //rename package
        try {
            LOG.debug("Renaming package from '{}' to '{}'", unzipPackagePath, waitPackagePath);
            // Any IOException, including AccessDeniedException, is wrapped with the original kept
            // as its cause, and that cause is what retryPoint inspects.
            stepDataProvider.getBinaryStorage().move(unzipPackagePath, waitPackagePath);
        } catch (IOException e) {
            throw new ProcessingException(MessageFormat.format(
                    "Renaming package from ''{0}'' to ''{1}'' failed", unzipPackagePath, waitPackagePath), e);
        }

        //result
        Map<String, Object> stepDataResults = new HashMap<>(2);
        // TelmerexUnzipStep.isWaitPackageExists reads this path back and requires it to still
        // exist.
        stepDataResults.put("WaitLocation", waitPackagePath.toString());
        // TelmerexUnzipStep uses this flag to choose the in-wait verb entries for the next
        // package.
        stepDataResults.put("InWait", true);
        return new BasicExecutableStepResult(stepDataResults);
    }

    private Path loadPackageLocation(ProcessingContext context, StepDataProvider stepDataProvider)
            throws ProcessingException {
        return Paths.get(((StringStepData) stepDataProvider.findMandatorySingleStepData(context.getExecutionId(),
                              "UnzipLocation", StringStepData.class)).getValue());
    }

    private String getWaitPackageName(Path packageLocation) {
        // The suffix is the enum constant's name, "WAIT".
        return packageLocation.getFileName().toString() + "."+ TransactionControlType.WAIT.name();
    }

    private Path constructWaitPackageLocation(Path packageLocation) {
        String waitPackageName = getWaitPackageName(packageLocation);
        // getParent returns null for a path with a single element, so the UnzipLocation must
        // include a directory.
        return Paths.get(packageLocation.getParent().toString(), waitPackageName);
    }

}
