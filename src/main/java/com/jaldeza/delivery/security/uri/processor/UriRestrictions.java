package com.jaldeza.delivery.security.uri.processor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the allow and deny regex lists for URIs. A pattern must match the whole trimmed URI, after
 * one trailing slash is removed.
 */
public class UriRestrictions {
    private static final Logger LOG = LoggerFactory.getLogger(UriRestrictions.class);
    /**
     * Volatile so that a value stored by setInstance is seen by other threads without locking.
     */
    private static volatile UriRestrictions instance = null;

    /**
     * Pattern does not override equals, so adding the same string twice keeps two compiled
     * entries; matching results are unchanged.
     */
    private final Set<Pattern> allowedPatterns = new HashSet<>();
    private final Set<Pattern> prohibitedPatterns = new HashSet<>();
    private boolean unknownProcessingEnabled = false;

    public void addAllowed(String pattern) {
        Pattern compiled = checkPattern(pattern);
        allowedPatterns.add(compiled);
    }

    public void addProhibited(String pattern) {
        Pattern compiled = checkPattern(pattern);
        prohibitedPatterns.add(compiled);
    }

    private Pattern checkPattern(String patternArg) {
        if (patternArg == null || patternArg.isEmpty()) {
            throw new IllegalArgumentException("No pattern provided");
        }
        String pattern = patternArg;
        if (patternArg.endsWith("$")) {
            pattern = patternArg.substring(0, patternArg.length() - 1);
        }

        try {
            if (pattern.endsWith("/") && !pattern.endsWith("://")) {
                // the verified URI always drops the trailing slash, so drop it from the pattern as well
                return Pattern.compile(pattern.substring(0, pattern.length() - 1));
            } else {
                return Pattern.compile(pattern);
            }
        } catch (PatternSyntaxException ex) {
            throw new IllegalArgumentException("Invalid pattern '" + pattern + "' provided", ex);
        }
    }

    public IsInRestrictionLists verifyUri(String possibleUriArg) {
        if (possibleUriArg == null) {
            return IsInRestrictionLists.INVALID;
        }

        possibleUriArg = possibleUriArg.trim();
        if (possibleUriArg.endsWith("/") && !possibleUriArg.endsWith("://")) {
            possibleUriArg = possibleUriArg.substring(0, possibleUriArg.length() - 1);
        }

        // This check comes after the slash removal, so a lone "/" is also INVALID.
        if (possibleUriArg.isEmpty()) {
            return IsInRestrictionLists.INVALID;
        }

        final String possibleUri = possibleUriArg;

        if (allowedPatterns.isEmpty() && prohibitedPatterns.isEmpty()) {
            return IsInRestrictionLists.NONE; // no lists to verify against
        }

        // The deny list wins, so a URI matching both lists is PROHIBITED. findAny over a HashSet
        // means the logged pattern is arbitrary when several match.
        if (!prohibitedPatterns.isEmpty()) {
            Optional<Pattern> isInList = prohibitedPatterns.stream()
                .filter(pattern -> pattern.matcher(possibleUri).matches()).findAny();
            if (isInList.isPresent()) {
                LOG.warn("Provided URI '{}' is disabled by pattern '{}'", possibleUri, isInList.get().pattern());
                return IsInRestrictionLists.PROHIBITED;
            }
        }
        if (!allowedPatterns.isEmpty()) {
            Optional<Pattern> isInList = allowedPatterns.stream()
                .filter(pattern -> pattern.matcher(possibleUri).matches()).findAny();
            if (isInList.isPresent()) {
                LOG.debug("Provided URI '{}' is allowed by pattern '{}'", possibleUri, isInList.get().pattern());
            } else {
                return IsInRestrictionLists.NONE;
            }
            return IsInRestrictionLists.ALLOWED;
        }

        // No allowed patterns have been set
        return IsInRestrictionLists.NONE;
    }

    /**
     * Used to set up a global (public) instance for cases where this value is to be set up during the configuration
     * stage.
     * @param instance The global instance
     */
    public static void setInstance(UriRestrictions instance) {
        UriRestrictions.instance = instance;
    }

    /**
     * Used to retrieve the global instance if set up using {@link #setInstance(UriRestrictions)}.
     * @return The global instance, or {@code null} if no instance has been set.
     */
    public static UriRestrictions getInstance() {
        return instance;
    }

    /**
     * Sets this instance up so that if a URI cannot be verified to be accepted or rejected, it will be accepted
     * without further checks (otherwise it will be rejected).
     */
    public void setProcessingEnabled() {
        this.unknownProcessingEnabled = true;
    }

    public boolean isUnknownProcessingEnabled() {
        return unknownProcessingEnabled;
    }

    /**
     * Returns an unmodifiable view of the allowed patterns.
     */
    Set<Pattern> getAllowedPatterns() {
        return Collections.unmodifiableSet(allowedPatterns);
    }

    /**
     * Returns an unmodifiable view of the prohibited patterns.
     */
    Set<Pattern> getProhibitedPatterns() {
        return Collections.unmodifiableSet(prohibitedPatterns);
    }
}
