/*
 * Converts result batches into Elasticsearch documents, collects them in memory and tracks
 * per-table row bounds for a later save. Each callback call turns every record into an
 * ESIndexableMap. That map gets the configured type, the record's stored id as document id and a
 * time-bucketed index name, and the shared row bounds are updated along the way. getResult returns
 * a copy of everything collected so far, and flush writes the row bounds to the JSON state file.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.txserver.common.ResultCallback;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.common.joda.FormatDateTimeFormatter;
import org.elasticsearch.common.joda.Joda;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ESResultCallback implements ResultCallback<IndexableMap> {

    private static final Logger trace = Logger.getLogger(ESResultCallback.class);
    /**
     * Never cleared here, so it grows across callback calls for the life of this object.
     */
    private final List<ESIndexableMap> result = new ArrayList<>();
    private final File file;
    private final RowBounds rbs;
    private final FormatDateTimeFormatter formatter;
    private final ElasticsearchConfiguration cfg;

    public ESResultCallback(File stateFile, RowBounds rbs,
                            ElasticsearchConfiguration cfg) {
        this.file = stateFile;
        this.rbs = rbs;
        this.cfg = cfg;
        formatter = Joda.forPattern("dateOptionalTime");
    }

    @Override
    public void callback(List<IndexableMap> dataList) {
        int oldEvents = 0;
        Set<String> observedTable = new HashSet<>();
        for (IndexableMap data : dataList) {
            ESIndexableMap esData = new ESIndexableMap(data);
            esData.type(cfg.getType());
            String tableName = esData.getTableName();
            DateTime ts = esData.getDateTime("CMX_CREATE_TIMESTAMP");
            // If the record has no _ID, String.valueOf turns null into the text null, which then
            // becomes the document id.
            Object storedId = esData.remove("_ID");
            //the id should be the doc id in ES.
            esData.id(String.valueOf(storedId));

            // The cast unboxes, so CMX_TRAN_ID must be present and held as a Long.
            long id = (long) esData.remove("CMX_TRAN_ID");
            RowBound rowBound = rbs.get(tableName);
            // The first record of each table in this batch resets that table's subtotal and bumps
            // its counter. Every record then adds one to both the table subtotal and the overall
            // total.
            if (!observedTable.contains(tableName)) {
                observedTable.add(tableName);
                rowBound.resetSubTotal();
                rowBound.incrementCounter();
            }
            rowBound.setMaxValues(ts, id);
            rowBound.incrementSubTotal();
            rbs.incrementTotal();
            //the max last execution time is the end of the most recent
            rbs.setMaxLastExecutionTime(rowBound.getLastExecutionTime());
            esData.index(getIndexName(ts));
            result.add(esData);
        }
        trace.info("Discarded " + oldEvents + " old events.");
    }

    /**
     * Builds the time-series index name from the configured index name, a dash, and the timestamp
     * floored to the configured period by the row bounds, formatted as
     * year.month.day.hourminutesecond. Records in the same period therefore share one index.
     */
    private String getIndexName(DateTime dt) {
        StringBuilder ret = new StringBuilder();
        ret.append(cfg.getIndexName());
        ret.append("-");
        ret.append(rbs.getDateTimeFloor(dt, cfg.getTimeSeriesISOPeriodAsPeriod()).
                toString(DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss")));
        return ret.toString();
    }

    @Override
    public void flush() {
        trace.info("Writing to Disk....");
        writeStateFile();
    }

    /**
     * Returns a new list, so callers cannot change the collected results, though the documents
     * themselves are shared.
     */
    public final List<ESIndexableMap> getResult() {
        return (new ArrayList<>(result));
    }

    /**
     * Creates missing parent directories first. If an existing file is not writable it skips
     * writing and returns true; it returns false only on an I/O error. The dot-separated row bound
     * keys become nested JSON.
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
                trace.info("#Summary States:\n" + rbs.getSummary());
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
