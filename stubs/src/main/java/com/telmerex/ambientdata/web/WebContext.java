/*
 * Stand-in for the maker's ambient data framework: the claim store bound to the current thread.
 * The framework's request filter would bind it; here the application (or a test) does.
 */
package com.telmerex.ambientdata.web;

import com.telmerex.ambientdata.claimstore.ClaimStore;

public final class WebContext {

    private static final ThreadLocal<ClaimStore> CURRENT = new ThreadLocal<>();

    private WebContext() {
    }

    public static ClaimStore getCurrentClaimStore() {
        return CURRENT.get();
    }

    public static void setCurrentClaimStore(ClaimStore claimStore) {
        CURRENT.set(claimStore);
    }
}
