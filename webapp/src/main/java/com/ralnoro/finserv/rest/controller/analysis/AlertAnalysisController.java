/*
 * Receives alert analysis requests under /alerts and hands each one to a delegate
 * IAnalysisController. The delegate is picked from a map keyed by schema, or by schema plus name.
 * The constructor passes that map to two sub-controllers, and the private lookup reads it on every
 * request, so the map is filled once and only read afterwards. Each handler first checks a
 * non-empty name against a word-character pattern (fraud instead insists on a name), then resolves
 * the delegate, then forwards every parameter unchanged, so all query building and result shaping
 * happen in the delegate. A failed lookup surfaces as a 400 RestException.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.rest.controller.RestController;
import com.ralnoro.finserv.rest.utils.RestUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The Alert Transactions Controller which delegates select calls to the proper
 * controller based on the alert's schema or name.
 */
@Controller
@RequestMapping(value = "/alerts")
public class AlertAnalysisController extends RestController  implements IAnalysisController {
    private static final Logger LOGGER = LogManager.getLogger(AlertAnalysisController.class);
    /**
     * Regex handed to RestUtils.validatePattern for the name parameter; \w+ stands for one or more
     * letters, digits or underscores.
     */
    private static final String NAME_PATTERN = "\\w+";
    /**
     * Delegates keyed either by a bare schema or by "schema.name". The capacity of 3 is only an
     * initial size, and the map grows if more keys are put. It is written only while the
     * constructor runs and is read by getAnalysisController afterwards.
     */
    private final Map<String, IAnalysisController> delegator = new HashMap<>(3);
    
    /**
     * Each sub-controller receives the shared map, and the lookup can only find delegates whose
     * keys end up in it here, so a new delegate must be built in this constructor too. A second
     * put under a key already present replaces the first entry, which the logged size would then
     * show as a lower count.
     */
    public AlertAnalysisController() {
        // the sub-controllers register themselves in the delegator map
        new SASAlertTransactionsController(delegator);
        new SASAlertEstTransactionsController(delegator);
        LOGGER.debug("Initialized sub-controllers: " + delegator.size());
    }

    /**
     * Resolves the delegate in two steps: the schema alone, then the schema joined to the name by
     * a dot. Example: schema=null and name="card" tries "TASDB_0" and then "TASDB_0.card"; if
     * neither key is present, the request fails with 400 and error code 16.
     */
    private IAnalysisController getAnalysisController(String schema, String name) throws RestException {
        IAnalysisController delegate = null;
        // A missing schema falls back to "TASDB_0" for the lookup only; callers still forward
        // their own unchanged, possibly null, schema to the delegate.
        schema = (null == schema) ? "TASDB_0" : schema;
        
        // A delegate registered under the bare schema wins over any schema.name entry, so the name
        // only matters when the schema on its own is not a key.
        delegate = delegator.get(schema);
        if ( (null == delegate)) {
            // String concatenation turns a null name into the text "null", so with no name this
            // looks up a key such as "TASDB_0.null" rather than failing at this step.
            delegate = delegator.get(schema + '.' + name);
            if (null == delegate) {
                throw new RestException(new com.ralnoro.commons.rest.util.Error(
                    HttpStatus.BAD_REQUEST.value(),
                    16,
                    "invalid schema"));
            }
        }
        return delegate;
    }
    
    /**
     * Validates the name, resolves the delegate and returns its hit result as is; start and limit
     * keep their defaults of 0 and 99 when the caller leaves them out.
     */
    @Override
    public ResponseEntity<Map<String, ?>> searchHits(
            final HttpServletRequest request, 
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "filter", required = false) String filter,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "scope", required = false) String scopeName,
            @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
            @RequestParam(value = "start", required = false, defaultValue = "0") long start,
            @RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
            @RequestParam(value = "tsoffset", required = false) final Long tsOffset,
            @RequestParam(value = "tsperiod", required = false) final String tsPeriod) throws RestException {
        
        // A null or empty name skips the pattern check, so it reaches the lookup and can still
        // resolve by schema alone. The check runs before the lookup, so a malformed name fails
        // validation instead of producing the invalid-schema error.
        if ( (null != name) && (!name.isEmpty())) {
            RestUtils.validatePattern("name", name, NAME_PATTERN);
        }
        IAnalysisController delegate = getAnalysisController(schema, name);
        return delegate.searchHits(request, queryStr, filter, name, schema,
                    scopeName, risk, start, limit, tsOffset, tsPeriod);
    }
    
    /**
     * Spring only routes to this handler when a fields parameter is present, even though the
     * parameter itself is declared optional; a request without it does not match this mapping.
     */
    @RequestMapping(value = "/search", method = {RequestMethod.GET, RequestMethod.POST},
                    headers = {"Accept=application/json"},
                    params = {"fields"},
                    produces = {"application/json;charset=utf-8",
                        "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})
    @Override
    public ResponseEntity<ResourceCollection<Map<String, ?>>> search(
            final HttpServletRequest request, 
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "filter", required = false) String filter,
            @RequestParam(value = "fields", required = false) final String fields,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "scope", required = false) String scopeName,
            @RequestParam(value = "risk", required=false, defaultValue="false") boolean risk,
            @RequestParam(value = "start", required=false, defaultValue="0") long start,
            @RequestParam(value = "limit", required=false, defaultValue="99") int limit,
            @RequestParam(value = "tsoffset", required=false) final Long tsOffset,
            @RequestParam(value = "tsperiod", required=false) final String tsPeriod 
            ) throws RestException {
        
        if ( (null != name) && (!name.isEmpty())) {
            RestUtils.validatePattern("name", name, NAME_PATTERN);
        }
        IAnalysisController delegate = getAnalysisController(schema, name);
        return delegate.search(request, queryStr, filter, fields, name, schema,
                    scopeName, risk, start, limit, tsOffset, tsPeriod);
    }

    /**
     * Both GET and POST map here. The JSON body is optional and arrives as null when absent, and
     * it is passed to the delegate together with the servlet response.
     */
    @RequestMapping(value = "/facets", method = {RequestMethod.GET, RequestMethod.POST},
                    headers = {"Accept=application/json"},
                    produces = {"application/json;charset=utf-8",
                        "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})
    @Override
    public ResponseEntity<Map<String, ?>> facets(
            final HttpServletRequest request, 
            final HttpServletResponse response,
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "fields", required = false) final String fields,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "scope", required = false) String scopeId,
            @RequestParam(value = "risk", required=false, defaultValue="false") boolean risk,
            @RequestParam(value = "limit", required=false, defaultValue="99") int limit,
            @RequestParam(value = "tsoffset", required=false) final Long tsOffset,
            @RequestParam(value = "tsperiod", required=false) final String tsPeriod,
            @RequestBody(required = false) final SearchPayloadDTO body
            ) throws RestException {

        if ( (null != name) && (!name.isEmpty())) {
            RestUtils.validatePattern("name", name, NAME_PATTERN);
        }
        IAnalysisController delegate = getAnalysisController(schema, name);
        return delegate.facets(request, response, queryStr, fields, name,
                schema, scopeId, risk, limit, tsOffset, tsPeriod, body);
    }
    
    /**
     * get the fraud statistics
     * @return a fraud function dataset
     */
    @RequestMapping(value = "/fraud", method = {RequestMethod.GET, RequestMethod.POST},
                headers = {"Accept=application/json"},
                produces = {  "application/json;charset=utf-8",
                        "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})
    @Override
    public ResponseEntity<Map<String, ?>> fraud(
            final HttpServletRequest request,
            final HttpServletResponse response,
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "fields", required = false) final String fields,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "scope", required = false) String scopeName,
            @RequestParam(value = "risk", required=false, defaultValue="false") boolean risk,
            @RequestParam(value = "limit", required=false, defaultValue="99") int limit,
            @RequestParam(value = "tsoffset", required=false) final Long tsOffset,
            @RequestParam(value = "tsperiod", required=false) final String tsPeriod,
            @RequestBody(required = false) final SearchPayloadDTO body
            ) throws RestException {
        
        // Name is required here. Without it the request fails with 400 and error code 9.
        if ( (null != name) && (!name.isEmpty())) {
            IAnalysisController delegate = getAnalysisController(schema, name);
            return delegate.fraud(request, response, queryStr, fields, name,
                    schema, scopeName, risk, limit, tsOffset, tsPeriod, body);
        }
        throw new RestException(new com.ralnoro.commons.rest.util.Error(
                    HttpStatus.BAD_REQUEST.value(),
                    9,
                    "name is required"));
    }
    
    /**
     * get the risk statistics
     * @return a risk function dataset
     */
    @RequestMapping(value = "/risk", method = {RequestMethod.POST, RequestMethod.GET},
                headers = {"Accept=application/json"},
                produces = {  "application/json",
                            "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})
    @Override
    public ResponseEntity<Map<String, ?>> risk(
            final HttpServletRequest request,
            final HttpServletResponse response, 
            @RequestParam(value = "q", required = false) String queryStr,
            @RequestParam(value = "fields", required = false) final String fields,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "scope", required = false) String scopeName,
            @RequestParam(value = "risk", required=false, defaultValue="true") boolean risk,
            @RequestParam(value = "limit", required=false, defaultValue="99") int limit,
            @RequestParam(value = "tsoffset", required=false) final Long tsOffset,
            @RequestParam(value = "tsperiod", required=false) final String tsPeriod,
            @RequestBody(required = false) final SearchPayloadDTO body
            ) throws RestException {

        // Unlike the other handlers, risk defaults to true here, so the delegate receives true
        // unless the caller sends risk=false. The name check and lookup are the same as elsewhere.
        if ( (null != name) && (!name.isEmpty())) {
            RestUtils.validatePattern("name", name, NAME_PATTERN);
        }
        IAnalysisController delegate = getAnalysisController(schema, name);
        return delegate.risk(request, response, queryStr, fields, name, schema,
                scopeName, risk, limit, tsOffset, tsPeriod, body);
    }
}
