/*
 * Turns a pipeline id and step id into a runnable step. It loads the step definition from the
 * pipeline provider, then picks the injected factory whose runtime class name equals the
 * definition's factory name, falling back to the Spring-aware factory when no name is given.
 * Creation is then handed to that factory. A missing definition or an unmatched factory name gives
 * an empty Optional rather than an exception.
 */
package com.jaldeza.delivery.deployer.engine.step;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepFactory;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepFactoryManager;
import com.jaldeza.delivery.deployer.api.processing.pipeline.PipelineProvider;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;
import com.telmerex.util.StringUtils;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BasicExecutableStepFactoryManager implements ExecutableStepFactoryManager {

    private static final Logger LOG = LoggerFactory.getLogger(BasicExecutableStepFactoryManager.class);

    /**
     * Spring injects every ExecutableStepFactory bean here; a configured factory name must be a
     * fully qualified class name to match one of them.
     */
    @Autowired
    private List<ExecutableStepFactory> factories;

    @Autowired
    private PipelineProvider pipelineProvider;

    @Override
    public Optional<ExecutableStep> getStep(String pipelineId, String stepId) throws ConfigurationException {
        LOG.debug("Providing ExecutableStep for PipelineId: {} and StepId: {}", pipelineId, stepId);
        final Optional<Step> step = pipelineProvider.getStep(pipelineId, stepId);
        if(step.isPresent()) {
            final String factoryName = resolveFactoryNameToUse(step.get());
            // If several factories share a class name, the first in the injected list order wins.
            final Optional<ExecutableStepFactory> factoryToUse = factories.stream().filter(
                    factory -> factory.getClass().getName().equals(factoryName)
            ).findFirst();

            // An unmatched factory name returns empty without any log entry, unlike a missing step
            // definition.
            return factoryToUse.isPresent() ? factoryToUse.get().create(step.get()) : Optional.empty();
        } else {
            LOG.warn("Unable to find Executable step for PipelineId: {} and StepId: {} in deployer configuration", pipelineId, stepId);
            return Optional.empty();
        }
    }

    private String resolveFactoryNameToUse(Step step) {
        final String factoryName = step.getFactory();
        // With no factory name, e.g. an empty string, the default becomes the fully qualified name
        // of SpringAwareExecutableStepFactory, so the class-name filter above finds that bean.
        if (StringUtils.isEmpty(factoryName)) {
            LOG.debug("Factory for stepId: {} not defined. Using {}", step.getId(), SpringAwareExecutableStepFactory.class.getSimpleName());
            return SpringAwareExecutableStepFactory.class.getName();
        }
        return factoryName;
    }

}
