/*
 * Serves analysis REST calls against a search index: each entry point turns a query string and a
 * time window into an FVTSearchRequest, sends it to the analysis search service and shapes the
 * reply for the response. The window ends at tsOffset, or now in UTC when absent, and starts at
 * that end floored by the ISO period tsPeriod; the upper bound enters the query only when an
 * offset was given. facets and searchHits return a map of field-value trees, while search pages
 * through hit keys and loads full transactions from the type model. One constructor puts the
 * instance into a passed map under the key "esdb".
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNode;
import com.ralnoro.finserv.common.analysis.data.utils.TimeUtils;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TransactionTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.Transaction;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;
import com.ralnoro.finserv.rest.controller.RestController;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.UriUtils;

public class ESTransactionsController extends RestController implements IAnalysisController {
	
	private static final String ESDB = "esdb";
	
	/**
	 * Registers nothing, so an instance made this way can be reached only by direct reference.
	 */
	public ESTransactionsController() {}
	
	/**
	 * Puts this instance into the caller's map under "esdb", so the map must be mutable, and any
	 * earlier entry for that key is replaced.
	 */
	public ESTransactionsController(Map<String, IAnalysisController> delegator) {
		delegator.put(ESDB, this);
	}

	@Override
	public ResponseEntity<Map<String, ?>> fraud(HttpServletRequest request, HttpServletResponse response, String queryStr, 
            String fields, String name, String schema, String scopeName, boolean risk, int limit, Long tsOffset, String tsPeriod)
            throws RestException {
		// Every call fails with UnsupportedOperationException, an unchecked exception outside the
		// declared RestException.
		throw new UnsupportedOperationException("Not supported yet");
	}

	@Override
	public ResponseEntity<Map<String, ?>> risk(HttpServletRequest request, HttpServletResponse response, String queryStr, String fields,
            String name, String schema, String scopeName, boolean risk, int limit, Long tsOffset, String tsPeriod) throws RestException {
		// Passes every argument straight to facets, so a risk request gets the facet map; the risk
		// flag decides whether FRAUD_IND goes to the term aggregation.
		return facets(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod);
	}
	
	@Override
	public ResponseEntity<Map<String, ?>> facets(HttpServletRequest request, HttpServletResponse response, String queryStr, 
            String fields, String name, String schema, String scopeId, boolean risk, int limit, Long tsOffset, String tsPeriod)
			throws RestException {
		Map<String, FieldValuesTreeNode> result = null;
		DateTime endDt = getEndDt(tsOffset);
		DateTime startDt = getStartDt(endDt, tsPeriod);
		// A page size of zero asks for no hit rows; the reply used is the term aggregation built
		// from the CSV fields, with limit passed to it.
		FVTSearchRequest req = new FVTSearchRequest.Builder()
				.setQueryString(queryStr, "CMX_CREATE_TIMESTAMP", startDt, tsOffset == null ? null : endDt)
				.setTimeOffset(endDt)
				.setTimePeriod(tsPeriod)
				.setName(name)
				.setCSVFields(fields)
				.setPageSize(0L)
				.setSchema(schema)
				.setTermAggregationsFromCSVField(limit, fields, risk ? "FRAUD_IND" : null)
				.build();
		FVTResponse resp =  getAnalysisSearchService().search(schema, req);
		try {
			result = getResult(resp, queryStr);
		} catch (UnsupportedEncodingException e) {
			// An encoding failure in getResult becomes a RestException carrying HTTP 500 and error
			// code 1.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1, e.getMessage());
			throw new RestException(err);
		}
		return new ResponseEntity<> ( result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request, String queryStr, String fields, 
            String name, String schema, String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod)
			throws RestException {
		DateTime endDt = getEndDt(tsOffset);
		DateTime startDt = getStartDt(endDt, tsPeriod);
		List<Map<String, ?>> ret = new ArrayList<> ();
		boolean includeUserVariables = true;
		TypeModel typeModel = ApplicationInitializer.instance().initWeb().getTypeModel();
		TransactionTypeModel ttModel = typeModel.getTransactionTypeModel();
		TransactionModel txModel = typeModel.getTransactionModel();
		// The page size is start plus limit because the first start keys are thrown away below;
		// for example, start 20 and limit 10 request 30 keys.
		FVTSearchRequest req = new FVTSearchRequest.Builder()
				.setQueryString(queryStr, "CMX_CREATE_TIMESTAMP", startDt, tsOffset == null ? null : endDt)
				.setTimeOffset(endDt)
				.setTimePeriod(tsPeriod)
				.setCSVFields(fields)
				.setPageSize(start + limit)
				.setSchema(schema)
				.setName(name)
				.build();
		FVTResponse resp1 =  getAnalysisSearchService().search(schema, req);
		if (resp1 != null) {
			List<TransactionUniqueKey> uniqueKeys = resp1.getTransactionUniqueKeys((int) (start + limit));
			// Drops the first start keys, clamped so subList never starts past the end: with start
			// 20 and 25 keys, 5 remain; with 15 keys, min gives 15 and the list is empty, so
			// nothing is loaded.
			uniqueKeys = uniqueKeys.subList((int) Math.min(start, uniqueKeys.size()), uniqueKeys.size());
			if (!uniqueKeys.isEmpty()) {
				// Only transaction types that match "stock=true" are searched for the keys.
				List<TransactionType> ttypes = ttModel.find("stock=true");

				// StringUtils.split treats a run of commas as one separator and drops empty
				// tokens, so "A,,B" gives two fields; null fields gives an empty list.
				final String[] fieldArr = fields == null ? new String[0] : StringUtils.split(fields, ',');
				List<String> fieldList = Arrays.asList(fieldArr);
				List<Transaction> txns = txModel.getAll(fieldList, uniqueKeys, limit, includeUserVariables, 
						ttypes.toArray(new TransactionType[0]));
				for (Transaction txn : txns) {
					Map<String, Object> fieldMap = includeUserVariables ? txn.getAllFields(fieldList) : txn.getAllFixedFields();
					// A transaction that yields no field map is left out, so ret can hold fewer
					// rows than there were keys.
					if (fieldMap != null) {
						ret.add(fieldMap);
					}
				}
			}
		}
		// The limit is the number of rows built in this call, the count the overall hit count.
		ResourceCollection<Map<String, ?>> rc = new ResourceCollection<> (ret, start, ret.size(), (resp1 == null) ? 0L : resp1.getNode().getCount(), null, null, "transactions");
		return new ResponseEntity<> ( rc, HttpStatus.OK );
	}

	@Override
	public ResponseEntity<Map<String, ?>> searchHits(HttpServletRequest request, String queryStr, String name, String schema, 
			String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod) throws RestException {
		Map<String, FieldValuesTreeNode> result = null;
		DateTime endDt = getEndDt(tsOffset);
		DateTime startDt = getStartDt(endDt, tsPeriod);
		FVTSearchRequest req = new FVTSearchRequest.Builder()
				.setQueryString(queryStr, "CMX_CREATE_TIMESTAMP", startDt, tsOffset == null ? null : endDt)
				.setTimeOffset(endDt)
				.setTimePeriod(tsPeriod)
				.setCSVFields("CMX_TRAN_ID")
				.setSchema(schema)
				.setName(name)
				.build();
		// Calls count rather than search, with CMX_TRAN_ID as the only field.
		FVTResponse resp =  getAnalysisSearchService().count(schema, req);
		try {
			result = getResult(resp, queryStr);
		} catch (UnsupportedEncodingException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error (HttpStatus.INTERNAL_SERVER_ERROR.value(), 1, e.getMessage());
			throw new RestException(err);
		}
		return new ResponseEntity<> ( result, HttpStatus.OK);
	}	
	
	/**
	 * Keys the response map by the query URL-encoded in the platform default charset, using "*"
	 * when no query was given; a null response or a null map gives an empty HashMap, so callers
	 * never receive null.
	 */
	private Map<String, FieldValuesTreeNode> getResult(FVTResponse resp, String queryStr) throws UnsupportedEncodingException {
		Map<String, FieldValuesTreeNode> result = null;
		if (resp != null) {
			if (queryStr == null) {
				queryStr = "*";
			}
			result = resp.getMapResult(UriUtils.encodeQuery(queryStr, Charset.defaultCharset().name()));
		}
		if (result == null) {
			result = new HashMap<> ();
		}
		return result;		
	}
	
	public DateTime getStartDt(DateTime endDt, String tsPeriod) {
		// tsPeriod must be an ISO-8601 period string such as P1D or PT1H, otherwise Joda throws
		// IllegalArgumentException; the start is endDt floored by TimeUtils against that period.
		Period p = Period.parse(tsPeriod);
		return TimeUtils.dateTimeFloor(endDt, p);
	}
	
	private DateTime getEndDt(Long tsOffset) {
		// A given offset is read as epoch milliseconds and the DateTime built from it takes the
		// JVM default zone, whereas without an offset the current instant is taken in UTC.
		DateTime dt = DateTime.now(DateTimeZone.UTC);
		if (tsOffset != null) {
			dt = new DateTime(tsOffset);
		}
		return dt;
	}
	
}
