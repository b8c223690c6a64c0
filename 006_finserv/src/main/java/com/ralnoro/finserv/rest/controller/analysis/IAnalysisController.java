/*
 * Declares the REST operations that each analysis controller in this package implements, so a
 * caller can pick an implementation by schema key and call the same method on it. The
 * implementations here register themselves in a shared map under such a key from their
 * constructors. The three methods that take a request body and the servlet response return a
 * single result map; search returns a paged collection and searchHits a raw map. All five share
 * the query string, comma-separated field list, transaction name, schema, scope, a risk flag, a
 * page limit defaulting to 99 and an optional time offset and period, and only the risk operation
 * defaults its risk flag to true.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * This interface is used by controllers that want to implement search and facet requests
 *
 */
public interface IAnalysisController
{
    /**
     * Fraud figures: in the native implementation the name is mandatory, the fraud indicator
     * clause is joined to the query with AND, and the work is handed to facets, so the result has
     * the same shape as a facets result. The risk flag defaults to false here, and tsoffset is a
     * nullable Long, so an absent offset reaches the implementation as null rather than zero.
     */
    ResponseEntity<Map<String, ?>> fraud(HttpServletRequest request, HttpServletResponse response,
                                         @RequestParam(value = "q", required = false) String queryStr,
                                         @RequestParam(value = "fields", required = false) String fields,
                                         @RequestParam(value = "name", required = false) String name,
                                         @RequestParam(value = "schema", required = false) String schema,
                                         @RequestParam(value = "scope", required = false) String scopeName,
                                         @RequestParam(value = "risk", required = false, defaultValue = "false")boolean risk,
                                         @RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
                                         @RequestParam(value = "tsoffset", required = false) Long tsOffset,
                                         @RequestParam(value = "tsperiod", required = false) String tsPeriod,
                                         @RequestBody SearchPayloadDTO body) throws RestException;
    
    /**
     * Same parameters as fraud and facets; the only difference in the declaration is that an
     * omitted risk parameter binds to true, so a caller who wants risk-scored results need not
     * send it. The native implementation passes everything straight to facets.
     */
    ResponseEntity<Map<String, ?>> risk(HttpServletRequest request, HttpServletResponse response,
                                        @RequestParam(value = "q", required = false) String queryStr,
                                        @RequestParam(value = "fields", required = false) String fields,
                                        @RequestParam(value = "name", required = false) String name,
                                        @RequestParam(value = "schema", required = false) String schema,
                                        @RequestParam(value = "scope", required = false) String scopeName,
                                        @RequestParam(value = "risk", required = false, defaultValue = "true") boolean risk,
                                        @RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
                                        @RequestParam(value = "tsoffset", required = false) Long tsOffset,
                                        @RequestParam(value = "tsperiod", required = false) String tsPeriod,
                                        @RequestBody SearchPayloadDTO body) throws RestException;
    
    /**
     * Aggregation request: the body carries the aggregations to compute, and the native
     * implementation replaces a null body with an empty payload. That implementation takes the
     * scope value as a numeric scope id, looks up the organisation node and sends the node's key
     * instead.
     */
    ResponseEntity<Map<String, ?>> facets(HttpServletRequest request, HttpServletResponse response, 
                                          @RequestParam(value = "q", required = false) String queryStr,
                                          @RequestParam(value = "fields", required = false) String fields,
                                          @RequestParam(value = "name", required = false) String name,
                                          @RequestParam(value = "schema", required = false) String schema,
                                          @RequestParam(value = "scope", required = false) String scopeName,
                                          @RequestParam(value = "risk", required = false, defaultValue = "false")boolean risk,
                                          @RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
                                          @RequestParam(value = "tsoffset", required = false) Long tsOffset,
                                          @RequestParam(value = "tsperiod", required = false) String tsPeriod,
                                          @RequestBody SearchPayloadDTO body) throws RestException;

    /**
     * Paged search: unlike the three methods above, it takes no body or servlet response but adds
     * a filter expression and a start offset. Start is a long and limit an int; the native
     * implementation adds the two to size the query, so start 20 with limit 10 fetches up to the
     * first 30 hits and returns at most hits 21 to 30.
     */
    ResponseEntity<ResourceCollection<Map<String, ?>>> search(HttpServletRequest request,
                                                              @RequestParam(value = "q", required = false) String queryStr,
                                                              @RequestParam(value = "filter", required = false) String filter,
                                                              @RequestParam(value = "fields", required = false) String fields,
                                                              @RequestParam(value = "name", required = false) String name,
                                                              @RequestParam(value = "schema", required = false) String schema,
                                                              @RequestParam(value = "scope", required = false) String scopeName,
                                                              @RequestParam(value = "risk", required = false, defaultValue = "false")boolean risk,
                                                              @RequestParam(value = "start", required = false, defaultValue = "0") long start,
                                                              @RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
                                                              @RequestParam(value = "tsoffset", required = false) Long tsOffset,
                                                              @RequestParam(value = "tsperiod", required = false) String tsPeriod) throws RestException;  

    /**
     * Returns the raw hit map of a search rather than a collection. It takes no fields parameter,
     * and start defaults to 0.
     */
    ResponseEntity<Map<String, ?>> searchHits(HttpServletRequest request,
                                              @RequestParam(value = "q", required = false) String queryStr,
                                              @RequestParam(value = "filter", required = false) String filter,
                                              @RequestParam(value = "name", required = false) String name,
                                              @RequestParam(value = "schema", required = false) String schema,
                                              @RequestParam(value = "scope", required = false) String scopeName,
                                              @RequestParam(value = "risk", required = false, defaultValue = "false")boolean risk,
                                              @RequestParam(value = "start", required = false, defaultValue = "0") long start,
                                              @RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
                                              @RequestParam(value = "tsoffset", required = false) Long tsOffset,
                                              @RequestParam(value = "tsperiod", required = false) String tsPeriod) throws RestException;  
}
