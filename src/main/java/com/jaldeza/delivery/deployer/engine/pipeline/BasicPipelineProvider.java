/*
 * Answers pipeline and step lookups against the registry's ordered pipeline list. A pipeline
 * matches when its actions hold the action or "*", and its verbs hold "*" or intersect the given
 * verbs through CollectionUtil.intersectIgnoreCase. Each search returns the first hit in registry
 * order, so registration order decides which pipeline runs first and which follows. Each call
 * reads the registry again, and nothing is cached.
 */
package com.jaldeza.delivery.deployer.engine.pipeline;

import com.jaldeza.delivery.configuration.utils.CollectionUtil;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Pipeline;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineRegistry;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;
import com.telmerex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BasicPipelineProvider implements PipelineProvider {

    private static final Logger LOG = LoggerFactory.getLogger(BasicPipelineProvider.class);

    /**
     * Also read by the processing context provider when checking whether a retry pipeline accepts
     * an action.
     */
    public static final String PROPERTY_VALUE_WILDCARD = "*";

    @Autowired
    private PipelineRegistry pipelineRegistry;

    public List<Pipeline> getPipelines() {
        return pipelineRegistry.getPipelines();
    }

    @Override
    public List<Pipeline> getPipelines(String action, Set<String> verbs) {
        Objects.requireNonNull(action);
        Objects.requireNonNull(verbs);

        return getPipelines().stream().filter(pipeline -> pipelineMeetConditions(pipeline, action, verbs)).collect(Collectors.toList());
    }

    private boolean pipelineMeetConditions(Pipeline pipeline, String action, Set<String> verbs) {
        // The action test relies on the set's own contains. Example: actions {"*"} accept any
        // action, while {"deploy"} accepts only the exact string "deploy".
        boolean actionConditionMet = hasWildCard(pipeline.getActions()) || pipeline.getActions().contains(action);
        boolean verbConditionMet = hasWildCard(pipeline.getVerbs()) || CollectionUtil.intersectIgnoreCase(pipeline.getVerbs(), verbs);
        return actionConditionMet && verbConditionMet;
    }

    private boolean hasWildCard(Set<String> propertyValues) {
        // Scans with equals, so a "*" entry anywhere in the set counts as a wildcard.
        return propertyValues.stream().filter(e -> e.equals(PROPERTY_VALUE_WILDCARD)).findFirst().isPresent();
    }

    @Override
    public Optional<Pipeline> getPipeline(String pipelineId) {
        Objects.requireNonNull(pipelineId);

        return pipelineRegistry.getPipelines().stream().filter(pipeline -> pipeline.getId().equals(pipelineId)).findFirst();
    }

    @Override
    public Optional<Pipeline> getNextPipeline(String action, Set<String> verbs, String currentPipelineId) {
        Objects.requireNonNull(currentPipelineId);

        List<Pipeline> pipelinesAfterCurrent = new ArrayList<>();
        List<Pipeline> pipelines = pipelineRegistry.getPipelines();

        // Finds the current pipeline; only the entries after it are candidates. If it is last or
        // its id is absent, the list stays empty and the result is empty.
        for (int i = 0; i < pipelines.size(); i++) {
            if (StringUtils.stringEquals(currentPipelineId, pipelines.get(i).getId())) {
                if (i+1 < pipelines.size()) {
                    pipelinesAfterCurrent = pipelines.subList(i+1, pipelines.size());
                    break;
                }
            }
        }

        LOG.debug("Found {} pipelines after pipeline: {}. Filtering for first one matching action {} and verbs {}.",
                pipelinesAfterCurrent.size(), currentPipelineId, action, verbs);

        // Pipelines that do not match are skipped instead of ending the search. Example: for
        // registry [A,B,C] and current A, if B fails the conditions, C is returned.
        return pipelinesAfterCurrent.stream().filter(pipeline -> pipelineMeetConditions(pipeline, action, verbs))
                .findFirst();
    }

    @Override
    public Optional<Step> getNextStep(String pipelineId, String stepId) {
        Objects.requireNonNull(stepId);

        Optional<List<Step>> stepsOpt = getSteps(pipelineId);
        if (!stepsOpt.isPresent()) {
            return Optional.empty();
        }
        List<Step> steps = stepsOpt.get();

        // Returns the step after the first matching id. A match on the last step, or no match at
        // all, gives an empty result.
        for (int i = 0; i < steps.size(); i++) {
            if (StringUtils.stringEquals(stepId, steps.get(i).getId())) {
                if (i+1 < steps.size()) {
                    return Optional.of(steps.get(i+1));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Returns the step list of the first pipeline whose id matches, or empty if none does.
     */
    public Optional<List<Step>> getSteps(String pipelineId) {
        Objects.requireNonNull(pipelineId);
        for (Pipeline pipeline : pipelineRegistry.getPipelines()) {
            if (StringUtils.stringEquals(pipelineId, pipeline.getId())) {
                return Optional.of(pipeline.getSteps());
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<Step> getStep(String pipelineId, String stepId) {
        Objects.requireNonNull(stepId);

        Optional<List<Step>> steps = getSteps(pipelineId);
        if (!steps.isPresent()) {
            LOG.debug("Unable to find steps for Pipeline ID: {}", pipelineId);
            return Optional.empty();
        }

        // Returns the first step in the pipeline whose id matches; the empty results are logged at
        // debug level only.
        for (Step step : steps.get()) {
            if (StringUtils.stringEquals(stepId, step.getId())) {
                return Optional.of(step);
            }
        }
        LOG.debug("Unable to find Step for Pipeline ID: {}, and Step ID: {}", pipelineId, stepId);
        return Optional.empty();
    }
}
