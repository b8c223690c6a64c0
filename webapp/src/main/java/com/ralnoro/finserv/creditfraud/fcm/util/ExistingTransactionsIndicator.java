package com.ralnoro.finserv.creditfraud.fcm.util;

/**
 * Container for the existing transactions, i.e. transactions with related
 * alert IDs.
 *
 */
public interface ExistingTransactionsIndicator {

	public boolean exists(String txnName);
	
	/**
	 * Retrieve the number of alert rows for the transaction.
	 * @param txnName Name of the transaction.
	 * @return 0 if no rows were found for the transaction; otherwise, the count of rows found.
	 */
	public int getRowCount(String txnName);

}
