/*
 * Implements TransactionRepository with fixed answers: each method returning a list, node or list
 * of rows gives null, and each count gives 0, whatever arguments it gets. It keeps no state, so
 * callers get no data from it and must cope with the null returns.
 */
package com.ralnoro.finance.fraud.txserver.providers;

import com.ralnoro.finance.fraud.txserver.TransactionRepository;
import com.ralnoro.finance.fraud.txserver.index.FieldValuesTreeNode;

import java.util.List;

public class DbTransactionRepository implements TransactionRepository {

	public DbTransactionRepository() {}

	@Override
	public List<FieldValuesTreeNode> getDistinctValuesAndCounts(String fieldName) {
		return null;
	}

	@Override
	public int getDistinctCount(String fieldName) {
		return 0;
	}

	@Override
	public int getTransactionCount() {
		return 0;
	}

	@Override
	public FieldValuesTreeNode getFilteredValuesAndCounts( List<FieldValuesTreeNode> selections, String... fieldNames) {
		return null;
	}

	@Override
	public <T> int getFrequencyCount(String fieldName, T value) {
		return 0;
	}

	@Override
	public List<?> getTransactions(String query, int offset, int limit) {
		return null;
	}

	@Override
	public int getTransactionCount(String query) {
		return 0;
	}

}
