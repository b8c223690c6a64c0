package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.Transaction;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.util.MaskingUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.rest.controller.RestController;
import com.ralnoro.finserv.rest.representations.Queries;
import com.ralnoro.finserv.rest.response.SearchResponse;
import com.ralnoro.finserv.rest.utils.RestUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * TAS controller - wraps a TAS based query as a analytic type controller to be
 * used in a delegator pattern
 *
 */
public class NativeTransactionsController extends RestController implements IAnalysisController {

    /**
     * Key under which this controller registers in the delegator map. It is also the schema used
     * whenever a request gives none.
     */
    public static final String NATIVE = "TASDB_0";

    /**
     * Empty contstructor default
     */
    public NativeTransactionsController() {

    }

    /**
     * Register this controller with the delegator class, for the type of
     * transactions that it is built to handle
     *
     * @param delegator
     */
    public NativeTransactionsController(Map<String, IAnalysisController> delegator) {
        // The map holds this instance as soon as it is constructed. Another controller put under
        // the same key replaces it.
        delegator.put(NATIVE, this);
    }

    /**
     * Get a statistics for facets, transaction case results, and model scores/degrees for the transaction
     * types where the model predicted the transaction to be fraud
     *
     * @param request
     * @param response
     * @param queryStr
     * @param fields
     * @param name
     * @param schema
     * @param scopeName
     * @param risk
     * @param tsOffset
     * @param tsPeriod
     * @param facetlist Optional JSON representation of the facets specified as
     * an "aggs" field that accepts a list of fields to facet/group on ie:
     * "aggs": [{
     * "field": "<field_name_1>"
     * },
     * {
     * "field": "<field_name_2>"
     * }
     * ]
     * @return
     * @throws RestException
     */
    @Override
    public ResponseEntity<Map<String, ?>> fraud(
            HttpServletRequest request, HttpServletResponse response,
            String queryStr,
            String fields,
            String name,
            String schema,
            String scopeName,
            boolean risk,
            int limit,
            Long tsOffset,
            String tsPeriod,
            SearchPayloadDTO facetlist) throws RestException {
        // Checked here as well as in facets so that a missing name is rejected before the query
        // string is changed.
        if (name == null || name.isEmpty()) {
            throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 9, "name is required"));
        }
        // append appropriate fraud indicator to whatever query was already specified
        if (queryStr == null || queryStr.trim().isEmpty()) {
            // With no caller query, the fraud indicator alone is the query. Otherwise it is ANDed
            // on, e.g. "a:1" becomes "a:1 AND " followed by the indicator.
            queryStr = Queries.FRAUD_INDICATOR;
        } else {
            queryStr += " AND " + Queries.FRAUD_INDICATOR;
        }
        return facets(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod, facetlist);
    }

    /**
     * Get a statistics for facets, transaction case results, and model scores/degrees for the transaction
     *
     * @param request
     * @param response
     * @param queryStr
     * @param fields
     * @param name
     * @param schema
     * @param scopeName
     * @param risk
     * @param tsOffset
     * @param tsPeriod
     * @param facetlist Optional JSON representation of the facets specified as
     * an "aggs" field that accepts a list of fields to facet/group on ie:
     * "aggs": [{
     * "field": "<field_name_1>"
     * },
     * {
     * "field": "<field_name_2>"
     * }
     * ]
     * @return
     * @throws RestException
     */
    @Override
    public ResponseEntity<Map<String, ?>> risk(
            HttpServletRequest request, HttpServletResponse response,
            String queryStr,
            String fields,
            String name,
            String schema,
            String scopeName,
            boolean risk,
            int limit,
            Long tsOffset,
            String tsPeriod,
            SearchPayloadDTO facetlist) throws RestException {

        // Adds no query term of its own. It differs from facets only through the risk flag passed
        // in.
        return facets(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod, facetlist);
    }

    /**
     * Get a statistics for facets, transaction case results for the transaction
     * types
     *
     * @param request
     * @param response
     * @param queryStr
     * @param fields
     * @param name
     * @param schema
     * @param scopeId
     * @param risk
     * @param tsOffset
     * @param tsPeriod
     * @param facetlist Optional JSON representation of the facets specified as
     * an "aggs" field that accepts a list of fields to facet/group on ie:
     * "aggs": [{
     * "field": "<field_name_1>"
     * },
     * {
     * "field": "<field_name_2>"
     * }
     * ]
     * @return
     * @throws RestException
     */
    @Override
    public ResponseEntity<Map<String, ?>> facets(
            HttpServletRequest request, HttpServletResponse response,
            String queryStr,
            String fields,
            String name,
            String schema,
            String scopeId,
            boolean risk,
            int limit,
            Long tsOffset,
            String tsPeriod,
            SearchPayloadDTO facetlist) throws RestException {

        // Stays null if the search yields no result. It is replaced by an empty map before
        // returning, so the body is never null.
        Map<String, String> value = null;

        if (name == null || name.isEmpty()) {
            throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 9, "name is required"));
        }

        // Only null is defaulted. An empty schema string is passed through unchanged.
        if (schema == null) {
            schema = NATIVE;  // default schema when none is given
        }

        // A missing body becomes an empty payload, so getAggregations can be called without a null
        // check.
        if (facetlist == null) {
            facetlist = new SearchPayloadDTO();
        }

        // the name parameter is the transaction type id.  We need to validate it
        // so that an attacker can't inadvertently inject commands to the underlying engine, and
        // get some info out that way
        RestUtils.getValidatedField("name", name, Integer.class);

        try {
            // Build request object
            String scopeKey = null;
            if (scopeId != null) {
                Integer scopeIdParam = RestUtils.getValidatedField("scope", scopeId, Integer.class);
                // The scope must parse as an Integer id. An id with no matching node is not an
                // error; scopeKey then stays null.
                MultiOrgNode multiOrgNode = super.getMultiOrgService().getMultiOrgNode(scopeIdParam);
                if (multiOrgNode != null) {
                    scopeKey = multiOrgNode.getKey().trim();
                }
            }
            TASSearchRequest tasRequest = new TASSearchRequest.Builder()
                    .setName(getIndexName(name))
                    .setSchema(schema)
                    .setQueryString(queryStr)
                    .setAggregations(facetlist.getAggregations())
                    .setCSVFields(fields)
                    .setRisk(risk)
                    .setScope(scopeKey)
                    .setPageSize(limit)
                    .build();

            // Submit request and return response
            TASSearchResponse tasResponse = getAnalysisSearchService().aggregate(schema, tasRequest);
            // Unchecked cast: the aggregate result is assumed to be a map.
            value = (Map<String, String>) tasResponse.getResult();
        } catch (ServiceException e) {
            // Service failures from the aggregate call are reported as 400 with code 3 and carry
            // the service message.
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3, e.getMessage());
            throw new RestException(err);
        }

        if (value == null) {
            value = new HashMap<String, String>();
        }

        // Return
        return new ResponseEntity<Map<String, ?>>(value, HttpStatus.OK);

    }

    /**
     * Get a list of transactions
     *
     * @param request
     * @param queryStr
     * @param filter
     * @param fields
     * @param name
     * @param schema
     * @param scopeName
     * @param risk
     * @param start
     * @param limit
     * @param tsOffset
     * @param tsPeriod
     * @return
     */
    @Override
    public ResponseEntity<ResourceCollection<Map<String, ?>>> search(
            HttpServletRequest request,
            String queryStr,
            String filter,
            String fields,
            String name,
            String schema,
            String scopeName,
            boolean risk,
            long start,
            int limit,
            Long tsOffset,
            String tsPeriod) throws RestException {

        // Stays empty when nothing matches. The response is then an empty collection with count 0,
        // not an error.
        List<Map<String, ?>> ret = new ArrayList<Map<String, ?>>();
        // Always true, so each transaction contributes getAllFields(fieldList) and the
        // getAllFixedFields branch is not taken.
        boolean includeUserVariables = true;  // hard coded
        if (name == null || name.isEmpty()) {
            throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 9, "name is required"));
        }
        if (schema == null) {
            schema = NATIVE;  // set this if not already set
        }

        TypeModel typeModel = ApplicationInitializer.instance().initWeb().getTypeModel();
        // An unknown name fails here with 400 before any search or masking lookup is done.
        TransactionType ttype = getTransactionType(name);
        TransactionModel txModel = typeModel.getTransactionModel();

        // Build request object
        TASSearchRequest tasRequest = new TASSearchRequest.Builder()
                .setName(getIndexName(name))
                .setSchema(schema)
                .setQueryString(queryStr)
                .setCSVFields(fields)
                .setRisk(false) // risk within the transaction is not set, default to false
                .setScope(scopeName)
                .setPageSize((int) (start + limit))
                .build();

        // Setup for masking
        Map<String, FieldDefinition> currFieldDefsByNameMap = null;
        Map<String, FieldDefinition> currFieldDefsByBusinessNameMap = null;
        List<FieldDefinition> currFieldDefs = null;
        try {
            // Masking definitions are loaded before the search. A failure here returns 500 and no
            // query is sent, unlike facets, which maps service errors to 400.
            currFieldDefs = MaskingUtil.dataMaskingService.getTransactionDataMaskTypes();
        } catch (ServiceException e) {
            e.printStackTrace();
            throw new RestException(new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getMessage()));
        }
        // Two lookups over the same definitions, one keyed by name and one by business name.
        // Masking can then match a field under either key.
        currFieldDefsByNameMap = ListUtil.listToMap(currFieldDefs, new MaskingUtil.MapKeyFieldDefinitionByName());
        currFieldDefsByBusinessNameMap = ListUtil.listToMap(currFieldDefs, new MaskingUtil.MapKeyFieldDefinitionByBusinessName());

        // Submit request and return response
        TASSearchResponse response = getAnalysisSearchService().search(schema, tasRequest);

        Map<String, ?> value = (Map<String, ?>) response.getResult();

        if (value != null && !value.isEmpty()) {

            SearchResponse resp = new SearchResponse(value);
            // The search result only identifies transactions. Up to limit unique keys for this
            // type's table, after the start keys of earlier pages, are used to load the full rows
            // from txModel.
            List<TransactionUniqueKey> uniqueKeys = resp.getTransactionUniqueKeys((int) (start + limit), ttype.getDbTableName());
            uniqueKeys = uniqueKeys.subList((int) Math.min(start, uniqueKeys.size()), uniqueKeys.size());

            // Return list of txn
            if (!uniqueKeys.isEmpty()) {
                // fields is comma-separated. Adjacent commas are collapsed, so "a,,b" yields ["a",
                // "b"].
                String[] fieldArr = StringUtils.split(fields, ',');
                List<String> fieldList = Arrays.asList(fieldArr == null ? new String[0] : fieldArr);

                List<Transaction> txns = txModel.getAll(
                        fieldList, uniqueKeys, limit, includeUserVariables, new TransactionType[]{ttype});

                // Mask the data as needed
                for (Transaction txn : txns) {
                    // Only the requested fields, user variables included, are taken from each
                    // transaction.
                    Map<String, Object> fieldMap = (includeUserVariables == true) ? txn.getAllFields(fieldList) : txn.getAllFixedFields();

                    // Mask the field attribute values as needed
                    if (fieldMap != null) {

                        // Masking is applied before the map is added, so no unmasked map reaches
                        // the response. Null field maps are dropped.
                        fieldMap = MaskingUtil.maskFieldMap(currFieldDefsByNameMap, currFieldDefsByBusinessNameMap, fieldMap);

                        ret.add(fieldMap);
                    }
                }
            }
        }

        // Count and total are both ret.size(). For example, 3 rows returned give count 3 and total
        // 3, and start is echoed back unchanged.
        ResourceCollection<Map<String, ?>> rc = new ResourceCollection<Map<String, ?>>(
                ret,
                start,
                ret.size(),
                (long) ret.size(),
                null,
                "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8",
                "transactions"
        );
        return new ResponseEntity<ResourceCollection<Map<String, ?>>>(rc, HttpStatus.OK);
    }

    /**
     * Get a list of transaction IDs with the highest risk.
     *
     * @param request
     * @param queryStr
     * @param filter
     * @param name
     * @param schema
     * @param scopeName
     * @param risk
     * @param start
     * @param limit
     * @param tsOffset
     * @param tsPeriod
     * @return
     * @throws RestException
     */
    @Override
    public ResponseEntity<Map<String, ?>> searchHits(
            HttpServletRequest request,
            String queryStr,
            String filter,
            String name,
            String schema,
            String scopeName,
            boolean risk,
            long start,
            int limit,
            Long tsOffset,
            String tsPeriod) throws RestException {
        if (name == null || name.isEmpty()) {
            throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 9, "name is required"));
        }
        if (schema == null) {
            schema = NATIVE;  // default schema when none is given
        }

        Map<String, ?> value = null;

        // Build request object
        TASSearchRequest tasRequest = new TASSearchRequest.Builder()
                .setName(getIndexName(name))
                .setSchema(schema)
                .setQueryString(queryStr)
                .setCSVFields(null)
                .setRisk(false)
                .setScope(scopeName)
                .build();

        // Submit request and return response
        TASSearchResponse tasResponse = getAnalysisSearchService().search(schema, tasRequest);
        // Unlike search, the raw search result is returned without loading rows or masking.
        value = (Map<String, ?>) tasResponse.getResult();
        // A null result becomes an empty map so the body is never null.
        if (value == null) {
            value = new HashMap<String, String>();
        }

        // Return
        return new ResponseEntity<Map<String, ?>>(value, HttpStatus.OK);

    }

    /**
     * The index searched is the transaction type's database table name.
     */
    private String getIndexName(String name) throws RestException {
        TransactionType transactionType = getTransactionType(name);
        return transactionType.getDbTableName();
    }

    /**
     * Find the transaction type entity for the specified ID passed along in the
     * search URL
     *
     * @param name
     * @return
     * @throws RestException
     */
    private TransactionType getTransactionType(String name) throws RestException {
        TransactionType transactionType = null;
        // name is looked up by its id string. A failed lookup becomes 400 "name/id is not valid"
        // rather than a null return.
        transactionType = this.getTypeModel().getTransactionTypeModel().getByIDString(name);
        if (transactionType == null) {
            throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 9, "name/id is not valid"));
        }
        return transactionType;
    }
}
