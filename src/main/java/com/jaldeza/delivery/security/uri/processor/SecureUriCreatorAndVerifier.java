/*
 * Turns a string into a java.net.URI, first checking it against the global UriRestrictions when
 * one is set. The verdict from verifyUri decides whether URI.create runs or an
 * IllegalArgumentException is thrown.
 */
package com.jaldeza.delivery.security.uri.processor;

import java.net.URI;

/**
 * Creates valid URI instances out of their String representations.
 * Also verifies that the created URI matches any restrictions set up using {@link UriRestrictions}.
 */
public class SecureUriCreatorAndVerifier {
    public URI createUri(String possibleUrl) {
        UriRestrictions uriRestrictions = UriRestrictions.getInstance();
        // With no global instance, or for strings starting with the taf: prefix, no list is
        // consulted at all.
        if (uriRestrictions == null || possibleUrl.startsWith(ADF_CLAIM_PREFIX)) {
            return URI.create(possibleUrl);
        } else {
            IsInRestrictionLists result = uriRestrictions.verifyUri(possibleUrl);
            switch (result) {
                case INVALID:
                    throw new IllegalArgumentException("Given URL '" + possibleUrl + "' is illegal");
                case PROHIBITED:
                    throw new IllegalArgumentException("Given URL '" + possibleUrl + "' is prohibited");
                case NONE:
                    // NONE falls through to ALLOWED only when unknown processing is enabled;
                    // otherwise an unmatched string is rejected.
                    if (!uriRestrictions.isUnknownProcessingEnabled()) {
                        throw new IllegalArgumentException("Given URL '" + possibleUrl +
                                                           "' does not match any configured pattern");
                    }
                case ALLOWED:
                    break;
                default:
                    throw new RuntimeException("Unknown option: " + result);
            }

            // The original string is parsed here, not the trimmed, slash-stripped form that
            // verifyUri matched.
            return URI.create(possibleUrl);
        }
    }

    private static final String ADF_CLAIM_PREFIX = "taf:";
}
