/*
 * Serves the analysis operations against the native transaction store and registers itself under
 * the key TASDB_0, which is also the schema used whenever a request gives none. Each public
 * operation first requires a non-empty transaction name and otherwise fails with a 400 error, code
 * 9. The name is then resolved through the type model to a transaction type, whose database table
 * name becomes the index name of the search request. Fraud and risk funnel into facets, which asks
 * the analysis search service for aggregations; search runs a search, turns the hits into
 * transaction keys and loads the transactions themselves; searchHits returns the search service's
 * raw result map.
 */
package com.ralnoro.finserv.rest.controller.analysis;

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
 * This class implements the AnalysisSearchService REST services
 *
 */
public class NativeTransactionsController extends RestController implements IAnalysisController
{
    /**
     * Both the registration key used by the delegating constructor and the schema that facets,
     * search and searchHits fall back to when the schema parameter is null.
     */
    public static final String NATIVE = "TASDB_0";

    public NativeTransactionsController()
    {
    }

    /**
     * Constructor
     *
     * @param delegator map this controller registers itself in under its schema key
     */
    public NativeTransactionsController(Map<String, IAnalysisController> delegator)
    {
        // Registers this instance under NATIVE; as with any Map.put, an entry already stored under
        // that key is replaced.
        delegator.put(NATIVE, this);
    }

    @Override
    public ResponseEntity<Map<String, ?>> fraud(HttpServletRequest request, HttpServletResponse response,
                                               String queryStr, String fields, String name, String schema, 
                                               String scopeName, boolean risk, int limit,
                                               Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException
    { 
        
        // The name check is made here, before the query is altered, even though facets repeats it,
        // so a missing name fails with the same error either way.
        if (name != null && !name.isEmpty())
        {
            if (queryStr != null && !queryStr.trim().isEmpty())
            {
                // For a query "amount>100" the result is "amount>100 AND " followed by the fraud
                // indicator clause, so the caller's query is kept and narrowed.
                queryStr = queryStr + " AND " + Queries.FRAUD_INDICATOR;
            }
            else
            {
                // A null, empty or whitespace-only query is replaced outright, because joining it
                // with AND would leave a dangling operator.
                queryStr = Queries.FRAUD_INDICATOR;
            }
        }
        else
        {
            throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 9, "name is required"));
        }
        
        // The caller's risk flag is passed on unchanged, so fraud differs from facets only in the
        // added query clause.
        return facets(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod, body);
    }
    
    @Override
    public ResponseEntity<Map<String, ?>> risk(HttpServletRequest request, HttpServletResponse response,
                                               String queryStr, String fields, String name, String schema,
                                               String scopeName, boolean risk, int limit,
                                               Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException
    { 
        // Behaves exactly like facets; only the interface's default of true for the risk parameter
        // sets it apart.
        return facets(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod, body);
    }
    
    @Override
    public ResponseEntity<Map<String, ?>> facets(HttpServletRequest request, HttpServletResponse response, 
                                                         String queryStr, String fields, String name, String schema, String scopeId,
                                                         boolean risk, int limit, 
                                                         Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException
    {
        // Stays null until the aggregation returns; a null result becomes an empty map further
        // down.
        Map<String, String> value = null;

        if (name != null && !name.isEmpty())
        {
            // The schema is both set on the request and used as the service key in aggregate, so
            // this default decides which backing store is asked.
            if (schema == null)
                schema = NATIVE;                                                          

            // An empty payload stands in for a missing body so that the getAggregations call below
            // does not dereference null.
            if (body == null)
                body = new SearchPayloadDTO();

            // The parsed value is not kept; the call only checks that name is numeric before any
            // work is done.
            RestUtils.getValidatedField("name", name, Integer.class);            
            try
            {
                String scopeKey = null;
                // Scope arrives as a numeric id; it is parsed and mapped to the multi-org node's
                // trimmed key. When no node is found the key stays null and the request goes out
                // without a scope.
                if (scopeId != null)
                {
                    Integer scopeIdParam = RestUtils.getValidatedField("scope", scopeId, Integer.class);
                    MultiOrgNode multiOrgNode = super.getMultiOrgService().getMultiOrgNode(scopeIdParam);
                    if (multiOrgNode != null)
                        scopeKey = multiOrgNode.getKey().trim();
                }

                // The limit becomes the page size, and the name set on the request is the resolved
                // type's table name, not the raw id.
                TASSearchRequest tasRequest = new TASSearchRequest.Builder()
                                                                   .setName(getIndexName(name))
                                                                   .setSchema(schema)
                                                                   .setQueryString(queryStr)
                                                                   .setAggregations(body.getAggregations())
                                                                   .setCSVFields(fields)
                                                                   .setRisk(risk)
                                                                   .setScope(scopeKey)
                                                                   .setPageSize(limit)
                                                                   .build();
                
                TASSearchResponse tasResponse = getAnalysisSearchService().aggregate(schema, tasRequest);
                // The result is cast without a check and returned to the client as it is.
                value = (Map<String, String>)tasResponse.getResult();

            }
            catch (ServiceException e) 
            {
                // Service failures map to 400 with code 3 and the service's message, while missing
                // and unknown names use code 9.
                com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 3, e.getMessage());
                throw new RestException(err);
            }
            // An empty map makes the response body an empty object rather than null.
            if (value == null)
                value = new HashMap<>();
        }
        else
        {
            throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 9, "name is required"));
        }
        
        return new ResponseEntity<>(value, HttpStatus.OK);
    }
    
    @Override
    public ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request,
                                                                     String queryStr, String filter, 
                                                                     String fields, String name, String schema, String scopeName,
                                                                     boolean risk, long start, int limit,                                                             
                                                                     Long tsOffset, String tsPeriod) throws RestException
    {        
        List<Map<String, ?>> ret = new ArrayList<>();
        // Fixed at true, so getAll also loads user variables and each row is built from
        // getAllFields over the requested field list.
        boolean includeUserVariables = true;

        if (name != null && !name.isEmpty())
        {
            if (schema == null)
                schema = NATIVE;        

            // The transaction model taken from here loads the full records for the keys the search
            // finds.
            TypeModel typeModel = ApplicationInitializer.instance().initWeb().getTypeModel();		
            // Throws a 400 with code 9 when the name matches no transaction type; getIndexName
            // resolves the name again below.
            TransactionType ttype = getTransactionType(name);
            TransactionModel txModel = typeModel.getTransactionModel();
            
            // Risk is forced to false and the scope goes through as given, without the node lookup
            // that facets does. The page size is start plus limit because paging is applied
            // afterwards by dropping the first start keys.
            TASSearchRequest tasRequest = new TASSearchRequest.Builder()
                                                               .setName(getIndexName(name))
                                                               .setSchema(schema)
                                                               .setQueryString(queryStr)
                                                               .setCSVFields(fields)
                                                               .setRisk(false)
                                                               .setScope(scopeName)
                                                               .setPageSize((int) (start + limit))
                                                               .build();

            TASSearchResponse response = getAnalysisSearchService().search(schema, tasRequest);
            Map<String, ?> value = (Map<String, ?>)response.getResult();
                              
            // A null or empty result leaves ret empty, so the caller gets an empty collection with
            // status 200.
            if (value != null && !value.isEmpty())
            {                
                SearchResponse resp = new SearchResponse(value);                        
                // Reads keys for at most start plus limit hits, restricted to the transaction
                // type's table.
                List<TransactionUniqueKey> uniqueKeys = resp.getTransactionUniqueKeys((int) (start + limit), ttype.getDbTableName());
                // Drops the first start keys to form the page. Math.min keeps the lower bound in
                // range, so with 25 keys and start 30 this is subList(25, 25), an empty page.
                uniqueKeys = uniqueKeys.subList((int) Math.min(start, uniqueKeys.size()), uniqueKeys.size());
                                                
                if (!uniqueKeys.isEmpty())
                {
                    String[] fieldArr = StringUtils.split(fields, ',');
                    // Commons Lang split returns null for a null field string, so an empty list is
                    // used in that case.
                    List<String> fieldList = Arrays.asList(fieldArr == null ? new String[0] : fieldArr);

                    // The keys are already trimmed to the page, and limit also caps the number of
                    // transactions loaded.
                    List<Transaction> txns = txModel.getAll(fieldList,
                                                            uniqueKeys,
                                                            limit,
                                                            includeUserVariables,                                                
                                                            new TransactionType[]{ttype});
                    for (Transaction txn : txns)
                    {
                        Map<String, Object> fieldMap = includeUserVariables ? txn.getAllFields(fieldList) : txn.getAllFixedFields();
                        // A transaction that yields no field map is skipped, so the page can be
                        // shorter than the key list.
                        if (fieldMap != null)
                        	ret.add(fieldMap);
                    }
                }
            }
        }
        else
        {
            throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 9, "name is required"));
        }
	        
        // Start is reported as given, and the page size is used for both count and total, so the
        // total says nothing about hits beyond this page.
        ResourceCollection<Map<String, ?>> rc 
          = new ResourceCollection<>(ret, start, ret.size(), (long)ret.size(),
                  null, 
                  "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8", 
                  "transactions");
          
        return new ResponseEntity<>(rc, HttpStatus.OK);
    }
    
    @Override
    public ResponseEntity<Map<String, ?>> searchHits(HttpServletRequest request,
                                                     String queryStr, String filter, 
                                                     String name, String schema, String scopeName,
                                                     boolean risk, long start, int limit,                                                             
                                                     Long tsOffset, String tsPeriod) throws RestException
    {                
        if (name != null && !name.isEmpty())
        {
            if (schema == null)
                schema = NATIVE;        
        
            Map<String, ?> value = null;

            // No page size is set and neither start nor limit is applied; fields are null and risk
            // is false whatever the parameters say.
            TASSearchRequest tasRequest = new TASSearchRequest.Builder()
                                                               .setName(getIndexName(name))
                                                               .setSchema(schema)
                                                               .setQueryString(queryStr)
                                                               .setCSVFields(null)
                                                               .setRisk(false)
                                                               .setScope(scopeName)
                                                               .build();

            TASSearchResponse tasResponse = getAnalysisSearchService().search(schema, tasRequest);
            value = (Map<String, ?>)tasResponse.getResult();

            // As in facets, a null result becomes an empty object in the response.
            if (value == null)
                value = new HashMap<>();

            return new ResponseEntity<>(value, HttpStatus.OK);
        }
        else
        {
            throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 9, "name is required"));
        }        
    }

    /**
     * The transaction type's database table name is what every search request here uses as its
     * index name.
     */
    private String getIndexName(String name) throws RestException
    {
        TransactionType transactionType = getTransactionType(name);
        return transactionType.getDbTableName();
    }

    private TransactionType getTransactionType(String name) throws RestException 
    {
        TransactionType transactionType = null;
        // Looks the name up as an id string in the transaction type model of the inherited type
        // model; the cast assumes that model holds TransactionType entries.
        transactionType = (TransactionType) getTypeModel().getTransactionTypeModel().getByIDString(name);

        // An unknown name gives a 400 error with code 9, the same code as a missing name but with
        // a different message.
        if (transactionType == null)
        {
            throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 9, "name/id is not valid"));
        }

        return transactionType;
    }
}
