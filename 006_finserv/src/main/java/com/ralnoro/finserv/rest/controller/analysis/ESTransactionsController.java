/*
 * Serves analysis queries for the store registered under the key "esdb". Each query is limited to
 * the org node keys visible to the current user and to a time window built from tsOffset and
 * tsPeriod. facets and risk send an FVTSearchRequest with page size 0 and optional term
 * aggregations to the analysis search service. search fetches transaction unique keys for one
 * page, then loads those transactions through the application's transaction model. searchHits asks
 * the same service for a count over the CMX_TRAN_ID field.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNode;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TransactionTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.Transaction;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.rest.controller.RestController;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Built by a routing controller that passes its delegator map, or built with no arguments, in
 * which case it does not register itself.
 */
public class ESTransactionsController extends RestController implements IAnalysisController {

	/**
	 * The key under which the registering constructor stores this instance.
	 */
	private final static String ESDB = "esdb";

    public ESTransactionsController() {
        super();
    }

	/**
	 * Adds this instance under "esdb". With a HashMap, a later put under the same key replaces the
	 * earlier entry.
	 */
	public ESTransactionsController(Map<String, IAnalysisController> delegator) {
        delegator.put(ESDB, this);
	}

	@Override
	public ResponseEntity<Map<String, ?>> fraud(HttpServletRequest request, HttpServletResponse response,
			String queryStr, String fields, String name, String schema, final String scopeName, boolean risk, int limit,
			Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException {
			throw new UnsupportedOperationException("Not supported yet");
	}

	@Override
	public ResponseEntity<Map<String, ?>> risk(HttpServletRequest request, HttpServletResponse response,
											   String queryStr, String fields, String name, String schema, final String scopeName, boolean risk,
											   int limit, Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException {
		// Forwards every argument to facets. The risk flag only decides whether the term
		// aggregations get the extra "FRAUD_IND" argument.
		return  facets(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod, body);
	}

	@Override
	public ResponseEntity<Map<String, ?>> facets(HttpServletRequest request, HttpServletResponse response,
			String queryStr, String fields, String name, String schema, final String scopeId, boolean risk, int limit,
			Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException {

        Map<String, FieldValuesTreeNode> result = null;
        // The user's org node keys go into the query scope on SMH_MULTI_ORG_NODE_KEY. If the user
        // has no nodes, the array is empty.
        String[] scopeArray = getMultiOrgNodeKeyByUser();
        DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
        DateTime startDt = DateTimeUtils.getStartDt(endDt, tsPeriod);
        // The end of the window goes into the query string only when tsOffset is given; otherwise
        // null is passed as the upper bound. It is always passed to setTimeOffset. Page size 0
        // here contrasts with search, which asks for start + limit.
        FVTSearchRequest.Builder  reqBuilder = new FVTSearchRequest.Builder()
                .setQueryScope(queryStr, "SMH_MULTI_ORG_NODE_KEY", scopeArray)
                .setQueryString(queryStr,"CMX_CREATE_TIMESTAMP", startDt, tsOffset == null? null: endDt)
                .setTimeOffset(endDt)
                .setTimePeriod(tsPeriod)
                .setName(name, schema)
                .setCSVFields(fields)
                .setPageSize(0)
                .setSchema(schema);

        // Term aggregations are built from the comma-separated fields only when fields is
        // non-empty, with the limit passed on. With risk set, "FRAUD_IND" is passed as the third
        // argument, otherwise null.
        if(fields != null && !fields.isEmpty()) {
            reqBuilder.setTermAggregationsFromCSVField(limit, fields, risk?"FRAUD_IND":null);
        }
        // Aggregations from the request body are set after the field aggregations.
        if(body != null) {
        	reqBuilder.setAggregations(body.getAggregations());
        }
        FVTSearchRequest req = reqBuilder.build();
        FVTResponse resp = getAnalysisSearchService().search(schema, req);
        try {
			// A null response gives an empty map with status 200. An UnsupportedEncodingException
			// from reading the result becomes a 500 error with code 1.
			result = resp == null? new HashMap<>(): resp.getResult(queryStr);
		} catch (UnsupportedEncodingException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1, e.getMessage());
			throw new RestException(err);
		}
        return new ResponseEntity<Map<String, ?>>(result, HttpStatus.OK);
	}

	/**
	 * Lists the multi-org nodes allowed by the user filter and trims each key. A ServiceException
	 * becomes a 500 error with code 1, and no nodes gives an empty array.
	 */
	private String[] getMultiOrgNodeKeyByUser() throws RestException {
		List<String> ret = new ArrayList<>();
		try {
			List<MultiOrgNode> nodes = getMultiOrgService().getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.USER_FILTER);
			for(MultiOrgNode multiOrgNode : nodes) {
				ret.add(multiOrgNode.getKey().trim());
			}

		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1, e.getMessage());
            throw new RestException(err);
		}
		return ret.toArray(new String[] {});
	}

	@Override
	public ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request, String queryStr, String filter, String fields, String name, String schema, final String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod) throws RestException {
		String[] scopeArray = getMultiOrgNodeKeyByUser();
		DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
        DateTime startDt = DateTimeUtils.getStartDt(endDt, tsPeriod);
		List<Map<String, ?>> ret = new ArrayList<Map<String, ?>>();
		// Because this is true, getAll is asked for user variables and each row comes from
		// getAllFields restricted to fieldList.
		boolean includeUserVariables = true;
		// The type model is read from the web initialization of the application initializer and
		// supplies both the transaction type model and the transaction model.
		TypeModel typeModel = ApplicationInitializer.instance().initWeb().getTypeModel();
		TransactionTypeModel ttModel = typeModel.getTransactionTypeModel();
		TransactionModel txModel = typeModel.getTransactionModel();

		// Page size start + limit makes the service return enough hits to cover all earlier pages.
		// For example, start 20 and limit 10 asks for 30.
		FVTSearchRequest req = new FVTSearchRequest.Builder()
				.setQueryScope(queryStr, "SMH_MULTI_ORG_NODE_KEY", scopeArray)
				.setQueryString(queryStr, "CMX_CREATE_TIMESTAMP", startDt, tsOffset == null? null: endDt)
				.setTimeOffset(endDt)
				.setTimePeriod(tsPeriod)
				.setCSVFields(fields)
				.setPageSize(start + limit)
				.setSchema(schema)
				.setName(name, schema)
				.build();

		FVTResponse resp = getAnalysisSearchService().search(schema, req);

		if(resp != null) {
			// At most limit keys are taken from the response, after the start keys of earlier pages.
			List<TransactionUniqueKey> uniqueKeys = (List<TransactionUniqueKey>) resp.getTransactionUniqueKeys((int) (start + limit));
			// The start is clamped to the list size. With start 20 and 25 keys the list becomes
			// keys 20 to 24; with 15 keys it becomes empty and no transactions are loaded.
			uniqueKeys = uniqueKeys.subList((int) Math.min(start, uniqueKeys.size()), uniqueKeys.size());
			if (!uniqueKeys.isEmpty()) {
				// Only transaction types matching "stock=true" are passed to getAll.
				List<TransactionType> ttypes = ttModel.find("stock=true");
				// A null fields gives an empty list. StringUtils.split treats adjacent commas as
				// one, so "A,,B" yields A and B.
				String[] fieldArr = fields == null ? new String[0] : StringUtils.split(fields, ',');
				List<String> fieldList = Arrays.asList(fieldArr);
				List<Transaction> txns = txModel.getAll(fieldList, uniqueKeys, limit, includeUserVariables,
						ttypes.toArray(new TransactionType[] {}));
				for (Transaction txn : txns) {
					Map<String, Object> fieldMap = includeUserVariables ? txn.getAllFields(fieldList)
							: txn.getAllFixedFields();
					// Null field maps are dropped, so ret can hold fewer rows than there were
					// keys.
					if (fieldMap != null) {
						ret.add(fieldMap);
					}
				}
			}
		}
		// The limit is the number of rows returned here, the count that of the hits of the search.
		ResourceCollection<Map<String, ?>> rc = new ResourceCollection<>(ret, start, ret.size(), (resp == null) ? 0L : resp.getNode().getCount(), null, null, "transactions");
		return new ResponseEntity<>(rc, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Map<String, ?>> searchHits(HttpServletRequest request, String queryStr, String filter, String name, String schema, final String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod) throws RestException {
		Map<String,FieldValuesTreeNode> result = null;
        String[] scopeArray = getMultiOrgNodeKeyByUser();
        DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
        DateTime startDt = DateTimeUtils.getStartDt(endDt, tsPeriod);
        // The field is fixed to CMX_TRAN_ID, no page size is set, and start and limit are not used
        // in building the request.
        FVTSearchRequest req = new FVTSearchRequest.Builder()
        		.setQueryScope(queryStr, "SMH_MULTI_ORG_NODE_KEY", scopeArray)
                .setQueryString(queryStr, "CMX_CREATE_TIMESTAMP", startDt, tsOffset == null? null: endDt)
                .setTimeOffset(endDt)
                .setTimePeriod(tsPeriod)
                .setCSVFields("CMX_TRAN_ID")
                .setSchema(schema)
                .setName(name, schema)
                .build();

        // Goes through count rather than search. The result is read the same way as in facets.
        FVTResponse resp = getAnalysisSearchService().count(schema, req);
        try {
			// Null responses and encoding failures are handled exactly as in facets.
			result = resp == null? new HashMap<>(): resp.getResult(queryStr);
		} catch (UnsupportedEncodingException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1, e.getMessage());
			throw new RestException(err);
		}
        return new ResponseEntity<Map<String, ?>>(result, HttpStatus.OK);
	}
}
