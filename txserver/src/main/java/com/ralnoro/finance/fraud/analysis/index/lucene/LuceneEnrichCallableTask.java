/*
 * Collects rows into one batch of unique keys plus a key-to-row map, and when run, passes both to
 * the enricher callback's execute method. Rows must all be added before the task is submitted.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LuceneEnrichCallableTask implements Callable<Map<TransactionUniqueKey, Map<String,?>>>{
	private static final Logger trace = LogManager.getLogger(LuceneEnrichCallableTask.class);
	private final Map<TransactionUniqueKey, Map<String, ?>> dataMap = new HashMap<>();
	private final List<TransactionUniqueKey> uniqueKeys = new ArrayList<>();
	private LuceneEnricherCallback cb;


	public LuceneEnrichCallableTask(LuceneEnricherCallback cb) {
		this.cb = cb;
	}
	
	
	@Override
	public Map<TransactionUniqueKey, Map<String, ?>> call() throws Exception {
		  Map<TransactionUniqueKey, Map<String, ?>> ret = null;
		  ret = cb.execute(uniqueKeys, dataMap);
		  return ret;
	}

	public void add(Map<String,?> data) {
	  	// CMX_TRAN_ID, RQO_PROC_UTC_DATETIME and _TYPE must be present with these types; a missing
	  	// id throws NullPointerException and a wrong type throws ClassCastException.
	  	Long cmxTranId =  ((Number)data.get("CMX_TRAN_ID")).longValue();
	 	Date rqoProcUtcDateTime = (Date)data.get("RQO_PROC_UTC_DATETIME");
	 	String partitionKey = (String)data.get("_TYPE");

	 	TransactionUniqueKey uKey = new TransactionUniqueKey()
											.setCmxTranId(cmxTranId)
										    .setRqoProcUtcDateTime(rqoProcUtcDateTime)
											.setPartitionKey(partitionKey);
		// Two rows with the same key leave one map entry holding the later row, while the key list
		// keeps both.
		dataMap.put(uKey, data);
		uniqueKeys.add(uKey);
	}
	
    
}
