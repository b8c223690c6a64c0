/*
 * Builds and swaps the guided-rule Lucene indexes, one per indexable transaction table. A full run
 * deletes the standby schema directory and indexes every table into the standby schema. If any
 * documents were written, it moves the primary aside to a ".OLD" directory, promotes the standby,
 * swaps the config snapshots and deletes the old copy. A read-only run only reopens the primary
 * schema's indexes to log their statistics. Both kinds of run then prime each index and its
 * facets, and initiate tells the caller whether the primary index directory is missing.
 */
package com.ralnoro.finance.fraud.analysis.grules;

import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.grules.actions.GRIndexAction;
import com.ralnoro.finance.fraud.analysis.index.IndexDAO;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSession;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.GuidedRuleConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaxoIndexActionCron implements Runnable {
	private static final String SUFFIX_OLD = ".OLD";
	private static final Logger trace = LogManager.getLogger(TaxoIndexActionCron.class);
	private final List<TransactionType> list;
	private final GuidedRuleConfigAdapter cfg;
	private final GRIndexAction action;
	private final IndexSessionFactory factory;

	public TaxoIndexActionCron(IndexSessionFactory factory, GRIndexAction action, GuidedRuleConfigAdapter cfg, List<TransactionType> list) {
		this.action = action;
		this.factory = factory;
		this.cfg = cfg;
		// A null list becomes empty, so every run then does no per-table work.
		this.list = (list != null) ? filter(list) : Collections.emptyList();
	}
	
	private String getStandbyDefaultSchemaName() {
		return cfg.getStandbyDefaultSchemaName();
	}
	
	private String getPrimaryDefaultSchemaName() {
		return cfg.getDefaultSchemaName();
	}
	
	private File getStandbySchemaFilePath() {
		String schemaName = getStandbyDefaultSchemaName();
		String nothingGoodJustSoNiceToHardCodeSchemaDir = cfg.getPath(schemaName);
		return new File(nothingGoodJustSoNiceToHardCodeSchemaDir);		
	}
	
	private File getSchemaFilePath() {
		String schemaName =	getPrimaryDefaultSchemaName();
		String nothingGoodJustSoNiceToHardCodeSchemaDir = cfg.getPath(schemaName);
		return new File(nothingGoodJustSoNiceToHardCodeSchemaDir);
	}
	
	/**
	 * True when the primary schema directory is missing, which is what sends startUp to a full
	 * background build.
	 */
	public boolean initiate() {
		return !getSchemaFilePath().exists();
	}

	/**
	 * The old copy sits beside the primary directory, named after its absolute path plus ".OLD".
	 */
	private File getOldDir() {
		return new File(getSchemaFilePath().getAbsolutePath() + SUFFIX_OLD);
	}
	
	private boolean deleteOldDir() {
		boolean ret = false;
		File oldDir = getOldDir();
		if (oldDir.exists()) {
			ret = FileUtils.deleteQuietly(oldDir);
		}
		return ret;
	}
	
	/**
	 * Keeps the first type for each indexable table and drops later ones with the same table name;
	 * for example, types A and B on table T1 and C on a non-indexable T2 give just A.
	 */
	private final List<TransactionType> filter(List<TransactionType> incomingList) {
		List<TransactionType> ret = new ArrayList<TransactionType>();
		Set<String> checkDups = new HashSet<>(); 
		for (TransactionType transactionType: incomingList) {
			final String tableName = transactionType.getDbTableName();
			if (cfg.isIndexableTable(tableName) && !(checkDups.contains(tableName))) {
				ret.add(transactionType);
				checkDups.add(tableName);
			}
		}
		return ret;
	}

	@Override
	public void run() {
		run(getStandbyDefaultSchemaName(), true);
	}

	public void readOnlyRun() {
		run(getPrimaryDefaultSchemaName(), false);
	}

	private void run(String schemaName, boolean createIndex) {
		long start = System.currentTimeMillis();		
		// The standby directory is wiped on every run, read-only runs included, so each full build
		// starts from an empty standby schema.
		boolean deleteQuietly = FileUtils.deleteQuietly(getStandbySchemaFilePath());
		trace.info("Delete " + getStandbySchemaFilePath() + ":" + deleteQuietly);
		// The document total returned here decides in commitChanges whether the standby gets
		// promoted.
		int indexChanges = indexChanges(schemaName, list, createIndex);
		if (createIndex) {
			commitChanges(indexChanges);
		}
		primeChanges(null, list);
		long stop = System.currentTimeMillis();		
		displayIntervalMS(stop - start);
	}

	/**
	 * Logs an elapsed time in days, hours, minutes and seconds.
	 * @param diff the elapsed time in milliseconds
	 */
	private void displayIntervalMS(long diff) {
        // For example, 3,725,000 ms gives 5 secs, 2 mins (62 % 60), 1 hr and 0 days.
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);
        
        StringBuilder builder = new StringBuilder();
        builder.append(diffDays);  builder.append(" days,");
        builder.append(diffHours); builder.append(" hrs,");
        builder.append(diffMinutes); builder.append(" mins,");
        builder.append(diffSeconds); builder.append(" secs");
        
        trace.info("#Rock On! (" + diff + ") " + builder.toString());
    }

	private void primeChanges(String schemaName, List<TransactionType> list) {
		ActionContext ctx = new ActionContext();
		for (TransactionType ttype: list) {
			// One context is reused, and each call overwrites all four values before the next
			// table.
			boolean retVal = setActionContext(ctx, schemaName, ttype, null);
			if (!retVal) {
				continue;
			}
			primeIndex(ctx);
			primeFacetIndex(ctx);
		}
	}
	private int indexChanges(String schemaName, List<TransactionType> list, boolean createIndex) {
		ActionContext ctx = new ActionContext();
		// Indexing is limited to the registered field names, while priming passes null inclusion
		// fields.
		Set<String> inclusionFields = cfg.getIndexType().getRegisteredFieldNames(true);
		int cummulativeDocs = 0;
		float cummulativeTps = 0;
		int numOfIndexes = 0;
		for (TransactionType ttype: list) {
			boolean retVal = setActionContext(ctx, schemaName, ttype, inclusionFields);
			if (!retVal) {
				continue;
			}
			try {
				long timeToIndex = 0L;
				// In a read-only run no indexing happens, timeToIndex stays 0 and the rate is
				// reported as 0.
				if (createIndex) {
					trace.info("Begin Index of " + ttype.getDbTableName());
					long start = System.currentTimeMillis();
					action.execute(ctx);				
					long stop = System.currentTimeMillis();
					timeToIndex = stop - start;
					trace.info("End Index of " + ttype.getDbTableName() + " in (ms)" + timeToIndex);
				}
				long start = System.currentTimeMillis();
				LuceneIndex index = testIndexStats(ctx);								
				long stop = System.currentTimeMillis();
				int numOfDocs = index.getNumDocuments();
				cummulativeDocs = cummulativeDocs + numOfDocs;
				// Documents per second; for example, 50,000 documents in 2,500 ms gives 20,000.
				float tps = (timeToIndex == 0) ? 0f : numOfDocs/ (timeToIndex/1000f);
				cummulativeTps = cummulativeTps + tps;
				// Only non-empty indexes count toward the average rate.
				if (numOfDocs > 0) {
					numOfIndexes++;
				}
				trace.info("#Stats:" + ttype.getDbTableName() + ",idxTimeMS:" + timeToIndex + ",idxStatsMS:" + (stop - start) + ",total:" + index.getNumDocuments() + ",tps:" + tps);
			} catch (Exception e) {
				trace.error(e.getLocalizedMessage(), e);
			}
		}
		// The cast truncates the summed rate before integer division; for example, a sum of
		// 30,001.5 over 2 indexes gives 15,000.
		int avgTps = numOfIndexes > 0 ? (int)cummulativeTps/numOfIndexes : 0;
		trace.info("#Summary:" + list.size() + ",totalDocs:" + cummulativeDocs + " Avg tps:" + avgTps);
		return cummulativeDocs;
	}

	private boolean setActionContext(ActionContext ctx, String schemaName, TransactionType ttype, Set<String> inclusionFields) {
		// Types without a table name are skipped by both indexing and priming.
		if (ttype.getDbTableName() == null) {
			return false;
		}
		ctx.setDbType(ttype.getDbTableName());
		ctx.setSchemaName(schemaName);
		ctx.setIndexName(ttype.getDbTableName());
		ctx.setInclusionFields(inclusionFields);
		return true;
	}

	public final LuceneIndex testIndexStats(ActionContext ctx) throws Exception {
		LuceneIndex luceneIndex = null;
		// The session is closed on return, after the index's metadata was loaded through the DAO.
		try (IndexSession sess = factory.openDefaultSession()) {
			IndexResource<IndexableMap, Serializable> ir = sess.getReadOnlyIndexResource(ctx.getSchemaName(), ctx.getIndexName(), IndexableMap.class);
			IndexDAO<IndexableMap, Serializable> idao = ir.getIndexDAO();
			luceneIndex = cfg.getIndexType().getSnapshot(ctx.getSchemaName()).getLuceneIndex(ctx.getIndexName());
			idao.initMetadata(luceneIndex);
		}
		return luceneIndex;
	}
	
	public final void primeIndex(ActionContext ctx) {
		// With no prime fields configured, no session is opened at all.
		if (cfg.getPrimeFields().isEmpty()) {
			return;
		}

		com.ralnoro.finance.fraud.analysis.index.IndexSession sess = null;
		try {
			sess = factory.openDefaultSession();
			IndexResource<IndexableMap, Serializable> ir = sess.getReadOnlyIndexResource(ctx.getSchemaName(), ctx.getIndexName(), IndexableMap.class);
			IndexDAO<IndexableMap, Serializable> idao = ir.getIndexDAO();
			idao.find(null, cfg.getPrimeFields().toArray(new String[0]));
		} catch (Exception e) {
			// Failures are logged at warn level with no stack trace, and the session is still
			// closed below.
			trace.warn(e.getMessage(), (Throwable) null);
		} finally {
			if (sess != null) {
				sess.close();
			}
		}
		
	}

	public final void primeFacetIndex(ActionContext ctx) {
		action.primeFacetIndex(ctx);
	}
	
	private void commitChanges(int indexChanges) {
		try {
			// With no documents indexed, the standby is moved to the old directory and deleted,
			// leaving the primary and its snapshot untouched.
			if (indexChanges == 0) {
				if (getStandbySchemaFilePath().exists()) {
					Files.move(Paths.get(getStandbySchemaFilePath().getAbsolutePath()), Paths.get(getOldDir().getAbsolutePath()));
				}
				deleteOldDir();
				return;
			}
			// The old directory must be gone first, because Files.move without options fails when
			// the target already exists.
			deleteOldDir();
			if (getSchemaFilePath().exists()) {
				trace.info("Move Primary to Old: " + getSchemaFilePath() + " " + getSchemaFilePath().exists());
				Files.move(Paths.get(getSchemaFilePath().getAbsolutePath()), Paths.get(getOldDir().getAbsolutePath()));
			}
			if (getStandbySchemaFilePath().exists()) {
				Files.move(Paths.get(getStandbySchemaFilePath().getAbsolutePath()), Paths.get(getSchemaFilePath().getAbsolutePath()));
			}

			// The standby snapshot replaces the primary one in the config, matching the
			// directories just moved.
			cfg.replaceSnapshot(getStandbyDefaultSchemaName(), getPrimaryDefaultSchemaName());
			deleteOldDir();
		} catch (IOException e) {
			trace.error(e.getLocalizedMessage(), e);
		}
	}

}
