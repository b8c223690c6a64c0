/*
 * Implements TransactionRepository by answering every list or node query with null and every count
 * with zero. It touches no index or configuration, so callers must tolerate null results.
 */
package com.ralnoro.finance.fraud.txserver.index;

import com.ralnoro.finance.fraud.txserver.TransactionRepository;

import java.util.List;

public class IndexTransactionRepository implements TransactionRepository {

	public IndexTransactionRepository() {
		super();
	}

	@Override
	public List<FieldValuesTreeNode> getDistinctValuesAndCounts(
			String execContextId) {
		return null;
	}

	@Override
	public int getDistinctCount(String name) {
		return 0;
	}

	@Override
	public int getTransactionCount() {
		return 0;
	}

	@Override
	public FieldValuesTreeNode getFilteredValuesAndCounts(List<FieldValuesTreeNode> selections, String... def) {
		return null;
	}

	@Override
	public <T> int getFrequencyCount(String name, T value) {
		return 0;
	}

	@Override
	public List<?> getTransactions(String execContextId, int offset, int limit) {
		return null;
	}

	@Override
	public int getTransactionCount(String startTime) {
		return 0;
	}

}
