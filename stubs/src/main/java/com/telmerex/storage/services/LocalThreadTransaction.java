/*
 * Stand-in for the content storage library's thread-bound transaction (the maker's broker/storage
 * library, not published): the transaction log that modules and workers of the current thread add
 * their work to.
 */
package com.telmerex.storage.services;

import com.telmerex.deployer.model.transaction.TransactionLog;

public final class LocalThreadTransaction {

    private static final ThreadLocal<TransactionLog> TRANSACTION = new ThreadLocal<>();

    private LocalThreadTransaction() {
    }

    public static TransactionLog get() {
        return TRANSACTION.get();
    }

    public static void set(TransactionLog transactionLog) {
        if (transactionLog == null) {
            TRANSACTION.remove();
        } else {
            TRANSACTION.set(transactionLog);
        }
    }

    public static String getTransactionId() {
        TransactionLog transactionLog = TRANSACTION.get();
        return transactionLog == null ? null : transactionLog.getTransactionId();
    }
}
