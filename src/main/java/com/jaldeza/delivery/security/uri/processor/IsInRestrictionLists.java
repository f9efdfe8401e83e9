package com.jaldeza.delivery.security.uri.processor;

/**
 * The result of checking a URI against the allow and deny lists.
 * Will report whether the URI is valid, and for valid URIs, which kind of pattern(s) it matches.
 */
public enum IsInRestrictionLists {
    /**
     * Returned when the provided string is {@code null} or empty after trimming.
     * This will not cause an exception but simply report that this URI is invalid.
     */
    INVALID,

    /**
     * Returned when there are no lists defined to verify the provided string against, or when it matches no
     * allowed pattern.
     */
    NONE,

    /**
     * Returned when the provided string matches one or more patterns in the allowed patterns
     * list, but does not match anything in the prohibited list.
     */
    ALLOWED,

    /**
     * Returned when the provided string is prohibited by any pattern in the list.
     * NOTE: Prohibited patterns are always checked first, to ensure prohibited rules cannot be skipped by allowed
     * patterns.
     */
    PROHIBITED
}
