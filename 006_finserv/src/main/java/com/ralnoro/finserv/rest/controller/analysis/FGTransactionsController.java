/*
 * Serves facet queries for the store registered under the key "fgdb" through a TASSearchRequest.
 * The request carries the time window from tsOffset and tsPeriod, the name, the fields and
 * optional term aggregations, and is sent to the analysis search service's facets call. No org
 * node scope is applied, unlike the "esdb" controller.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;
import com.ralnoro.finserv.rest.controller.RestController;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Registers itself only through the constructor that takes a delegator map.
 */
public class FGTransactionsController extends RestController implements IAnalysisController {

	/**
	 * The routing key this instance is stored under.
	 */
	private final static String FGDB = "fgdb";

    public FGTransactionsController() {
        super();
    }

	/**
	 * With a HashMap, a later registration under the same key replaces this one.
	 */
	public FGTransactionsController(Map<String, IAnalysisController> delegator) {
        delegator.put(FGDB, this);
	}

	@Override
	public ResponseEntity<Map<String, ?>> fraud(HttpServletRequest request, HttpServletResponse response,
			String queryStr, String fields, String name, String schema, final String scopeName, boolean risk, int limit,
			Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException {
			throw new UnsupportedOperationException("Not supported yet");
	}

	@Override
	public ResponseEntity<Map<String, ?>> risk(HttpServletRequest request, HttpServletResponse response,
			String queryStr, String fields, String name, String schema, final String scopeName, boolean risk, int limit,
			Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException {
			throw new UnsupportedOperationException("Not supported yet");
	}

	@Override
	public ResponseEntity<Map<String, ?>> facets(HttpServletRequest request, HttpServletResponse response,
			String queryStr, String fields, String name, String schema, final String scopeId, boolean risk, int limit,
			Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException {

        Map<String, ?> result = null;

        // The window is derived the same way as for "esdb": the end from tsOffset, the start from
        // the end and tsPeriod.
        DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
        DateTime startDt = DateTimeUtils.getStartDt(endDt, tsPeriod);

        // The end of the window goes into the query string only when tsOffset is given. Page size
        // 0 is set because only the facet result is read back.
        TASSearchRequest.Builder  reqBuilder = new TASSearchRequest.Builder()
                .setQueryString(queryStr , "CMX_CREATE_TIMESTAMP", startDt, tsOffset == null? null: endDt)
                .setTimeOffset(endDt)
                .setTimePeriod(tsPeriod)
                .setName(name, schema)
                .setCSVFields(fields)
                .setPageSize(0)
                .setSchema(schema);

        // Term aggregations are added only for a non-empty fields list. Risk adds "FRAUD_IND" as
        // the third argument.
        if(fields != null && !fields.isEmpty()) {
            reqBuilder.setTermAggregationsFromCSVField(limit, fields, risk?"FRAUD_IND":null);
        }
        // Aggregations from an optional request body are applied after the field aggregations.
        if(body != null) {
        	reqBuilder.setAggregations(body.getAggregations());
        }
        TASSearchRequest req = reqBuilder.build();

        TASSearchResponse resp = getAnalysisSearchService().facets(schema, req);
        // A null response gives an empty map and status 200.
        result = resp == null? new HashMap<String, Object>(): (HashMap<String, Object>) resp.getResult();
        return new ResponseEntity<Map<String, ?>>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request, String queryStr, String filter, String fields, String name, String schema, final String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod) throws RestException {
		 throw new UnsupportedOperationException("Not supported yet");
	}

	@Override
	public ResponseEntity<Map<String, ?>> searchHits(HttpServletRequest request, String queryStr, String filter, String name, String schema, final String scopeName, boolean risk, long start, int limit, Long tsOffset, String tsPeriod) throws RestException {
		 throw new UnsupportedOperationException("Not supported yet");
	} 
	
	
}
