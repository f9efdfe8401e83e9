package com.jaldeza.delivery.ugc.client.configuration;

import java.net.URI;

/**
 * Claims the UGC client reads from the ambient claim store of the current request.
 */
public final class ClaimConstants {

    /**
     * The id of the user who posts; without it the UGC service gives the new user an id.
     */
    public static final URI USER_CLAIM = URI.create("taf:claim:ugc:user:id");

    private ClaimConstants() {
    }
}
