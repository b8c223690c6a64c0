/*
 * Serves rule authoring under /businessunits/{businessUnitId}: create, version, test,
 * syntax-check, update, delete, read, import, export and workflow-state changes. Most handlers
 * follow the same path. RestUtils turns path text into typed ids, and the inherited business unit
 * authorization check runs. A repository, rules or workflow service is then called, the DataMapper
 * turns domain rules into DTOs, and the result is wrapped for Jackson. Service exceptions become a
 * RestException holding an Error with an HTTP status and a per-handler number, so one exception
 * type can carry different numbers in different handlers. The three state-change handlers share a
 * private helper that collects each rule's lock version for the workflow service's optimistic
 * check.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.NoneEntityException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.builder.criteria.RuleCriteria;
import com.ralnoro.finserv.creditfraud.mapper.dto.RulesWorkflowDTO;
import com.ralnoro.finserv.creditfraud.mapper.dto.events.LogEventDTOs;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.UnavailableRuleFiredSlotException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationParameters;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportStatus;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemNoteImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestBuilder;
import com.ralnoro.finserv.creditfraud.rules.service.saslog.SasLog;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.RuleItemListEntryComparators;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;
import com.ralnoro.finserv.rest.utils.RestUtils;
import com.ralnoro.finserv.rest.utils.SyntaxError;
import com.ralnoro.finserv.rest.utils.support.MappingJacksonValue;
import com.ralnoro.io.BytesInputStream;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.xml.sax.SAXException;

/**
 * All mappings below are relative to /businessunits, and each one carries the unit id as its first
 * path segment.
 */
@Api(description = "REST Rule Services", produces = "application/json", tags = "rules")
@Controller
@RequestMapping("/businessunits")
public class RulesController extends RestController {
    /**
     * Field names passed to RestUtils.getValidatedField along with the raw path text.
     * LAST_UPDATE_NUMBER is also one of the field names handed to the response wrapper after a
     * create or update.
     */
    private static final String LAST_UPDATE_NUMBER = "lastUpdateNumber";

    private static final String RULE_ID = "ruleId";

    private static final String REVISION_ID = "revisionId";

    /**
     * Used wherever a revision is addressed by base rule id plus version rather than by its own
     * rule id.
     */
    private static final String BASE_RULE_ID = "baseRuleId";

    private static final String BUSINESS_UNIT_ID = "businessUnitId";

    /**
     * Get logger.
     */
    protected final Logger log = LogManager.getLogger(getClass().getName());
 
    /**
     * Authorized users may create a new rule in the target business unit
     * provided they have Rules Authoring Permission in that business unit
     * 
     * @param dto - details of the new rule.
     * @param businessUnitId - the business unit in which the rule is to be created.
     * @return the created rule with HTTP status of 201
     * @throws RestException if the rule could not be created
     */
    @ApiOperation(value = "Create a rule in a specified business unit",
    httpMethod = "POST")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_CREATED, message = "Created"),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid values in the request", response = Error.class), 
            @ApiResponse(code = HttpServletResponse.SC_CONFLICT, message = "Rule with this name already exists", response = Error.class),
            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Not authorized to perform operation", response = Error.class)})
    @RequestMapping(
            value = "/{businessUnitId}/rules/",
            method = RequestMethod.POST,
            headers = {"Accept=application/json;charset=utf-8"},
            produces = {
                "application/vnd.sas.finance.decision.rule+json;charset=utf-8", 
                "application/json;charset=utf-8",
                "application/vnd.sas.finance.decision.rule+xml;charset=utf-8",
                "application/xml;charset=utf-8"})
    public @ResponseBody ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>> createRule(@RequestBody RuleItemListEntryImpl dto,
            @PathVariable String businessUnitId, final HttpServletRequest req) throws RestException {
        // item holds the domain rule both before and after the service call. ret stays null unless
        // the service returns a created rule, and the null check after the try turns that case
        // into a 500.
        RuleItemImpl item = null;
        RuleItemListEntryImpl ret = null;
        // The CSRF helper runs first, before the body is touched or any id is parsed; its return
        // value is not used.
        new CSRFProtectionAspect().adviseRestMethodHelper(req);

        // An absent body is replaced by an empty DTO, so the flow below still has an object to
        // carry the business unit id into the mapper.
        if (dto == null) {
            dto = new RuleItemListEntryImpl();
        }
        // The unit id always comes from the path: whatever businessUnitId the body carried is
        // overwritten here, so the path decides the unit the rule is created in.
        dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
        try {
            // The returned item is discarded, so the only effect of this call here is an
            // AuthorizationException, which becomes a 403 below.
            getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
            DataMapper mapper = getDataMapper();
            // The DTO is mapped to the domain type before creation; a ValidatorException raised
            // while mapping or creating lands in the 400 branch.
            item = mapper.map(dto, RuleItemImpl.class);
            item = getRuleRepositoryService().createRule(item);
            // Only a non-null created rule is mapped back; a null result from createRule leaves
            // ret null.
            if (item!=null){
                ret = mapper.map(item, RuleItemListEntryImpl.class);
            }
        } catch (AuthorizationException e) {
            // Each catch formats its message in the request's preferred locale. The status pairs
            // in this handler are 403 for authorization, 400 for validation, 500 for service
            // failure and 409 for a lost optimistic lock.
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err); 
        } catch (ValidatorException e) {
            Error err = new Error( HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e1) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e1.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error( HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale())  );
            throw new RestException(err);
        } 
        // Reached without an exception but with nothing to return. This case is answered as 500
        // with the resource-does-not-exist text rather than as a 404.
        if (ret == null) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
            throw new RestException(err);
        }
        
        // 201 Created. The wrapper is given the field names id and lastUpdateNumber, the same kind
        // of name list that getRuleById builds from its fields parameter.
        return new ResponseEntity<>(new MappingJacksonValue<>(ret, getObjectMapper(), "id", LAST_UPDATE_NUMBER), HttpStatus.CREATED);
    }

    /**
     * Create a new version of a rule.
     * 
     * @param businessUnitId - the id of the business unit which owns the rule in question
     * @param ruleId -- the id of the rule from which the new version is created
     * @return HTTPStatus.CREATED with the details of the new rule version in the body
     * @throws RestException if the version could not be created or authorization or internal errors are detected
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}/revisions", method = RequestMethod.POST, headers = {"Accept=application/json;charset=utf-8" }, produces = { "application/vnd.sas.finance.decision.rule+json;charset=utf-8" ,"application/json;charset=utf-8", "application/vnd.sas.finance.decision.rule+xml;charset=utf-8", "application/xml;charset=utf-8" })
    public @ResponseBody ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>> createRuleVersion( @PathVariable String businessUnitId, @PathVariable String ruleId, final HttpServletRequest req) throws RestException {
        // ret stays null unless the workflow service reports at least one rule, and that null
        // becomes a 500 after the try.
        RuleItemListEntryImpl ret = null;
        
        // Both path ids are converted before the try, so a conversion failure does not pass
        // through the catch blocks below.
        Long bussinessUnitID = RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class);
        Integer ruleID = RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class);
        
        DataMapper mapper = getDataMapper();
        // The full enumeration of acceptable locales goes to the workflow service, while the error
        // messages below use only the single preferred locale.
        Enumeration<Locale> locales = req.getLocales();
        
        try {
            // Authorization is checked before the rule is loaded; its returned item is unused.
            getAuthorizedBusinessUnitItem(bussinessUnitID, true);
            RuleItem item = getRuleRepositoryService().getRepositoryRule(ruleID);
            // The version is created from the loaded rule for this unit, with the last argument
            // passed as null.
            WorkflowChangeResponse response = getRuleWorkflowService().createVersion(item, locales,bussinessUnitID,null );
            RuleItem newRuleVersion = null;
            // The first listed rule is taken as the new version; a null or empty rule list leaves
            // newRuleVersion null and so leads to the 500 below.
            if (response.getRules() != null && !response.getRules().isEmpty()){
                newRuleVersion = (RuleItem) response.getRules().get(0);
            }
            if (newRuleVersion != null){
                ret = mapper.map(newRuleVersion, RuleItemListEntryImpl.class);
            }
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err); 
        } catch (ValidatorException e) {
            Error err = new Error( HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e1) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e1.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error( HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale())  );
            throw new RestException(err);
        } 
        if (ret == null) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
            throw new RestException(err);
        }
        
        // Same 201 wrapper as createRule, with revision as a third field name.
        return new ResponseEntity<>(new MappingJacksonValue<>(ret, getObjectMapper(), "id", LAST_UPDATE_NUMBER, "revision"), HttpStatus.CREATED);
    }

    /**
     * Test a rule in the given business unit over the requested time window.
     * 
     * @param businessUnitId - the business unit in which the rule is to be tested.
     * @param ruleId - the id of the rule to test
     * @return the log events produced by the test
     * @throws RestException if the rule test failed
     */
	@RequestMapping(
			value = "/{businessUnitId}/rules/{ruleId}/ruleTest",
			method = RequestMethod.PUT,
			headers = {"Accept=application/json" },
			produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8"})
	public @ResponseBody
	ResponseEntity<LogEventDTOs> testRule(@PathVariable String businessUnitId,
			@PathVariable String ruleId, final HttpServletRequest req,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "schema", required = false) String schema,
			@RequestParam(value = "limit", required = false, defaultValue = "-1") int limit,
			@RequestParam(value = "tsoffset", required = false) Long tsOffset,
			@RequestParam(value = "tsperiod", required = false) String tsPeriod)
			throws RestException {

		// Starts as an empty event list and is replaced only when the tester yields a server log
		// or reports alternate errors. A test with neither returns 200 with no events.
		LogEventDTOs evts = new LogEventDTOs();
		DateTime endGMTDate, startGMTDate;
		// A null tsoffset and a zero tsoffset both fall back to getEndDt(null); any other value is
		// passed to getEndDt unchanged.
		endGMTDate = ((tsOffset != null) && (tsOffset != 0)) ? DateTimeUtils.getEndDt(tsOffset)
				: DateTimeUtils.getEndDt(null);
		// A missing tsperiod, or one beginning with P0 such as P0D, starts the window at
		// millisecond 0 of the epoch. Any other period, for example P7D, is passed to getStartDt
		// together with the end date just computed, so the end date must be computed first.
		startGMTDate = ((tsPeriod == null) || (tsPeriod.startsWith("P0"))) ? new DateTime(0l)
				: DateTimeUtils.getStartDt(endGMTDate, tsPeriod);
		// The ids are converted after the dates are computed and outside the try, so a bad id is
		// not mapped by the catch blocks of this handler.
		Long buId = RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class);
		// Both dates are stored as java.util.Date values taken from the Joda DateTime objects.
		final EstimationParameters parameters = new EstimationParameters();
		parameters.setStartGmtDate(startGMTDate.toDate());
		parameters.setEndGmtDate(endGMTDate.toDate());
		parameters.setRuleId(RestUtils.getValidatedField(RULE_ID,ruleId,Integer.class));
		// Debug is always on for a rule test. The single limit parameter, which defaults to -1
		// when absent, is used for both the transaction limit and the fired-transaction limit.
		parameters.setDebug(true);
		parameters.setTransactionLimit(limit);
		parameters.setFiredTransactionsLimit(limit);

		try {

			// The returned tester carries either a server whose log is mapped to events, or an
			// alternate error count that is used when there is no server.
			RuleTestBuilder ruleTester = getRulesService().testRule(buId, parameters);

			SasLog sasLog = null;
			// Branch order matters: a server log wins even if alternate errors were also counted.
			// The tester itself is mapped only when it has no server and its count is above zero.
			if (ruleTester != null && ruleTester.getSasServer() != null) {

				sasLog = ruleTester.getSasServer().getSasLog();
				evts = getDataMapper().map(sasLog, LogEventDTOs.class);
			} else if (ruleTester != null && ruleTester.getAlternateErrorCount() > 0) {
				evts = getDataMapper().map(ruleTester, LogEventDTOs.class);
			}
		} catch (ValidatorException e) {
			// Validation problems become 400, and service failures become 500 with the message in
			// the request locale.
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ServiceException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (Exception ex) {
			// The final catch takes any other exception, including runtime ones, and answers 500
			// with number 0 and the exception's no-argument localized message.
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 0, ex.getLocalizedMessage());
			throw new RestException(err);
		}

		return new ResponseEntity<LogEventDTOs>(evts, HttpStatus.OK);
	}

    /**
     * Authorized users may validate a rule, optionally against the code passed as part of the request,
     * provided they have Rules Authoring Permission in that business unit
     * 
     * @param dto - the rule to be validated
     * @param businessUnitId - the business unit in which the rule is to be validated.
     * @param ruleId - the id of the rule to be validated
     * @return the syntax errors found for the rule
     * @throws RestException if the rule validation failed
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}/ruleValidations",
            method = RequestMethod.PUT,
            headers = {"Accept=application/json" },
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8"})
    public @ResponseBody ResponseEntity<ResourceCollection<com.ralnoro.commons.rest.util.Error>> validateRule(@RequestBody RuleItemListEntryImpl dto, @PathVariable String businessUnitId, @PathVariable String ruleId, final HttpServletRequest req) throws RestException {
        // Collects the checker's messages. It stays empty when the rule does not exist, so an
        // unknown rule id returns 200 with no errors.
        List<com.ralnoro.commons.rest.util.Error> ret = new ArrayList<>();
        boolean isRuleCodeEmpty = false;
        new CSRFProtectionAspect().adviseRestMethodHelper(req);
        if (dto == null) {
            dto = new RuleItemListEntryImpl();
        }
        // Only a null code means the stored code is used. An empty string counts as supplied code
        // and replaces the stored code for the check.
        if (dto.getCode() == null) {
            isRuleCodeEmpty = true;
        }
        // Both ids come from the path and overwrite any ids in the body.
        dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
        dto.setId(RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class));
        try {
            // Authorization runs before the rule is read; its returned item is not used.
            getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
            RuleItem ruleItem = getRuleRepositoryService().getRepositoryRule(dto.getId());
            // Supplied code is set on the loaded rule object before the check, so the checker sees
            // the request's code together with the rest of the stored rule.
            if (!isRuleCodeEmpty && ruleItem != null) {
                ruleItem.setCode(dto.getCode());
            }
            if(ruleItem != null){
                // Only the exact property value "1" turns on the checker's second constructor
                // flag; a null or any other value leaves it off.
                final String systemPropertyValue = getConfigurationService().getSystemPropertyValue("rule_code_80_columns_ind");
                RuleSyntaxChecker checker = new RuleSyntaxChecker(ruleItem, "1".equals(systemPropertyValue));
                // The checker receives the rule's checkout user before the check runs at the
                // APPLY_ONEDIT_RULES level, and that check fills the messages read next.
                checker.setCheckoutUser(ruleItem.getCheckoutUser());
                checker.check(RuleSyntaxChecker.SyntaxCheckLevel.APPLY_ONEDIT_RULES);
                String[] messages = checker.getMessages();
                // Each message string becomes a SyntaxError with -1 for both position arguments,
                // because the checker gives only plain strings.
                for (final String msg : messages) {
                  ret.add(new SyntaxError(-1, -1, msg));
                }
                
            }
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error( HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        }
        // The list is copied into a fresh ArrayList and returned with start 0, count and total
        // both equal to the number of errors, a null fifth argument and the collection name
        // errors.
        ResourceCollection<com.ralnoro.commons.rest.util.Error> body = new ResourceCollection<>(new ArrayList<com.ralnoro.commons.rest.util.Error>(ret), 0, ret.size(), (long) ret.size(), null, "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "errors");
        return new ResponseEntity<>(body, HttpStatus.OK);
    }
 
 
    /**
     * Authorized users may update existing rules provided they have Rules Authoring Permission
     * in that business unit
     * 
     * @param items - the details of the rules
     * @param businessUnitId - the business unit in which the rules are to be updated.
     * @return the collection of updated rule details and HTTP status of OK.
     * @throws RestException if any of the rules in the list could not be updated.
     */
    @SuppressWarnings("unused")
    @RequestMapping(value = "/{businessUnitId}/rules",
            method = RequestMethod.PUT,
            headers = {"Accept=application/json;charset=utf-8" },
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8"})
    public @ResponseBody ResponseEntity<ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>>> updateRules(@RequestBody Collection<RuleItemListEntryImpl> items, @PathVariable String businessUnitId, final HttpServletRequest req) throws RestException {
        new CSRFProtectionAspect().adviseRestMethodHelper(req);
        // Stays null if the service returns nothing, in which case the body below is an empty
        // collection.
        Collection<RuleItem> modifiedRuleItems = null;
        DataMapper mapper = getDataMapper();

        List<RuleItemListEntryImpl> retObjs = null;
        // Starts as an empty list, so a null result from the service still yields a 200 with zero
        // items.
        List<MappingJacksonValue<RuleItemListEntryImpl>> jRetObjs = new ArrayList<>(0);
        
        // The path unit id is parsed again for every element and overwrites each element's own
        // unit id. With an empty collection it is never parsed at all.
        for (RuleItemListEntryImpl dto : items) {
            dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
        }
        
        try {
            // All elements go to the service together in one call as an array. This handler makes
            // no separate authorization call, so an AuthorizationException here can only come from
            // the service or mapping calls inside this try.
            modifiedRuleItems =  getRuleRepositoryService().updateRules(items.toArray( new RuleItemListEntryImpl[0] ));
            
            if (modifiedRuleItems != null) {
                // The mapped DTOs are copied into an ArrayList, and each one is wrapped with the
                // field names id and lastUpdateNumber.
                retObjs = new ArrayList<>(mapper.mapAll(modifiedRuleItems, RuleItemListEntryImpl.class));
                jRetObjs = MappingJacksonValue.asList(retObjs, getObjectMapper(), new String[]{"id", LAST_UPDATE_NUMBER});
            }   
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e2) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, e2.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e3) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e3.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e4) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 4, e4.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        }
        // The collection is named items, and its count and total are both the number of wrapped
        // rules.
        ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>> body = new ResourceCollection<>(jRetObjs, 0, jRetObjs.size(), (long) jRetObjs.size(), null, "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "items");
        return new ResponseEntity<>(body, HttpStatus.OK);
    }
    /**
     * Authorized users may update existing rule provided they have Rules Authoring Permission
     * in that business unit
     * 
     * @param dto - the details of the rule to update
     * @param businessUnitId - the business unit against which to update the rule.
     * @param ruleId - the id of the rule to be updated.
     * @return the details of the rule with HTTP status of OK.
     * @throws RestException if the rule modified by another user since this copy was obtained.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}",
            method = RequestMethod.PUT,
            headers = {"Accept=application/json;charset=utf-8" },
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8"})
    public @ResponseBody ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>> updateRuleById(@RequestBody RuleItemListEntryImpl dto, @PathVariable String businessUnitId, @PathVariable String ruleId, final HttpServletRequest req) throws RestException {
        // ret is set only when the update returns at least one rule; otherwise the 404 after the
        // try is raised.
        RuleItemListEntryImpl ret = null; 
        new CSRFProtectionAspect().adviseRestMethodHelper(req);

        
        if (dto == null) {
            dto = new RuleItemListEntryImpl();
        }
        // Both path ids overwrite any in the body, so the path decides which rule is updated.
        dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class) );
        dto.setId(RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class) );
        try {
            // The stored rule is loaded first to compare its unit with the path unit. If no stored
            // rule is found, the comparison is skipped and the update call below still runs.
            RuleItemImpl dbRuleItem = getRuleRepositoryService().getRepositoryRuleItem(dto.getId(), false);
            // A rule stored under another unit is answered 404 with number 16, so it looks absent
            // rather than forbidden.
            if (dbRuleItem != null && !dto.getBusinessUnitId().equals(dbRuleItem.getBusinessUnitId())) {
                Error err = new Error( HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt",req.getLocale()));
                throw new RestException(err);
            }
            // The single DTO goes to the varargs update, and the first element of the returned
            // list is taken as the updated rule.
            List<RuleItem> modifiedRuleItems =  getRuleRepositoryService().updateRules(dto);
          
            if(!modifiedRuleItems.isEmpty()){
                DataMapper mapper = getDataMapper();
                ret = mapper.map(modifiedRuleItems.get(0), RuleItemListEntryImpl.class);              
                if(ret.getLastUpdateNumber() == null) // if response from service does not have lastUpdateNumber set, we need to map this value from lockVersion
                ret.setLastUpdateNumber((int)ret.getLockVersion());
            }
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error( HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e1) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e1.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error( HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale())  );
            throw new RestException(err);
        } 
        // An empty result list leaves ret null and is answered 404 with number 3. The message key
        // here differs from the other not-found paths.
        if (ret == null) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 3 , getResourceBundleUtil().getString("rules.ruleAction.ruleRepoService.cannotPromoteRuleLocked.fmt.txt", req.getLocale()));
            throw new RestException(err);
        }
        // The wrapper names id, lastUpdateNumber and errors as fields for the 200 body.
        MappingJacksonValue<RuleItemListEntryImpl> body = new MappingJacksonValue<>(ret, getObjectMapper(), "id", LAST_UPDATE_NUMBER, "errors");
        return new ResponseEntity<>(body, HttpStatus.OK);
    }

    /**
     * Authorized users may update a particular version of an existing rule provided they have
     * Rules Authoring Permission in that business unit
     * 
     * @param dto - the details of the rule to update
     * @param businessUnitId - the business unit against which to update the rule.
     * @param baseRuleIdStr - the base id of the rule to be updated.
     * @param revisionIdStr - the version of the rule to be updated.
     * @throws RestException if the rule modified by another user since this copy was obtained.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}",
            method = RequestMethod.PUT,
            headers = {"Accept=application/json;charset=utf-8" },
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRule(@RequestBody RuleItemListEntryImpl dto, @PathVariable String businessUnitId, @PathVariable("baseRuleId") String baseRuleIdStr,
            @PathVariable("revisionId") String revisionIdStr, final HttpServletRequest req) throws RestException {
        // retObj is the mapped updated rule and ret is its serialized text. ret is used only to
        // decide on the 404 below, since the handler answers 204 with no body.
        RuleItemListEntryImpl retObj = null; 
        new CSRFProtectionAspect().adviseRestMethodHelper(req);

        String ret = null;
        if (dto == null) {
            dto = new RuleItemListEntryImpl();
        }
        dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class) );
        // The revision is addressed by base rule id plus version, both taken from the path and
        // both overwriting any values in the body.
        dto.setBaseRuleId(RestUtils.getValidatedField(BASE_RULE_ID, baseRuleIdStr, Integer.class) );
        dto.setVersion(RestUtils.getValidatedField(REVISION_ID,revisionIdStr,Integer.class));
        try {
            // The DTO, carrying the unit, base id, version and the body's other fields, goes
            // straight to the update service.
            List<RuleItem> modifiedRuleItems =  getRuleRepositoryService().updateRules(dto);
          
            DataMapper mapper = getDataMapper();
            if (!modifiedRuleItems.isEmpty()) {
                retObj = mapper.map(modifiedRuleItems.get(0), RuleItemListEntryImpl.class);
            }
    
            if (retObj != null) {
                // The updated DTO is serialized to a String through the mapper with the filter
                // from getFilter(null). A null string is what triggers the 404 below.
                ret = mapper.map( retObj, String.class, null, getFilter(null));
            }
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error( HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e1) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e1.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error( HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale())  );
            throw new RestException(err);
        } 
        if (ret == null) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
            throw new RestException(err);
        }
    }

    /**
     * Authorized users may delete existing rules provided they have Rules Authoring Permission
     * in that business unit
     * 
     * @param ruleId - the id of the rule to delete.
     * @param businessUnitId -  the business unit containing the rule to delete.
     * @return No body and HTTPStatus value of NO_CONTENT 
     * @throws RestException if the operation failed.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}", method = RequestMethod.DELETE, headers = { "Accept=application/json;charset=utf-8" })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteRuleById( @PathVariable String ruleId, @PathVariable String businessUnitId,final HttpServletRequest req) throws RestException {
        
        // Both ids are converted before the try, so a bad id does not pass through the catch
        // blocks below.
        Integer ruleIdParam = RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class);
        Long businessUnitIdParam = RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class);
        
        try {
            // Authorization for the path unit runs before the rule is read; its returned item is
            // unused.
            getAuthorizedBusinessUnitItem(businessUnitIdParam, true);
            RuleItemImpl item = getRuleRepositoryService().getRepositoryRule(ruleIdParam);
            // A rule stored under another unit is answered 404 with number 16, which makes it
            // indistinguishable from a missing rule.
            if (item != null && !businessUnitIdParam.equals(item.getBusinessUnitId())) {
                Error err = new Error( HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt",req.getLocale()));
                throw new RestException(err);
            }
            // Deletion takes a list plus the request locales, so the single rule is wrapped in a
            // one-element list.
            getRuleRepositoryService().deleteRules( Arrays.asList((RuleItem)item),req.getLocales() );
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e1) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e1.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error( HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale())  );
            throw new RestException(err);
        } 
    }
    /**
     * Authorized users may delete existing rules provided they have Rules Authoring Permission
     * in that business unit
     * 
     * @param businessUnitId -  the business unit containing the rule to delete.
     * @param items - Collection containing the ruleIds to be deleted
     * @return No body and HTTPStatus value of NO_CONTENT
     * @throws RestException if the operation failed.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/", method = RequestMethod.DELETE, headers = { "Accept=application/json;charset=utf-8" })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteRules(@PathVariable String businessUnitId , @RequestBody Collection<RuleItemListEntryImpl> items,final HttpServletRequest req) throws RestException {
    
        new CSRFProtectionAspect().adviseRestMethodHelper(req);
        Enumeration<Locale> locales = req.getLocales();
        RuleItemImpl dbRuleItem;
        // Rules to delete are gathered first and removed together in one service call after the
        // loop.
        Collection<RuleItem> modifiedRuleItems = new ArrayList<RuleItem>();
        try {
            for (RuleItemListEntryImpl dto : items) {
                // A DTO that names its own unit keeps it and is authorized against that unit; only
                // DTOs without a unit inherit the path unit.
                if (dto.getBusinessUnitId() == null) {
                    dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
                }
                // Authorization runs once per element, so the first unauthorized element aborts
                // the whole request before anything is deleted.
                getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
                // Lookup is by rule id alone, and ids with no stored rule are skipped without
                // being reported.
                dbRuleItem = getRuleRepositoryService().getRepositoryRule(dto.getId());
                if (dbRuleItem != null) {
                    modifiedRuleItems.add(dbRuleItem);
                }
            }
            // One call deletes the whole batch; an empty body sends an empty list.
            getRuleRepositoryService().deleteRules( modifiedRuleItems, locales );
            
            
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e1) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e1.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error( HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale())  );
            throw new RestException(err);
        } 
    }
    
    /**
     * Authorized users may delete a particular version of an existing rules
     * provided they have Rules Authoring Permission
     * in that business unit
     * 
     * @param businessUnitId -  the business unit containing the rule to delete.
     * @param baseRuleId - the base id of the rule to delete.
     * @param revisionId - the version of the rule to delete.
     * @return No body and HTTPStatus value of NO_CONTENT 
     * @throws RestException if the operation failed.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}", method = RequestMethod.DELETE, headers = { "Accept=application/json;charset=utf-8" })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteRule(
            @PathVariable String businessUnitId, 
            @PathVariable String baseRuleId,
            @PathVariable String revisionId, 
            final HttpServletRequest req)
    throws RestException {
        
        // A fresh DTO is built only to carry the converted path values into getRuleItemFromDb.
        RuleItemListEntryImpl dto = new RuleItemListEntryImpl();
        dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class) );
        dto.setBaseRuleId(RestUtils.getValidatedField(BASE_RULE_ID, baseRuleId, Integer.class) );
        dto.setVersion(RestUtils.getValidatedField(REVISION_ID, revisionId, Integer.class));
        
        try {
            // Authorization for the path unit comes before the revision lookup; its returned item
            // is unused.
            getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
            RuleItemImpl item = getRuleItemFromDb(dto);
            // A missing revision is answered 404 with number 16, raised inside the try.
            if(item == null){
                Error err = new Error( HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt",req.getLocale()));
                throw new RestException(err);
            }
            getRuleRepositoryService().deleteRules(Arrays.asList((RuleItem)item),req.getLocales() );
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error( HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e1) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e1.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error( HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale())  );
            throw new RestException(err);
        } 
    }
    
    /**
     * Delegates unchanged to the base controller with the same field list; updateRule calls it
     * with null when serializing the updated rule.
     */
    @Override
    protected FieldFilter.JacksonFilter<RuleItemListEntryImpl> getFilter(String[] includeFields) {
        return super.getFilter(includeFields);   
    }
    
    /**
     * Looks up a revision by base rule id and version and converts the stored entry into a
     * RuleItemImpl, or returns null when no revision matches. The parameter is reassigned to the
     * lookup result, so the caller's DTO object is left unchanged.
     */
    private RuleItemImpl getRuleItemFromDb(RuleItemListEntryImpl dto) throws ServiceException, ValidatorException{
        dto = (RuleItemListEntryImpl)getRuleRepositoryService().getRepositoryRule(dto.getBaseRuleId(), dto.getVersion());
        if(dto == null)
            return null;
        
        DataMapper mapper = getDataMapper();

        // Anonymous validator whose validate returns true for every item and flag and never
        // throws, so it rejects nothing in the mapping below.
        Validator<RuleItemImpl> v = new Validator<RuleItemImpl>() {
            @Override
            public boolean validate(RuleItemImpl item, boolean throwValidatorException) throws ValidatorException {
                return true;
            }
        }; 
       
        // The mapping uses that accept-all validator and a null FieldFilter.
        return  mapper.map(dto, RuleItemImpl.class, v, (FieldFilter)null);
    }
    
    /**
     * Return the details of a particular rules
     * provided they have authoring permission in that business unit
     * 
     * @param ruleId - the id of the rule to return.
     * @param businessUnitId -  the business unit containing the rule to return.
     * @return details of the rule requested with Status of OK
     * @throws RestException if the operation failed.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}", 
            method = RequestMethod.GET, 
            headers = {"Accept=application/json;charset=utf-8" },
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8"})
    public ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>> getRuleById( @PathVariable String businessUnitId, @PathVariable String ruleId, final HttpServletRequest req,
            @RequestParam(value = "fields", required = false) String fields) throws RestException {
        RuleItemListEntryImpl ret = null;
        // Spring's commaDelimitedListToStringArray gives an empty array for a null or empty fields
        // parameter, so includeSomeFieldsOnly is never null. For example, "id,name" gives ["id",
        // "name"], with no trimming of spaces.
        final String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
        FieldFilter.IncludeAttributeFilter<RuleItemImpl, RuleItemListEntryImpl> filter = null;
        // A filter is built only when at least one field was named; otherwise the mapper gets a
        // null filter.
        if (includeSomeFieldsOnly != null && includeSomeFieldsOnly.length > 0) {
            filter = new FieldFilter.IncludeAttributeFilter<>(includeSomeFieldsOnly);
        }
        
        // The rule id is converted before the try, outside the catch blocks below.
        final Integer ruleIdParam = RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class);
        
        try {
            // The authorized unit item is converted to the BusinessUnit domain type that the rules
            // service takes, so the authorization check and the unit argument come from one call.
            BusinessUnit bu = getDataMapper().map(getAuthorizedBusinessUnitItem(businessUnitId, true), BusinessUnit.class);
            // The field list also goes into the criteria, so the service receives the same
            // selection that the mapper and the wrapper use.
            RuleItemImpl ruleItem = getRulesService().getRule(bu, new RuleCriteria(ruleIdParam, includeSomeFieldsOnly));
            if (ruleItem !=null){
                DataMapper mapper = getDataMapper();
                ret = mapper.map(ruleItem, RuleItemListEntryImpl.class, null, filter);
            }
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e1) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e1.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error( HttpStatus.BAD_REQUEST.value(), 3, e.getLocalizedMessage(req.getLocale()) );
            throw new RestException(err);
        } 
        // A missing rule is answered 400 with number 16 here, not 404.
        if (ret == null) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 16, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
            throw new RestException(err);
        }
        // The same field list is handed to the wrapper; when no fields were given, it is an empty
        // array rather than null.
        final MappingJacksonValue<RuleItemListEntryImpl> jvalue = new MappingJacksonValue<>(ret, getObjectMapper(), includeSomeFieldsOnly);

        return new ResponseEntity<>(jvalue,HttpStatus.OK);
    }

    /**
     * Return the details of a particular version of rules
     * provided they have authoring permission in that business unit
     * 
     * @param baseRuleId - the base id of the rule to return.
     * @param revisionId - the version of the rule to return.
     * @param businessUnitId -  the business unit containing the rule to return.
     * @return details of the rule requested with Status of OK
     * @throws RestException if the operation failed.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}", 
            method = RequestMethod.GET, 
            headers = {"Accept=application/json;charset=utf-8" },
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8", "application/json;charset=utf-8"})
    public ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>> getRuleVersion( @PathVariable String businessUnitId, @PathVariable String baseRuleId, @PathVariable String revisionId, final HttpServletRequest req,
            @RequestParam(value = "fields", required = false) String fields) throws RestException {
        RuleItemListEntry ruleItemEntry = null;
        RuleItemListEntryImpl ret = null;
        // Both ids are converted before the try.
        final Integer baseRuleIdParam = RestUtils.getValidatedField(BASE_RULE_ID, baseRuleId, Integer.class);
        final Integer revisionIdParam = RestUtils.getValidatedField(REVISION_ID, revisionId, Integer.class);
        try {
            // The authorized item is kept because its unit id is compared with the stored rule's
            // unit below.
            BusinessUnitItem businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            // There are two lookups: first the revision entry by base id and version, then the
            // full rule by that entry's own id.
            ruleItemEntry = getRuleRepositoryService().getRepositoryRule(baseRuleIdParam, revisionIdParam);
            if (ruleItemEntry !=null){
                RuleItemImpl ruleItem = getRuleRepositoryService().getRepositoryRule(ruleItemEntry.getId());
                DataMapper mapper = getDataMapper();
                if (ruleItem != null && businessUnitItem.getBuId().equals(ruleItem.getBusinessUnitId())) { // a rule of another unit is not found here
                    ret = mapper.map(ruleItem, RuleItemListEntryImpl.class);
                }
            }
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error( HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()) );
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } 
        // A missing revision and a revision of another unit both give 400 with number 3.
        if (ret == null) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
            throw new RestException(err);
        }
        // Here the fields parameter reaches only the wrapper; the mapper gets no filter and the
        // lookup gets no field list.
        final MappingJacksonValue<RuleItemListEntryImpl> jvalue = new MappingJacksonValue<>(ret, getObjectMapper(), 
            StringUtils.commaDelimitedListToStringArray(fields));
        return new ResponseEntity<>(jvalue,HttpStatus.OK);
    }
    /**
     * Imports exported rules XML into the business unit.<br/>
     *
     * @param xmlBody XML content to de-serialize
     * @param businessUnitId Target business Unit
     * @return A response detailing any errors .
     */
    @RequestMapping(value = "/{businessUnitId}/importRules",
                    method = RequestMethod.POST,
                    produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"})
    public ResponseEntity<RuleImportStatus> importRules(@RequestBody final String xmlBody,
        @PathVariable final String businessUnitId, final HttpServletRequest req) throws RestException {
        // Both doc and businessUnitItem are set in the first try; any failure there throws, so the
        // second try always sees them assigned.
        InputStream inStream = null;
        Document doc = null;
        BusinessUnitItem businessUnitItem = null;
        
        // The CSRF helper runs before authorization and parsing.
        new CSRFProtectionAspect().adviseRestMethodHelper(req);
        try {
            businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            // The body text is encoded as UTF-8 bytes and parsed by the rules service into a dom4j
            // Document. An encoding failure is an IOException and lands in the 500 branch.
            inStream = new BytesInputStream(xmlBody.getBytes("UTF-8"));
            doc = getRulesService().parseExportedData(inStream);
        } catch (final AuthorizationException ex1) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, ex1.getLocalizedMessage(req.getLocale()));
            throw new RestException(err); 
        } catch (final SAXException ex) {
            // Malformed XML and I/O failures answer 500 with the exception's no-argument message,
            // while a ServiceException from parsing answers 400.
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, ex.getLocalizedMessage());
            throw new RestException(err);           
        } catch (final ServiceException ex2) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, ex2.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (final IOException ex3) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, ex3.getLocalizedMessage());
            throw new RestException(err);
        }
         finally {
            // The stream is closed whether parsing succeeded or failed; a failure on close is only
            // logged as a warning and does not change the response.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (final IOException e) {
                log.warn(e.getLocalizedMessage(), e);
            }
        } 
        
        // A fresh status object is handed to the service, and the response body is whatever object
        // the service returns.
        RuleImportStatus ruleImportStatus = new RuleImportStatus();
        try {
            ruleImportStatus = getRuleRepositoryService().importRules(doc, businessUnitItem, req.getLocale(), ruleImportStatus);
        } catch (final IllegalArgumentException | UnavailableRuleFiredSlotException e) {
        	// Catch order matters. IllegalArgumentException and UnavailableRuleFiredSlotException
        	// give 400, ServiceException gives 500 with number 5, and OptimisticLockException
        	// gives 409 with number 6. The final Exception catch logs at error level and answers
        	// 500 with number 5 and the no-argument message.
        	Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage());
            throw new RestException(err);
        } catch (final ServiceException e) {
            Error err = new Error( HttpStatus.INTERNAL_SERVER_ERROR.value(), 5, e.getLocalizedMessage(req.getLocale()) );
            throw new RestException(err);
        } catch ( final OptimisticLockException e2 ) {
            Error err = new Error( HttpStatus.CONFLICT.value(), 6, e2.getLocalizedMessage(req.getLocale()) );
            throw new RestException(err);
        } catch (final Exception e3) {
            log.error(e3.getLocalizedMessage(), e3);
            Error err = new Error( HttpStatus.INTERNAL_SERVER_ERROR.value(), 5, e3.getLocalizedMessage() );
            throw new RestException(err);
        }

            return new ResponseEntity<>(ruleImportStatus, HttpStatus.OK);
        }

    /**
     * Return the set of rules
     * provided they have authoring permission in that business unit
     * 
     * @param businessUnitId -  the business unit containing the rules.
     * @return details of the rules requested with Status of OK
     * @throws RestException if the operation failed.
     */
    @RequestMapping(value = "/{businessUnitId}/rules",
            method = RequestMethod.GET,
            headers = {"Accept=application/json;charset=utf-8" },
            produces = {"application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8"})
    public ResponseEntity<ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>>> getRules(
        @PathVariable final String businessUnitId,
        @RequestParam(value = "fields", required = false) final String fields,
        @RequestParam(value = "filter", required = false) String filteredQuery) throws RestException {

    	List<RuleItemListEntryImpl> retObjs = null;
        List<MappingJacksonValue<RuleItemListEntryImpl>> ret = null;
        // Never null for the same reason as in getRuleById; an absent fields parameter gives an
        // empty array.
        final String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
        
        try {
        	// The filter query is rewritten by RestUtils with the authorization manager before it
        	// builds the criteria, and the rewritten text is also passed to mapAll.
        	filteredQuery = RestUtils.applyFilteredQueryUpdates(filteredQuery, this.getAuthorizationManager());
            RuleCriteria criteria = new RuleCriteria(filteredQuery, includeSomeFieldsOnly);
            
            // Unit authorization happens after the criteria are built but before any rule is
            // fetched.
            BusinessUnit bu = getDataMapper().map(getAuthorizedBusinessUnitItem(businessUnitId, true), BusinessUnit.class);
            List<RuleItemImpl> rules = getRulesService().getRules(bu, criteria);
            // An inclusion filter is always built here, even from an empty field list, while
            // getRuleById leaves its filter null in that case.
            retObjs = new ArrayList<>(getDataMapper().mapAll(rules, RuleItemListEntryImpl.class, null, new FieldFilter.IncludeAttributeFilter<RuleItemImpl, RuleItemListEntryImpl>(includeSomeFieldsOnly),filteredQuery));
       } catch (AuthorizationException e) {
           // Messages here use the no-argument getLocalizedMessage, since this handler takes no
           // request parameter.
           Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage());
           throw new RestException(err);
       } catch (ServiceException e) {
           Error err = new Error( HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage());
           throw new RestException(err);
       } catch (ValidatorException e) {
           Error err = new Error( HttpStatus.BAD_REQUEST.value(), 3, e.getLocalizedMessage());
           throw new RestException(err);
       }
       
       // The mapped list is sorted in place with the version comparator before wrapping, so the
       // response order is the comparator's order and not the service's.
       RuleItemListEntryComparators.VersionComparator versionComparator = new RuleItemListEntryComparators.VersionComparator();
       Collections.sort(retObjs, versionComparator);
       
       ret = MappingJacksonValue.asList(retObjs, getObjectMapper(), includeSomeFieldsOnly);

       // The collection is named rules, and its count and total both equal the list size.
       final ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>> rc =
                new ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>>(ret, 0, ret.size(), (long) ret.size(), null, "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "rules");
        return new ResponseEntity<>(rc, HttpStatus.OK);
    }
    
    /**
     * Export the given rules as XML, written to the response as an attachment.
     * 
     * @param businessUnitId -  the business unit containing the rules to export.
     * @param items - The set of rules which are to be exported
     * @param req - the http request
     * @param res - the http response the exported data is written to
     * @return Status of OK
     * @throws RestException if the operation failed.
     */
    @RequestMapping(value = "/{businessUnitId}/exportRules",
            method = RequestMethod.POST,
            headers = {"Accept=application/xml;charset=utf-8" },
            produces = {"text/xml;charset=utf-8", "application/json;charset=utf-8", "application/xml;charset=utf-8", "application/vnd.sas.collection+xml;charset=utf-8", "text/plain" })
    public ResponseEntity<String> exportRules(@PathVariable String businessUnitId, @RequestBody Collection<RuleItemListEntryImpl> items, final HttpServletRequest req, final HttpServletResponse res) throws RestException {
        String ruleData = null;
        new CSRFProtectionAspect().adviseRestMethodHelper(req);
        RuleItemImpl dbRuleItem;
        BusinessUnitItem businessUnitItem = null;
        getDataMapper();
        // itemList collects the stored rules in request order, while defaultWorkflowState builds
        // up across them.
        Collection<RuleItem> itemList = new ArrayList<RuleItem>();
        Workflow defaultWorkflowState = null;
        try {
            // The unit is authorized once for the whole batch, and its id is given to the export
            // call.
            businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);            
            for (RuleItemListEntryImpl dto : items) {
                // Missing unit ids are filled from the path, although the lookup below uses only
                // the rule id.
                if (dto.getBusinessUnitId() == null) {
                    dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
                }
                dbRuleItem = getRuleRepositoryService().getRepositoryRule(dto.getId());
                // Each rule's workflow folds the state so far through getLowestOrder, starting
                // from null. With two rules whose workflows are w1 and w2, the result is
                // w2.getLowestOrder(w1.getLowestOrder(null)).
                defaultWorkflowState = dbRuleItem.getWorkflow().getLowestOrder(defaultWorkflowState);
                
                itemList.add(dbRuleItem);
            }
            // The service receives the rules, the folded state and the authorized unit id, and
            // returns the export text.
            ruleData = getRuleRepositoryService().exportRules(itemList, defaultWorkflowState, businessUnitItem.getBuId());
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage());
            throw new RestException(err);
        } catch (UnsatisfiedDependencyException e) {
            // Unsatisfied and circular dependency errors are caught before ServiceException and
            // get their own numbers, 2 and 3.
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage());
            throw new RestException(err);
        } catch (CircularDependencyException e) {
            Error err = new Error( HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage());
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error( HttpStatus.INTERNAL_SERVER_ERROR.value(), 4, e.getLocalizedMessage());
            throw new RestException(err);
        }
        // A null export is written as an empty file instead of failing.
        if (ruleData == null) {
            ruleData = "";
        }
       
        // Headers are set before the output stream is fetched. The filename is a random UUID with
        // .xml appended, so each export gets a different name.
        res.setContentType("text/xml;charset=utf-8");
        res.setHeader("Content-disposition","attachment;filename=" + UUID.randomUUID() + ".xml");

        try {
            // The XML bytes go straight to the servlet response stream; the returned
            // ResponseEntity carries only the OK status and no body.
            ServletOutputStream out = res.getOutputStream();
            out.write(ruleData.getBytes("UTF-8"));
        } catch (IOException e) {
            Error err = new Error( HttpStatus.INTERNAL_SERVER_ERROR.value(), 6, e.getLocalizedMessage());
            throw new RestException(err);
        }
        ResponseEntity<String> responseEntity = new ResponseEntity<String>(HttpStatus.OK);
        return responseEntity;
    }
    /**
     * Authorized users may update the workflow state of existing rules provided they have Rules Authoring Permission
     * in that business unit
     * 
     * @param detail - the rule ids and the workflow details
     * @param businessUnitId - the business unit in which the rules are to be updated.
     * @return Nothing is returned.. HTTP status of NO Content.
     * @throws RestException if any of the rules in the list could not be updated.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/state", method = RequestMethod.PUT,
            produces = {"application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRulesState(@RequestBody final RulesWorkflowDTO detail, @PathVariable final String businessUnitId,
            final HttpServletRequest req) throws RestException {

        new CSRFProtectionAspect().adviseRestMethodHelper(req);
        BusinessUnitItem authorizedBusinessUnitItem = null;
        Enumeration<Locale> locales = null;
        // The request's locale enumeration is used both by the workflow service and by every error
        // message below.
        locales = req.getLocales();
        try {
            authorizedBusinessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            // detail carries both the rule ids and the workflow detail. The ids are looked up as
            // list entries so that their lock versions are available for the optimistic check.
            List<Integer> ruleIds = Arrays.asList(detail.getRuleIds());
            List<RuleItemListEntry> ruleEntries = getRuleRepositoryService().getRuleListEntryForIds(ruleIds);
            // The list becomes an array for the varargs helper. If the looked-up list holds a
            // null, the helper throws NoneEntityException, answered as 400 with number 3.
            updateRuleState(detail.getDetail(), authorizedBusinessUnitItem, locales, ruleEntries.toArray(new RuleItemListEntry[0]));
        } catch (NoneEntityException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3,  getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locales));
            throw new RestException(err);
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (RuleSyntaxException e) {
            Error err = new Error( HttpStatus.BAD_REQUEST.value(), 4, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error( HttpStatus.CONFLICT.value(), 5, e.getLocalizedMessage(locales)  );
            throw new RestException(err);
        } catch (ApplicationException e1) {
            // ApplicationException is the last catch and handles whatever failure the earlier
            // catches do not.
            Error err = new Error( HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e1.getLocalizedMessage(locales));
            throw new RestException(err); 
        }
    }
    
    /**
     * Authorized users may update the workflow state of an existing rule provided they have Rules Authoring Permission
     * in that business unit
     * 
     * @param details - the workflow details
     * @param businessUnitId - the business unit in which the rule is to be updated.
     * @param ruleId - the id of the rule to be updated.
     * @return Nothing is returned.. HTTP status of NO Content.
     * @throws RestException if the rule could not be updated.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}/state", method = RequestMethod.PUT,
            produces = {"application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRuleState(@RequestBody final WorkflowDetail details, @PathVariable final String businessUnitId, @PathVariable final String ruleId,
            final HttpServletRequest req) throws RestException {

        new CSRFProtectionAspect().adviseRestMethodHelper(req);
        // The id is converted before the try, outside the catch blocks below.
        final Integer ruleIdParam = RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class);
        RuleItemListEntry repositoryRule = null;
        BusinessUnitItem authorizedBusinessUnitItem = null;
        Enumeration<Locale> locales = null;
        locales = req.getLocales();
        try {
            authorizedBusinessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            // The rule is looked up by id; a null result is still passed on to the helper.
            repositoryRule = getRuleRepositoryService().getRepositoryRuleById(ruleIdParam);
            // Passing one null RuleItemListEntry through the varargs gives an array that holds one
            // null, not a null array, so the helper's contains(null) check catches a missing rule.
            updateRuleState(details, authorizedBusinessUnitItem, locales, repositoryRule);
        } catch (NoneEntityException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3,  getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locales));
            throw new RestException(err);
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(locales));
            throw new RestException(err);
         } catch (RuleSyntaxException e) {
            Error err = new Error( HttpStatus.BAD_REQUEST.value(), 4, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error( HttpStatus.CONFLICT.value(), 5, e.getLocalizedMessage(locales)  );
            throw new RestException(err);
        } catch (ApplicationException e1) {
            Error err = new Error( HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e1.getLocalizedMessage(locales));
            throw new RestException(err); 
        }
    }

    /**
     * Authorized users may update the workflow state of a particular version of an existing rule
     * provided they have Rules Authoring Permission in that business unit
     * 
     * @param details - the workflow details
     * @param businessUnitId - the business unit against which to update the rule.
     * @param baseRuleId - the base id of the rule to be updated.
     * @param revisionId - the version of the rule to be updated.
     * @return Nothing is returned.. HTTP status of NO Content.
     * @throws RestException if the rule modified by another user since this copy was obtained.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}/state", method = RequestMethod.PUT,
            produces = {"application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRuleState(@RequestBody final WorkflowDetail details, @PathVariable final String businessUnitId, @PathVariable final String baseRuleId,
            @PathVariable final String revisionId, final HttpServletRequest req) throws RestException {

        new CSRFProtectionAspect().adviseRestMethodHelper(req);
        final Integer baseRuleIdParam = RestUtils.getValidatedField(BASE_RULE_ID, baseRuleId, Integer.class);
        final Integer revisionIdParam = RestUtils.getValidatedField(REVISION_ID, revisionId, Integer.class);
        RuleItemListEntry repositoryRule = null;
        BusinessUnitItem authorizedBusinessUnitItem = null;
        Enumeration<Locale> locales = null;
        locales = req.getLocales();
        try {
            authorizedBusinessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            // The revision is found by base id and version; as in the other single-rule handler, a
            // null result reaches the helper as a one-element array and becomes 400 with number 3.
            repositoryRule = getRuleRepositoryService().getRepositoryRule(baseRuleIdParam, revisionIdParam);
            updateRuleState(details, authorizedBusinessUnitItem, locales, repositoryRule);
        } catch (NoneEntityException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3,  getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locales));
            throw new RestException(err);
        } catch (AuthorizationException e) {
            Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (RuleSyntaxException e) {
           Error err = new Error( HttpStatus.BAD_REQUEST.value(), 4, e.getLocalizedMessage(locales));
           throw new RestException(err);
       } catch (OptimisticLockException e) {
            Error err = new Error( HttpStatus.CONFLICT.value(), 5, e.getLocalizedMessage(locales)  );
            throw new RestException(err);
        } catch (ApplicationException e1) {
            Error err = new Error( HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e1.getLocalizedMessage(locales));
            throw new RestException(err); 
        }
    }

     
    /**
     * @param details
     * @param authorizedBusinessUnitItem
     * @param locales
     * @param repositoryRules 
     * @throws ApplicationException
     * @throws NoneEntityException
     */
    private void updateRuleState(final WorkflowDetail details, final BusinessUnitItem authorizedBusinessUnitItem, final Enumeration<Locale> locales, RuleItemListEntry ... repositoryRules ) throws ApplicationException, NoneEntityException {
        // Rejects a null array or any null element before the service is touched, so a missing
        // rule never reaches the workflow update.
        if (repositoryRules == null || Arrays.asList(repositoryRules).contains(null)){
            throw new NoneEntityException();
        }
        
        // Maps each rule id to the lock version read at lookup time. The map grows past its
        // initial capacity of 1 as needed, and a repeated id keeps the last lock version it was
        // given. Two rules, id 7 with lock version 3 and id 9 with lock version 1, give {7=3,
        // 9=1}.
        Map<Integer,Short> inputRules = new HashMap<>(1); 
        for ( RuleItemListEntry repositoryRule : repositoryRules ){
            final Short lockVersionParam = repositoryRule.getLockVersion();  
            inputRules.put(repositoryRule.getId(), lockVersionParam); 
        }
        // The workflow service gets the whole map at once, with the unit id and a null final
        // argument; an OptimisticLockException it raises reaches the callers' 409 branch.
        getRuleWorkflowService().updateStateWithOptimisticCheck(inputRules, details, locales, authorizedBusinessUnitItem.getBuId(), null);
    }

   /**
    *
    * @param businessUnitId
    * @param baseRuleId
    * @param req
    * @return ResourceCollection<RuleItemNoteImpl>
    */
   @RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/history",
           method = RequestMethod.GET,
           headers = {"Accept=application/json;charset=utf-8" },
           produces = {"application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8"})
   public ResponseEntity<ResourceCollection<RuleItemNoteImpl>> getRuleHistory(
           @PathVariable final String businessUnitId, @PathVariable final String baseRuleId,
           final HttpServletRequest req) throws RestException, ServiceException  {

       final List<RuleItemNoteImpl> notes;
       try {
           // Authorization runs before the id is parsed, so an unauthorized caller with a
           // non-numeric id gets 403, not 400.
           getAuthorizedBusinessUnitItem(businessUnitId, true);
           // Integer.valueOf throws NumberFormatException for text such as "abc".
           notes = getRuleRepositoryService().getRuleHistory(Integer.valueOf(baseRuleId), req.getLocale());
       } catch (AuthorizationException e) {
           // Both failures return an empty ResponseEntity with only a status instead of throwing
           // RestException. A ServiceException is not caught and leaves the method as declared.
           return new ResponseEntity<>(HttpStatus.FORBIDDEN);
       } catch (NumberFormatException e) {
           return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
       }
       // The collection is named rules, and its count and total both equal the number of notes.
       final ResourceCollection<RuleItemNoteImpl> rc = new ResourceCollection<>(
               notes, 0, notes.size(), (long) notes.size(), null, "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "rules");
       return new ResponseEntity<>(rc, HttpStatus.OK);
   }  

   /**
    * 
    * @param rules - Collection containing the rules to be checked for dependencies
    * @param businessUnitId -  the business unit containing the rules.
    * @return Map containing the dependent rules 
    * @throws RestException if the operation failed.
    * @throws ServiceException 
    */
   @SuppressWarnings({"unchecked"})
   @RequestMapping(value = "/{businessUnitId}/rules/dependents",
           method = RequestMethod.POST,
           headers = {"Accept=application/json;charset=utf-8" },
           produces = {"application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8"})
   public ResponseEntity<Map> getDependentRules(@RequestBody Collection<RuleItemListEntryImpl> rules, @PathVariable String businessUnitId, final HttpServletRequest req) throws RestException, ServiceException {
       new CSRFProtectionAspect().adviseRestMethodHelper(req);
       // Raw map from base rule id text to a comma-joined list of missing prior rules. It stays
       // empty, and the reply is 200 with an empty map, when the dependency test throws nothing.
       Map ruleDependencies = new HashMap();
       try {
           getAuthorizedBusinessUnitItem(businessUnitId, true);
           // Ids are gathered from the body in iteration order, and only getId of each entry is
           // used.
           List ruleIds = new ArrayList();
           Iterator it = rules.iterator();
           while (it.hasNext()) {
               RuleItemListEntryImpl ruleItemListEntryImpl = (RuleItemListEntryImpl)it.next();
               ruleIds.add(ruleItemListEntryImpl.getId());
           }
           List<RuleItemImpl> ruleItems = getRuleRepositoryService().getRuleItemSelectionForIds(ruleIds);
           // The return value of this test is unused; the map is filled only in the
           // UnsatisfiedDependencyException catch below.
           getRuleRepositoryService().testSourceWorkflowForUnsatisfiedDependencies(ruleItems, null);
           
       } catch (UnsatisfiedDependencyException e) {
                       

           // For each rule the exception names, the ids of its missing priors are read, and rules
           // with a null or empty prior list are skipped.
           List rulesThatWillBeMissed = e.getRules();
           for (int j = 0; j < rulesThatWillBeMissed.size(); j++) {

               RuleItem rule = (RuleItem)rulesThatWillBeMissed.get(j);
               List dependentRuleIds = e.getMissingPriors(rule);
               StringBuffer ruleList = new StringBuffer();
               if (dependentRuleIds == null || dependentRuleIds.size() <= 0)
                   continue;
               else {
                   // The prior rules are loaded and each is written as baseRuleId.version,
                   // separated by commas. For example, priors with base 5 version 2 and base 8
                   // version 1 give "5.2,8.1".
                   Collection items = getRuleRepositoryService().getRuleItems(dependentRuleIds);
                   Iterator it = items.iterator();
                   while(it.hasNext()) {
                       RuleItem ruleItem = (RuleItem)it.next();
                       if (ruleList.length() > 0)
                           ruleList.append(",");
                       ruleList.append(ruleItem.getBaseRuleId() + "." + ruleItem.getVersion());
                       
                   }
                   // Keyed by the dependent rule's base id as text, so for base rule 12 the entry
                   // is "12" mapped to "5.2,8.1". Two rules with the same base id keep only the
                   // last list written.
                   ruleDependencies.put(rule.getBaseRuleId().toString() , ruleList.toString());
               }
               
           }

           
       } catch (AuthorizationException e) {
           // Other ServiceException failures are not caught here and leave the method as declared.
           Error err = new Error( HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
           throw new RestException(err);
       }
       return new ResponseEntity<Map>(ruleDependencies, HttpStatus.OK);

   }
}
