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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Rule controller - wraps a Rule based query as a type controller to be used in
 * a delegator pattern
 *
 */
public class RuleMetricsController extends RestController implements IAnalysisController {

    private static final String NOT_SUPPORTED_YET = "Not supported yet";
    /**
     * Used both as the delegator key and as the schema argument of search, whatever schema the
     * caller passes.
     */
    private static final String FMCORE_RULES = "fmcore.rules";

    /**
     * Public constructor
     */
    public RuleMetricsController() {

    }

    /**
     * Register this controller with the delegator class, for the type of rule
     * models that it is built to handle
     *
     * @param delegator
     */
    public RuleMetricsController(Map<String, IAnalysisController> delegator) {
        // Registered under the rules key. A controller put under the same key afterwards replaces
        // this one.
        delegator.put(FMCORE_RULES, this);
    }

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
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }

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
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }

    /**
     * Get a statistics for facets for rules
     *
     * @param request
     * @param response
     * @param queryStr
     * @param fields
     * @param name
     * @param schema
     * @param scopeId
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
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }

    /**
     * Get a list of rules and associated rule metadata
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

        // Always holds exactly one element: the whole result map, not one entry per rule.
        List<Map<String, ?>> ret = new ArrayList<Map<String, ?>>();
        Map<String, ?> result = null;

        // drop times consistently
        DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
        DateTime startDt = DateTimeUtils.getStartDt(endDt, tsPeriod);

        // Build request object
        TASSearchRequest.Builder reqBuilder = new TASSearchRequest.Builder()
                .setQueryString(queryStr)
                .setTimeOffset(endDt)
                .setTimePeriod(tsPeriod)
                .setName(name)
                .setCSVFields(fields)
                .setPageSize(limit)
                .setSchema(schema);
        // The time window is sent as the end time plus the period string as given. Name and schema
        // are passed through without validation or defaulting.
        TASSearchRequest req = reqBuilder.build();

        // Submit request
        TASSearchResponse resp = getAnalysisSearchService().search(RuleMetricsController.FMCORE_RULES, req);
        // Only a null response is replaced by an empty map. A non-null response with a null result
        // adds a null element.
        result = resp == null ? new HashMap<String, String>() : (Map<String, ?>) resp.getResult();
        ret.add(result);

        // return list
        ResourceCollection<Map<String, ?>> rc = new ResourceCollection<Map<String, ?>>(
                ret,
                start,
                ret.size(),
                (long) ret.size(),
                null,
                "application/vnd.sas.finance.rule.statistics+json;charset=utf-8",
                "rules"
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
        throw new UnsupportedOperationException(NOT_SUPPORTED_YET);
    }

}
