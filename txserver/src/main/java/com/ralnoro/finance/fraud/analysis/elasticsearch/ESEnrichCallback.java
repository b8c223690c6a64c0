/*
 * Splits a list of records into fixed-size batches, enriches the batches in parallel through the
 * configured executor, then passes the whole list to the next result callback. Each batch becomes
 * an ESEnrichCallableTask whose call comes back into execute, which delegates to the inherited
 * enrichment. The returned maps are not collected.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.enrich.EnricherCallback;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ESEnrichCallback extends EnricherCallback {
	private static final Logger trace = LogManager.getLogger(ESEnrichCallback.class);

	private final IElasticsearchConfigAdapter cfg;

	public ESEnrichCallback(ResultCallback<IndexableMap> cb, IElasticsearchConfigAdapter cfg,
			Collection<String> fields, TypeModel typeModel) {
		super(cb, cfg.getEnrichmentBulkActions(), fields, typeModel);
		this.cfg = cfg;
	}

	@Override
	public void callback(List<IndexableMap> dataList) {
		// Parallel enrichment runs only when a custom field exists and the pool size is positive.
		// Otherwise the list goes straight to cb.
		if (super.isCustomFieldExists() && cfg.getEnrichmentThreadPoolSize() > 0) {
			int i = 0, taskId = 0;
			List<ESEnrichCallableTask> tasks = new ArrayList<>();
			for (IndexableMap idxData : dataList) {
				ESEnrichCallableTask task = taskId < tasks.size() ? tasks.get(taskId) : null;
				if (task == null) {
					task = new ESEnrichCallableTask(this);
					tasks.add(task);
				}
				task.add(idxData);
				i++;
				// A new task starts after every getBatchSize() records, so the size must be
				// non-zero for the modulo. With size 3 and 7 records, the tasks hold 3, 3 and 1.
				if (i % getBatchSize() == 0) {
					taskId++;
				}
			}
			List<Future<Map<TransactionUniqueKey, Map<String, ?>>>> futures = null;
			try {
				futures = cfg.invokeAll(tasks);

				// Each get blocks until its batch finishes. The first ExecutionException is logged
				// and stops the waiting, yet cb still receives the list.
				for (Future<Map<TransactionUniqueKey, Map<String, ?>>> future : futures) {
					future.get();
				}
			} catch (InterruptedException e) {
				trace.warn(e.getLocalizedMessage(), e);
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				trace.error(e.getLocalizedMessage(), e);
			}
		}
		cb.callback(dataList);
	}

	public Map<TransactionUniqueKey, Map<String, ?>> execute(List<TransactionUniqueKey> uniqueKeys, Map<TransactionUniqueKey,Map<String,?>> dataMap) {
		return super.call(uniqueKeys,dataMap); 
	}

}
