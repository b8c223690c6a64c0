package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Converts each TDR row into an {@link ESIndexableMap} of the time-series index its
 * CMX_CREATE_TIMESTAMP falls in, moves the row bounds forward and hands the document on to the
 * wrapped callback. flush passes straight through.
 */
public class ESTransformCallback extends AbstractResultCallback<IndexableMap> {

	private static final Logger trace = LogManager.getLogger(ESTransformCallback.class);
	private final RowBounds rbs;
	private final IElasticsearchConfigAdapter cfg;
	private final ResultCallback<IndexableMap> cb;
	private long maxId = 0;

	public ESTransformCallback(RowBounds rbs, IElasticsearchConfigAdapter cfg, ResultCallback<IndexableMap> cb) {
		this.rbs = rbs;
		this.cfg = cfg;
		this.cb = cb;
	}

	@Override
	public void callback(IndexableMap data) {
		cb.callback(transform(data));
	}

	@Override
	public void callback(List<IndexableMap> dataList) {
		for (IndexableMap data : dataList) {
			callback(data);
		}
	}

	public IndexableMap transform(IndexableMap data) {
		// Rows from the TDR carry the id as a number, the RTM stream as text.
		Object tranId = data.remove("CMX_TRAN_ID");
		Long id = (tranId instanceof Number) ? ((Number) tranId).longValue() : Long.valueOf(String.valueOf(tranId).trim());
		long lid = id;
		maxId = (lid > maxId) ? lid : maxId;
		ESIndexableMap esData = new ESIndexableMap(data);
		String tableName = esData.getTableName();
		// The type is the configured document type.
		esData.type(cfg.getType());
		DateTime startCmxCreateTimestamp = esData.getDateTime("CMX_CREATE_TIMESTAMP");
		// ENDTS is removed from the document. If it is missing, Joda reads null as the current time.
		DateTime endCmxCreateTimestamp = new DateTime(esData.remove("ENDTS"));

		rbs.setEndExecutionTime(endCmxCreateTimestamp);

		Object storedId = esData.remove("_ID");
		// the id is the doc id in ES; without one the CMX_TRAN_ID is used.
		esData.id(String.valueOf(storedId != null ? storedId : id));

		// Transactions from the RTM stream carry no table.
		RowBound rowBound = (tableName != null) ? rbs.get(tableName) : null;
		rbs.incrementTotal();
		if (rowBound != null) {
			rowBound.setMaxValues(startCmxCreateTimestamp, id);
			// the max last execution time is the end of the most recent
			rbs.setMaxLastExecutionTime(rowBound.getLastExecutionTime());
		}
		esData.index(getIndexName(startCmxCreateTimestamp));
		if (trace.isTraceEnabled()) {
			trace.trace(esData.index() + ":" + esData.id());
		}
		return esData;
	}

	private String getIndexName(DateTime dt) {
		StringBuilder ret = new StringBuilder();
		ret.append(cfg.getIndexName());
		ret.append("-");
		ret.append(rbs.getDateTimeFloor(dt, cfg.getTimeSeriesISOPeriodAsPeriod())
				.toString(DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss")));
		return ret.toString();
	}

	@Override
	public void flush() {
		cb.flush();
	}
}
