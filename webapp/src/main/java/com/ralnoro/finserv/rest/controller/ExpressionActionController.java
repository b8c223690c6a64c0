/*
 * Exposes rule expression actions and macro definitions over REST, selected by business unit and
 * transaction type. Each endpoint asks the rules service for its data. An AuthorizationException
 * becomes a 403 with code 1 and a ServiceException becomes a 500 with code 2. Each result is
 * wrapped in a ResourceCollection with start 0 and the list size as both count and total. The
 * queued-response endpoint filters macro definitions through the rules service and returns the
 * matching names joined into a single string, not as separate items.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/actions")
public class ExpressionActionController extends RestController {
	
	/**
	 * The enabled parameter is passed on as a raw string, or as null when it is absent; how it is
	 * read is up to the rules service.
	 */
	@RequestMapping(value = "", method = RequestMethod.GET, headers = {"Accept=application/json"},
            		produces = { "application/vnd.sas.collection+json;charset=utf-8",
            					 "application/json;charset=utf-8" } )
	public ResponseEntity<ResourceCollection<ExpressionAction>> getActions(
							@RequestParam(value = "businessUnit", required = true) Integer businessUnitId,
							@RequestParam(value = "transactionType", required = true) Integer transId,
							@RequestParam(value = "enabled", required = false) String enabled) throws RestException {
		List<ExpressionAction> ret = null;
		try {
			// return the actions associated with this business unit & transaction
		    ret = getRulesService().getExpressionActionsForTranType(transId, businessUnitId, enabled);
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
			throw new RestException(err);
		}
		// This item media type and collection name are the same ones used by the other two
		// endpoints in this class.
		ResourceCollection<ExpressionAction> rc = new ResourceCollection<ExpressionAction>(ret, 0L, ret.size(), (long)ret.size(), null, "application/vnd.sas.finance.decision.action+json;charset=utf-8", "expressionActions");
	    return new ResponseEntity<>(rc, HttpStatus.OK);
	}
	
	/**
	 * Returns the macros usable in the code editor for one rule type, which the caller names
	 * rather than giving by id.
	 */
	@RequestMapping(value = "/codeEditor", method = RequestMethod.GET, headers = {"Accept=application/json"},
            		produces = { "application/vnd.sas.collection+json;charset=utf-8",
            					 "application/json;charset=utf-8" } )
	public ResponseEntity<ResourceCollection<Map<String, Object>>> getMacrosForCodeEditor(
							@RequestParam(value = "businessUnit", required = true) Long businessUnitId,
							@RequestParam(value = "ruleTypeName", required = true) String ruleTypeName,
							@RequestParam(value = "transactionType", required = true) Long transId) throws RestException {
		List<Map<String, Object>> ret = null;
		// Inside this try, the rule type name is first resolved to its numeric id and widened to
		// Long. That id, a false flag and the unit and transaction ids then go to
		// getMacroDefinitions, so a failure in the name lookup also maps to the errors below.
		try {
			// Return the macros associated with this business unit, transaction and rule type
			// that can be used within CodeEditor.
			ret = getRulesService().getMacroDefinitions(businessUnitId, transId, false, Long.valueOf(getRulesService().getRuleTypeId(ruleTypeName).longValue()));
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
			throw new RestException(err);
		}
		// Each element is the raw map for one macro definition, sent without further mapping.
		ResourceCollection<Map<String, Object>> rc = new ResourceCollection<Map<String, Object>>(ret, 0L, ret.size(), (long)ret.size(), null, "application/vnd.sas.finance.decision.action+json;charset=utf-8", "expressionActions");

	    return new ResponseEntity<>(rc, HttpStatus.OK);
	}
	
	/**
	 * Returns the names of the macros that the rules service classes as queued response macros in
	 * an OSE rule, for the given unit and transaction type.
	 */
	@RequestMapping(value = "/queuedResponseMacros", method = RequestMethod.GET, headers = {"Accept=application/json"},
            		produces = { "application/vnd.sas.collection+json;charset=utf-8",
            					 "application/json;charset=utf-8" } )
	public ResponseEntity<ResourceCollection<String>> queuedResponseMacros(@RequestParam(value = "businessUnit", required = true) Long businessUnitId,
							@RequestParam(value = "transactionType", required = true) Long transId) throws RestException {
		List<String> ret = null;
		try {

			// collect the names of queued response macros, returned as one "|"-joined entry
			Set<String> queuedResponseMacros = new HashSet<>();
			List<Map<String, Object>> macDefs = getRulesService().getMacroDefinitions(businessUnitId, transId);
			// The rules service tests each definition row, and each row that passes contributes
			// the value of its NAME entry.
			for (Map<String, Object> row : macDefs) {
				if (getRulesService().getIsQueuedResponseMacroInOseRule(row)) {
					queuedResponseMacros.add((String) row.get("NAME"));
				}
			}

			ret = new ArrayList<String>();
			// The list always holds exactly one element, so the count and total below are both 1.
			// For example, matches A and B produce the single element "A|B" or "B|A".
			ret.add(StringUtils.join(queuedResponseMacros, "|"));
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
			throw new RestException(err);
		}
		ResourceCollection<String> rc = new ResourceCollection<String>(ret, 0L, ret.size(), (long)ret.size(), null, "application/vnd.sas.finance.decision.action+json;charset=utf-8", "expressionActions");

	    return new ResponseEntity<>(rc, HttpStatus.OK);
	}
	
}
