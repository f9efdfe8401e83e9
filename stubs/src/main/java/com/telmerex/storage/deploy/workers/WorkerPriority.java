/*
 * Stand-in for the content storage library's worker priorities (the maker's broker/storage
 * library, not published). On undeploy, workers run from the highest ordinal down: binaries
 * first, then references, then the items themselves.
 */
package com.telmerex.storage.deploy.workers;

public enum WorkerPriority {
    ITEM,
    REFERENCE,
    BINARY
}
