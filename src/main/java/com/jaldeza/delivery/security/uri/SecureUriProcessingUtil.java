package com.jaldeza.delivery.security.uri;

import com.jaldeza.delivery.security.uri.processor.SecureUriCreatorAndVerifier;

import java.net.URI;

/**
 * Creates URIs through {@link SecureUriCreatorAndVerifier}, so they are checked against the configured
 * restrictions.
 */
public final class SecureUriProcessingUtil {

    private static final SecureUriCreatorAndVerifier CREATOR = new SecureUriCreatorAndVerifier();

    private SecureUriProcessingUtil() {
    }

    /**
     * @throws IllegalArgumentException when the text is no URI or the restrictions refuse it
     */
    public static URI createUri(String possibleUrl) {
        return CREATOR.createUri(possibleUrl);
    }
}
