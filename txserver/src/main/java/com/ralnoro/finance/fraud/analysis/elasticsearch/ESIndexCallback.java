/*
 * Writes batches of records into the configured Elasticsearch index and keeps per-table row bound
 * counters persisted to a state file. The constructor opens a write session and a read-write index
 * resource and takes its DAO. Each callback creates the batch through the DAO, optionally purges
 * the indices named by the PurgeableIndex, then updates the row bounds and rewrites the state
 * file. commit and close also rewrite the state file, before committing the resource or closing
 * the session.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.PurgeableIndex;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.IndexDAO;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.settings.Settings;

public class ESIndexCallback extends AbstractResultCallback<IndexableMap> {
	private static final Logger trace = LogManager.getLogger(ESIndexCallback.class);

	private IElasticsearchConfigAdapter cfg;
	private IndexDAO<ESIndexableMap, Serializable> dao;
	private final SimpleIndexSession<ESIndexableMap, Serializable> sess;
	private final IndexResource<ESIndexableMap, Serializable> ir;
	private final File file;
	private final RowBounds rbs;

	private final PurgeableIndex<String> purgeable;

	public ESIndexCallback(IndexSessionFactory factory, IElasticsearchConfigAdapter cfg, File stateFile, RowBounds rbs,
			PurgeableIndex<String> purgeable)
			throws IndexException {
		this.sess = factory.openSimpleWriteSession(null, cfg.getIndexName(), ESIndexableMap.class);
		this.ir = sess.getReadWriteIndexResource(null, cfg.getIndexName(), ESIndexableMap.class).open();
		this.dao = ir.getIndexDAO();
		this.cfg = cfg;
		this.file = stateFile;
		this.rbs = rbs;
		this.purgeable = purgeable;
	}

	@Override
	public void callback(IndexableMap data) {
		callback(Arrays.asList(data));
	}

	@Override
	public void callback(List<IndexableMap> data) {
		if (data.isEmpty()) {
			return;
		}

		// The array type requires every element to be an ESIndexableMap. Any other element makes
		// toArray throw, outside the try below.
		ESIndexableMap[] dataArr = data.toArray(new ESIndexableMap[0]);
		boolean indexed = false;
		try {
			dao.create(dataArr);
			indexed = true;

			// Purging runs only after a successful create. A purge failure is logged but leaves
			// indexed true, so the state is still written.
			if (purgeable != null) {
				Collection<String> purgeIndices = purgeable.purgeIndices();
				ir.purgeAll(purgeIndices);
			}
		} catch (Exception e) {
			// Create and purge failures are only logged. The row bounds and the state file below
			// are updated only if the batch was written to the index.
			trace.error(e.getLocalizedMessage(), e);
		} finally {

			if (trace.isDebugEnabled()) {

				trace.info("version index on disk");
			}

			// Anything to save to the state file?
			if (indexed && rbs != null && (dataArr != null || !data.isEmpty())) {
				// Writing the acquired information
				updateRowBounds(dataArr);
				trace.info("Writing to Disk....");
				writeStateFile();
			}
		}
	}

	/**
	 * Per table, the first record of the batch resets the subtotal and bumps the counter, and
	 * every record adds one to the subtotal. For tables A, A, B: A gets one counter step and
	 * subtotal 2, and B gets one step and subtotal 1. Tables without a RowBound are skipped.
	 */
	private void updateRowBounds(ESIndexableMap[] dataArr) {
		Set<String> observedTable = new HashSet<>(); 
		for (ESIndexableMap dataItem : dataArr) {
			String tableName = dataItem.getTableName();
			RowBound rowBound = rbs.get(tableName);
			if(!observedTable.contains(tableName)) {
				observedTable.add(tableName);
				if (rowBound != null) {
					rowBound.resetSubTotal();
					rowBound.incrementCounter();
				}
			}
			if (rowBound != null) {
				rowBound.incrementSubTotal();
			}
		}
	}

	/**
	 * State is written to disk before the index commit. A commit failure is only logged as a
	 * warning.
	 */
	public void commit() {
		writeStateFile();
		if (ir != null) {
			try {
				ir.commit();
			} catch (IndexException e) {
				trace.warn(e.getLocalizedMessage());
			}
		}
	}

	public void close() {
		writeStateFile();
		if (sess != null) {
			sess.close();
		}
	}

	/**
	 * Returns false when there are no row bounds or on an IOException. If the file exists but
	 * cannot be written, nothing is written and true is returned.
	 */
	private boolean writeStateFile() {
		boolean ret = true;

		if (null == rbs) {
			return false;
		}
		if (null != file.getParentFile()) {
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
		}

		if (file.exists() && !file.canWrite()) {
			return ret;
		}

		Writer writer = null;
		try {
			// FileWriter replaces any existing content. The row bounds are flattened to dotted
			// property keys and rendered as text through an Elasticsearch Settings object.
			writer = new FileWriter(file);
			Settings.Builder settingsBuilder = Settings.builder();
			Map<String, String> properties = rbs.toProperties(".");

			settingsBuilder.putProperties(properties, t -> t);
			String val = Strings.toString(settingsBuilder.build(), true, false);
			writer.write(val);
			writer.flush();

			if (file.length() > 0) {
				trace.info("state persisted to {} " + file);
			} else {
				trace.error("state file truncated!");
			}
		} catch (IOException e) {
			trace.error(e.getLocalizedMessage(), e);
			ret = false;
		} finally {
			// The summary is logged whether or not the write succeeded.
			trace.info("#Summary States:\n" + rbs.getSummary(true));
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					trace.warn("unable to close file writer");
				}
			}
		}
		return ret;
	}

	@Override
	public void flush() {

	}

}
