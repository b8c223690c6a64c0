package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.txserver.common.BatchResultCallback;
import com.ralnoro.finance.fraud.txserver.common.ResultCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Converts one record at a time, updates the row bounds and hands the document to the batch
 * callback, which does the batching. flush passes straight through.
 */
public class ESTransformCallback implements ResultCallback<IndexableMap> {

    private static final Logger trace = Logger.getLogger(ESTransformCallback.class);
    private final RowBounds rbs;
    private final ElasticsearchConfiguration cfg;
    private final BatchResultCallback cb;
    private final Set<Long> observedIds = new HashSet<>();
    private long maxId = 0;

    public ESTransformCallback(RowBounds rbs,
                               ElasticsearchConfiguration cfg, BatchResultCallback bcb) {
        this.rbs = rbs;
        this.cfg = cfg;
        this.cb = bcb;
    }

    @Override
    public void callback(List<IndexableMap> dataList) {
        // Expects one record per call. Only the first element is used, and an empty list throws
        // IndexOutOfBoundsException.
        transform(dataList.get(0));
    }

    public void transform(IndexableMap data) {
        //throw an exception when the Long doesn't match unboxed type
        Long id = (Long) data.remove("CMX_TRAN_ID");
        // A missing CMX_TRAN_ID throws NullPointerException here.
        long lid = (long) id;
        maxId = (lid > maxId) ? lid : maxId;
        ESIndexableMap esData = new ESIndexableMap(data);
        String tableName = esData.getTableName();
        // The type here is the table name, not the configured type.
        esData.type(tableName);
        DateTime startCmxCreateTimestamp = esData.getDateTime("CMX_CREATE_TIMESTAMP");
        // ENDTS is removed from the document. If it is missing, Joda reads null as the current
        // time.
        DateTime endCmxCreateTimestamp = new DateTime(esData.remove("ENDTS"));

        rbs.setEndExecutionTime(endCmxCreateTimestamp);

        Object storedId = esData.remove("_ID");
        //the id should be the doc id in ES.
        esData.id(String.valueOf(storedId));

        RowBound rowBound = rbs.get(tableName);
        // Unlike the batch callbacks, no per-table subtotal or counter is updated here.
        rbs.incrementTotal();
        rowBound.setMaxValues(startCmxCreateTimestamp, id);
        //the max last execution time is the end of the most recent
        rbs.setMaxLastExecutionTime(rowBound.getLastExecutionTime());
        esData.index(getIndexName(startCmxCreateTimestamp));
        cb.collect(esData);
    }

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
        cb.flush();

    }
}
