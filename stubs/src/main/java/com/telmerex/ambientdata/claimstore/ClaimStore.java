/*
 * Stand-in for the maker's ambient data framework: the claims (URI to value) known about the
 * current request, such as the id of the user.
 */
package com.telmerex.ambientdata.claimstore;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClaimStore {

    private final Map<URI, Object> claims = new ConcurrentHashMap<>();

    public void put(URI claimUri, Object value) {
        claims.put(claimUri, value);
    }

    /** The claim's value, or null when the store holds none of that type. */
    public <T> T get(URI claimUri, Class<T> type) {
        Object value = claims.get(claimUri);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
