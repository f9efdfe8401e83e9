/*
 * Runtime-visible annotation on a type, read through reflection, that gives its queue adapter id.
 */
package com.jaldeza.delivery.deployer.api.queue.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the queue-adapter id for the class
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface AdapterId {
    // Defaults to an empty string when no id is given.
    String value() default "";
}
