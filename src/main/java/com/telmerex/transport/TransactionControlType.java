package com.telmerex.transport;

/**
 * Control state of a transaction, as written in transaction.xml. The constant names are used in
 * package and folder names (e.g. "tcm_5-123.WAIT").
 */
public enum TransactionControlType
{
	COMMIT, WAIT, PREPARE, ROLLBACK
}
