/*
 * Routes the alert-analysis REST endpoints under /alerts to per-store sub-controllers, chosen at
 * request time. Each instance builds two sub-controllers in its instance initializer, and they add
 * themselves to the shared delegator map. Every handler checks the name parameter, looks up a
 * delegate from schema and name, and forwards its arguments to the delegate's method of the same
 * name. The handlers differ only in their mapping, their default for risk, and the check on name.
 */
package com.ralnoro.finserv.rest.controller.analysis;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.rest.controller.RestController;
import com.ralnoro.finserv.rest.utils.RestUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/alerts")
public class AlertAnalysisController extends RestController implements IAnalysisController {

	private final static Logger LOGGER = Logger.getLogger(AlertAnalysisController.class);
    /**
     * Allows one or more word characters: letters, digits or underscore. An optional name must
     * match this before any delegate is looked up.
     */
    private final static String NAME_PATTERN = "\\w+";

	/**
	 * Maps a routing key to the controller that serves it. Keys are either a bare schema or
	 * "schema.name". It is filled only by the sub-controller constructors called in the
	 * initializer below.
	 */
	private final Map<String, IAnalysisController> delegator = new HashMap<>(3);

    {
        // Each sub-controller registers itself in the delegator map.
        new SASAlertTransactionsController(delegator);
        // Runs before any constructor body, so the map is complete by the time a handler can call
        // getAnalysisController.
        new SASAlertEstTransactionsController(delegator);

        // The size counts distinct keys, so two sub-controllers that register under the same key
        // show up here as fewer entries than controllers.
        LOGGER.debug("Initialized sub-controllers: " + delegator.size());
    }


    /**
     * Resolves a delegate in two steps: first by schema alone, then by schema plus "." plus name.
     * It throws a 400 error with code 16 if neither key is present. For example, schema "X" and
     * name "y" tries "X" and then "X.y".
     */
    private IAnalysisController getAnalysisController(String schema, String name) throws RestException {
        IAnalysisController delegate = null;
        // A missing schema falls back to "TASDB_0" before both lookups, so a request without a
        // schema still resolves when that key or "TASDB_0.<name>" is registered.
        schema = schema == null? "TASDB_0": schema;
        delegate = delegator.get(schema);
        if(delegate == null) {
            // Reached only when no delegate is keyed by the bare schema, so a schema-wide entry
            // always wins over a schema-and-name entry.
            delegate = delegator.get(schema + "." + name);
            if(delegate == null) {
                throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 16,"invalid schema"));
            }
        }
        return delegate;
    }

	/**
	 * Uses the same defaults as search: start 0, limit 99, risk false. Tsoffset and tsperiod are
	 * passed on as given, null included.
	 */
	@Override
	public ResponseEntity<Map<String, ?>> searchHits(final HttpServletRequest request,
                                                     @RequestParam(value = "q", required=false) final String queryStr,
                                                     @RequestParam(value = "filter", required=false) final String filter,
                                                     @RequestParam(value = "name", required=false) String name,
                                                     @RequestParam(value = "schema", required=false) String schema,
                                                     @RequestParam(value = "scope", required=false) final String scopeName,
			                                         @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
                                                     @RequestParam(value = "start", required=false, defaultValue="0") final long start,
                                                     @RequestParam(value = "limit", required=false, defaultValue="99") final int limit,
                                                     @RequestParam(value = "tsoffset", required = false) Long tsOffset,
                                                     @RequestParam(value = "tsperiod", required = false) String tsPeriod
    ) throws RestException {

        // A null or empty name skips validation and still takes part in the lookup. Only a
        // non-empty name must match NAME_PATTERN.
        if(name != null && !name.isEmpty()) {
            RestUtils.validatePattern("name", name, NAME_PATTERN);
        }
		IAnalysisController delegate = getAnalysisController(schema, name);
        return delegate.searchHits(request, queryStr, filter, name, schema, scopeName, risk, start, limit, tsOffset, tsPeriod);
	}

    /**
     * The params condition means this handler matches only when a fields parameter is present.
     * Both GET and POST are accepted, and the client must send an Accept header of
     * application/json.
     */
    @Override
	@RequestMapping( value  = "/search"
                   , method = { RequestMethod.GET,  RequestMethod.POST }
                   , headers= "Accept=application/json"
                   , params = "fields"
                   , produces = { "application/json;charset=utf-8", "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"}
	               )
	public ResponseEntity<ResourceCollection<Map<String, ?>>> search(final HttpServletRequest request,
            @RequestParam(value = "q", required=false) final String queryStr,
            @RequestParam(value = "filter", required=false) final String filter,
            @RequestParam(value = "fields"     , required=false ) final String fields,
            @RequestParam(value = "name", required=false) String name,
            @RequestParam(value = "schema", required=false) String schema,
            @RequestParam(value = "scope", required = false) final String scopeName,
            @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
            @RequestParam(value = "start", required=false, defaultValue="0") final long start,
            @RequestParam(value = "limit", required=false, defaultValue="99") final int limit,
            @RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod) throws RestException
    {
        // Same check as in searchHits, so a bad name is rejected before any delegate is chosen.
        if(name != null && !name.isEmpty()) {
            RestUtils.validatePattern("name", name, NAME_PATTERN);
        }
        IAnalysisController delegate = getAnalysisController(schema, name);
        return delegate.search(request, queryStr, filter, fields, name, schema, scopeName, risk, start, limit, tsOffset, tsPeriod);
    }

    /**
     * Takes an optional SearchPayloadDTO body as well as the query parameters. The delegate gets
     * the body unchanged, and null when none is sent. The scope parameter is bound here as
     * scopeId.
     */
    @Override
	@RequestMapping( value  = "/facets"
			       , method = { RequestMethod.GET,  RequestMethod.POST }
                   , headers= "Accept=application/json"
                   , produces = { "application/json;charset=utf-8", "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"}
	               )
	public ResponseEntity<Map<String, ?>> facets(final HttpServletRequest request, final HttpServletResponse response,
			@RequestParam(value = "q", required = false) final String queryStr,
			@RequestParam(value = "fields", required = false) final String fields,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "schema", required=false) String schema,
            @RequestParam(value = "scope",  required=false) final String scopeId,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
            @RequestParam(value = "limit",required=false, defaultValue="99" ) final int limit,
            @RequestParam(value = "tsoffset",    required=false) Long tsOffset,
			@RequestParam(value = "tsperiod",    required=false) String tsPeriod,
			@RequestBody(required = false) SearchPayloadDTO body) throws RestException {

		 // Same check as the other handlers. The delegate then gets the raw response object, so it
		 // can write to it directly.
		 if(name != null && !name.isEmpty()) {
	            RestUtils.validatePattern("name", name, NAME_PATTERN);
	        }
		 IAnalysisController delegate = getAnalysisController(schema, name);
		return delegate.facets(request, response, queryStr, fields, name, schema, scopeId, risk, limit, tsOffset, tsPeriod, body);
	}

    /**
     * Unlike the other handlers, this one requires a name and does not check it against
     * NAME_PATTERN.
     */
    @Override
	@RequestMapping( value  = "/fraud"
			       , method = { RequestMethod.GET,  RequestMethod.POST }
			       , headers= "Accept=application/json"
			       , produces = { "application/json;charset=utf-8", "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"}
                   )
	public ResponseEntity<Map<String, ?>> fraud(final HttpServletRequest request, final HttpServletResponse response,
			@RequestParam(value = "q", required = false) final String queryStr,
			@RequestParam(value = "fields", required = false) final String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema",required=false) String schema,
            @RequestParam(value = "scope", required=false) final String scopeName,
            @RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
            @RequestParam(value = "limit",required=false, defaultValue="99" ) final int limit,
            @RequestParam(value = "tsoffset",    required=false) Long tsOffset,
			@RequestParam(value = "tsperiod",    required=false) String tsPeriod,
			@RequestBody(required = false) SearchPayloadDTO body) throws RestException {

		// A null or empty name fails with a 400 error, code 9, before the delegate lookup. So
		// "invalid schema" is never reported for a request that has no name.
		if (name == null || name.isEmpty()) {
			throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 9, "name is required"));
		}
		IAnalysisController delegate = getAnalysisController(schema, name);
		return delegate.fraud(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod, body);
	}
	
	/**
	 * Risk defaults to true here, while it defaults to false elsewhere, so a delegate sees
	 * risk=true unless the caller sends risk=false. The first media type listed carries no
	 * charset.
	 */
	@Override
	@RequestMapping(value = "/risk", method = { RequestMethod.POST, RequestMethod.GET }, headers = "Accept=application/json",
	produces= {"application/json", "application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})
	public ResponseEntity<Map<String, ?>> risk(final HttpServletRequest request, final HttpServletResponse response,
			@RequestParam(value = "q", required = false) final String queryStr,
			@RequestParam(value = "fields", required = false) final String fields,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema",required=false) String schema, 
			@RequestParam(value = "scope", required=false) final String scopeName ,
            @RequestParam(value = "risk", required = false, defaultValue = "true") boolean risk,
            @RequestParam(value = "limit",required=false, defaultValue="99" ) final int limit,
            @RequestParam(value = "tsoffset",    required=false) Long tsOffset,
			@RequestParam(value = "tsperiod",    required=false) String tsPeriod,
			@RequestBody(required = false) SearchPayloadDTO body) throws RestException {

        // Same optional check as facets. The body and response are passed through unchanged.
        if(name != null && !name.isEmpty()) {
            RestUtils.validatePattern("name", name, NAME_PATTERN);
        }
        IAnalysisController delegate = getAnalysisController(schema, name);
        return delegate.risk(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod, body);
	 }
}
