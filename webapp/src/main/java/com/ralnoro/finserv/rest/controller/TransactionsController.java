/*
 * Routes transaction analysis requests under /transactions to one of several analysis
 * sub-controllers, and also handles analyst markings and alerted-status lookups itself. The
 * constructor hands one shared map to each sub-controller constructor. The search, searchHits,
 * facets, fraud and risk handlers then validate the optional name, pick a delegate from that map
 * by schema or by schema plus name, and pass their arguments through unchanged. All requests share
 * the same map. The markings and alerted-status endpoints call the transaction and alert services
 * and turn any ServiceException into a RestException with HTTP 500.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionMarkingParams;
import com.ralnoro.finserv.creditfraud.fcm.util.TransactionEntityStatus;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;
import com.ralnoro.finserv.rest.controller.analysis.ESTransactionsController;
import com.ralnoro.finserv.rest.controller.analysis.FGTransactionsController;
import com.ralnoro.finserv.rest.controller.analysis.IAnalysisController;
import com.ralnoro.finserv.rest.controller.analysis.NativeTransactionsController;
import com.ralnoro.finserv.rest.controller.analysis.RuleMetricsController;
import com.ralnoro.finserv.rest.controller.analysis.SASRuleEstTransactionsController;
import com.ralnoro.finserv.rest.controller.analysis.SASRuleTransactionsController;
import com.ralnoro.finserv.rest.utils.RestUtils;
import com.ralnoro.finserv.rest.utils.support.MappingJacksonValue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/** 
 * Controller class for transaction analysis.
 * 
 * This class delegates most of the real work.
 *
 */
@Controller
@RequestMapping(value = "/transactions")
public class TransactionsController extends RestController implements IAnalysisController {
	private final static Logger LOGGER = LogManager.getLogger(TransactionsController.class);
	/**
	 * One or more word characters, meaning letters, digits or underscore. The handlers reject
	 * names with dots, spaces or dashes against this pattern.
	 */
	private final static String NAME_PATTERN = "\\w+";
	
	/**
	 * Delegates are looked up by schema alone or by schema + "." + name. The constructor passes
	 * this map to each sub-controller, and whatever those constructors put in it decides which
	 * schemas can be served.
	 */
	private final Map<String, IAnalysisController> delegator ;
	
	public TransactionsController() {
	    // Initial capacity 7 is only a sizing hint, and the HashMap grows if more entries are
	    // added.
	    delegator = new HashMap<String, IAnalysisController>(7);
	    // The new instances are not stored in any field, so the map is this controller's only link
	    // to them.
	    new ESTransactionsController(delegator);
	    new NativeTransactionsController(delegator);
	    new FGTransactionsController(delegator);
	    new RuleMetricsController(delegator);
	    new SASRuleTransactionsController(delegator);
	    new SASRuleEstTransactionsController(delegator);

	    // Logs the entry count after all six sub-controller constructors have run.
	    LOGGER.debug("Initialized sub-controllers: " + delegator.size());
	}
	

	/**
	 * Looks up the delegate by schema first, then by schema and name.
	 */
	private  IAnalysisController getAnalysisController(String schema, String name)  throws RestException {
	    IAnalysisController delegate = null;
	    // A missing schema falls back to the fixed default key, so requests without a schema
	    // parameter still resolve.
	    schema = (schema==null) ? "TASDB_0" : schema;
            // The schema-only entry wins. A name-specific entry is consulted only when no delegate
            // is keyed by the schema alone.
            delegate = delegator.get(schema);
	    if(delegate == null) {
                // Example: schema A and name rules give the key "A.rules". A null name is
                // concatenated as the text null, giving "A.null", so it matches only if such a key
                // exists.
                delegate = delegator.get(schema+"."+name);
		if(delegate == null) {
                    // When neither key matches, the result is a 400 with error code 16, whether
                    // the schema or the name was the unknown part.
                    throw new RestException(
                        new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 16,  "invalid schema"));
		}
	    }
	    return delegate;
	}
	
	
	/**
	 * GET /search without a fields parameter ends here. Requests that carry fields match the
	 * search mapping below, whose params condition makes it the more specific one.
	 */
	@Override
	@RequestMapping(value = "/search", method = RequestMethod.GET, 
			produces = { "application/json;charset=utf-8",
					"application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})	
	public ResponseEntity<Map<String, ?>> searchHits(
			HttpServletRequest request,
			@RequestParam(value = "q", required=false) String queryStr,
			@RequestParam(value = "filter", required=false) String filter,
		    @RequestParam(value = "name", required=false) String name,
		    @RequestParam(value = "schema", required=false) String schema,
		    @RequestParam(value = "scope", required=false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "start", required = false, defaultValue = "0") long start,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
			@RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod)
			throws RestException {
	    // Validation runs only for a non-empty name. An absent or empty name goes straight to the
	    // lookup, where it can still match a schema-only delegate.
	    if(name != null && !name.isEmpty()){
	    	RestUtils.validatePattern("name", name, NAME_PATTERN);
	    }
	    IAnalysisController delegate = getAnalysisController(schema, name);
	    // Every request parameter is forwarded as received, so defaults such as start 0 and limit
	    // 99 come from the mapping annotations.
	    return delegate.searchHits(request, queryStr, filter, name, schema, scopeName, risk, start, limit, tsOffset, tsPeriod);
	}

	/**
	 * Accepts GET or POST, but only when a fields parameter is present. Unlike facets, it takes no
	 * request body.
	 */
	@Override
	@RequestMapping(value = "/search", method = { RequestMethod.GET, RequestMethod.POST }, headers = { "Accept=application/json" }, 
			params = { "fields" }, produces = { "application/json;charset=utf-8", 
			"application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})	
	public ResponseEntity<ResourceCollection<Map<String, ?>>> search(
			HttpServletRequest request,
			@RequestParam(value = "q", required=false) String queryStr,
			@RequestParam(value = "filter", required=false) String filter,
			@RequestParam(value = "fields", required = false) String fields,
		    @RequestParam(value = "name", required=false) String name,
		    @RequestParam(value = "schema", required=false) String schema,
		    @RequestParam(value = "scope", required=false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "start", required = false, defaultValue = "0") long start,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
			@RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod)
			throws RestException {
	    if(name != null && !name.isEmpty()){
	    	RestUtils.validatePattern("name", name, NAME_PATTERN);
	    }
	    IAnalysisController delegate = getAnalysisController(schema, name);
	    // The delegate receives schema exactly as sent, possibly null, not the default key that
	    // the lookup substituted locally.
	    return delegate.search(request, queryStr, filter, fields, name, schema, scopeName, risk, start, limit, tsOffset, tsPeriod);
    }
	
	/**
	 * Unlike the search mappings, this and the handlers below also receive the response object and
	 * an optional JSON body bound to SearchPayloadDTO, which is null when no body is sent.
	 */
	@Override
	@RequestMapping(value = "/facets", method = { RequestMethod.GET, RequestMethod.POST }, headers = { "Accept=application/json" }, produces = { "application/json;charset=utf-8", 
			"application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})	
	public ResponseEntity<Map<String, ?>> facets(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "q", required=false) String queryStr,
			@RequestParam(value = "fields", required=false) String fields,
		    @RequestParam(value = "name", required=false) String name,
		    @RequestParam(value = "schema", required=false) String schema,
		    @RequestParam(value = "scope", required=false) String scopeId,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
			@RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod,
			@RequestBody(required = false) SearchPayloadDTO body)
			throws RestException {
	    if (name != null && !name.isEmpty()) {
	    	RestUtils.validatePattern("name", name, NAME_PATTERN);
	    }
	    IAnalysisController delegate = getAnalysisController(schema, name);
	    return delegate.facets(request, response, queryStr, fields, name, schema, scopeId, risk, limit, tsOffset, tsPeriod, body);
    }

	/**
	 * The request is served by the delegate's fraud method with the same arguments as /facets,
	 * which adds the fraud indicator to the query. Unlike /facets, a non-empty name is required.
	 */
	@Override
	@RequestMapping(value = "/fraud", method = { RequestMethod.GET, RequestMethod.POST }, headers = { "Accept=application/json" }, produces = { "application/json;charset=utf-8", 
			"application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})	
	public ResponseEntity<Map<String, ?>> fraud(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "q", required=false) String queryStr,
			@RequestParam(value = "fields", required=false) String fields,
		    @RequestParam(value = "name", required=false) String name,
		    @RequestParam(value = "schema", required=false) String schema,
		    @RequestParam(value = "scope", required=false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "false") boolean risk,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
			@RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod,
			@RequestBody(required = false) SearchPayloadDTO body)
			throws RestException {
	    // Validation and lookup both sit inside this branch, so a missing or empty name fails with
	    // 400 code 9 before any schema is checked.
	    if (name != null && !name.isEmpty()) {
			RestUtils.validatePattern("name", name, NAME_PATTERN);
			IAnalysisController delegate = getAnalysisController(schema, name);
			return delegate.fraud(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod, body);
	    } else {
			throw new RestException(
				new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 9,  "name is required"));
	    }
    }	

	/**
	 * Same shape as facets, but risk defaults to true here, so a caller must pass risk=false to
	 * turn it off.
	 */
	@Override
	@RequestMapping(value = "/risk", method = { RequestMethod.POST, RequestMethod.GET }, headers = { "Accept=application/json" }, 
			produces = { "application/json", 
				"application/vnd.sas.finance.transaction.statistics+json;charset=utf-8"})	
	public ResponseEntity<Map<String, ?>> risk(
			HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "q", required=false) String queryStr,
			@RequestParam(value = "fields", required=false) String fields,
		    @RequestParam(value = "name", required=false) String name,
		    @RequestParam(value = "schema", required=false) String schema,
		    @RequestParam(value = "scope", required=false) String scopeName,
			@RequestParam(value = "risk", required = false, defaultValue = "true") boolean risk,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
			@RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod,
			@RequestBody(required = false) SearchPayloadDTO body) 
					throws RestException {
	    if(name != null && !name.isEmpty()) {
	    	RestUtils.validatePattern("name", name, NAME_PATTERN);
	    }
	    IAnalysisController delegate = getAnalysisController(schema, name);
	    return delegate.risk(request, response, queryStr, fields, name, schema, scopeName, risk, limit, tsOffset, tsPeriod, body);
	}
	

	/**
	 * Analysts can label transactions with decisions from their analysis
	 * 
	 * @param markings A list of markings.
	 */
	@RequestMapping(value = "/analystMarkings", 
			method = RequestMethod.PUT, 
			headers = { "Accept=application/json" }, produces = {"application/json;charset=utf-8"})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateAnalystMarkings(
			@RequestBody List<TransactionMarkingParams> markings, HttpServletRequest req)
			throws RestException {
		// The CSRF helper is invoked first, before any marking is read or any service is called.
		new CSRFProtectionAspect().adviseRestMethodHelper(req);
		try {
			// Each marking is completed in place: its table name is derived from its own type, and
			// any username sent by the client is replaced with the logged-in user. An empty list
			// skips the loop and is still passed to the service.
			for (TransactionMarkingParams marking : markings) {
				marking.setTranTableName(super.getTransactionService().getTransactionTableName(marking.getType()));
				marking.setUsername(super.getAuthorizationManager().getUsername());
			}
			// All markings go to the service in one call after the loop, so a ServiceException
			// while filling any marking stops the whole save.
			super.getTransactionService().saveAnalystMarkings(markings);
		} catch (ServiceException e) {
			// Errors use code 1 with the message localized to the request locale. On success the
			// response is 204 with no body.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
					1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}
	}

	/**
	 * Get Alerted status on tranaction
	 * @param transactionStorageType  The storage typeof the transaction id to get the status fo
	 * @param transactionId is transction Id
	 * @param alertTypeId is the alert Id
	 * @param fields is to filter the alert properties
	 * @return List of Alerted states per alertId and transactionId
	 */
	@RequestMapping(value = "/alertedStatus", 
			method = RequestMethod.GET, 
			headers = { "Accept=application/json" }, 
			produces = { "application/vnd.sas.collection+json;charset=utf-8",
					"application/json;charset=utf-8"})
	public ResponseEntity<ResourceCollection<MappingJacksonValue<TransactionEntityStatus>>> getAlertedStatus(
			@RequestParam(value = "transactionStorageType", required = true) String transactionStorageType,
			@RequestParam(value = "transactionId", required = true) Long transactionId,
			@RequestParam(value = "alertTypeId", required = false) String alertTypeId,
			@RequestParam(value = "fields", required = false) String fields,
			HttpServletRequest req) throws RestException {

		// Spring's helper returns an empty array for a null or empty fields value, and
		// MappingJacksonValue receives that array as the field list.
		String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
		ResourceCollection<MappingJacksonValue<TransactionEntityStatus>> rc = null;
		List<TransactionEntityStatus> retObjs = new ArrayList<TransactionEntityStatus>();
		try {
			// The storage type is upper-cased before the service call, so lower- and mixed-case
			// values select the same storage type.
			List<TransactionEntityStatus> transactionEntities = getAlertService().getEntityAlertedStatusOnTransaction(transactionId, transactionStorageType.toUpperCase());
			// With alertTypeId set, at most one status is kept: the first whose entity type
			// matches it ignoring case. Without it, every status from the service is kept.
			if (alertTypeId != null) {

				for (TransactionEntityStatus entityStatus : transactionEntities) {
					if (entityStatus.getEntityType().getType().compareToIgnoreCase(alertTypeId) == 0) {
						retObjs.add(entityStatus);
						break; // first matching entry only
					}
				}
			} else
				retObjs.addAll(transactionEntities);

		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
					1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}
		// Each kept status is wrapped together with the object mapper and the requested field
		// names.
		List<MappingJacksonValue<TransactionEntityStatus>> ret = MappingJacksonValue
				.asList(retObjs, getObjectMapper(), includeSomeFieldsOnly);
		// No paging is applied: 0 and the list size are passed as the numeric arguments, and with
		// alertTypeId set the size is 0 or 1.
		rc = new ResourceCollection<MappingJacksonValue<TransactionEntityStatus>>(
				ret, 0L, ret.size(), (long) ret.size(), null, "application/vnd.sas.finance.transaction.entityStatus+json;charset=utf-8",
				"alertedStatus");
		return new ResponseEntity<ResourceCollection<MappingJacksonValue<TransactionEntityStatus>>>(
				rc, HttpStatus.OK);
	}
}
