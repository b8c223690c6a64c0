/*
 * Serves rule statistics. Only search is implemented: it sends a time-windowed query to the
 * analysis search service under the fixed key fmcore.rules, which is also the key the delegating
 * constructor registers this controller under. The end of the window comes from the optional time
 * offset, the period is passed on as given, and the single result map is wrapped as a one-item
 * collection. The other four operations throw UnsupportedOperationException, which is unchecked
 * and so is not turned into a RestException error body by these methods.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;
import com.ralnoro.finserv.rest.controller.RestController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * This class implements the AnalysisSearchService REST services
 *
 */
public class RuleMetricsController extends RestController implements IAnalysisController
{
    /**
     * Message of the exception thrown by each operation other than search.
     */
    private static final String NOT_SUPPORTED_YET = "Not supported yet";

    /**
     * Serves both as the registration key and as the service key in search, so the schema
     * parameter never changes which store is queried.
     */
    private static final String FMCORE_RULES = "fmcore.rules";

    public RuleMetricsController()
    {
    }

    /**
     * Constructor
     *
     * @param delegator map this controller registers itself in under its schema key
     */
    public RuleMetricsController(Map<String, IAnalysisController> delegator)
    {
        // Registers under FMCORE_RULES, replacing any controller already stored under that key.
        delegator.put(FMCORE_RULES, this);
    }

    @Override
    public ResponseEntity<Map<String, ?>> fraud(HttpServletRequest request, HttpServletResponse response,
                                               String queryStr, String fields, String name, String schema, 
                                               String scopeName, boolean risk, int limit,
                                               Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException
    {        
        // Thrown instead of an error entity, so callers get an unchecked exception rather than a
        // RestException.
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }
    
    @Override
    public ResponseEntity<Map<String, ?>> risk(HttpServletRequest request, HttpServletResponse response,
                                               String queryStr, String fields, String name, String schema,
                                               String scopeName, boolean risk, int limit,
                                               Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException
    { 
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }
    
    @Override
    public ResponseEntity<Map<String, ?>> facets(HttpServletRequest request, HttpServletResponse response, 
                                                         String queryStr, String fields, String name, String schema, String scopeId,
                                                         boolean risk, int limit, 
                                                         Long tsOffset, String tsPeriod, SearchPayloadDTO body) throws RestException
    {
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }

    @Override
    public ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request,
                                                                     String queryStr, String filter, 
                                                                     String fields, String name, String schema, String scopeName,
                                                                     boolean risk, long start, int limit,                                                             
                                                                     Long tsOffset, String tsPeriod) throws RestException
    {        
    	// Holds exactly one element once search completes.
    	List<Map<String, ?>> ret = new ArrayList<>();               
		Map<String, ?> result = null;
               
    	// tsOffset may be null; DateTimeUtils derives the end of the time window from it, and that
    	// end is set on the request as the time offset.
    	DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
    	DateTimeUtils.getStartDt(endDt, tsPeriod);
        
        // Unlike the native controller, this passes the name through as given instead of resolving
        // it to a table name, and it leaves scope, risk, filter and start out of the request.
        TASSearchRequest.Builder reqBuilder = new TASSearchRequest.Builder().setQueryString(queryStr)                                    
            															    .setTimeOffset(endDt)
            															    .setTimePeriod(tsPeriod)
                                                                            .setName(name)                                                
                                                                            .setCSVFields(fields)
                                                                            .setPageSize(limit)
                                                                            .setSchema(schema);	                                                                   	    
        TASSearchRequest req = reqBuilder.build();	    
        // The service key is the constant FMCORE_RULES, not the schema argument, which travels
        // only inside the request.
        TASSearchResponse resp = getAnalysisSearchService().search(FMCORE_RULES, req);   
              
        // A null response gives an empty map, so the collection still holds one item.
        result = resp == null ? new HashMap<String, Object>() : (HashMap<String, Object>) resp.getResult();
        // The whole result map is a single item, so the collection size is 1 whatever the result
        // contains.
        ret.add(result);
	        
        // Start is echoed back although the query never used it; count and total are both 1.
        ResourceCollection<Map<String, ?>> rc 
          = new ResourceCollection<>(ret, start, ret.size(), (long)ret.size(),
                  null, 
                  "application/vnd.sas.finance.rule.statistics+json;charset=utf-8", 
                  "rules");
          
        return new ResponseEntity<>(rc, HttpStatus.OK);        
    }
    
    @Override
    public ResponseEntity<Map<String, ?>> searchHits(HttpServletRequest request,
                                                     String queryStr, String filter, 
                                                     String name, String schema, String scopeName,
                                                     boolean risk, long start, int limit,                                                             
                                                     Long tsOffset, String tsPeriod) throws RestException
    {                                
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }
}
