package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Converts one record at a time, updates the row bounds and hands the document to the wrapped
 * callback (batching, rule roll-up). flush passes straight through.
 */
public class ESTransformCallback extends AbstractResultCallback<IndexableMap> {

    private static final Logger trace = LogManager.getLogger(ESTransformCallback.class);
    private final RowBounds rbs;
    private final IElasticsearchConfigAdapter cfg;
    private final ResultCallback<IndexableMap> cb;
    private final Set<Long> observedIds = new HashSet<>();
    private long maxId = 0;

    public ESTransformCallback(RowBounds rbs,
                               IElasticsearchConfigAdapter cfg, ResultCallback<IndexableMap> bcb) {
        this.rbs = rbs;
        this.cfg = cfg;
        this.cb = bcb;
    }

    @Override
    public void callback(IndexableMap data) {
        transform(data);
    }

    @Override
    public void callback(List<IndexableMap> dataList) {
        // Expects one record per call. Only the first element is used, and an empty list throws
        // IndexOutOfBoundsException.
        transform(dataList.get(0));
    }

    public void transform(IndexableMap data) {
        // TDR rows carry the id as a number, the RTM stream as text.
        Object tranId = data.remove("CMX_TRAN_ID");
        Long id = (tranId instanceof Number) ? ((Number) tranId).longValue() : Long.valueOf(String.valueOf(tranId).trim());
        // A missing CMX_TRAN_ID throws NullPointerException here.
        long lid = (long) id;
        maxId = (lid > maxId) ? lid : maxId;
        ESIndexableMap esData = new ESIndexableMap(data);
        String tableName = esData.getTableName();
        // The type is the configured one (an index holds a single type).
        esData.type(cfg.getType());
        DateTime startCmxCreateTimestamp = esData.getDateTime("CMX_CREATE_TIMESTAMP");
        // ENDTS is removed from the document. If it is missing, Joda reads null as the current
        // time.
        DateTime endCmxCreateTimestamp = new DateTime(esData.remove("ENDTS"));

        rbs.setEndExecutionTime(endCmxCreateTimestamp);

        Object storedId = esData.remove("_ID");
        //the id should be the doc id in ES.
        esData.id(String.valueOf(storedId));

        // Transactions from the RTM stream carry no table.
        RowBound rowBound = (tableName != null) ? rbs.get(tableName) : null;
        // Unlike the batch callbacks, no per-table subtotal or counter is updated here.
        rbs.incrementTotal();
        if (rowBound != null) {
            rowBound.setMaxValues(startCmxCreateTimestamp, id);
            //the max last execution time is the end of the most recent
            rbs.setMaxLastExecutionTime(rowBound.getLastExecutionTime());
        }
        esData.index(getIndexName(startCmxCreateTimestamp));
        cb.callback(esData);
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
