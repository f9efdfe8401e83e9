/*
 * Stand-in for the content storage library's source system of a reference (the maker's
 * broker/storage library, not published).
 */
package com.telmerex.storage;

public enum SourceSystem {
    TCM
}
