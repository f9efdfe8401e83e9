/*
 * Stand-in for the content storage library's exception (the maker's broker/storage library, not
 * published): raised by the file-system content storage in com.telmerex.storage.
 */
package com.telmerex.broker;

public class StorageException extends Exception {

    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
