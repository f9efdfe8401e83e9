package com.jaldeza.delivery.deployer.api.util;

import com.google.common.base.Preconditions;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.Optional;

/**
 * Util methods for annotation handling.
 */
public class AnnotationUtil {

    /**
     * Private constructor.
     */
    private AnnotationUtil() {
        // Prevent instantiation
    }

    /**
     * Get the annotation for given annotation class from the annotated element safely (no Optional.get() exception,
     * returns empty Optional instead)
     *
     * @param annotatedType type to search in
     * @param annotation annotation class to search for
     * @param <T> type of annotation
     * @return Optional of annotation instance or empty if not present
     */
    public static <T extends Annotation> Optional<T> getAnnotationSafely(
            AnnotatedElement annotatedType, Class<T> annotation) {

        // A null element or annotation class fails here with NullPointerException, before any
        // reflection call.
        Preconditions.checkNotNull(annotatedType);
        Preconditions.checkNotNull(annotation);

        // The presence check stops Optional.of from getting null when the annotation is missing.
        if (annotatedType.isAnnotationPresent(annotation)) {
            return Optional.of(annotatedType.getAnnotation(annotation));
        }
        return Optional.empty();
    }

    /**
     * Get the annotation for given annotation class from the annotated element; throws the Optional.get() exception
     * if the annotation is not present.
     *
     * @param annotatedType type to search in
     * @param annotation annotation class to search for
     * @param <T> type of annotation
     * @return annotation instance or Optional.get() exception
     */
    public static <T extends Annotation> T getAnnotation(
            AnnotatedElement annotatedType, Class<T> annotation) {

        // Throws NoSuchElementException when the annotation is absent.
        return getAnnotationSafely(annotatedType, annotation).get();
    }

}
