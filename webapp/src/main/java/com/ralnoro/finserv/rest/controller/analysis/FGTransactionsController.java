/*
 * Answers facet requests for the "fgdb" schema. It builds a TASSearchRequest from the query
 * string, a time window derived from tsOffset and tsPeriod, the name, the fields and any
 * aggregations from the request body. It then passes the request to the analysis search service's
 * facets call and returns the result map with 200. Unlike the esdb path, the query is not scoped
 * to the user's multi-org nodes.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;
import com.ralnoro.finserv.rest.controller.RestController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The Transactions controller registered for the fgdb schema
 */
public class FGTransactionsController extends RestController implements IAnalysisController {
    /**
     * Key this controller is put under in the delegator map, matched against the schema parameter
     * by AlertAnalysisController.
     */
    private static final String FGDB = "fgdb";

    public FGTransactionsController() {
    }

    /**
     * Registering constructor; an existing "fgdb" entry in the map is replaced by this instance.
     */
    public FGTransactionsController(final Map<String, IAnalysisController> delegator) {
        delegator.put(FGDB, this);
    }

    @Override
    public ResponseEntity<Map<String, ?>> fraud(
            final HttpServletRequest request,
            final HttpServletResponse response, 
            final String queryStr,
            final String fields,
            final String name,
            final String schema,
            final String scopeName,
            final boolean risk,
            final int limit,
            final Long tsOffset,
            final String tsPeriod,
            final SearchPayloadDTO body) throws RestException {
        throw new UnsupportedOperationException("Not supported yet");
    }

    @Override
    public ResponseEntity<Map<String, ?>> risk(
            final HttpServletRequest request,
            final HttpServletResponse response,
            final String queryStr,
            final String fields,
            final String name,
            final String schema,
            final String scopeName,
            final boolean risk,
            final int limit,
            final Long tsOffset,
            final String tsPeriod,
            final SearchPayloadDTO body) throws RestException {
        throw new UnsupportedOperationException("Not supported yet");
    }

    @Override
    public ResponseEntity<Map<String, ?>> facets(
            final HttpServletRequest request,
            final HttpServletResponse response,
            final String queryStr,
            final String fields,
            final String name,
            final String schema,
            final String scopeId,
            final boolean risk,
            final int limit,
            final Long tsOffset,
            final String tsPeriod,
            final SearchPayloadDTO body) throws RestException {
        Map<String, ?> result = null;
        TASSearchResponse resp = null;

        // endDt comes from tsOffset and startDt from endDt and tsPeriod. The query string gets
        // endDt as its upper bound only when tsOffset was given, null otherwise, while
        // setTimeOffset always gets endDt.
        final org.joda.time.DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
        final org.joda.time.DateTime startDt =
                    DateTimeUtils.getStartDt(endDt, tsPeriod);

        // A page size of 0 asks for no hit rows.
        final TASSearchRequest.Builder reqBuilder =
                    new TASSearchRequest.Builder()
                        .setQueryString(queryStr, "CMX_CREATE_TIMESTAMP", startDt,
                                tsOffset == null ? null : endDt)
                        .setTimeOffset(endDt)
                        .setTimePeriod(tsPeriod)
                        .setName(name, schema)
                        .setCSVFields(fields)
                        .setPageSize(0)
                        .setSchema(schema);
        // Term aggregations are set only when fields is non-empty; "FRAUD_IND" is passed as the
        // extra argument when risk is true, null otherwise.
        if (fields != null && !fields.isEmpty()) {
            reqBuilder.setTermAggregationsFromCSVField(limit, fields,
                    risk ? "FRAUD_IND" : null);
        }
        // Body aggregations are set after the term aggregations, on the same builder.
        if (null != body) {
            reqBuilder.setAggregations(body.getAggregations());
        }
        final TASSearchRequest req = reqBuilder.build();
        // The schema is passed alongside the built request, which also carries it through
        // setSchema.
        resp = getAnalysisSearchService().facets(schema, req);

        // A null response becomes an empty map. Otherwise the value of getResult is cast through
        // the raw Map type to fit the declared Map<String, ?> result.
        result = (resp == null) ? new HashMap<>() : (Map) resp.getResult();
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<ResourceCollection<Map<String, ?>>> search(
            final HttpServletRequest request,
            final String queryStr,
            final String filter,
            final String fields,
            final String name,
            final String schema,
            final String scopeName,
            final boolean risk,
            final long start,
            final int limit,
            final Long tsOffset,
            final String tsPeriod) throws RestException {
        throw new UnsupportedOperationException("Not supported yet");
    }

    @Override
    public ResponseEntity<Map<String, ?>> searchHits(
            final HttpServletRequest request,
            final String queryStr,
            String filter,
            final String name,
            final String schema,
            final String scopeName,
            final boolean risk,
            final long start,
            final int limit,
            final Long tsOffset,
            final String tsPeriod)
                throws RestException {
        throw new UnsupportedOperationException("Not supported yet");
    }
}
