/*
 * Enriches indexed rows in parallel batches before handing them to the downstream result callback.
 * When a custom field exists and both thread pool size and batch size are positive, the rows are
 * split into LuceneEnrichCallableTask batches. The tasks run through the config's invokeAll, and
 * each task calls back into execute, which delegates to the parent's call. The downstream callback
 * always receives the full list afterwards.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.enrich.EnricherCallback;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LuceneEnricherCallback extends EnricherCallback {
	private static final Logger trace = LogManager.getLogger(LuceneEnricherCallback.class);
	private final GuidedRuleConfigAdapter 	cfg;


	
	public LuceneEnricherCallback(ResultCallback<IndexableMap> cb) {
		super(cb);
		// With no config, enrichment in callback depends on isCustomFieldExists being false.
		this.cfg = null;
	}
	
	public LuceneEnricherCallback(ResultCallback<IndexableMap> cb, GuidedRuleConfigAdapter cfg, Collection<String> fields,
			TypeModel typeModel) {
		super(cb, cfg.getEnrichmentBatchSize(), fields, typeModel);
		this.cfg = cfg;
	}

	@Override 
	public void callback(IndexableMap data) {
		  callback(Arrays.asList(data));
	}
	
	
	@Override 
	public void callback(List<IndexableMap> dataList) {
		if (isCustomFieldExists() && cfg.getEnrichmentThreadPoolSize() > 0 && getBatchSize() > 0) { 
			 
			 int i = 0;
			 
			 int taskId = 0;
			 List<LuceneEnrichCallableTask> tasks = new ArrayList<>();
			 // split the data into tasks of at most getBatchSize() entries each
			 for(Map<String,?> data : dataList) {
				 // A new task is created whenever taskId moves past the last task; with batch size
				 // 2 and five rows, i reaches 2 and 4 and the tasks hold 2, 2 and 1 rows.
				 LuceneEnrichCallableTask task = taskId < tasks.size() ? tasks.get(taskId): null;
				 if(task == null) {
					 task = new LuceneEnrichCallableTask(this);
					 tasks.add(task);
				 }
				 task.add(data);
				 
				 i++;
				 if(i % getBatchSize() == 0) {
					taskId++;
				 }
			 }

			 
			 List<Future<Map<TransactionUniqueKey, Map<String, ?>>>> futures = null;

			 try {
				 futures = cfg.invokeAll(tasks);
				 for(Future<Map<TransactionUniqueKey, Map<String, ?>>> future : futures) {
					 // The results are not used; get() only waits, and the first
					 // ExecutionException is logged and ends the waiting loop.
					 future.get();
				 }
			 } catch (InterruptedException e) {
				 trace.warn(e.getLocalizedMessage(), e);
				 // Restores the interrupt flag so callers further up can see the interruption.
				 Thread.currentThread().interrupt();
			 } catch (ExecutionException e) {
				 trace.error(e.getLocalizedMessage(), e);
			 }
		}
    	// Rows go downstream even when enrichment was skipped or failed.
    	cb.callback(dataList);
	}
	
	
	public Map<TransactionUniqueKey, Map<String, ?>> execute(List<TransactionUniqueKey> uniqueKeys, 
																				Map<TransactionUniqueKey, Map<String, ?>> dataMap) {
		// Entry point for LuceneEnrichCallableTask.call, exposing the parent's call for one batch.
		return super.call(uniqueKeys, dataMap);
	}
}
