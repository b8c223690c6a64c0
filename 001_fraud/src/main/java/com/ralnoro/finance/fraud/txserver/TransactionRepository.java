/*
 * Declares read queries over transactions: distinct field values with counts, filtered value trees
 * built under parent nodes, frequency and total counts, and transactions for a field value paged
 * by offset and limit.
 */
package com.ralnoro.finance.fraud.txserver;

import com.ralnoro.finance.fraud.txserver.index.FieldValuesTreeNode;

import java.util.List;

public interface TransactionRepository {
	
	List<FieldValuesTreeNode> getDistinctValuesAndCounts(final String query);

	int getDistinctCount(String fieldName);

	int getTransactionCount();
	
	FieldValuesTreeNode getFilteredValuesAndCounts(List<FieldValuesTreeNode> parentNodes, String... filteredQueries);
	
	<T> int getFrequencyCount(String fieldName, T fieldValue);
	
	List<?> getTransactions(String fieldValue, int offset, int limit);
	
	int getTransactionCount(String fieldValue);

	

}
