package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Interface for analytic type controllers. This will be used in a delegator
 * pattern so that different types of models can be handled the same way based
 * on their model type.
 */
public interface IAnalysisController {

    /**
     * Get fraud degrees for all rules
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
     *                  an "aggs" field that accepts a list of fields to
     *                  facet/group on ie:
     *                  "aggs": [{
     *                  "field": "<field_name_1>"
     *                  },
     *                  {
     *                  "field": "<field_name_2>"
     *                  }
     *                  ]
     * @return
     * @throws RestException
     */
    public ResponseEntity<Map<String, ?>> fraud(
            HttpServletRequest request, HttpServletResponse response,
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "fields", required = false) String fields,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "scope", required = false) String scopeName,
            @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
            @RequestParam(value = "limit", required = false) int limit,
            @RequestParam(value = "tsoffset", required = false) Long tsOffset,
            @RequestParam(value = "tsperiod", required = false) String tsPeriod,
            @RequestBody SearchPayloadDTO facetlist) throws RestException;

    /**
     * Get risk degrees for all rules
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
     *                  an "aggs" field that accepts a list of fields to
     *                  facet/group on ie:
     *                  "aggs": [{
     *                  "field": "<field_name_1>"
     *                  },
     *                  {
     *                  "field": "<field_name_2>"
     *                  }
     *                  ]
     * @return
     * @throws RestException
     */
    public ResponseEntity<Map<String, ?>> risk(
            HttpServletRequest request, HttpServletResponse response,
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "fields", required = false) String fields,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "scope", required = false) String scopeName,
            @RequestParam(value = "risk", required = false, defaultValue = "true") boolean risk,
            @RequestParam(value = "limit", required = false) int limit,
            @RequestParam(value = "tsoffset", required = false) Long tsOffset,
            @RequestParam(value = "tsperiod", required = false) String tsPeriod,
            @RequestBody SearchPayloadDTO facetlist) throws RestException;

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
    public ResponseEntity<Map<String, ?>> facets(
            HttpServletRequest request, HttpServletResponse response,
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "fields", required = false) String fields,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "scope", required = false) String scopeId,
            @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
            @RequestParam(value = "limit", required = false) int limit,
            @RequestParam(value = "tsoffset", required = false) Long tsOffset,
            @RequestParam(value = "tsperiod", required = false) String tsPeriod,
            @RequestBody SearchPayloadDTO facetlist) throws RestException;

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
    public ResponseEntity<ResourceCollection<Map<String, ?>>> search(
            HttpServletRequest request,
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "filter", required = false) String filter,
            @RequestParam(value = "fields", required = false) String fields,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "scope", required = false) String scopeName,
            @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
            @RequestParam(value = "start", required = false, defaultValue = "0") long start,
            @RequestParam(value = "limit", required = false) int limit,
            @RequestParam(value = "tsoffset", required = false) Long tsOffset,
            @RequestParam(value = "tsperiod", required = false) String tsPeriod) throws RestException;

    /**
     * Get a list of transactions IDs with the highest risk.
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
    public ResponseEntity<Map<String, ?>> searchHits(
            HttpServletRequest request,
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "filter", required = false) String filter,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "scope", required = false) String scopeName,
            @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
            @RequestParam(value = "start", required = false, defaultValue = "0") long start,
            @RequestParam(value = "limit", required = false) int limit,
            @RequestParam(value = "tsoffset", required = false) Long tsOffset,
            @RequestParam(value = "tsperiod", required = false) String tsPeriod) throws RestException;
}
