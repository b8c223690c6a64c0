/*
 * Collects one batch of records for enrichment. When called, it hands the batch's keys and records
 * to an ESEnrichCallback and returns whatever that callback's execute produces. All add calls
 * happen on one thread before the task runs.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ESEnrichCallableTask implements Callable<Map<TransactionUniqueKey, Map<String, ?>>> {
	private static final Logger trace = LogManager.getLogger(ESEnrichCallableTask.class);

	/**
	 * Keyed by the transaction key parsed from each record id. A repeated id replaces the earlier
	 * record here, while uniqueKeys lists that key twice.
	 */
	private final Map<TransactionUniqueKey, Map<String, ?>> dataMap = new HashMap<>();
	private final List<TransactionUniqueKey> uniqueKeys = new ArrayList<>();
	private ESEnrichCallback cb;

	public ESEnrichCallableTask(ESEnrichCallback cb) {
		this.cb = cb;
	}

	@Override
	public Map<TransactionUniqueKey, Map<String, ?>> call() throws Exception {

		Map<TransactionUniqueKey, Map<String, ?>> ret = null;
		ret = cb.execute(uniqueKeys, dataMap);

		return ret;
	}

	public void add(IndexableMap idxData) {
		TransactionUniqueKey uKey = TransactionUniqueKey.valueOf(idxData.id());
		dataMap.put(uKey, idxData);
		uniqueKeys.add(uKey);
	}
}
