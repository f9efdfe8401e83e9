/*
 * Builds the processing contexts that carry one command through the configured pipelines and their
 * steps. A command yields a context at the first step of the first matching pipeline. Each call to
 * the context-taking overload then moves to the next step; once the step is cleared, the following
 * call moves to the next matching pipeline, and the walk ends when both are empty. Step results
 * can replace the action and add verbs, which changes which pipelines match later. A retry point
 * can put the context back at a named pipeline and step, and every change produces a new context
 * from BasicProcessingContext.Builder.
 */
package com.jaldeza.delivery.deployer.engine;

import com.jaldeza.delivery.deployer.api.model.Command;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Pipeline;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContextProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.RetryPoint;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;
import com.jaldeza.delivery.deployer.engine.pipeline.BasicPipelineProvider;
import com.jaldeza.delivery.deployer.impl.model.BasicProcessingContext;
import com.telmerex.util.StringUtils;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BasicProcessingContextProvider implements ProcessingContextProvider {

    private static final Logger LOG = LoggerFactory.getLogger(BasicProcessingContextProvider.class);

    @Autowired
    private PipelineProvider pipelineProvider;

    @Override
    public ProcessingContext provideProcessingContext(Command command) throws ProcessingException {
        LOG.debug("Creating initial processing context for command: {}", command);

        String action = command.getAction();
        // Copies the command's verbs into a Set, the form that both the pipeline lookup and the
        // context take, so duplicate verbs collapse into one.
        Set<String> verbs = new HashSet<>(command.getVerbs());

        List<Pipeline> pipelines = pipelineProvider.getPipelines(action, verbs);
        if (pipelines.isEmpty()) {
            throw new ProcessingException(MessageFormat.format("Can not create processing context - " +
                    "there are no pipelines available for command: {0} and verbs: {1}", command, command.getVerbs()));
        }

        // The provider returns pipelines in registry order, so this is the earliest registered
        // pipeline that matches the action and verbs.
        Pipeline firstPipeline = pipelines.get(0);
        if (firstPipeline.getSteps().isEmpty()) {
            throw new ProcessingException(MessageFormat.format("Can not create processing context - " +
                    "there are no steps available for pipeline: {0}", firstPipeline.getId()));
        }

        Step firstStep = firstPipeline.getSteps().get(0);

        // Only the first binary id yielded by the command's iterator is carried into the context.
        // Pipeline and step are wrapped in Optional because later contexts may have neither.
        BasicProcessingContext processingContext = new BasicProcessingContext.Builder(command.getExecutionId(),
                action,
                verbs,
                Optional.of(firstPipeline),
                Optional.of(firstStep),
                command.getBinaryIds().iterator().next()).build();

        LOG.debug("Created: {}", processingContext);

        return processingContext;
    }

    @Override
    public ProcessingContext provideProcessingContext(ProcessingContext processingContext) {
        LOG.debug("Received processing context: {}. Proceeding to create new processing context.", processingContext);
        Optional<Pipeline> nextPipeline = Optional.empty();
        Optional<Step> nextStep = Optional.empty();

        // With a current step, the pipeline is kept and only the following step is looked up. If
        // that was the last step, nextStep stays empty while the pipeline remains, so the next
        // call takes the branch below. Example: pipeline P with steps a and b goes from (P,b) to
        // (P,empty), then to (Q, first step of Q) or to (empty,empty).
        if (processingContext.currentStep().isPresent()) {
            LOG.debug("Found current step: {}. Looking for next step.", processingContext.currentStep().get());
            nextPipeline = processingContext.currentPipeline();
            nextStep = pipelineProvider.getNextStep(processingContext.currentPipeline().get().getId(), processingContext.currentStep().get().getId());
        } else if (processingContext.currentPipeline().isPresent()) {
            LOG.debug("Current step not found. Looking for next pipeline of: {}.", processingContext.currentPipeline().get());
            // The search starts after the current pipeline and uses the context's current action
            // and verbs, which evaluateStepResults may have changed since the pipeline was chosen.
            nextPipeline = pipelineProvider.getNextPipeline(processingContext.getAction(), processingContext.getVerbs(), processingContext.currentPipeline().get().getId());
            LOG.debug("Next pipeline configured after : {} is {}.", processingContext.currentPipeline().get(), nextPipeline);
            if (nextPipeline.isPresent()) {
                nextStep = Optional.of(nextPipeline.get().getSteps().get(0));
            }
        }

        // When neither branch applies, both values stay empty, which gives the context that marks
        // the end of processing.
        BasicProcessingContext newProcessingContext = new BasicProcessingContext.Builder(processingContext.getExecutionId(),
                processingContext.getAction(),
                processingContext.getVerbs(),
                nextPipeline,
                nextStep,
                processingContext.getBinaryId()).build();

        LOG.debug("Created new processing context: {}", newProcessingContext);

        return newProcessingContext;
    }

    @Override
    public ProcessingContext addProcessingException(ProcessingContext processingContext, Throwable exception) {
        // The copying builder keeps every field of the given context and appends the exception to
        // its list.
        return new BasicProcessingContext.Builder(processingContext)
                .addProcessingException(exception)
                .build();
    }

    @Override
    public ProcessingContext evaluateStepResults(ProcessingContext processingContext, ExecutableStepResult stepResults) {
        // Step data may carry the keys "Action" and "Verbs". When the action is empty and no verbs
        // are given, the same context instance comes back unchanged.
        String newAction = (String) stepResults.getStepData().get("Action");
        Optional<String> newVerbs = Optional.ofNullable((String) stepResults.getStepData().get("Verbs"));

        if (StringUtils.isEmpty(newAction) && !newVerbs.isPresent()) {
            return processingContext;
        }
        Set<String> verbSet = new HashSet<>();
        if (newVerbs.isPresent()) {
            LOG.debug("Found new action: {} and new verbs: {}", newAction, newVerbs.get());
            // Step results carry verbs as a semicolon separated list
            verbSet = Arrays.stream(newVerbs.get().split(";")).collect(Collectors.toSet());
        }

        // An empty action keeps the current one, so a step may add verbs without switching the
        // action.
        String resolvedAction = StringUtils.isEmpty(newAction) ? processingContext.getAction() : newAction;

        // Verbs are merged, never removed here. Example: context verbs {install} with step Verbs
        // "start;verify" give {install, start, verify}.
        Set<String> resolvedVerbs = new HashSet<>();
        resolvedVerbs.addAll(processingContext.getVerbs());
        resolvedVerbs.addAll(verbSet);

        // Pipeline and step stay where the step ran, so the next advance continues from there;
        // accumulated exceptions are carried over.
        return new BasicProcessingContext.Builder(processingContext.getExecutionId(),
                resolvedAction,
                resolvedVerbs,
                processingContext.currentPipeline(),
                processingContext.currentStep(),
                processingContext.getBinaryId())
                .setProcessingException(processingContext.getProcessingExceptions())
                .build();
    }

    @Override
    public ProcessingContext provideRetryProcessingContext(ProcessingContext processingContext, RetryPoint retryPoint) throws ProcessingException {
        // The retry point must name a registered pipeline, otherwise a ProcessingException is
        // raised.
        Pipeline newCurrentPipeline = pipelineProvider.getPipeline(retryPoint.getPipelineId()).orElseThrow(
                () -> new ProcessingException("Unable to resolve pipeline for: " + retryPoint));

        // The pipeline named by the retry point must list the context's action by exact string
        // match, or the "*" entry that matches any action.
        if (!newCurrentPipeline.getActions().contains(BasicPipelineProvider.PROPERTY_VALUE_WILDCARD)
                && !newCurrentPipeline.getActions().contains(processingContext.getAction())) {
            throw new ProcessingException(MessageFormat.format("Unable to retry for: {0}. {1} does not support {2} action.",
                    retryPoint, newCurrentPipeline, processingContext.getAction()));
        }

        // The step is looked up inside that pipeline only. Verbs are not checked for a retry, only
        // the action above.
        Step newCurrentStep = pipelineProvider.getStep(retryPoint.getPipelineId(), retryPoint.getStepId()).orElseThrow(
                () -> new ProcessingException("Unable to find retry step for: " + retryPoint));

        // Puts the context at the retry step itself, while action, verbs, binary id and exceptions
        // are kept from the given context.
        return new BasicProcessingContext.Builder(processingContext.getExecutionId(),
                processingContext.getAction(),
                processingContext.getVerbs(),
                Optional.of(newCurrentPipeline),
                Optional.of(newCurrentStep),
                processingContext.getBinaryId())
                .setProcessingException(processingContext.getProcessingExceptions())
                .build();
    }
}
