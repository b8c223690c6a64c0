/*
 * Answers transaction analysis requests by turning a transaction type name into an index name and
 * sending a TASSearchRequest to the analysis search service. Every public endpoint first requires
 * a non-empty name and falls back to the NATIVE schema when none is given. The name is resolved
 * through getTransactionType, and that type's database table name becomes the request's index
 * name. fraud adds the fraud indicator clause and hands off to facets, and risk hands off to
 * facets unchanged; facets aggregates. search pages through the hit keys and loads the matching
 * transactions from the transaction model, while searchHits returns the raw search result map.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.Transaction;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.rest.controller.RestController;
import com.ralnoro.finserv.rest.representations.Queries;
import com.ralnoro.finserv.rest.response.SearchResponse;
import com.ralnoro.finserv.rest.utils.RestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Controller for searching transaction data through the analysis search service.
 */
public class NativeTransactionsController extends RestController implements IAnalysisController {

    /**
     * Schema used when a caller passes none, and also the key under which the map-taking
     * constructor registers this controller.
     */
    public static final String NATIVE = "TASDB_0";
    public NativeTransactionsController() {
        
    }
    
    /**
     * Adds this instance to the caller's map under NATIVE, replacing any entry already under that
     * key, so the map must accept writes.
     */
    public NativeTransactionsController( Map<String, IAnalysisController> delegator) {
        delegator.put( NATIVE, this);
    }
    
    @Override
    public ResponseEntity<Map<String, ?>> fraud(HttpServletRequest request, HttpServletResponse response, String queryStr, String fields
            , String name, String schema, String scopeName, boolean risk
            , int limit, Long tsOffset
            , String tsPeriod) throws RestException {
        // The name check comes before the query is changed, so a request without a name fails with
        // code 9 and never reaches facets.
        if ((name != null) && !name.isEmpty()) {
            if (queryStr != null && !queryStr.trim().isEmpty()) {
                // With Queries.FRAUD_INDICATOR as " +FRAUD_IND:1", the query "amount:100" becomes
                // "amount:100 AND  +FRAUD_IND:1"; a null or blank query is replaced by the
                // indicator clause alone.
                queryStr = queryStr + " AND " + Queries.FRAUD_INDICATOR;
            } else {
                queryStr = Queries.FRAUD_INDICATOR;
            }
            return facets( request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod);
        } else {
            throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 
                    9, "name is required"));                    
        }
    }
    
    @Override
    public ResponseEntity<Map<String, ?>> risk( HttpServletRequest request, HttpServletResponse response, String queryStr, String fields
            , String name, String schema, String scopeName, boolean risk
            , int limit, Long tsOffset
            , String tsPeriod) throws RestException {
        return facets( request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod);
    }
    
    @Override
    public ResponseEntity<Map<String, ?>> facets( HttpServletRequest request, HttpServletResponse response, String queryStr, String fields
            , String name, String schema, String scopeId, boolean risk
            , int limit, Long tsOffset
            , String tsPeriod) throws RestException {
        
        Map<String, String> value = null;
        // A null or empty name skips all search work and ends in the 400 error with code 9 below.
        if ((name != null) && !name.isEmpty()) {
            if (schema == null) {
                schema = NativeTransactionsController.NATIVE;
            }
            
            //validate
            RestUtils.getValidatedField("name", name, Integer.class);
            
            try {
                String scopeKey = null;
                // scopeId is parsed as an Integer and looked up as a multi-org node; when there is
                // no scopeId or no node is found, scopeKey stays null.
                if (scopeId != null) {
                    Integer scopeIdParam = RestUtils.getValidatedField("scope", scopeId, Integer.class);
                    MultiOrgNode multiOrgNode = super.getMultiOrgService().getMultiOrgNode(scopeIdParam);
                    if (multiOrgNode != null) {
                        scopeKey = multiOrgNode.getKey().trim();
                    }
                }
                // scoped to the resolved node key, or unscoped when none was found
                TASSearchRequest tasRequest = (new TASSearchRequest.Builder()).setName(getIndexName(name))
                        .setSchema(schema).setQueryString(queryStr).setCSVFields(fields).setRisk(risk)
                        .setScope(scopeKey).setPageSize(limit).build();

                // The result map is passed on unchanged; its entries are not checked against the
                // String-to-String cast.
                TASSearchResponse tasResponse = getAnalysisSearchService().aggregate( schema, tasRequest);
                value = (Map<String, String>) tasResponse.getResult();
            } catch (ServiceException e) {
                com.ralnoro.commons.rest.util.Error err  = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),
                        3, e.getMessage());
                throw new RestException(err);
            }

            // A null result becomes an empty map, so the caller still gets 200 with an empty body.
            if (value == null) {
                value = new HashMap<String, String>();
            }
            return new ResponseEntity<Map<String, ?>>(value, HttpStatus.OK);

        } else {
            throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 
                    9, "name is required"));
        }
    }

    @Override
    public ResponseEntity<ResourceCollection<Map<String, ?>>> search( HttpServletRequest request, String queryStr, String fields
            , String name, String schema, String scopeName, boolean risk, long start
            , int limit, Long tsOffset
            , String tsPeriod) throws RestException {
        
        List<Map<String, ?>> ret = new ArrayList<Map<String, ?>>();
        // Because this is always true, the loop below always calls getAllFields and never
        // getAllFixedFields.
        final boolean includeUserVariables = true;
        
        if ((name != null) && !name.isEmpty()) {
            if (schema == null) {
                schema = NativeTransactionsController.NATIVE;
            }
                      
            TypeModel typeModel = ApplicationInitializer.instance().initWeb().getTypeModel();
            TransactionType ttype = getTransactionType(name);
            TransactionModel txModel = typeModel.getTransactionModel();
            
            // Paging happens here, not in the search service, so the page size asks for every hit
            // up to the end of the wanted page: start=20, limit=10 requests 30 hits. The risk flag
            // is sent as false whatever the risk argument is, and scopeName is passed as given
            // rather than resolved through the multi-org service.
            TASSearchRequest tasRequest = (new TASSearchRequest.Builder()).setName(getIndexName(name))
                    .setSchema(schema).setQueryString(queryStr).setCSVFields(fields).setRisk(false)
                    .setScope(scopeName).setPageSize((int) (start + limit)).build();
            
            // The type and index name come from two separate getTransactionType calls, one here
            // and one inside getIndexName, so the name is looked up twice.
            TASSearchResponse response = getAnalysisSearchService().search( schema, tasRequest);
            
            Map<String, ?> value = (Map<String, ?>) response.getResult(); 
            if (value != null && ! value.isEmpty()) {
                SearchResponse resp = new SearchResponse(value);
                // Limit caps the keys taken from the hits after the start keys of earlier pages. It
                // is passed again to getAll, so no more than limit rows are loaded.
                List<TransactionUniqueKey> uniqueKeys = resp.getTransactionUniqueKeys(
                        (int) (start + limit), ttype.getDbTableName());
                // Drops the keys of earlier pages; Math.min keeps the index in range, so with
                // start=20 and only 15 keys the list becomes subList(15,15), which is empty, and
                // no rows are loaded.
                uniqueKeys = uniqueKeys.subList((int) Math.min(start, uniqueKeys.size()), uniqueKeys.size());
                if (! uniqueKeys.isEmpty()) {
                    // A null fields argument becomes "", which splits into an empty array, so
                    // fieldList is empty rather than null.
                    final String[] fieldArr = StringUtils.split(StringUtils.defaultString(fields), ',');
                    final List<String> fieldList = Arrays.asList(fieldArr);
                    final List<Transaction> txns = txModel.getAll(fieldList, uniqueKeys, 
                            limit, includeUserVariables, ttype);
                    for (Transaction txn : txns) {
                        Map<String, Object> fieldMap = includeUserVariables ? txn.getAllFields(fieldList) : txn.getAllFixedFields();
                        // Transactions with no field map are skipped, so ret can be shorter than
                        // the number of keys.
                        if (fieldMap != null) {
                            ret.add(fieldMap);
                        }
                    }
                }
            }
            
            // start is echoed back as the offset, and ret.size() is given for both count
            // arguments, so they describe only the rows on this page.
            final ResourceCollection<Map<String, ?>> rc = new ResourceCollection<Map<String, ?>>(ret,
                    start, ret.size(), ret.size(), null, null, "transactions");
            return new ResponseEntity<ResourceCollection<Map<String, ?>>>(rc, HttpStatus.OK);
        } else {
            throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 
                    9, "name is required"));
        }
    }
    
    /**
     * The arguments start, limit, risk, tsOffset and tsPeriod are not passed to the request; the
     * search runs with no field list and no page size.
     */
    @Override
    public ResponseEntity<Map<String, ?>> searchHits( HttpServletRequest request, String queryStr
            , String name, String schema, String scopeName, boolean risk, long start
            , int limit, Long tsOffset
            , String tsPeriod) throws RestException {
        
        if ((name != null) && !name.isEmpty()) {
            if (schema == null) {
                schema = NativeTransactionsController.NATIVE;
            }
            Map<String, ?> value = null;
            
            TASSearchRequest tasRequest = (new TASSearchRequest.Builder()).setName(getIndexName(name))
                    .setSchema(schema).setQueryString(queryStr).setCSVFields(null).setRisk(false)
                    .setScope(scopeName).build();
            TASSearchResponse tasResponse = getAnalysisSearchService().search( schema, tasRequest);
            value = (Map<String, ?>) tasResponse.getResult();
            
            if (value == null) {
                value = new HashMap<String, String>();
            }
            return new ResponseEntity<Map<String, ?>>(value, HttpStatus.OK);
        }
        else {
            throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 
                    9, "name is required"));
        }
    }
    
    /**
     * The index searched is the database table name of the resolved transaction type; an unknown
     * name throws before any search runs.
     */
    private String getIndexName(String name) throws RestException {
        TransactionType transactionType = getTransactionType(name);
        String index = transactionType.getDbTableName();
        return index;
    }
    
    /**
     * Looks the name up as an ID string in the transaction type model; an unknown name gives a 400
     * with code 9 and "name/id is not valid".
     */
    private TransactionType getTransactionType(String name) throws RestException {
        TransactionType transactionType = null;
        transactionType = (TransactionType) getTypeModel().getTransactionTypeModel().getByIDString(name);
        if (transactionType == null) {
            throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),
                    9, "name/id is not valid"));
        }
        return transactionType;
    }
}
