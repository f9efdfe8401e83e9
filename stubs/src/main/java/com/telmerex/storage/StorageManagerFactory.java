/*
 * Stand-in for the maker's content storage (broker) library, not published: hands out the DAOs of
 * the file-system content storage (FSStore) and starts, commits and rolls back its transactions.
 */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.storage.filesystem.FSBinaryContentDAO;
import com.telmerex.storage.filesystem.FSStore;

public final class StorageManagerFactory {

    private StorageManagerFactory() {
    }

    /**
     * A DAO working in the given transaction, or on the committed content when that transaction
     * was not started.
     */
    public static Object getDAOForTransaction(int publicationId, StorageTypeMapping mapping, String transactionId)
            throws StorageException {
        FSStore store = FSStore.forTransaction(transactionId);
        switch (mapping) {
            case BINARY_CONTENT:
                return new FSBinaryContentDAO();
            case REFERENCE_ENTRY:
                return new ReferenceEntryDAO(store, publicationId);
            default:
                return new ItemDAO(store, publicationId, mapping);
        }
    }

    public static void startTransaction(String transactionId) throws StorageException {
        FSStore.start(transactionId);
    }

    public static void commitTransaction(String transactionId) throws StorageException {
        FSStore.commit(transactionId);
    }

    /**
     * Discards the changes of the transaction; a transaction that was never started has none.
     */
    public static void rollbackTransaction(String transactionId) {
        FSStore.rollback(transactionId);
    }
}
