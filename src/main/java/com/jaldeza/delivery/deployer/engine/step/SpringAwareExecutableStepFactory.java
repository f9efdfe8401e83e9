/*
 * Builds executable steps from Spring beans. It searches every ExecutableStep bean in the
 * application context for a Step annotation whose value equals the step id. The matching bean is
 * handed the step's configuration through configure and then returned. A step id with no matching
 * bean is a configuration error, not an empty result.
 */
package com.jaldeza.delivery.deployer.engine.step;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepFactory;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;
import com.jaldeza.delivery.deployer.api.util.AnnotationUtil;
import com.telmerex.util.StringUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SpringAwareExecutableStepFactory implements ExecutableStepFactory {
    private static final Logger LOG = LoggerFactory.getLogger(SpringAwareExecutableStepFactory.class);

    @Autowired
    private ApplicationContext appContext;

    @Override
    public Optional<ExecutableStep> create(Step step) throws ConfigurationException {
        // A null step fails here with NullPointerException before any bean lookup.
        Objects.requireNonNull(step);

        Optional<ExecutableStep> execStep = resolveExecutableStep(step.getId());
        if (execStep.isPresent()) {
            // The matched bean itself is configured and returned; no separate instance is built
            // here.
            execStep.get().configure(step.getConfiguration());
            LOG.info("Initialized executable step {} using {} factory", step.getId(), this.getClass().getSimpleName());
            return execStep;
        } else {
            // Because this branch throws, create as shown returns either a present Optional or an
            // exception, never an empty Optional.
            throw new ConfigurationException("No implementation found for step: " + step.getId());
        }
    }

    private Optional<ExecutableStep> resolveExecutableStep(String stepId) {
        // Every bean assignable to ExecutableStep is returned here; the annotation filtering
        // happens in the loop below.
        Map<String, ExecutableStep> beansWithAnnotation = appContext.getBeansOfType(ExecutableStep.class);
        for (Map.Entry<String, ExecutableStep> entry : beansWithAnnotation.entrySet()) {
            ExecutableStep stepBean = entry.getValue();
            // The annotation is read from the bean's runtime class, and beans without it are
            // skipped.
            Optional<com.jaldeza.delivery.deployer.api.processing.annotations.Step> stepAnno = AnnotationUtil.getAnnotationSafely(stepBean.getClass(),
                    com.jaldeza.delivery.deployer.api.processing.annotations.Step.class);
            // If two beans carry the same step id, whichever comes first in the map's iteration
            // wins.
            if (stepAnno.isPresent() && StringUtils.stringEquals(stepAnno.get().value(), stepId)) {
                return Optional.of(stepBean);
            }
        }
        return Optional.empty();
    }
}
