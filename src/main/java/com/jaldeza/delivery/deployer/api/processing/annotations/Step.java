package com.jaldeza.delivery.deployer.api.processing.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Use this annotation to register a new step with the specified factory name.
 * <p>
 * In order to use a step the annotated class should also implement the corresponding interface
 * depending on what type of action the step should be registered to.
 *
 * @see com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStep
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Component
public @interface Step {
    /**
     * The factory name with which the step should be registered.
     */
    String value();
}
