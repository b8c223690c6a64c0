/*
 * Fulfils the TransactionRepository contract without any data access. Each method ignores its
 * arguments and returns a fixed value: null for list and node results, and zero for every count.
 * Callers reaching the repository through this class therefore see an empty population and must
 * tolerate null results.
 */
package com.ralnoro.finance.fraud.txserver.db;

import com.ralnoro.finance.fraud.txserver.TransactionRepository;
import com.ralnoro.finance.fraud.txserver.index.FieldValuesTreeNode;

import java.util.List;

public class DbTransactionRepository implements TransactionRepository
{

	/** (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.txserver.TransactionRepository#getDistinctValuesAndCounts(java.lang.String)
	 */
	@Override
	public List<FieldValuesTreeNode> getDistinctValuesAndCounts(String fieldName)
	{
		// The result is null, not an empty list, so callers must null-check it before iterating.
		return null;
	}

	/** (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.txserver.TransactionRepository#getDistinctCount(java.lang.String)
	 */
	@Override
	public int getDistinctCount(String field)
	{
		return 0;
	}

	/** (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.txserver.TransactionRepository#getTransactionCount()
	 */
	@Override
	public int getTransactionCount()
	{
		return 0;
	}

	/** (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.txserver.TransactionRepository#getFilteredValuesAndCounts(java.util.List,
	 *      java.lang.String[])
	 */
	@Override
	public FieldValuesTreeNode getFilteredValuesAndCounts(List<FieldValuesTreeNode> uncleSelections, String... selectFields)
	{
		// Neither the uncle selections nor the select fields are read; the result is null for any
		// input.
		return null;
	}

	/** (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.txserver.TransactionRepository#getFrequencyCount(java.lang.String,
	 *      java.lang.Object)
	 */
	@Override
	public <T> int getFrequencyCount(String field, T value)
	{
		// The result is zero whatever field or value is passed, including a null value.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.txserver.TransactionRepository#getTransactions(java.lang.String, int, int)
	 */
	@Override
	public List<?> getTransactions(String query, int offset, int limit)
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finance.fraud.txserver.TransactionRepository#getTransactionCount(java.lang.String)
	 */
	@Override
	public int getTransactionCount(String query)
	{
		return 0;
	}
}
