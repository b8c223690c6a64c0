/*
 * Answers analysis requests for the "esdb" schema by building an FVTSearchRequest and sending it
 * to the analysis search service. Each query path first loads the current user's multi-org node
 * keys to scope the query, then derives a time window from tsOffset and tsPeriod through
 * DateTimeUtils, so these two steps come before any request is built. Facet requests set a page
 * size of 0 and risk reuses that path. Hit counts go through the service's count call, and search
 * turns the returned unique keys into transaction field maps through the type model. Checked I/O,
 * encoding and service failures are rethrown as 500 RestExceptions with error code 1.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNodeDto;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The Elastic Search based Transactions controller
 */
public class ESTransactionsController extends RestController implements IAnalysisController {
    /**
     * Key under which the registering constructor puts this controller into the delegator map;
     * AlertAnalysisController finds it when the schema parameter equals this value.
     */
    private static final String ESDB = "esdb";

    /**
     * Builds an instance without registering it in any map.
     */
    public ESTransactionsController() {
    }

    /**
     * Registers this instance under "esdb"; if the map already holds that key, the earlier
     * delegate is replaced.
     */
    public ESTransactionsController(final Map<String, IAnalysisController> delegator) {
        delegator.put(ESDB, this);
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
        // Reuses facets with the same arguments, so risk only has an effect inside facets, where a
        // true flag passes "FRAUD_IND" to the term-aggregation setup for the requested fields.
        return facets(request, response, queryStr, fields, name, schema,
                    scopeName, risk, limit, tsOffset, tsPeriod, body);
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
        Map<String, FieldValuesTreeNodeDto> result = null;
        FVTResponse resp = null;
        // The user's scope keys are fetched before anything else, so a failing multi-org service
        // ends the request with a 500 before the window is computed or the search runs.
        String[] scopeArray = getMultiOrgNodeKeyByUser();

        // endDt comes from tsOffset, and startDt from endDt and tsPeriod. Both are computed once,
        // so the query string and the time offset use the same instant.
        final org.joda.time.DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
        final org.joda.time.DateTime startDt =
                    DateTimeUtils.getStartDt(endDt, tsPeriod);

        // setQueryString receives endDt as its upper bound only when the caller gave tsOffset, and
        // null otherwise, while setTimeOffset always receives endDt. A page size of 0 asks for no
        // hit rows.
        final FVTSearchRequest.Builder reqBuilder =
                    new FVTSearchRequest.Builder()
                        .setQueryScope(queryStr, "SMH_MULTI_ORG_NODE_KEY",
                                    scopeArray)
                        .setQueryString(queryStr, "CMX_CREATE_TIMESTAMP",
                                    startDt, tsOffset == null ? null : endDt)
                        .setTimeOffset(endDt)
                        .setTimePeriod(tsPeriod)
                        .setName(name, schema)
                        .setCSVFields(fields)
                        .setPageSize(0L)
                        .setSchema(schema);
        // Term aggregations are built from the comma-separated fields only when some are given.
        // limit is passed along, and "FRAUD_IND" is passed as the extra argument when risk is
        // true, null otherwise.
        if (fields != null && !fields.isEmpty()) {
            reqBuilder.setTermAggregationsFromCSVField(limit, fields,
                    risk ? "FRAUD_IND" : null);
        }
        // Aggregations from an optional request body are set after the term aggregations, on the
        // same builder.
        if (null != body) {
            reqBuilder.setAggregations(body.getAggregations());
        }
        final FVTSearchRequest req = reqBuilder.build();
        // An IOException from the service becomes a 500 RestException with error code 1 that
        // carries the exception's message.
        try {
            resp = getAnalysisSearchService().search(schema, req);
        } catch (IOException e) {
            final com.ralnoro.commons.rest.util.Error err =
                        new com.ralnoro.commons.rest.util.Error(
                            HttpStatus.INTERNAL_SERVER_ERROR.value(),
                            1,
                            e.getMessage());
            throw new RestException(err);
        }

        try {
            // A null response yields an empty map instead of an error. Otherwise getResult
            // receives queryStr, and an encoding failure there also maps to a 500 with code 1.
            result = (resp == null) ? new HashMap<>() : resp.getResult(queryStr);
        } catch (UnsupportedEncodingException e) {
            final com.ralnoro.commons.rest.util.Error err =
                        new com.ralnoro.commons.rest.util.Error(
                            HttpStatus.INTERNAL_SERVER_ERROR.value(),
                            1,
                            e.getMessage());
            throw new RestException(err);
        }
        return new ResponseEntity<>(result, HttpStatus.OK);
    }
    /**
     * Collects the trimmed key of every node the multi-org service returns for the user filter. An
     * empty node list gives an empty array, and a ServiceException becomes a 500 RestException
     * with code 1.
     */
    private String[] getMultiOrgNodeKeyByUser() throws RestException {
        List<String> ret = new ArrayList<>();
        
        try {
            List<MultiOrgNode> nodes =
                    getMultiOrgService().getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.USER_FILTER);
            
            for (MultiOrgNode multiOrgNode : nodes) {
                ret.add(multiOrgNode.getKey().trim());
            }
        } catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                    HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    1,
                    e.getMessage());
            throw new RestException(err);
        }
        
        // Passing a zero-length array lets toArray allocate a String[] of exactly the list's size.
        return ret.toArray(new String[0]);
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
            // Hits are scoped and time-bounded in the same way as facets, but page size is start
            // plus limit, so rows are requested (those before start belong to earlier pages).
            String[] scopeArray = getMultiOrgNodeKeyByUser();

        // Same window derivation as in facets, so search, facets and hit counts cover identical
        // periods for the same tsOffset and tsPeriod.
        final org.joda.time.DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
        final org.joda.time.DateTime startDt =
                    DateTimeUtils.getStartDt(endDt, tsPeriod);

        List<Map<String, ?>> ret = new ArrayList<>();
        boolean includeUserVariables = true; 

        // The type model supplies the transaction type model, used below to pick stock types, and
        // the transaction model, used to load rows by key.
        TypeModel typeModel =
                    ApplicationInitializer.instance().initWeb().getTypeModel();
        TransactionTypeModel ttModel = typeModel.getTransactionTypeModel();
        TransactionModel txModel = typeModel.getTransactionModel();

        // Page size is start plus limit: start=20 and limit=10 asks for 30 hits, and the first 20
        // keys are dropped below. Unlike facets, no term or body aggregations are set.
        final FVTSearchRequest req =
                    new FVTSearchRequest.Builder()
                            .setQueryScope(queryStr, "SMH_MULTI_ORG_NODE_KEY",
                                        scopeArray)
                            .setQueryString(queryStr, "CMX_CREATE_TIMESTAMP",
                                        startDt, tsOffset == null ? null : endDt)
                            .setTimeOffset(endDt)
                            .setTimePeriod(tsPeriod)
                            .setCSVFields(fields)
                            .setPageSize(start + limit)
                            .setSchema(schema)
                            .setName(name, schema)
                            .build();
        FVTResponse resp = null;
        try {
            resp = getAnalysisSearchService().search(schema, req);
        } catch (IOException e) {
            final com.ralnoro.commons.rest.util.Error err =
                        new com.ralnoro.commons.rest.util.Error(
                            HttpStatus.INTERNAL_SERVER_ERROR.value(),
                            1,
                            e.getMessage());
            throw new RestException(err);
        }

        if (resp != null) {
            // At most start+limit keys are taken from the response, matching the page size
            // requested.
            List<TransactionUniqueKey> uniqueKeys = resp.getTransactionUniqueKeys((int) (start + limit));
            // Keeps the keys from index start onward, and Math.min clamps start so that a start
            // past the end gives an empty list instead of an exception. Example: 25 keys with
            // start=30 gives subList(25, 25), which is empty, so no rows are loaded.
            uniqueKeys = uniqueKeys.subList((int) Math.min(start, uniqueKeys.size()), uniqueKeys.size());
            if (!uniqueKeys.isEmpty()) {
                // Only transaction types matching "stock=true" are handed to the loader.
                List<TransactionType> ttypes = ttModel.find("stock=true");
                // A null fields value becomes an empty list. Otherwise commons-lang
                // StringUtils.split cuts on commas and treats adjacent commas as one, so "a,,b"
                // gives [a, b].
                final String[] fieldArr = fields == null ? new String[0] : StringUtils.split(fields, ',');
    
                final List<String> fieldList = Arrays.asList(fieldArr);
                // Loads rows for the remaining keys with limit passed along and user variables
                // included, restricted to the stock transaction types.
                List<Transaction> txns = txModel.getAll(fieldList, 
                                                   uniqueKeys,
                                                   limit,
                                                   includeUserVariables,
                                                   ttypes.toArray(new TransactionType[]{}));
                // Each loaded transaction contributes the map of its requested fields, and null
                // maps are left out of the result.
                for (Transaction txn : txns) {
                    final Map<String, Object> fieldMap = includeUserVariables
                            ? txn.getAllFields(fieldList)
                            : txn.getAllFixedFields();
                    if (fieldMap != null) {
                        ret.add(fieldMap);
                    }
                }
            }
        }
        // The limit is the number of rows actually returned (keys whose row was not loaded, or
        // whose field map was null, are not counted), the count that of every hit of the search.
        // start is echoed back as given.
        ResourceCollection<Map<String, ?>> rc =
                    new ResourceCollection<>(ret, start, ret.size(),
                        (resp == null) ? 0L : resp.getNode().getCount(), null, null, "transactions");
        return new ResponseEntity<>(rc, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Map<String, ?>> searchHits(
            final HttpServletRequest request,
            final String queryStr,
            final String filter,
            final String name,
            final String schema,
            final String scopeName,
            final boolean risk,
            final long start,
            final int limit,
            final Long tsOffset,
            final String tsPeriod) throws RestException {
        Map<String, FieldValuesTreeNodeDto> result = null;
        FVTResponse resp = null;
        String[] scopeArray = getMultiOrgNodeKeyByUser();

        final org.joda.time.DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
        final org.joda.time.DateTime startDt =
                DateTimeUtils.getStartDt(endDt, tsPeriod);

        // Uses the same scope and window as search, but the request names only "CMX_TRAN_ID" and
        // sets no page size, and it is sent to count rather than search.
        final FVTSearchRequest req =
                    new FVTSearchRequest.Builder()
                        .setQueryScope(queryStr, "SMH_MULTI_ORG_NODE_KEY",
                                    scopeArray)
                        .setQueryString(queryStr, "CMX_CREATE_TIMESTAMP",
                                    startDt, tsOffset == null ? null : endDt)
                        .setTimeOffset(endDt)
                        .setTimePeriod(tsPeriod)
                        .setCSVFields("CMX_TRAN_ID")
                        .setSchema(schema)
                        .setName(name, schema)
                        .build();
        try {
            // An IOException from count maps to a 500 with code 1, as in the other paths.
            resp = getAnalysisSearchService().count(schema, req);
        } catch (IOException e) {
            final com.ralnoro.commons.rest.util.Error err =
                        new com.ralnoro.commons.rest.util.Error(
                            HttpStatus.INTERNAL_SERVER_ERROR.value(),
                            1,
                            e.getMessage());
            throw new RestException(err);
        }

        try {
            // As in facets, a null response gives an empty map, and an encoding failure in
            // getResult gives a 500 with code 1.
            result = (resp == null) ? new HashMap<>() : resp.getResult(queryStr);
        } catch (UnsupportedEncodingException e) {
            final com.ralnoro.commons.rest.util.Error err =
                        new com.ralnoro.commons.rest.util.Error(
                            HttpStatus.INTERNAL_SERVER_ERROR.value(),
                            1,
                            e.getMessage());
            throw new RestException(err);
        }

        return new ResponseEntity<>(result, HttpStatus.OK);
    }
}
