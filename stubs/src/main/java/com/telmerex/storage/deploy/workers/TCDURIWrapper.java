/*
 * Stand-in for the content storage library's URI wrapper (the maker's broker/storage library, not
 * published): an item of the deployed package, as BinaryCheckerWorker compares them.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.util.TCDURI;

import java.io.Serializable;

public class TCDURIWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TCDURI uri;

    public TCDURIWrapper(TCDURI uri) {
        this.uri = uri;
    }

    public TCDURI getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TCDURIWrapper && uri.equals(((TCDURIWrapper) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
