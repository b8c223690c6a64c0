/*
 * A Spring MVC REST controller for business-unit-scoped rules. It covers creating rules and
 * revisions, reading, updating, deleting, syntax validation, test runs, workflow state changes,
 * XML import and export, and unsatisfied-dependency reports. A typical handler runs in a fixed
 * order: it converts path text with RestUtils.getValidatedField, authorizes the business unit
 * through the inherited getAuthorizedBusinessUnitItem, calls the repository, rules or workflow
 * service, and maps between the domain type RuleItemImpl and the DTO RuleItemListEntryImpl through
 * DataMapper. Checked exceptions become a RestException that wraps an Error carrying an HTTP
 * status and a small numeric code. The only instance state is the logger.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.NoneEntityException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.builder.Validator;
import com.ralnoro.finserv.creditfraud.mapper.builder.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestBuilder;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.RuleItemListEntryComparators;
import com.ralnoro.finserv.rest.utils.RestUtils;
import com.ralnoro.finserv.rest.utils.SyntaxError;
import com.ralnoro.io.BytesInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.ser.FilterProvider;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;
import org.dom4j.Document;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Every mapping below is relative to /businessunits and begins with the business-unit id segment.
 * Most handlers pass that id to getAuthorizedBusinessUnitItem before they use any service.
 */
@Controller
@RequestMapping("/businessunits")
public class RulesController  extends RestController {

	/**
	 * Field names passed with each raw path value to RestUtils.getValidatedField, which returns
	 * the value as the requested Long or Integer type.
	 */
	private static final String RULE_ID = "ruleId";
	private static final String REVISION_ID = "revisionId";
	private static final String BASE_RULE_ID = "baseRuleId";
	private static final String BUSINESS_UNIT_ID = "businessUnitId";
    /**
     * Logger named after the runtime class, so a subclass logs under its own name. Here it is used
     * only when closing the import stream fails.
     */
    protected final Log log = LogFactory.getLog(getClass().getName());

	/***
	 * Create a rule and its version.
	 * @param dto RuleItemListEntryImpl to be persisted in the DB
	 * @param businessUnitId  business-unit identification
	 * @param req HttpServletRequest 
	 * @return ResponseEntity that contains the newly created rule item
	 * @throws RestException in case that an error occurred
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/", method = RequestMethod.POST, 	
			headers = "Accept=application/json;charset=utf-8", 
			produces = { "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8",
			"application/vnd.sas.finance.decision.rule+xml;charset=utf-8", "application/xml;charset=utf-8" })
	@ResponseBody
	public ResponseEntity<String> createRule(@RequestBody RuleItemListEntryImpl dto, 
			@PathVariable String businessUnitId,
			HttpServletRequest req) throws RestException {
		
		// ret stays null unless the service returns an item and both mappings produce a value. The
		// check after the try turns that case into a 500.
		String  ret = null;
		RuleItemImpl item = null;		
		RuleItemListEntryImpl retObj = null;
		
		// A missing body is replaced by an empty DTO, so the business unit can still be set on it
		// and the service receives a DTO that carries only that id.
		if (dto == null) {
			dto = new RuleItemListEntryImpl();
		}
		
		// The business unit from the path always overwrites any businessUnitId sent in the body.
		dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));				
		try {
			// The returned business-unit item is discarded here. The call matters only for the
			// AuthorizationException it can throw, which becomes a 403.
			getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
			DataMapper mapper = getDataMapper();
			// The DTO is mapped to the domain type before persisting. A ValidatorException raised
			// by the mapper is reported as a 400 with code 2.
			item = mapper.map(dto, RuleItemImpl.class);
			// The item is reassigned to what the service returns, so the response reflects the
			// stored rule and not the mapped input.
			item = getRuleRepositoryService().createRule(item);
			
			if (item != null) {
				retObj = mapper.map(item, RuleItemListEntryImpl.class);
				if (retObj != null) {
					// The response body is a JSON string produced by the mapper, limited through
					// getFilter to the id and lastUpdateNumber fields.
					ret = mapper.map(retObj, String.class, null,
							getFilter(new String[] { "id", "lastUpdateNumber" }));
				}
			}
		} catch (AuthorizationException e) {
			// Error codes in this handler follow one pattern: 1 with 403 for authorization, 2 with
			// 400 for validation, 3 with 500 for service failures, and 4 with 409 for
			// optimistic-lock conflicts. Messages use the request's preferred locale, except the
			// validator message, which is taken as is.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1,e.getLocalizedMessage(req.getLocale()));
			throw new RestException((err));
		} catch (ValidatorException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),2,e.getMessage());
			throw new RestException((err));
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3, e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
		}catch(OptimisticLockException e){
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(),4,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
        }
        // Reached when no exception was thrown but nothing was serialized. The client gets a 500
        // with code 3 and the localized resource-does-not-exist text.
        if (ret == null) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3,ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
        	throw new RestException((err));
		}
      // Success answers 201 Created with the filtered JSON of the new rule.
      return new ResponseEntity<String>(ret, HttpStatus.CREATED);
	}
	
	/***
	 * Create a new version of a rule. 
	 * @param businessUnitId business-unit identification
	 * @param ruleId rule identification
	 * @param req HttpServletRequest
	 * @return ResponseEntity that contains the newly version rule item
	 * @throws RestException RestException in case that an error occurred
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/{ruleId}/revisions", method = RequestMethod.POST, 	
			headers = "Accept=application/json;charset=utf-8", 
			produces = { "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8",  
			"application/vnd.sas.finance.decision.rule+xml;charset=utf-8", "application/xml;charset=utf-8" })
    @ResponseBody
	public ResponseEntity<String> createRuleVersion(
			@PathVariable String businessUnitId,
			@PathVariable String ruleId,			 
			HttpServletRequest req) throws RestException {
		
		String  ret = null;			
		RuleItemListEntryImpl retObj = null;
		// Both path ids are converted before the try block, so anything getValidatedField throws
		// is not translated by the catch clauses below.
		Long bussinessUnitID = RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class);
		Integer ruleID = RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class);
		DataMapper mapper = getDataMapper();
		// All locales from the request's Accept-Language header are passed to the workflow
		// service, not only the preferred one.
		Enumeration<Locale> locales = req.getLocales();		 
		
		try {
			getAuthorizedBusinessUnitItem(bussinessUnitID, true);
			// The rule named in the path is loaded by its id and becomes the source passed to
			// createVersion.
			RuleItem item = getRuleRepositoryService().getRepositoryRule(ruleID);
		    WorkflowChangeResponse  response = getRuleWorkflowService().createVersion(item, locales, bussinessUnitID, null);
		    RuleItem newRuleVersion = null;
		    // The workflow response may list several rules; only the first one is treated as the
		    // new revision. A null or empty list leaves ret null, which leads to the 500 below.
		    if ((response.getRules() != null) && (!response.getRules().isEmpty())) {
		    	newRuleVersion = (RuleItem) response.getRules().get(0);
		    }
		    if (newRuleVersion != null) {
				retObj = mapper.map(newRuleVersion, RuleItemListEntryImpl.class);
				if (retObj != null) {
					// The filter for a new revision adds revision to the id and lastUpdateNumber
					// fields used by createRule.
					ret = mapper.map(retObj, String.class, null, getFilter(new String[] { "id", "lastUpdateNumber", "revision"}));
				}	
		    }
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1, e.getLocalizedMessage(req.getLocale()));
			throw new RestException((err));
		} catch (ValidatorException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),2, e.getMessage());
			throw new RestException((err));
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3, e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
		}catch(OptimisticLockException e){
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(),4, e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
        }        
        if (ret == null) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3, ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
        	throw new RestException((err));
		}
        return new ResponseEntity<String>(ret, HttpStatus.CREATED);
	}

	/**
	 * Test the rule. 
	 * @param dto rule data
	 * @param businessUnitId  business-unit identification
	 * @param ruleId rule identification
	 * @param req HttpServletRequest	
	 * @param name name	
	 * @param schema schema	 
	 * @param limit limit
	 * @param tsOffset tsOffset
	 * @param tsPeriod tsPeriod
	 * @return Errors DTO collection for this rule
	 * @throws RestException in case that an error occurred
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/{ruleId}/ruleTest", method = RequestMethod.PUT, 	
			headers = "Accept=application/json", 
			produces =  { "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8"})
    @ResponseBody
	public ResponseEntity<ResourceCollection<com.ralnoro.commons.rest.util.Error>>  testRule (@RequestBody RuleItemListEntryImpl dto, 
			@PathVariable String businessUnitId,
			@PathVariable String ruleId,
			HttpServletRequest req,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "limit", required = false, defaultValue = "99") int limit,
			@RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod) throws RestException {

		List<com.ralnoro.commons.rest.util.Error> ret = new ArrayList<com.ralnoro.commons.rest.util.Error>();
		ResourceCollection<com.ralnoro.commons.rest.util.Error> body = new ResourceCollection<com.ralnoro.commons.rest.util.Error>(new ArrayList<com.ralnoro.commons.rest.util.Error>(ret), 0L, ret.size(), (long)ret.size(), null,
	    		"application/vnd.sas.finance.decision.rule+json;charset=utf-8", "errors");
		// The test window is derived from the optional query values: the end comes from tsoffset,
		// and the start is computed from that end and tsperiod.
		DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
		DateTime startDt = DateTimeUtils.getStartDt(endDt, tsPeriod);

		if (dto == null) {
			dto = new RuleItemListEntryImpl();
		}
		
		// The path values overwrite the body's business unit and id. The repository lookup below
		// uses only the path rule id.
		dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
		dto.setId(RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class));
		try {
			getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
		    RuleItem ruleItem = getRuleRepositoryService().getRepositoryRule (dto.getId());
		    RuleSyntaxChecker checker = null;
		    if (ruleItem != null) {
		    	// Only the exact property value "1" turns on the checker's second constructor
		    	// flag. A null or any other value, such as "true", gives false.
		    	String systemPropertyValue = getConfigurationService().getSystemPropertyValue("rule_code_80_columns_ind");
		    	checker = new RuleSyntaxChecker(ruleItem, "1".equals(systemPropertyValue));
		    	// The checker is told the requesting user's name before check() runs.
		    	checker.setCheckoutUser(getAuthorizationManager().getUsername());
				checker.check();
		    }
		    
		    // The test runs only when the rule exists and the syntax check reported no error.
		    // Otherwise the handler skips straight to the response.
		    if (checker != null && !checker.isError()) {	    	
				// The checker's used-variable map values are collected into a set, which drops
				// duplicates. Both the used variables and the weak dependencies are stored on the
				// rule before testRule reads it.
				ruleItem.setUsedVariables(new HashSet<>(checker.getUsedVariables().values()));
				ruleItem.setWeakDependencies(getRulesService().getWeakDependenciesForRule(ruleItem));
				// The limit is passed as text, so the default query value 99 arrives as "99". The
				// cast assumes the repository returned a RuleItemImpl.
				RuleTestBuilder ruleTester = getRulesService().testRule((RuleItemImpl) ruleItem,
						startDt.toDate(), endDt.toDate(), (String) null,
						"", String.valueOf(limit), false, false, (String) null, (String) null, dto.getBusinessUnitId());
				ruleTester.getErrorCount();
		    }
		    
		} catch(ServiceException ex) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3, ex.getLocalizedMessage(req.getLocale()));
			throw new RestException((err));
		}
	    
	    return new ResponseEntity<ResourceCollection<com.ralnoro.commons.rest.util.Error>>(body, HttpStatus.OK);
	}
	

	/**
	 * Validate the rule. 
	 * @param dto rule data
	 * @param businessUnitId  business-unit identification
	 * @param ruleId rule identification
	 * @param req HttpServletRequest	
	 * @return Errors DTO collection for this rule
	 * @throws RestException in case that an error occurred
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/{ruleId}/ruleValidations", method = RequestMethod.PUT, 	
			headers = "Accept=application/json", 
			produces =  { "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8"})
    @ResponseBody
	public ResponseEntity<ResourceCollection<com.ralnoro.commons.rest.util.Error>> validateRule(@RequestBody RuleItemListEntryImpl dto, 
			@PathVariable String businessUnitId,
			@PathVariable String ruleId,
			HttpServletRequest req) throws RestException {
				
		// Collects one entry per checker message. The list stays empty when the rule does not
		// exist or the code has no messages.
		List<com.ralnoro.commons.rest.util.Error> ret = new ArrayList<com.ralnoro.commons.rest.util.Error>();
		
		if (dto == null) {
			dto = new RuleItemListEntryImpl();
		}
		
		dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
		dto.setId(RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class));
		
		try {
			getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
			RuleItem ruleItem = getRuleRepositoryService().getRepositoryRule(dto.getId());
			// An unknown rule id does not raise an error here; the client gets 200 with an empty
			// errors collection.
			if (ruleItem != null) {
				String systemPropertyValue = getConfigurationService().getSystemPropertyValue("rule_code_80_columns_ind");
				// The same 80-column property rule as in testRule applies: only "1" enables the
				// flag.
				RuleSyntaxChecker checker = new RuleSyntaxChecker(ruleItem, "1".equals(systemPropertyValue));
				checker.setCheckoutUser(getAuthorizationManager().getUsername());				
				checker.check();
				String[] messages = checker.getMessages();
				for (String msg: messages) {
					// line and column are not known here
					ret.add(new SyntaxError(-1, -1, msg));
				}
			}
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1, e.getLocalizedMessage(req.getLocale()));
			throw new RestException((err));
		} catch (ServiceException e) {
			// Service failures use code 2 in this handler, while most other handlers use 3 for the
			// same 500 status.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),2,e.getLocalizedMessage(req.getLocale()));
			throw new RestException((err));
		}	
		
		// The collection wraps a copy of the list, with start 0 and the list size given as both
		// count and total. It is published under the name errors.
		ResourceCollection<com.ralnoro.commons.rest.util.Error> body = new ResourceCollection<com.ralnoro.commons.rest.util.Error>(new ArrayList<com.ralnoro.commons.rest.util.Error>(ret), 0L,
				ret.size(), (long)ret.size(), null, "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "errors");		
		
		return new ResponseEntity<ResourceCollection<com.ralnoro.commons.rest.util.Error>>(body, HttpStatus.OK);
	}
	
	/***
	 * Update a list of rules. 
	 * @param items rules to be updated
	 * @param businessUnitId  business-unit identification
	 * @param req HttpServletRequest	
	 * @return Updated rules collection
	 * @throws RestException in case that an error occurred
	 */
    @RequestMapping(value = "/{businessUnitId}/rules", method = RequestMethod.PUT, 	
			headers = "Accept=application/json;charset=utf-8", 
			produces =  { "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<String>> updateRules(@RequestBody Collection<RuleItemListEntryImpl> items,
    		@PathVariable String businessUnitId,
    		HttpServletRequest req) throws RestException {
    	
    	// Collects one filtered JSON string per modified rule. These strings become the items of
    	// the response collection.
    	List<String> results = new ArrayList<String>();
    	Collection<RuleItem> modifiedRuleItems = new ArrayList<RuleItem>();
    	DataMapper mapper = getDataMapper();
		// Every DTO gets the path business unit, overwriting the body value. The path text is
		// converted once per item, so an invalid id fails on the first item.
		for (RuleItemListEntryImpl dto : items) {
			dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
		}	
    	
		try {
			// This handler passes the raw path text to the String form of the authorization call.
			// With an empty body, the path text is never run through getValidatedField.
			getAuthorizedBusinessUnitItem(businessUnitId, true);
			// The whole batch goes to the repository in a single call as an array. The call
			// returns the modified rules, or null, in which case the result list stays empty.
			modifiedRuleItems = getRuleRepositoryService().updateRules(items.toArray(new RuleItemListEntryImpl[0]));
			if (modifiedRuleItems != null) {
			    // Each mapped DTO is serialized separately, so the body is a collection of JSON
			    // strings and not one JSON array of objects. Null entries are skipped.
			    Collection<RuleItemListEntryImpl> retObjs = mapper.mapAll(modifiedRuleItems, RuleItemListEntryImpl.class);
			    for (RuleItemListEntryImpl retObj : retObjs) {
			    	if (retObj != null) {
			    		results.add(mapper.map(retObj, String.class, null,
								getFilter(new String[] { "id", "lastUpdateNumber" })));
					}
				}
			}
		} catch (AuthorizationException e1) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1,e1.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
		} catch (ValidatorException e2) {
			// The validator message here uses the no-argument getLocalizedMessage, so it is not
			// tied to the request locale.
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),2, e2.getLocalizedMessage());
        	throw new RestException((err));
		} catch (ServiceException e3) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3,e3.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
        }catch(OptimisticLockException e4){
        	com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(),4, e4.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
        }	
		// The collection is published under the name items with the rule media type. Its count and
		// total both equal the number of serialized rules.
		ResourceCollection<String> body = new ResourceCollection<String>(new ArrayList<String>(results), 0L,
				results.size(), (long)results.size(), null, "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "items");		
		return new ResponseEntity<ResourceCollection<String>>(body, HttpStatus.OK);
	}
	
    /***
     * Update the rule.
     * @param dto RuleItemListEntryImpl to be persisted with new data
     * @param businessUnitId  business-unit identification
     * @param ruleId rule identification
     * @param req HttpServletRequest	
     * @return ResponseEntity of the updated rule
     * @throws RestException in case that an error occurred
     */
	@RequestMapping(value = "/{businessUnitId}/rules/{ruleId}", method = RequestMethod.PUT,
			headers = "Accept=application/json;charset=utf-8",
			produces = { "application/vnd.sas.finance.decision.rule+json;charset=utf-8",  "application/json;charset=utf-8" } )			
	@ResponseBody
	public ResponseEntity<String> updateRuleById(@RequestBody RuleItemListEntryImpl dto,
			@PathVariable String businessUnitId, @PathVariable String ruleId,
			HttpServletRequest req) throws RestException {		
		
		String ret = null;
		if (dto == null) {
			dto = new RuleItemListEntryImpl();
		}
		// The path business unit and rule id overwrite whatever the body carries, so the update
		// targets the rule named in the URL.
		dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
		dto.setId(RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class));			
		
		try {
			getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
			// The single DTO goes through the same batch update method as a one-element call. Only
			// the first returned rule is reported.
			List<RuleItem> modifiedRuleItems = getRuleRepositoryService().updateRules(dto);
			if (!modifiedRuleItems.isEmpty()) {
				DataMapper mapper = getDataMapper();
				// An empty result list skips mapping and leaves ret null, which becomes a 404
				// below.
				RuleItemListEntryImpl retObj = mapper.map(modifiedRuleItems.get(0), RuleItemListEntryImpl.class);
				if (retObj != null) {
					ret = mapper.map(retObj, String.class, null,
							getFilter(new String[] { "id", "lastUpdateNumber" }));
				}
			}
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
		} catch (ValidatorException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),2,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
        }catch(OptimisticLockException e){
        	com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(),4,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
        }
		
		if (ret == null) {
			// Here a missing result is reported as 404 with code 16, whereas createRule reports
			// the same condition as 500.
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),16,ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
        	throw new RestException((err));
		}
		return new ResponseEntity<String>(ret, HttpStatus.OK);		
	}	
	
    /***
     * Update the rule.
     * @param dto RuleItemListEntryImpl to be persisted with new data
     * @param businessUnitId  business-unit identification
     * @param baseRuleIdStr rule identification
     * @param revisionIdStr revision identification
     * @param req HttpServletRequest
     * @throws RestException in case that an error occurred
     */
	@RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}", method = RequestMethod.PUT,
			headers = "Accept=application/json;charset=utf-8",
			produces = { "application/vnd.sas.finance.decision.rule+json;charset=utf-8",  "application/json;charset=utf-8" } )			
	@ResponseStatus( HttpStatus.NO_CONTENT )
	public void updateRule(@RequestBody RuleItemListEntryImpl dto,
			@PathVariable String businessUnitId, @PathVariable("baseRuleId") String baseRuleIdStr,
			@PathVariable("revisionId") String revisionIdStr, HttpServletRequest req) throws RestException {
		
		RuleItemListEntryImpl retObj = null;
		String ret = null;
		
		if (dto == null) {
			dto = new RuleItemListEntryImpl();
		}
		dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
		// This variant addresses the rule by base rule id and version from the path. Any id in the
		// body is left as sent.
		dto.setBaseRuleId(RestUtils.getValidatedField(BASE_RULE_ID, baseRuleIdStr, Integer.class));		
		dto.setVersion(RestUtils.getValidatedField(REVISION_ID, revisionIdStr, Integer.class));
		
		try {
			getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
			List<RuleItem> modifiedRuleItems = getRuleRepositoryService().updateRules(dto);
			// An empty result list is treated the same as a null first element.
			RuleItem modifiedRuleItem = modifiedRuleItems.isEmpty() ? null : modifiedRuleItems.get(0);
			if (modifiedRuleItem != null) {
				DataMapper mapper = getDataMapper();
				retObj = mapper.map(modifiedRuleItem, RuleItemListEntryImpl.class);
				if (retObj != null) {
					// getFilter(null) passes no include list. The serialized text is used only for
					// the null check below, since the 204 status means the response has no body.
					ret = mapper.map(retObj, String.class, null,
							getFilter(null));
				}
			}
		} catch (AuthorizationException e) {			
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1, e.getLocalizedMessage(req.getLocale()));
			throw new RestException((err));
		} catch (ValidatorException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),2, e.getLocalizedMessage(req.getLocale()));
			throw new RestException((err));
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3, e.getLocalizedMessage(req.getLocale()));
			throw new RestException((err));
        }catch(OptimisticLockException e){
        	com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(),4, e.getLocalizedMessage(req.getLocale()));
			throw new RestException((err));
		}
		// When nothing was updated or mapped, the handler throws a 404 with code 16 instead of
		// answering 204.
		if (ret == null) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 16, ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
			throw new RestException((err));
		}
	}
	
    /***
     * Delete the rule.
     * @param ruleId rule identification
     * @param businessUnitId  business-unit identification
     * @param req HttpServletRequest	
     * @throws RestException in case that an error occurred
     */	
	@RequestMapping(value = "/{businessUnitId}/rules/{ruleId}", method = RequestMethod.DELETE,
			headers = "Accept=application/json;charset=utf-8")			
	@ResponseStatus( HttpStatus.NO_CONTENT )
	public void deleteRuleById(@PathVariable String ruleId,
			@PathVariable String businessUnitId,
			HttpServletRequest req) throws RestException { 
		
		// Both ids are converted before the try, so their failures bypass the catch clauses below.
		Integer ruleIdParam = RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class);
		Long businessUnitIdParam = RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class);

		try {
			getAuthorizedBusinessUnitItem(businessUnitIdParam, true);
			// The rule is loaded by id alone and cast to RuleItemImpl. The entity and the request
			// locales are then handed to deleteRule.
			RuleItemImpl item = (RuleItemImpl) getRuleRepositoryService().getRepositoryRule(ruleIdParam);
			getRuleRepositoryService().deleteRule(item, req.getLocales());
		} catch (AuthorizationException e) {			
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
        }
		  catch(OptimisticLockException e){
	      	com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(),4,e.getLocalizedMessage(req.getLocale()));
	      	throw new RestException((err));
		}
	}
	
    /***
     * Delete the list of rules.
     * @param businessUnitId  business-unit identification
     * @param items collection of rules
     * @param req HttpServletRequest	
     * @throws RestException in case that an error occurred
     */	
	@RequestMapping(value = "/{businessUnitId}/rules/", method = RequestMethod.DELETE,
			headers = "Accept=application/json;charset=utf-8")			
	@ResponseStatus( HttpStatus.NO_CONTENT )
	public void deleteRules(@PathVariable String businessUnitId, 
			@RequestBody Collection<RuleItemListEntryImpl> items,
			HttpServletRequest req) throws RestException {
		
		Enumeration<Locale> locales = req.getLocales();
		Collection<RuleItem> modifiedRuleItems = new ArrayList<RuleItem>();
		
		try {
			// Each DTO keeps its own business unit when the body supplies one; the path id is only
			// the fallback. Each item is authorized against its own unit.
			for (RuleItemListEntryImpl dto : items) {
				if (dto.getBusinessUnitId() == null) {
					dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID,
							businessUnitId, Long.class));
				}
				// Authorization and lookup happen per item before any deletion, so a failure on
				// any item aborts the request before deleteRules is called.
				getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
				RuleItemImpl dbRuleItem = (RuleItemImpl) getRuleRepositoryService()
						.getRepositoryRule(dto.getId());
				modifiedRuleItems.add(dbRuleItem);
			}
		    // All collected entities are deleted in one service call, after every lookup has
		    // finished.
		    getRuleRepositoryService().deleteRules(modifiedRuleItems, locales);
		} catch (AuthorizationException e) {			
        	com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
        }
		  catch(OptimisticLockException e){
	      	com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(),4,e.getLocalizedMessage(req.getLocale()));
	      	throw new RestException((err));
		}
	}

	/***
     * Delete a rule's revision.
     * @param businessUnitId  business-unit identification
     * @param baseRuleId rule identification
     * @param revisionId revision identification
     * @param req HttpServletRequest
     * @throws RestException in case that an error occurred
     */	
	@RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}", method = RequestMethod.DELETE,
			headers = "Accept=application/json;charset=utf-8")			
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteRule(@PathVariable String businessUnitId,
			@PathVariable String baseRuleId, @PathVariable String  revisionId,
			HttpServletRequest req) throws RestException {
		
		// The DTO is built only from the path values. It serves as a key for getRuleItemFromDb.
		RuleItemListEntryImpl dto = new RuleItemListEntryImpl();
		dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
		dto.setBaseRuleId(RestUtils.getValidatedField(BASE_RULE_ID, baseRuleId, Integer.class));
		dto.setVersion(RestUtils.getValidatedField(REVISION_ID, revisionId, Integer.class));
		try {			
			getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
			// The helper resolves base rule id plus version to an entity. A null result makes the
			// handler throw a 404 with code 16 from inside the try.
			RuleItemImpl item = getRuleItemFromDb(dto);
			if (item == null) {
				com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 16,
						ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
	        	throw new RestException((err));
			}
			// The request locales go along with the entity, as in deleteRuleById.
			getRuleRepositoryService().deleteRule(item, req.getLocales());
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
		} catch (ValidatorException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),2,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
        }
		  catch(OptimisticLockException e){
	        com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale()));
	        throw new RestException((err));
		}
	}
	
	/**
	 * Returns the field filter of the base controller for the given fields.
	 * @param includeFields array that describes a list of Entity fields
	 * @return JacksonFilter instance
	 */
	@Override
	protected FieldFilter.JacksonFilter<RuleItemListEntryImpl> getFilter(String[] includeFields) {
		return super.getFilter(includeFields);
	}

	/**
	 * Resolves a base rule id and version to a RuleItemImpl. It returns null when the repository
	 * has no such revision, which lets the caller answer 404.
	 */
	private RuleItemImpl getRuleItemFromDb(RuleItemListEntryImpl dto) throws ServiceException,
			ValidatorException {

		// The parameter is reassigned to the repository result, so the caller's DTO object is not
		// replaced. The cast assumes the repository returns the Impl type.
		dto = (RuleItemListEntryImpl) getRuleRepositoryService().getRepositoryRule(
				dto.getBaseRuleId(), dto.getVersion());
		if (dto == null) {
			return null;
		}
		DataMapper mapper = getDataMapper();
		// accepts every item without checking it
		Validator<RuleItemImpl> v = new Validator<RuleItemImpl>() {

			@Override
			public boolean validate(RuleItemImpl item, boolean throwValidatorException) throws ValidatorException {
				return true;
			}
		};
		
		// The mapping uses the accept-all validator and no field filter, so the validator never
		// rejects the loaded entry.
		return mapper.map(dto, RuleItemImpl.class, v, (FieldFilter)null);
	}
	
	/***
	 * Returns Rule by the rule identification number. 
	 * @param businessUnitId business unit identification
	 * @param ruleId identification number
	 * @param req HttpServletRequest
	 * @param fields fields
	 * @return message body for ResponseEntity.
	 * @throws RestException in case that an error occurred
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/{ruleId}", method = RequestMethod.GET, 
			headers = "Accept=application/json;charset=utf-8", 
			produces = { "application/vnd.sas.finance.decision.rule+json;charset=utf-8", 
								  	"application/json;charset=utf-8"
								  })
	public ResponseEntity<String> getRuleById(@PathVariable String businessUnitId, 
			@PathVariable String ruleId,
			HttpServletRequest req,
			@RequestParam(value = "fields", required = false) String fields) throws RestException {		
	
		// Stays null when the rule is not found; that case becomes a 400 with code 16 below.
		String ret = null;
		Integer ruleIdParam = RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class);
		// A null or empty fields value gives an empty array, and "id,name" gives ["id","name"].
		// Spaces are not trimmed, so "id, name" yields " name" with a leading space.
		String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields );						
		try {					
			// The raw path text is used for authorization. The business-unit id is not run through
			// getValidatedField in this handler.
			getAuthorizedBusinessUnitItem(businessUnitId, true);
			RuleItemImpl ruleItem  = (RuleItemImpl)getRuleRepositoryService().getRepositoryRule (ruleIdParam);			
			if (ruleItem != null) {
		    	DataMapper mapper = getDataMapper();
				RuleItemListEntryImpl dto = mapper.map(ruleItem, RuleItemListEntryImpl.class);
				// The mapping goes entity to DTO to JSON string, with the requested field names
				// passed to getFilter.
				ret = mapper.map(dto, String.class, null, getFilter(includeSomeFieldsOnly));				
			}        
		} catch (AuthorizationException e ) {
			// This handler numbers its codes differently from createRule: 2 for service failures
			// and 3 for validation errors.
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
		}   catch (ServiceException e1){
    		com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),2,e1.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
    	}catch(ValidatorException e) {
    		com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),3,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
   	}
   	if (ret == null) {
		com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),16, ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
    	throw new RestException((err));
    }
   	return new ResponseEntity<String>(ret, HttpStatus.OK);
		
	}
	
	/***
	 * Returns version of the rule.
	 * @param businessUnitId  business-unit identification
	 * @param baseRuleId rule identification
	 * @param revisionId revision identification
	 * @param req HttpServletRequest
	 * @param fields fields
	 * @return message body for ResponseEntity
	 * @throws RestException in case that an error occurred
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}", method = RequestMethod.GET, 
			headers = "Accept=application/json;charset=utf-8", 
			produces = { "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8"
								  })
	public ResponseEntity<String> getRuleVersion(@PathVariable String businessUnitId,
			@PathVariable String baseRuleId, @PathVariable String revisionId,
			HttpServletRequest req,		
			@RequestParam(value = "fields", required = false) String fields) throws RestException {
		
		// Holds the revision entry found by base id and version. Its id is then used to reload the
		// full rule.
		RuleItemListEntry ruleItemEntry = null; 
		String ret = null; 
		Integer baseRuleIdParam = RestUtils.getValidatedField(BASE_RULE_ID, baseRuleId, Integer.class);
		Integer revisionIdParam = RestUtils.getValidatedField(REVISION_ID, revisionId, Integer.class);		
		String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
		
		try {
			getAuthorizedBusinessUnitItem(businessUnitId, true);
			// The lookup takes two steps. It first finds the entry for base rule id and revision,
			// then loads the rule again by that entry's id and casts it to RuleItemImpl for
			// mapping.
			ruleItemEntry = getRuleRepositoryService().getRepositoryRule(baseRuleIdParam, revisionIdParam);
			if (ruleItemEntry != null) {
				RuleItemImpl ruleItem =	(RuleItemImpl) getRuleRepositoryService().getRepositoryRule(ruleItemEntry.getId());
		    	DataMapper mapper = getDataMapper();
				RuleItemListEntryImpl dto = mapper.map(ruleItem, RuleItemListEntryImpl.class);
				ret = mapper.map(dto, String.class, null, getFilter(includeSomeFieldsOnly));				
			}	
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
		} catch (ValidatorException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),2,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
        } catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3,e.getLocalizedMessage(req.getLocale()));
        	throw new RestException((err));
		}
		// A missing revision is reported as 400 with code 3, unlike the 404 used by the revision
		// update and delete handlers.
		if (ret == null) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),3, ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
        	throw new RestException((err));
		}
		return new ResponseEntity<String>(ret, HttpStatus.OK);
	}
	
	/***
	 * Imports rules from exported data.
	 * @param xmlBody exported rule data as XML
	 * @param businessUnitId  business-unit identification
	 * @return ResponseEntity containing collection of the imported rules
	 * @throws RestException in case that an error occurred
	 */	 
	@RequestMapping(value = "/{businessUnitId}/bulkRules", method = RequestMethod.POST,
			produces = { "application/json;charset=utf-8","application/vnd.sas.collection+json;charset=utf-8" })
	public ResponseEntity<ResourceCollection<String>> createBulkRules(
			@RequestBody  String xmlBody,
			@PathVariable String businessUnitId			
		) throws RestException {
		
		// The request body is wrapped as a byte stream for the XML parser. The finally block below
		// closes it.
		InputStream inStream = new BytesInputStream(xmlBody.getBytes());

		Document doc = null;
		BusinessUnitItem businessUnitItem = null;
		try {
			// The authorized business-unit item is kept because importRules needs it after the
			// parse.
			businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
			// Parsing produces a dom4j Document. In this handler a ServiceException counts as a
			// client error (400), while an IOException is a 500.
			doc = getRulesService().parseExportedData(inStream);			
		} catch (AuthorizationException ex1) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1, ex1.getMessage());
        	throw new RestException((err));
		} catch (ServiceException ex2) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),2,ex2.getMessage());
        	throw new RestException((err));
		} catch (IOException ex3) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3, ex3.getMessage());
        	throw new RestException((err));
		} finally {
			try {
				inStream.close();
			} catch (IOException e) {
				log.warn(e.getLocalizedMessage(), e);
			}			
		}
		Collection<RuleItemImpl> importRules = null;
		try {
			// The import uses the server's default locale because this handler has no request
			// object to read locales from. Service and lock failures use codes 5 and 6 here.
			getRuleRepositoryService().importRules(doc, businessUnitItem, Locale.getDefault());
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),5, e.getMessage());
        	throw new RestException((err));
		} 
		  catch(OptimisticLockException e2){
	        com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(), 6, e2.getMessage());
	        throw new RestException((err));
		}  
		
		if (importRules == null) {
			importRules = new ArrayList<RuleItemImpl>();
		}
		DataMapper mapper = getDataMapper();
		
		Collection<RuleItemListEntryImpl> retObj = null; 
		Collection<String> ret = new ArrayList<String>();			
		try {
			retObj = mapper.mapAll(importRules, RuleItemListEntryImpl.class, null, null);
			if (retObj != null) {
				ret = mapper.mapAll(retObj, String.class, null,	getFilter(null));
			}
		} catch (ValidatorException e) {
    		com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),7,e.getMessage());
        	throw new RestException((err));
		}		
		if (ret == null) {
			ret = new ArrayList<String>();
		}
		// The collection is labelled rules with the plain JSON media type, unlike the rule media
		// type used by the other collection responses.
		ResourceCollection<String> body = new ResourceCollection<String>(new ArrayList<String>(ret), 0L, 
				ret.size(), (long)ret.size(), null, "application/json;charset=utf-8", "rules");
		return new ResponseEntity<ResourceCollection<String>>(body, HttpStatus.OK);
	}

	/**
	 * Return a collection of rules based on the filter.
	 * @param businessUnitId business-unit identification
	 * @param fields fields	to be retrieved 
	 * @param filteredQuery query to be applied.
	 * @return ResponseEntity contains collection of rules
	 * @throws RestException in case that an error occurred
	 */	 
	@RequestMapping(value = "/{businessUnitId}/rules", method = RequestMethod.GET,
			headers = "Accept=application/json;charset=utf-8",
			produces = {"application/vnd.sas.collection+json;charset=utf-8",
			"application/json;charset=utf-8" 
	})
	public ResponseEntity<String> getRules( 
			@PathVariable String businessUnitId, 	
			@RequestParam(value="fields", required = false)  String fields,
			@RequestParam(value = "filter", required = false) String filteredQuery) throws RestException {		
		
		List<RuleItemListEntryImpl> retObj = null;
		String ret = null;
		// Parsed the same way as in getRuleById: a missing parameter gives an empty array, which
		// selects the unfiltered writer below.
		String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
			try {
				// Authorization runs inline, and its result is the first argument. The service
				// returns DTOs directly, so this handler uses Jackson and no DataMapper.
				retObj = getRulesService().getRules(getAuthorizedBusinessUnitItem(businessUnitId, true), filteredQuery, includeSomeFieldsOnly);
			} catch (AuthorizationException e) {
				com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1,e.getMessage());
	        	throw new RestException((err));
			} catch (ServiceException e) {
				com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),2,e.getMessage());
	        	throw new RestException((err));
			}

		// A null service result becomes an empty list, so the sort and the collection wrapper
		// below always have a list to work on.
		if (retObj == null) {
			retObj = new ArrayList<RuleItemListEntryImpl>(0);
		}
		RuleItemListEntryComparators.VersionComparator versionComparator = new RuleItemListEntryComparators.VersionComparator();		
		// The list is sorted in place by RuleItemListEntryComparators.VersionComparator before it
		// is wrapped.
		Collections.sort(retObj, versionComparator);
    	ResourceCollection<RuleItemListEntryImpl> rc = new ResourceCollection<RuleItemListEntryImpl>(retObj, 0L,
    		retObj.size(),(long)retObj.size(),null,"application/vnd.sas.finance.decision.rule+json;charset=utf-8","rules");
    	    	
    	ObjectWriter writer = null;
    	ObjectMapper mapper = getObjectMapper();
    	// Installs a provider on the mapper returned by getObjectMapper that ignores unknown
    	// filter ids. A class annotated with a filter id that no provider registers is then
    	// serialized unfiltered instead of failing.
    	mapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));
    	if ( includeSomeFieldsOnly.length > 0)
    	{
    		// With fields=id,name, any class annotated with the filter id includeFields is written
    		// with only its id and name properties.
    		FilterProvider filterProvider = new SimpleFilterProvider().addFilter("includeFields", SimpleBeanPropertyFilter.filterOutAllExcept(includeSomeFieldsOnly));
    		writer = mapper.writer(filterProvider);
    	}
    	else
    	{
    		// With no field list, the default writer falls back to the lenient provider set on the
    		// mapper above, so filtered classes are written in full.
    		writer = mapper.writer();
    	}
    	
		try {
			// An IOException during serialization is reported as 500 with code 2.
			ret = writer.writeValueAsString(rc);
		} catch (IOException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),2,e.getMessage());
        	throw new RestException((err));
        }
		return new ResponseEntity<String>(ret, HttpStatus.OK);
	}

	/***
	 * Export only the List of rules.
	 * @param businessUnitId business-unit identification
	 * @param items list of rules to be exported 	
	 * @param res  HttpServletResponse
	 * @return ResponseEntity contains the exported data
	 * @throws RestException in case that an error occurred
	 */
	@RequestMapping(value = "/{businessUnitId}/exportRules", method = RequestMethod.POST,
			headers = "Accept=application/xml;charset=utf-8",
			produces = { "text/xml;charset=utf-8", 
					"application/json;charset=utf-8", 
					"application/xml;charset=utf-8", 
					"application/vnd.sas.collection+xml;charset=utf-8",
					"text/plain" } )	
	public ResponseEntity<String> exportRules( 
			@PathVariable String businessUnitId, 			
			@RequestBody Collection<RuleItemListEntryImpl> items,
			HttpServletResponse res
		)throws RestException {

		String ruleData = null;
		BusinessUnitItem businessUnitItem = null;
		DataMapper mapper = getDataMapper();
		Collection<RuleItem> itemList = new ArrayList<RuleItem>();
		Workflow defaultWorkflowState = null;
		try {
			// The path business unit is authorized once, and its item supplies getBuId for the
			// export call.
			businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);						
			for (RuleItemListEntryImpl dto : items) {
				// The path id is only a fallback for DTOs that carry no business unit.
				if (dto.getBusinessUnitId() == null) {
					dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID,
							businessUnitId, Long.class));
				}
				// Each entity is loaded by the id sent in the body.
				RuleItemImpl dbRuleItem = (RuleItemImpl) getRuleRepositoryService()
				.getRepositoryRule(dto.getId());
				// Each iteration passes the previous result into getLowestOrder on the current
				// rule's workflow, folding across all items; the first call receives null. The
				// final value is handed to exportRules.
				defaultWorkflowState = dbRuleItem.getWorkflow().getLowestOrder(defaultWorkflowState);
				
				// The mapper combines the request DTO with the loaded entity, and the result is
				// collected for export.
				itemList.add(mapper.map(dto, dbRuleItem));	
			} 
			// All selected rules are exported in one call. Its dependency exceptions are reported
			// with codes 2 and 3, other service failures with 4, and validator failures with 5.
			ruleData = getRuleRepositoryService().exportRules(itemList, defaultWorkflowState, businessUnitItem.getBuId());			
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1,e.getMessage());
        	throw new RestException((err));
		} catch (UnsatisfiedDependencyException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),2,e.getMessage());
        	throw new RestException((err));
		} catch (CircularDependencyException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),3,e.getMessage());
        	throw new RestException((err));
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),4,e.getMessage());
        	throw new RestException((err));
		} catch (ValidatorException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),5,e.getMessage());
        	throw new RestException((err));
		}
		
		// A null export becomes an empty string, so the client still receives an empty XML
		// attachment.
		if (ruleData == null) {
			ruleData = "";
		}
		// The XML is written straight to the servlet response as an attachment. Its name is a
		// random UUID with an .xml suffix, so repeated exports do not share a name.
		res.setContentType("text/xml;charset=utf-8");
    	res.setHeader("Content-disposition", "attachment;filename=" + UUID.randomUUID() + ".xml");
    	try  {
    		ServletOutputStream out = res.getOutputStream();
			out.print(ruleData);
		} catch (IOException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),6,e.getMessage());
        	throw new RestException((err));
		}
                
    	return new ResponseEntity<>(HttpStatus.OK);
		
	}

	 /***
	* Update only the state of a rule.
	* @param details WorkFlow details
	* @param businessUnitId business-unit identification
	* @param ruleId  rule identification	
	* @param req HttpServletRequest
	* @throws RestException in case that an error occurred 
	*/	 
	@RequestMapping(value = "/{businessUnitId}/rules/{ruleId}/state", method =RequestMethod.PUT,		
			produces = { "application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8" } )				
	@ResponseStatus( HttpStatus.NO_CONTENT )
	public void updateRuleState( @RequestBody WorkflowDetail details,
			@PathVariable String businessUnitId, 
			@PathVariable String ruleId,
			HttpServletRequest req) throws RestException {
		
		// The rule id is converted before the try, so its failures are not mapped by the catch
		// clauses below.
		Integer ruleIdParam = RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class);
		RuleItemListEntry repositoryRule = null;
		BusinessUnitItem authorizedBusinessUnitItem = null;
		// The request locales are captured once and used both by the workflow service and for
		// every error message.
		Enumeration<Locale> locales = req.getLocales();
		
		try {
			 authorizedBusinessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
			// A null lookup result is passed on unchanged. The helper turns it into a
			// NoneEntityException, which the client sees as 400 with code 3.
			repositoryRule = getRuleRepositoryService().getRepositoryRuleById(ruleIdParam);
			updateRuleState(details, authorizedBusinessUnitItem, locales, repositoryRule);
		} catch (NoneEntityException e){
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 3,ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", locales));
        	throw new RestException((err));
		}catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1,e.getLocalizedMessage(locales));
        	throw new RestException((err));
		} catch (RuleSyntaxException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 4, e.getLocalizedMessage(locales));
        	throw new RestException((err));
		} catch (OptimisticLockException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(), 5, e.getLocalizedMessage(locales));
        	throw new RestException((err));
		} catch (ApplicationException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),2, e.getLocalizedMessage(locales));
        	throw new RestException((err));
        }
	}

	/***
	 * Update only the state of a rule's revision. 
	 * @param details WorkFlow details
	 * @param businessUnitId business-unit identification
	 * @param baseRuleId  base rule identification
	 * @param revisionId  revision identification
	 * @param req HttpServletRequest
	 * @throws RestException in case that an error occurred 
	 */ 
	@RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}/state", method = RequestMethod.PUT,
			produces = { "application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8" } )				
	@ResponseStatus( HttpStatus.NO_CONTENT )
	public void updateRuleState(  @RequestBody WorkflowDetail details,
			@PathVariable String businessUnitId, 
			@PathVariable String  baseRuleId, 
			@PathVariable String revisionId,		
			HttpServletRequest req) throws RestException {
		
		Integer baseRuleIdParam = RestUtils.getValidatedField(BASE_RULE_ID, baseRuleId, Integer.class);
		Integer revisionIdParam = RestUtils.getValidatedField(REVISION_ID, revisionId, Integer.class);
		RuleItemListEntry repositoryRule = null;
		BusinessUnitItem authorizedBusinessUnitItem = null;
		Enumeration<Locale> locales = req.getLocales();
		
		try {
			 authorizedBusinessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
			 // The revision is addressed by base rule id and revision number instead of by rule
			 // id. Everything after the lookup matches the rule-id variant.
			 repositoryRule = getRuleRepositoryService().getRepositoryRule(baseRuleIdParam, revisionIdParam );
             updateRuleState(details, authorizedBusinessUnitItem, locales, repositoryRule);
		} catch (NoneEntityException e){
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 3, ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", locales));
        	throw new RestException((err));
		}catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),1,e.getLocalizedMessage(locales));
        	throw new RestException((err));
		} catch (RuleSyntaxException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 4, e.getLocalizedMessage(locales));
        	throw new RestException((err));
		} catch (OptimisticLockException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(), 5, e.getLocalizedMessage(locales));
        	throw new RestException((err));
		} catch (ApplicationException e) {
			com.ralnoro.commons.rest.util.Error err =  new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),2, e.getLocalizedMessage(locales));
        	throw new RestException((err));
        }
	}
	
	/**
	 * Shared by both state endpoints. It collects the id and lock version of each given rule and
	 * sends them to the workflow service in a single call.
	 */
	private void updateRuleState(WorkflowDetail details, BusinessUnitItem authorizedBusinessUnitItem, Enumeration<Locale> locales,
			  RuleItemListEntry...repositoryRules) throws ApplicationException, NoneEntityException {
		  
		  	// A caller passing one null entry creates the array [null]. contains(null) catches it,
		  	// so a failed lookup becomes a NoneEntityException.
		  	if (repositoryRules == null || Arrays.asList(repositoryRules).contains(null)) {
		  		throw new NoneEntityException();
		  	}
		  	// Maps rule id to the lock version read from the repository. A repeated id keeps only
		  	// the last lock version put into the map.
		  	Map<Integer, Short> inputRules = new HashMap<Integer, Short>(1);
		  	for (RuleItemListEntry repositoryRule : repositoryRules) {			
				Short lockVersionParam =  repositoryRule.getLockVersion();			
				inputRules.put(repositoryRule.getId(), lockVersionParam);
			}
			// The lock versions read just now go to the workflow service together with the
			// requested details. The callers map an OptimisticLockException from this call to 409
			// with code 5.
			getRuleWorkflowService().updateStateWithOptimisticCheck(inputRules, details, locales, authorizedBusinessUnitItem.getBuId(), null);
		  
		  }

	/***
	 * Returns a map from the base rule id of each rule with unsatisfied dependencies to a comma-separated
	 * list of its missing prior rules (baseRuleId.version).
	 * @param rules Collection of rules
	 * @param businessUnitId business-unit identification
	 * @param req HttpServletRequest
	 * @return ResponseEntity that contains dependencies
	 * @throws RestException in case that an error occurred 
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/dependents", method = RequestMethod.POST, 			
			headers = "Accept=application/json;charset=utf-8", 
			produces = { "application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8" } ) 
	public ResponseEntity<Map> getDependentRules(@RequestBody Collection<RuleItemListEntryImpl>rules, 
			@PathVariable String businessUnitId,	 
			HttpServletRequest req) throws RestException, ServiceException {

		
		// Stays empty when no dependency is missing, so the client then gets 200 with an empty
		// JSON object.
		Map ruleDependencies = new HashMap();
        try {
        	// Only the ids of the posted DTOs are used; their other fields are ignored.
        	List ruleIds = new ArrayList();
        	Iterator it = rules.iterator();
        	while(it.hasNext()) {
        		RuleItemListEntryImpl ruleItemListEntryImpl = (RuleItemListEntryImpl)it.next();
        		ruleIds.add(ruleItemListEntryImpl.getId());
        	}        	
            List<RuleItemImpl> ruleItems = getRuleRepositoryService().getRuleItemForIds(ruleIds);            
            // The check produces no return value. Missing dependencies arrive only as an
            // UnsatisfiedDependencyException, which is handled below.
            getRuleRepositoryService().testSourceWorkflowForUnsatisfiedDependencies(ruleItems, null);
        } catch (UnsatisfiedDependencyException e) {
        
            // The exception lists each rule whose prior rules are missing. For each one,
            // getMissingPriors gives the ids of those priors.
            List rulesThatWillBeMissed = e.getRules();

            for (int j=0; j<rulesThatWillBeMissed.size();j++) {
            	 RuleItem rule = (RuleItem) rulesThatWillBeMissed.get(j);
                 List dependentRuleIds = e.getMissingPriors(rule);
                 StringBuffer ruleList = new StringBuffer();
                 // A rule with a null or empty list of missing priors gets no entry in the map.
                 if (dependentRuleIds != null && dependentRuleIds.size() > 0) {
                     Collection items = getRuleRepositoryService().getRuleItems(dependentRuleIds);
                     Iterator it = items.iterator();
                     while (it.hasNext()) {
                         RuleItem ruleItem = (RuleItem) it.next();
                         if (ruleList.length() > 0) {
                                 ruleList.append(",");
                         }
                         // Each missing prior is written as baseRuleId.version joined by commas.
                         // Priors 12 version 3 and 15 version 1 give "12.3,15.1".
                         ruleList.append(ruleItem.getBaseRuleId() + "." + ruleItem.getVersion());
                     }
                     // The key is the dependent rule's base rule id as a string. A second rule
                     // with the same base id replaces the earlier entry.
                     ruleDependencies.put(rule.getBaseRuleId().toString(), ruleList.toString());
                 }
            }
        }
        
		return new ResponseEntity<Map>(ruleDependencies, HttpStatus.OK);
	}
}
