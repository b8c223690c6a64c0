/*
 * Writes batches of Elasticsearch documents into the configured index and keeps the per-table row
 * bounds and their JSON state file in step with what was written. The constructor opens a write
 * session and a read-write index resource and takes the DAO from it. callback creates each batch,
 * optionally purges old data, updates the row bounds and rewrites the state file. close saves the
 * state once more and releases the resource and the session. The row bounds object is passed in by
 * the caller, so the counts changed here are visible to it.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.txserver.common.ResultCallback;
import com.ralnoro.finance.fraud.txserver.index.IndexDAO;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.SimpleIndexSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * Writes each batch to the index and then saves the row bounds to the state file, so progress is
 * recorded after every batch that was written to the index.
 */
public class ESIndexCallback implements ResultCallback<Map<String, ?>> {

    private static final Logger trace = Logger.getLogger(ESIndexCallback.class);
    private ElasticsearchConfiguration cfg;
    private IndexDAO<ESIndexableMap, Serializable> dao;
    private final SimpleIndexSession<ESIndexableMap, Serializable> sess;
    private final IndexResource<ESIndexableMap, Serializable> ir;
    private final File file;
    private final RowBounds rbs;

    public ESIndexCallback(IndexSessionFactory factory, ElasticsearchConfiguration cfg, File stateFile,
                           RowBounds rbs)
            throws IndexException {
        sess = factory.openSimpleWriteSession(null, cfg.getIndexName(), ESIndexableMap.class);
        ir = sess.getReadWriteIndexResource(null, cfg.getIndexName(), ESIndexableMap.class).open();
        dao = ir.getIndexDAO();
        this.cfg = cfg;
        this.file = stateFile;
        this.rbs = rbs;
    }

    @Override
    public void callback(List<Map<String, ?>> data) {
        // The list must hold ESIndexableMap instances. The copy happens outside the try, so an
        // element of another type throws to the caller before anything is indexed.
        ESIndexableMap[] dataArr = data.toArray(new ESIndexableMap[0]);
        boolean indexed = false;
        try {
            dao.create(dataArr);
            // Set only after create returns. A failed write leaves the bounds and state file
            // untouched, but a failed purge after it still lets them be updated.
            indexed = true;
            if (cfg.isPurge()) {//trim every batch
                // When enabled, purge runs after every batch, using the configured retention
                // period and minimum count to keep.
                ir.purge(null, cfg.getTimeSeriesRetentionISOPeriodAsPeriod(),
                        cfg.getTimeSeriesRetentionMinToKeep());
            }
        } catch (Exception ex) {
            // Indexing and purge errors are only logged. The row bounds and state file are updated
            // in finally only if the batch was written to the index.
            trace.error(ex.getLocalizedMessage(),ex);
        } finally {
            if (indexed && (dataArr != null || !data.isEmpty())) {
                updateRowBounds(dataArr);
                trace.info("Writing to Disk....");
                writeStateFile();
            }
        }
    }

    /**
     * Counts each table once per batch and each record once. The first record of a table in this
     * batch resets that table's subtotal and bumps its counter, then every record adds one to the
     * subtotal. Example: tables A, A, B give A a subtotal of 2 and B a subtotal of 1, and each
     * counter goes up by one.
     */
    private void updateRowBounds(ESIndexableMap[] dataArr) {
        Set<String> observedTable = new HashSet<>();
        for (ESIndexableMap dataItem : dataArr) {
            String tableName = dataItem.getTableName();
            RowBound rowBound = rbs.get(tableName);
            if (!observedTable.contains(tableName)) {
                observedTable.add(tableName);
                rowBound.resetSubTotal();
                rowBound.incrementCounter();
            }
            rowBound.incrementSubTotal();
        }
    }

    public void close() {
        // The state is saved before closing, so it is written even if closing the resource fails.
        writeStateFile();
        if (ir != null)
            try {
                ir.close();
            } catch (IndexException ex) {
                trace.warn(ex.getLocalizedMessage());
            }
        if (sess != null) {
            sess.close();
        }

    }

    @Override
    public void flush() {
    }

    /**
     * Returns false only on an I/O error. If the file exists but is not writable, nothing is
     * written and true is returned. Missing parent directories are created first, and FileWriter
     * replaces any earlier content.
     */
    private boolean writeStateFile() {
        boolean ret = true;
        if (file.getParentFile() != null) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
        }
        if (!file.exists() || file.canWrite()) {
            Writer writer = null;
            try {
                writer = new FileWriter(file);
                Settings.Builder settingsBuilder = Settings.settingsBuilder();
                Map<String, Object> properties = rbs.toProperties(".");
                // The row bound properties use dot-separated keys, which getAsStructuredMap turns
                // into nested JSON objects.
                settingsBuilder.put(properties);
                XContentBuilder builder;
                builder = XContentFactory.jsonBuilder()
                        .prettyPrint()
                        .map(settingsBuilder.build().getAsStructuredMap());
                writer.write(builder.string());
                // push buffered content to disk so the length check sees it
                writer.flush();
                if (file.length() > 0) {
                    trace.info("state persisted to {} " + file);
                } else {
                    trace.error("state file truncated!");
                }
            } catch (IOException ex) {
                trace.error(ex.getLocalizedMessage(), ex);
                ret = false;
            } finally {
                trace.info("#Summary States:\n"+ rbs.getSummary(true));
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ex) {
                        trace.warn("unable to close file writer");
                    }
                }
            }
        }
        return ret;

    }
}
