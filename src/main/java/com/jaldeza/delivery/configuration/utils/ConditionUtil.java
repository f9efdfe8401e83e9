package com.jaldeza.delivery.configuration.utils;

/**
 * Argument checks used across the configuration API.
 */
public final class ConditionUtil {

    private ConditionUtil() {
    }

    /**
     * @return the reference, when it is not null
     * @throws NullPointerException with the given message, when it is null
     */
    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    /**
     * @throws IllegalArgumentException with the given message, when the expression is false
     */
    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
