/*
 * Exposes rule management for a business unit as Spring MVC REST endpoints under
 * /businessunits/{businessUnitId}, covering create, read, update, delete, revisions, workflow
 * state, test runs, syntax checks, history, dependency checks, import and export. Each handler
 * converts path strings with RestUtils.getValidatedField and usually checks access through
 * getAuthorizedBusinessUnitItem. It then calls repository, rules, workflow or configuration
 * services reached through accessors inherited from RestController, and converts between entry
 * DTOs and domain items with a DataMapper. Caught service exceptions become a RestException whose
 * Error carries an HTTP status and a small numeric code chosen per method. The three state
 * endpoints share one private helper that builds an id-to-lock-version map. No per-request state
 * is kept in fields; the class holds only constants and a logger.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
 * Spring controller whose handlers follow one shape: convert path values, check authorization,
 * call a service, map the result, then either wrap it for serialization or translate the failure
 * into a RestException.
 */
@Api(description = "REST Rule Services", produces = "application/json", tags = {"rules"})
@Controller
@RequestMapping("/businessunits")
public class RulesController extends RestController {

    // Field name handed to the serialization wrapper together with id, so single-rule create and
    // update responses carry the rule's lastUpdateNumber.
    private static final String LAST_UPDATE_NUMBER = "lastUpdateNumber";
    // Labels passed with the raw path strings to RestUtils.getValidatedField, which converts them
    // to Integer or Long; a few handlers pass the same text as literals instead of these
    // constants.
    private static final String RULE_ID = "ruleId";
    private static final String REVISION_ID = "revisionId";
    private static final String BASE_RULE_ID = "baseRuleId";
    private static final String BUSINESS_UNIT_ID = "businessUnitId";

    // Used only by importRules, to warn when closing the parsed input stream fails.
    protected final Log log = LogFactory.getLog(getClass().getName());

    /**
     * Create a new rule. Returns new rule with id.
     * <p>
     * <p>
     * Example request:
     * POST /rest/businessunits/1234567890/rules/
     * <p>
     * Example response:
     * HTTP 201 Created
     * ...Body...
     *
     * @param dto
     * @param businessUnitId
     * @param req
     * @return
     */
    @ApiOperation(value = "Create a rule in a specified business unit", httpMethod = "POST")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_CREATED, message = "Created"),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid values in the request", response = Error.class),
            @ApiResponse(code = HttpServletResponse.SC_CONFLICT, message = "Rule with this name already exists", response = Error.class),
            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Not authorized to perform operation", response = Error.class)}
    )
    @RequestMapping(value = "/{businessUnitId}/rules/", method = RequestMethod.POST, headers = "Accept=application/json;charset=utf-8",
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8",
                    MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8",
                    "application/vnd.sas.finance.decision.rule+xml;charset=utf-8",
                    MediaType.APPLICATION_XML_VALUE + ";charset=utf-8"})
    @ResponseBody
    public ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>> createRule(@RequestBody RuleItemListEntryImpl dto,
                                                                                 @PathVariable String businessUnitId,
                                                                                 HttpServletRequest req)
            throws RestException {
        // item holds the domain rule on its way to and from the repository; ret stays null unless
        // the service returned a created rule, and that null becomes an error after the try block.
        RuleItemImpl item = null;
        RuleItemListEntryImpl ret = null;
        // A missing body is replaced by an empty entry so the path business unit can still be set;
        // the empty rule then goes through the same mapping and createRule call as a full one.
        if (dto == null) {
            dto = new RuleItemListEntryImpl();
        }
        // The business unit always comes from the path and overwrites any value in the body; the
        // conversion to Long runs outside the try, so a malformed id never reaches the catches
        // below.
        dto.setBusinessUnitId(RestUtils.getValidatedField("businessUnitId", businessUnitId, Long.class));

        try {
            // Authorization is checked before any mapping or persistence, so a refused caller
            // causes no write; the returned item is not needed here, only the possible exception.
            getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
            
            DataMapper mapper = getDataMapper();
            // The entry DTO is mapped to the domain type, created by the repository, and the saved
            // result mapped back so the response carries values set on save, such as the id.
            item = mapper.map(dto, RuleItemImpl.class);
            item = getRuleRepositoryService().createRule(item);
            if (item != null) {
                ret = mapper.map(item, RuleItemListEntryImpl.class);
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } 

        // A null create result is reported as a 500 with code 3, reusing the
        // resource-does-not-exist text.
        if (ret == null) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
            throw new RestException(err);
        }

        // The wrapper is given only the field names id and lastUpdateNumber, the same argument
        // that getRuleById fills from its fields query; the status is 201 Created.
        return new ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>>(new MappingJacksonValue<RuleItemListEntryImpl>(ret, getObjectMapper(), "id", LAST_UPDATE_NUMBER), HttpStatus.CREATED);
    }

    /**
     * Create a new rule revision.
     * <p>
     * <p>
     * Example request:
     * POST /rest/businessunits/1234567890/rules/{ruleId}/revisions
     * <p>
     * Example response:
     * HTTP 201 Created
     * ...Body...
     *
     * @param businessUnitId
     * @param ruleId
     * @param req
     * @return
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}/revisions", method = RequestMethod.POST, headers = "Accept=application/json;charset=utf-8",
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8",
                    MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8",
                    "application/vnd.sas.finance.decision.rule+xml;charset=utf-8",
                    MediaType.APPLICATION_XML_VALUE + ";charset=utf-8"})
    @ResponseBody
    public ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>> createRuleVersion(@PathVariable String businessUnitId,
                                                                                        @PathVariable String ruleId,
                                                                                        HttpServletRequest req) throws RestException {

        RuleItemListEntryImpl ret = null;

        // Both path values are converted before the try, so a malformed id fails before
        // authorization or any lookup.
        Long bussinessUnitID = RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class);
        Integer ruleID = RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class);
        DataMapper mapper = getDataMapper();
        // The locale enumeration is read once and handed to the workflow service, which thus
        // receives every accepted locale rather than only the preferred one used for error
        // messages.
        Enumeration<Locale> locales = req.getLocales();
        try {

            getAuthorizedBusinessUnitItem(bussinessUnitID, true);

            // The current repository rule is loaded by id and passed to createVersion with the
            // business unit id and a null final argument; the service reports its result in a
            // WorkflowChangeResponse.
            RuleItem item = getRuleRepositoryService().getRepositoryRule(ruleID);
            
            WorkflowChangeResponse response = getRuleWorkflowService().createVersion(
            		item, locales, bussinessUnitID, null);
            
            RuleItem newRuleVersion = null;
            // Only the first rule in the response is used; a null or empty list leaves
            // newRuleVersion null, which ends in the 500 with code 3 below.
            if (response.getRules() != null && !response.getRules().isEmpty() ) {
            	newRuleVersion = (RuleItem) response.getRules().get(0);
            }

            if (newRuleVersion != null) {
                ret = mapper.map(newRuleVersion, RuleItemListEntryImpl.class);
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } 

        if (ret == null) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
            throw new RestException(err);
        }

        // Besides id and lastUpdateNumber, the revision field is named here, so the response shows
        // the version number the new revision received.
        return new ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>>(new MappingJacksonValue<RuleItemListEntryImpl>(ret, getObjectMapper(), "id", LAST_UPDATE_NUMBER, "revision"), HttpStatus.CREATED);
    }

    /**
     * Create a Rule Test for a Rule in a specified business unit.
     * <p/>
     * <p>
     * Example request:
     * PUT /rest/businessunits/1234567890/rules/{ruleId}/ruleTest
     * </p>
     * <p>
     * Example response:
     * HTTP 200 Ok
     * </p>
     *
     * @param businessUnitId
     * @param ruleId
     * @param req
     * @return
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}/ruleTest", method = RequestMethod.PUT, headers = "Accept=application/json",
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8",
                    MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    @ResponseBody
    public ResponseEntity<LogEventDTOs> testRule(@PathVariable String businessUnitId,
                                                 @PathVariable String ruleId,
                                                 HttpServletRequest req,
                                                 @RequestParam(value = "name", required = false) String name,
                                                 @RequestParam(value = "schema", required = false) String schema,
                                                 @RequestParam(value = "limit", defaultValue = "1000000", required = false) int limit,
                                                 @RequestParam(value = "tsoffset", required = false) Long tsOffset,
                                                 @RequestParam(value = "tsperiod", required = false) String tsPeriod) throws RestException {
        // evts starts as an empty result, so a run that yields no tester or no server from
        // getSasServer() still returns 200 with an empty event list.
        LogEventDTOs evts = new LogEventDTOs();
        // A missing or zero tsoffset lets DateTimeUtils.getEndDt(null) choose the end of the
        // window; any other offset is passed through to getEndDt.
        DateTime endGMTDate = (tsOffset == null || tsOffset == 0L) ? DateTimeUtils.getEndDt(null) : DateTimeUtils.getEndDt(tsOffset);
        // The start is the epoch (new DateTime(0)) when tsperiod is absent or starts with P0, so
        // P0D covers everything from the epoch up to the end date; a period such as P7D is handed
        // with the end date to getStartDt.
        DateTime startGMTDate = (tsPeriod == null || tsPeriod.startsWith("P0")) ? new DateTime(0) : DateTimeUtils.getStartDt(endGMTDate, tsPeriod);
        //validate input parameters
        Long buId = RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class);

        // Dates enter the parameters as java.util.Date; the rule id is converted here, outside the
        // try, so a bad ruleId is not turned into a 500 by the catch-all below.
        EstimationParameters parameters = new EstimationParameters();
        parameters.setStartGmtDate(startGMTDate.toDate());
        parameters.setEndGmtDate(endGMTDate.toDate());
        parameters.setRuleId(RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class));
        parameters.setDebug(true);
        // Debug is always on for this endpoint, and the single limit query value (default 1000000)
        // caps both the transactions read and the fired transactions.
        parameters.setTransactionLimit(limit);
        parameters.setFiredTransactionsLimit(limit);
        RuleTestBuilder ruleTester = null;
        try {
            // The rule is run for the business unit; only the log held by
            // ruleTester.getSasServer() is mapped into LogEventDTOs, and nothing else from the run
            // is returned.
            ruleTester = getRulesService().testRule(buId, parameters);
            SasLog sasLog = null;
            if (ruleTester != null && ruleTester.getSasServer() != null) {
                sasLog = ruleTester.getSasServer().getSasLog();
                DataMapper mapper = getDataMapper();
                evts = mapper.map(sasLog, LogEventDTOs.class);
            }

        } catch (ValidatorException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            // In this handler a ServiceException uses code 1 and a ValidatorException code 2, a
            // different numbering from the create and update endpoints.
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (Exception ex) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 0, ex.getLocalizedMessage());
            throw new RestException(err);
        } 
        
        return new ResponseEntity<LogEventDTOs>(evts, HttpStatus.OK);
    }

    /**
     * Resource for checking the compile time errors for Custom Rule
     *
     * @param dto
     * @param businessUnitId
     * @param ruleId
     * @param req
     * @return
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}/ruleValidations", method = RequestMethod.PUT, headers = "Accept=application/json",
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8",
                    MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<Error>> validateRule(@RequestBody RuleItemListEntryImpl dto,
                                                                  @PathVariable String businessUnitId,
                                                                  @PathVariable String ruleId,
                                                                  HttpServletRequest req) throws RestException {
        // Collected syntax messages; problems are reported in the body with status 200, not as an
        // error status.
        List<Error> ret = new ArrayList<Error>();

        boolean isRuleCodeEmpty = false;

        if (dto == null) {
            dto = new RuleItemListEntryImpl();
        }
        // A body without code means the stored rule code is checked as is; with code present, the
        // submitted text replaces it on the loaded item before checking, and no save call follows
        // in this method.
        if( dto.getCode() == null) {
        	isRuleCodeEmpty = true;
        }
        
        dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
        // The rule id from the path overrides any id in the body and is the one used for the
        // repository lookup.
        dto.setId(RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class));
        try {
            getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
            RuleItem ruleItem = getRuleRepositoryService().getRepositoryRule(dto.getId());
            if(!isRuleCodeEmpty && ruleItem != null) {
            	ruleItem.setCode(dto.getCode());
            }
            // Because of this null check, an unknown rule id produces an empty error list with 200
            // rather than a not-found status.
            if (ruleItem != null) {
                // The checker's flag is true only when the system property
                // rule_code_80_columns_ind equals exactly "1"; null or any other value gives
                // false.
                String  systemPropertyValue = getConfigurationService().getSystemPropertyValue(
                        "rule_code_80_columns_ind");
                RuleSyntaxChecker checker = new RuleSyntaxChecker(ruleItem, "1".equals(systemPropertyValue));
                // The rule's checkout user is copied onto the checker before check runs at the
                // APPLY_ONEDIT_RULES level.
                checker.setCheckoutUser(ruleItem.getCheckoutUser());
                checker.check(RuleSyntaxChecker.SyntaxCheckLevel.APPLY_ONEDIT_RULES);
                String[] messages = checker.getMessages();
                // Each message becomes a SyntaxError with -1 for both numeric arguments; two
                // messages yield a collection of size 2.
                for (String msg : messages) {
                    ret.add(new SyntaxError(-1, -1, msg));
                }
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } 

        // The list is copied into the collection starting at 0, with the list size for both count
        // arguments, under the item name errors.
        final ResourceCollection<Error> body = new ResourceCollection<Error>(new ArrayList<Error>(ret), 0L, ret.size(), (long) ret.size(), null, "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "errors");
        return new ResponseEntity<ResourceCollection<Error>>(body, HttpStatus.OK);
    }

    /**
     * Update a set of rules in a specified business unit.
     * <p/>
     * <p>
     * Example request:
     * PUT /rest/businessunits/1234567890/rules/
     * </p>
     * <p>
     * <p>
     * Example response:
     * HTTP 200 Ok
     * </p>
     *
     * @param businessUnitId
     * @param items
     * @param req
     * @return
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/rules", method = RequestMethod.PUT, headers = "Accept=application/json;charset=utf-8",
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8",
                    MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>>> updateRules(@RequestBody Collection<RuleItemListEntryImpl> items,
                                                                                                      @PathVariable String businessUnitId,
                                                                                                      HttpServletRequest req)
            throws RestException {
        // If the repository returns null, jRetObjs keeps its empty initial list and the response
        // is an empty collection with 200.
        Collection<RuleItem> modifiedRuleItems = null;
        DataMapper mapper = getDataMapper();
        List<RuleItemListEntryImpl> retObjs = null;
        List<MappingJacksonValue<RuleItemListEntryImpl>> jRetObjs = new ArrayList<MappingJacksonValue<RuleItemListEntryImpl>>(0);
        // Every entry is stamped with the path business unit, overwriting any body value; the path
        // is converted once per item, so an empty body skips conversion and sends an empty array
        // to the repository.
        for (RuleItemListEntryImpl dto : items) {
            dto.setBusinessUnitId(RestUtils.getValidatedField("businessUnitId", businessUnitId, Long.class));
        }
        try {
            // All entries go to the repository in one updateRules call; this handler makes no
            // getAuthorizedBusinessUnitItem call of its own, so any AuthorizationException comes
            // from the calls inside the try.
            modifiedRuleItems = getRuleRepositoryService().updateRules(items.toArray(new RuleItemListEntryImpl[0]));
            if (modifiedRuleItems != null) {
                // Results are mapped back to entries and each is wrapped with only id and
                // lastUpdateNumber named, as in the single-rule update response.
                retObjs = new ArrayList<RuleItemListEntryImpl>(mapper.mapAll(modifiedRuleItems, RuleItemListEntryImpl.class));
                jRetObjs = MappingJacksonValue.asList(retObjs, getObjectMapper(), "id", LAST_UPDATE_NUMBER);
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } 

        // The collection's item name here is items, whereas getRules uses rules.
        final ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>> body = new ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>>(jRetObjs, 0L, jRetObjs.size(), (long) jRetObjs.size(), null, "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "items");
        return new ResponseEntity<ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>>>(body, HttpStatus.OK);
    }

    /**
     * Update the rule with the given id.
     * <p>
     * <p>
     * Example request:
     * <p/>
     * <p>
     * PUT /rest/businessunits/1234567890/rules/{ruleId}
     * <p/>
     * <p>
     * Example response:
     * HTTP 200 Ok
     * ...Body...
     * </p>
     *
     * @param dto
     * @param businessUnitId
     * @param ruleId
     * @param req
     * @return
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}", method = RequestMethod.PUT, headers = "Accept=application/json;charset=utf-8",
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8",
                    MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    @ResponseBody
    public ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>> updateRuleById(@RequestBody RuleItemListEntryImpl dto,
                                                                                     @PathVariable String businessUnitId,
                                                                                     @PathVariable String ruleId,
                                                                                     HttpServletRequest req) throws RestException {
        RuleItemListEntryImpl ret = null;
        if (dto == null) {
            dto = new RuleItemListEntryImpl();
        }
        // Path values win over the body: business unit and rule id are set from the path before
        // updateRules receives the single entry.
        dto.setBusinessUnitId(RestUtils.getValidatedField("businessUnitId", businessUnitId, Long.class));
        dto.setId(RestUtils.getValidatedField("ruleId", ruleId, Integer.class));
        try {
            List<RuleItem> modifiedRuleItems = getRuleRepositoryService().updateRules(dto);
            // The repository returns a list; only its first element is mapped, and an empty list
            // leads to the 404 with code 16 below.
            if (!modifiedRuleItems.isEmpty()) {
                DataMapper mapper = getDataMapper();
                ret = mapper.map(modifiedRuleItems.get(0), RuleItemListEntryImpl.class);
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } 

        if (ret == null) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
            throw new RestException(err);
        }

        return new ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>>(new MappingJacksonValue<RuleItemListEntryImpl>(ret, getObjectMapper(), "id", LAST_UPDATE_NUMBER), HttpStatus.OK);
    }

    /**
     * Update the rule.
     * <p>
     * <p>
     * Example request:
     * <p/>
     * <p>
     * PUT /rest/businessunits/1234567890/rules/{baseRuleId}/revisions/{revisionId}
     * <p/>
     * <p>
     * Example response:
     * No content
     * </p>
     *
     * @param dto
     * @param businessUnitId
     * @param baseRuleIdStr
     * @param revisionIdStr
     * @param req
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}", method = RequestMethod.PUT, headers = "Accept=application/json;charset=utf-8",
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8",
                    MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRule(@RequestBody RuleItemListEntryImpl dto,
                           @PathVariable String businessUnitId,
                           @PathVariable("baseRuleId") String baseRuleIdStr,
                           @PathVariable("revisionId") String revisionIdStr,
                           HttpServletRequest req) throws RestException {

        RuleItemListEntryImpl retObj = null;
        String ret = null;
        if (dto == null) {
            dto = new RuleItemListEntryImpl();
        }
        // The target revision is identified by baseRuleId plus version from the path; the entry's
        // own id stays as sent in the body.
        dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
        dto.setBaseRuleId(RestUtils.getValidatedField(BASE_RULE_ID, baseRuleIdStr, Integer.class));
        dto.setVersion(RestUtils.getValidatedField(REVISION_ID, revisionIdStr, Integer.class));

        try {

            List<RuleItem> modifiedRuleItems = getRuleRepositoryService().updateRules(dto);
            DataMapper mapper = getDataMapper();
            // As in updateRuleById, only the first updated rule is considered.
            if (!modifiedRuleItems.isEmpty()) {
                retObj = mapper.map(modifiedRuleItems.get(0), RuleItemListEntryImpl.class);
            }
            if (retObj != null) {
                // The updated entry is serialized to a String through getFilter(null) only to
                // confirm the update produced something; a null at either step gives 404 with code
                // 16, and success sends no body because the status is 204.
                ret = mapper.map(retObj, String.class, null, getFilter(null));
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } 
        if (ret == null) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
            throw new RestException(err);
        }

    }

    /**
     * Delete the rule.
     * <p>
     * <p>
     * Example request:
     * <p/>
     * DELETE /rest/businessunits/1234567890/rules/{ruleId}
     * <p/>
     * <p>
     * Example response:
     * No content
     * </p>
     *
     * @param req
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}", method = RequestMethod.DELETE, headers = "Accept=application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteRuleById(@PathVariable String ruleId,
                               @PathVariable String businessUnitId,
                               HttpServletRequest req) throws RestException {

        // Ids are converted before the try, outside the exception mapping.
        Integer ruleIdParam = RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class);
        Long businessUnitIdParam = RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class);

        try {
            getAuthorizedBusinessUnitItem(businessUnitIdParam, true);

            // The rule is loaded by id and passed as a one-element list, with all request locales,
            // to deleteRules.
            RuleItemImpl item = getRuleRepositoryService().getRepositoryRule(ruleIdParam);
            getRuleRepositoryService().deleteRules(Arrays.asList((RuleItem) item), req.getLocales());
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } 
    }

    /**
     * Delete a set of rules in a specified business unit.
     * <p/>
     * <p>
     * Example request:
     * DELETE /rest/businessunits/1234567890/rules/
     * </p>
     * <p/>
     * <p>
     * Example response:
     * No content
     * </p>
     *
     * @param businessUnitId
     * @param items
     * @param req
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/rules/", method = RequestMethod.DELETE, headers = "Accept=application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteRules(@PathVariable String businessUnitId,
                            @RequestBody Collection<RuleItemListEntryImpl> items,
                            HttpServletRequest req) throws RestException {
        Enumeration<Locale> locales = req.getLocales();
        Collection<RuleItem> modifiedRuleItems = new ArrayList<RuleItem>();

        try {
            // Entries keep their own business unit when one is sent and take the path value only
            // when it is null, so authorization is checked per entry against that entry's unit
            // before the rule is loaded by id.
            for (RuleItemListEntryImpl dto : items) {
                if (dto.getBusinessUnitId() == null) {
                    dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
                }
                getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
                RuleItemImpl dbRuleItem = getRuleRepositoryService().getRepositoryRule(dto.getId());
                modifiedRuleItems.add(dbRuleItem);
            }
            // Deletion happens once, after every entry has been authorized and loaded; a failure
            // on any entry throws before this call, so no rule is deleted by that request.
            getRuleRepositoryService().deleteRules(modifiedRuleItems, locales);
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } 
    }

    /**
     * Delete rule details.
     * <p>
     * <p>
     * Example request:
     * <p/>
     * DELETE /rest/businessunits/1234567890/rules/{baseRuleId}/revisions/{revisionId}
     * <p/>
     * <p>
     * Example response:
     * No content
     * </p>
     *
     * @param req
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}", method = RequestMethod.DELETE, headers = "Accept=application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteRule(@PathVariable String businessUnitId,
                           @PathVariable String baseRuleId,
                           @PathVariable String revisionId,
                           HttpServletRequest req)
            throws RestException {
        // A fresh entry carries the three path values into getRuleItemFromDb; this endpoint reads
        // no request body.
        RuleItemListEntryImpl dto = new RuleItemListEntryImpl();
        dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
        dto.setBaseRuleId(RestUtils.getValidatedField(BASE_RULE_ID, baseRuleId, Integer.class));
        dto.setVersion(RestUtils.getValidatedField(REVISION_ID, revisionId, Integer.class));

        try {
            getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);

            // A missing revision is reported as 404 with code 16 before any delete is attempted.
            RuleItemImpl item = getRuleItemFromDb(dto);
            if (item == null) {
                Error err = new Error(HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
                throw new RestException(err);
            }
            getRuleRepositoryService().deleteRules(Arrays.asList((RuleItem) item), req.getLocales());
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 4, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } 

    }

    // Delegates to the superclass; within this class it is used only by updateRule, with null.
    @Override
    protected FieldFilter.JacksonFilter<RuleItemListEntryImpl> getFilter(String[] includeFields) {
        return super.getFilter(includeFields);
    }

    // Looks up a revision by base rule id and version and converts it to the domain type for
    // deletion, returning null when the repository has no such revision.
    private RuleItemImpl getRuleItemFromDb(RuleItemListEntryImpl dto) throws ServiceException, ValidatorException {
    	// The dto parameter is reassigned to the repository's entry, so the caller's object is not
    	// modified; the result is cast to RuleItemListEntryImpl.
    	dto = (RuleItemListEntryImpl)getRuleRepositoryService().getRepositoryRule(dto.getBaseRuleId(), dto.getVersion());
    	
        if (dto == null) {
            return null;
        }
        DataMapper mapper = getDataMapper();
        // An anonymous validator that accepts every source is passed to the mapper, so this
        // conversion never rejects the stored rule; no field filter is given.
        Validator<RuleItemImpl> v = new Validator<RuleItemImpl>() {
            @Override
            public boolean validate(RuleItemImpl source, boolean required)
                    throws ValidatorException {
                return true;
            }
        };
        return mapper.map(dto, RuleItemImpl.class, v, (FieldFilter) null);
    }
    
    /**
     * Get the rule with the given id.
     * <p>
     * Example request:
     * GET /rest/businessunits/{businessUnitId}/rules/{ruleId}
     * <p/>
     * Example response:
     * HTTP 200 OK
     * Content-type: {rule}
     * ...body (with id)...
     *
     * @param businessUnitId
     * @param ruleId
     * @param req
     * @param fields
     * @return
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}", method = RequestMethod.GET, headers = "Accept=application/json;charset=utf-8",
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8",
                    MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    public ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>> getRuleById(@PathVariable String businessUnitId,
                                                                                  @PathVariable String ruleId,
                                                                                  HttpServletRequest req,
                                                                                  @RequestParam(value = "fields", required = false) String fields) throws RestException {
        RuleItemListEntryImpl ret = null;
        //Convert fields param to array
        String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);

        //Create fields filter if requires.
        FieldFilter.IncludeAttributeFilter<RuleItemImpl, RuleItemListEntryImpl> filter = null;
        // Spring returns an empty array for a null fields value, so no filter is built when the
        // parameter is absent; fields=id,name gives [id, name] and an include filter for those
        // two.
        if (includeSomeFieldsOnly != null && includeSomeFieldsOnly.length > 0) {
            filter = new FieldFilter.IncludeAttributeFilter<RuleItemImpl, RuleItemListEntryImpl>(includeSomeFieldsOnly);
        }

        //validate rule id parameter from request.
        Integer ruleIdParam = RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class);

        try {
            // This overload takes the raw businessUnitId string; the authorized unit is mapped to
            // a BusinessUnit for the rules service.
            BusinessUnit bu = getDataMapper().map(getAuthorizedBusinessUnitItem(businessUnitId, true), BusinessUnit.class);

            // The requested field names also go into RuleCriteria, so the service, the mapper
            // filter and the serializing wrapper all receive the same list.
            RuleItemImpl ruleItem = (RuleItemImpl) getRulesService().getRule(bu, new RuleCriteria(ruleIdParam, includeSomeFieldsOnly));
            if (ruleItem != null) {
                DataMapper mapper = getDataMapper();
                ret = mapper.map(ruleItem, RuleItemListEntryImpl.class, null, filter);
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        }

        // A null rule is reported as 400 with code 16, whereas the update endpoints use 404 for
        // the same message.
        if (ret != null) {
            return new ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>>(new MappingJacksonValue<RuleItemListEntryImpl>(ret, getObjectMapper(), includeSomeFieldsOnly), HttpStatus.OK);
        } else {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 16, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
            throw new RestException(err);
        }
    }

    /**
     * Get the rule.
     * <p>
     * <p>
     * Example request:
     * <p/>
     * GET /rest/businessunits/1234567890/rules/{baseRuleId}/revisions/{revisionId}
     * <p/>
     * <p>
     * Example response:
     * HTTP 200 OK
     * ...Body...
     * </p>
     *
     * @param businessUnitId
     * @param baseRuleId
     * @param revisionId
     * @param req
     * @param fields
     * @return
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}", method = RequestMethod.GET, headers = "Accept=application/json;charset=utf-8",
            produces = {"application/vnd.sas.finance.decision.rule+json;charset=utf-8",
                    MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    public ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>> getRuleVersion(@PathVariable String businessUnitId,
                                                                                     @PathVariable String baseRuleId,
                                                                                     @PathVariable String revisionId,
                                                                                     HttpServletRequest req,
                                                                                     @RequestParam(value = "fields", required = false) String fields) throws RestException {
        RuleItemListEntry ruleItemEntry = null;
        RuleItemListEntryImpl ret = null;

        Integer baseRuleIdParam = RestUtils.getValidatedField(BASE_RULE_ID, baseRuleId, Integer.class);
        Integer revisionIdParam = RestUtils.getValidatedField(REVISION_ID, revisionId, Integer.class);

        try {
            getAuthorizedBusinessUnitItem(businessUnitId, true);

            // Two lookups: base rule id plus revision yields a list entry, whose id then loads the
            // full RuleItemImpl that is mapped for the response.
            ruleItemEntry = getRuleRepositoryService().getRepositoryRule(baseRuleIdParam, revisionIdParam);
            if (ruleItemEntry != null) {
                RuleItemImpl ruleItem = getRuleRepositoryService().getRepositoryRule(ruleItemEntry.getId());
                DataMapper mapper = getDataMapper();
                ret = mapper.map(ruleItem, RuleItemListEntryImpl.class);
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } 

        // A missing revision gives 400 with code 3.
        if (ret == null) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", req.getLocale()));
            throw new RestException(err);
        }

        // The fields list is applied only by the serializing wrapper here, not during mapping as
        // in getRuleById.
        return new ResponseEntity<MappingJacksonValue<RuleItemListEntryImpl>>(new MappingJacksonValue<RuleItemListEntryImpl>(ret, getObjectMapper(), StringUtils.commaDelimitedListToStringArray(fields)), HttpStatus.OK);
    }

    /**
     * Import rules from the exported XML given in the request body.
     * <p/>
     * <p>
     * Example request:
     * POST /rest/businessunits/1234567890/importRules
     * </p>
     * <p/>
     * <p>
     * Example response:
     * HTTP 200 Ok
     * ...Body...
     *
     * @param xmlBody
     * @param businessUnitId
     * @param req
     * @return
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/importRules",
            method = RequestMethod.POST,
            produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"})
    public ResponseEntity<RuleImportStatus> importRules(@RequestBody String xmlBody,
                                                        @PathVariable String businessUnitId,
                                                        HttpServletRequest req)
            throws RestException {

        // The XML text is turned into bytes with String.getBytes(), which uses the platform
        // default charset, and read back through an in-memory stream.
        InputStream inStream = new BytesInputStream(xmlBody.getBytes());

        Document doc = null;

        BusinessUnitItem businessUnitItem = null;
        try {
            // Authorization runs before parsing, so a refused request never parses the document;
            // the authorized unit is kept for the import call.
            businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            doc = getRulesService().parseExportedData(inStream);
        } catch (AuthorizationException ex1) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, ex1.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (SAXException ex) {//internal message
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, ex.getLocalizedMessage());
            throw new RestException(err);
        } catch (ServiceException ex2) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2, ex2.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (IOException ex3) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, ex3.getLocalizedMessage());
            throw new RestException(err);
        } finally {
            // The stream is closed whether parsing succeeded or failed; a close failure is only
            // logged, so it cannot replace an exception already being thrown.
            try {
                inStream.close();
            } catch (IOException e) {
                log.warn(e.getLocalizedMessage(), e);
            }
        }

        // Every catch above throws, so doc and businessUnitItem are set whenever execution reaches
        // this point.
        RuleImportStatus ruleImportStatus;
        try {
            // Import failures use codes 5 and 6, distinct from the parse stage, and the
            // repository's status object is returned unchanged with 200.
            ruleImportStatus = getRuleRepositoryService().importRules(doc, businessUnitItem, req.getLocale());
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 5, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 6, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        }
        return new ResponseEntity<RuleImportStatus>(ruleImportStatus, HttpStatus.OK);
    }

    /**
     * Get list of rule items.
     * <p>
     * Example request:
     * GET /rest/businessunits/{businessUnitId}/rules
     * <p/>
     * Example response:
     * HTTP 200 OK
     * Content-type: {rule}
     * ...body
     *
     * @param businessUnitId
     * @param fields
     * @param filteredQuery
     * @return
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/rules", method = RequestMethod.GET, headers = "Accept=application/json;charset=utf-8",
            produces = {"application/vnd.sas.collection+json;charset=utf-8",
                    MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    public ResponseEntity<ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>>> getRules(@PathVariable String businessUnitId,
                                                                                                   @RequestParam(value = "fields", required = false) String fields,
                                                                                                   @RequestParam(value = "filter", required = false) String filteredQuery)
            throws RestException {

        List<RuleItemListEntryImpl> retObjs = null;
        List<MappingJacksonValue<RuleItemListEntryImpl>> ret = null;

        String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
        try {
            // The filter query is first rewritten by RestUtils.applyFilteredQueryUpdates with the
            // authorization manager, and the rewritten text is used both in RuleCriteria and in
            // the mapAll call below.
            filteredQuery = RestUtils.applyFilteredQueryUpdates(filteredQuery, getAuthorizationManager());
            RuleCriteria criteria = new RuleCriteria(filteredQuery, includeSomeFieldsOnly);

            BusinessUnit bu = getDataMapper().map(getAuthorizedBusinessUnitItem(businessUnitId, true), BusinessUnit.class);
            List<RuleItemImpl> rules = getRulesService().getRules(bu, criteria);
            // An include filter is always built here, even from an empty field array when fields
            // is absent.
            retObjs = new ArrayList<RuleItemListEntryImpl>(getDataMapper().mapAll(rules, RuleItemListEntryImpl.class, null, new FieldFilter.IncludeAttributeFilter<RuleItemImpl, RuleItemListEntryImpl>(includeSomeFieldsOnly), filteredQuery));
        } catch (AuthorizationException e) {
            // Messages here are unlocalized because this handler does not take the request; codes
            // are 1 forbidden, 2 server error, 3 bad request.
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage());
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage());
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3, e.getLocalizedMessage());
            throw new RestException(err);
        }

        // Sorting the results
        RuleItemListEntryComparators.VersionComparator versionComparator = new RuleItemListEntryComparators.VersionComparator();
        // Results are sorted with VersionComparator after mapping and before wrapping, so the
        // returned order is set here, whatever order the service used.
        Collections.sort(retObjs, versionComparator);
        ret = MappingJacksonValue.asList(retObjs, getObjectMapper(), includeSomeFieldsOnly);
        ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>> rc = new ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>>(
                ret, 0L, ret.size(), (long) ret.size(), null, "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "rules");
        return new ResponseEntity<ResourceCollection<MappingJacksonValue<RuleItemListEntryImpl>>>(rc, HttpStatus.OK);
    }

    /**
     * Export list of rules specified in the request.
     *
     * @param businessUnitId
     * @param items
     * @param res
     * @return
     * @throws RestException
     */
    @RequestMapping(value = "/{businessUnitId}/exportRules",
            method = RequestMethod.POST,
            headers = {"Accept=application/xml;charset=utf-8"},
            produces = {"text/xml;charset=utf-8", "application/json;charset=utf-8", "application/xml;charset=utf-8", "application/vnd.sas.collection+xml;charset=utf-8", MediaType.TEXT_PLAIN_VALUE})
    public ResponseEntity<String> exportRules(@PathVariable String businessUnitId,
                                              @RequestBody Collection<RuleItemListEntryImpl> items,
                                              HttpServletResponse res)
            throws RestException {
        String ruleData = null;

        BusinessUnitItem businessUnitItem = null;
        getDataMapper();
        RuleItemImpl dbRuleItem;
        Collection<RuleItem> itemList = new ArrayList<RuleItem>();

        // defaultWorkflowState starts null and is passed to each rule's Workflow.getLowestOrder
        // together with the value from earlier rules, so the state given to exportRules is folded
        // over the whole selection.
        Workflow defaultWorkflowState = null;
        try {
            // Authorization is checked once, for the path unit, before the loop; as in
            // deleteRules, the path unit fills only a missing body value.
            businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            for (RuleItemListEntryImpl dto : items) {
                if (dto.getBusinessUnitId() == null) {
                    dto.setBusinessUnitId(RestUtils.getValidatedField(BUSINESS_UNIT_ID, businessUnitId, Long.class));
                }
                // Each rule is reloaded from the repository by id, so only the ids in the body
                // decide what is exported.
                dbRuleItem = getRuleRepositoryService().getRepositoryRule(dto.getId());
                defaultWorkflowState = dbRuleItem.getWorkflow().getLowestOrder(defaultWorkflowState);
                itemList.add(dbRuleItem);
            }

            ruleData = getRuleRepositoryService().exportRules(itemList, defaultWorkflowState,
                    businessUnitItem.getBuId());
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage());
            throw new RestException(err);
        } catch (UnsatisfiedDependencyException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage());
            throw new RestException(err);
        } catch (CircularDependencyException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage());
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 4, e.getLocalizedMessage());
            throw new RestException(err);
        }
        // A null export is written as an empty body rather than treated as an error.
        if (ruleData == null) {
            ruleData = "";
        }
        // The XML is written straight to the servlet response as an attachment named by a random
        // UUID plus .xml, so each download gets a new file name; the returned ResponseEntity
        // carries only the status.
        res.setContentType("text/xml;charset=utf-8");
        res.setHeader("Content-disposition", "attachment;filename=" + UUID.randomUUID() + ".xml");

        try {
            ServletOutputStream out = res.getOutputStream();
            out.print(ruleData);
        } catch (IOException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 6, e.getLocalizedMessage());
            throw new RestException(err);
        }
        return new ResponseEntity<String>(HttpStatus.OK);
    }

    /**
     * Updates the state of one or more rules
     * <p>
     * <p>
     * Example request:
     * <p/>
     * PUT /rest/businessunits/1234567890/rules/state
     * <p/>
     * <p>
     * Example response:
     * No content
     * </p>
     *
     * @param detail         the new rule details.
     * @param businessUnitId the business unit identifier.
     * @param req            the servlet request.
     * @throws RestException a rest error
     */
    @RequestMapping(value = "/{businessUnitId}/rules/state",
            method = RequestMethod.PUT,
            produces = {"application/vnd.sas.collection+json;charset=utf-8", MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRulesState(@RequestBody RulesWorkflowDTO detail,
                                 @PathVariable String businessUnitId,
                                 HttpServletRequest req)
            throws RestException {
        BusinessUnitItem authorizedBusinessUnitItem = null;
        // Locales are read once and used for every error message in this method, including the
        // not-found text.
        Enumeration<Locale> locales = req.getLocales();
        try {
            authorizedBusinessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            // Rule ids from the body are resolved to list entries in one repository call, and the
            // whole array goes to the shared helper, so all rules are handled by a single workflow
            // call.
            List<Integer> ruleIds = Arrays.asList(detail.getRuleIds());
            List<RuleItemListEntry> ruleEntries = getRuleRepositoryService().getRuleListEntryForIds(ruleIds);
            updateRuleState(detail.getDetail(), authorizedBusinessUnitItem, locales, ruleEntries.toArray(new RuleItemListEntry[0]));
        } catch (NoneEntityException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locales));
            throw new RestException(err);
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (RuleSyntaxException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 4, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 5, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (ApplicationException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } 
    }

    /**
     * Updates the state of the revision.
     * <p>
     * <p>
     * Example request:
     * <p/>
     * PUT /rest/businessunits/1234567890/rules/{ruleId}/state
     * <p/>
     * <p>
     * Example response:
     * No content
     * </p>
     *
     * @param details        the new rule details.
     * @param businessUnitId the business unit identifier.
     * @param ruleId         the rule identifier.
     * @param req            the servlet request.
     * @throws RestException a rest error
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}/state",
            method = RequestMethod.PUT,
            produces = {"application/vnd.sas.collection+json;charset=utf-8", MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRuleState(@RequestBody WorkflowDetail details,
                                @PathVariable String businessUnitId,
                                @PathVariable String ruleId,
                                HttpServletRequest req)
            throws RestException {

        //validate rule id parameter from request.
        Integer ruleIdParam = RestUtils.getValidatedField(RULE_ID, ruleId, Integer.class);
        RuleItemListEntry repositoryRule = null;
        BusinessUnitItem authorizedBusinessUnitItem = null;
        Enumeration<Locale> locales = req.getLocales();

        try {
            authorizedBusinessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            // The rule is found by its id through getRepositoryRuleById and passed as the single
            // vararg to the helper.
            repositoryRule = getRuleRepositoryService().getRepositoryRuleById(ruleIdParam);
            updateRuleState(details, authorizedBusinessUnitItem, locales, repositoryRule);
        } catch (NoneEntityException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locales));
            throw new RestException(err);
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (RuleSyntaxException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 4, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 5, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (ApplicationException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } 
    }

    /**
     * Updates the state of a specific rule revision
     * <p>
     * <p>
     * Example request:
     * <p/>
     * PUT /rest/businessunits/1234567890/rules/{baseRuleId}/revisions/{revisionId}/state
     * <p/>
     * <p>
     * Example response:
     * No content
     * </p>
     *
     * @param details        the new rule details.
     * @param businessUnitId the business unit identifier.
     * @param baseRuleId     the base rule identifier.
     * @param revisionId     the revision identifier.
     * @param req            the servlet request.
     * @throws RestException a rest error
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}/state",
            method = RequestMethod.PUT,
            produces = {"application/vnd.sas.collection+json;charset=utf-8", MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRuleState(@RequestBody WorkflowDetail details,
                                @PathVariable String businessUnitId,
                                @PathVariable String baseRuleId,
                                @PathVariable String revisionId,
                                HttpServletRequest req)
            throws RestException {

        //validate base rule id and revision id parameters from request.
        Integer baseRuleIdParam = RestUtils.getValidatedField(BASE_RULE_ID, baseRuleId, Integer.class);
        Integer revisionIdParam = RestUtils.getValidatedField(REVISION_ID, revisionId, Integer.class);
        RuleItemListEntry repositoryRule = null;
        BusinessUnitItem authorizedBusinessUnitItem = null;
        Enumeration<Locale> locales = req.getLocales();

        try {
            authorizedBusinessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
            // Here the revision is found by base rule id plus revision number instead of by rule
            // id.
            repositoryRule = getRuleRepositoryService().getRepositoryRule(baseRuleIdParam, revisionIdParam);
            updateRuleState(details, authorizedBusinessUnitItem, locales, repositoryRule);
        } catch (NoneEntityException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3, getResourceBundleUtil().getString("fcm.resource.does.not.exist.txt", locales));
            throw new RestException(err);
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (RuleSyntaxException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 4, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 5, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } catch (ApplicationException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getLocalizedMessage(locales));
            throw new RestException(err);
        } 
    }

    /**
     * Updates the state of the provided rules
     *
     * @param details
     * @param authorizedBusinessUnitItem
     * @param locales
     * @param repositoryRules
     * @throws ApplicationException
     * @throws NoneEntityException
     */
    private void updateRuleState(WorkflowDetail details,
                                 BusinessUnitItem authorizedBusinessUnitItem,
                                 Enumeration<Locale> locales,
                                 RuleItemListEntry... repositoryRules)
            throws ApplicationException, NoneEntityException {

        // The NoneEntityException here covers a null array; the calling endpoints translate it to
        // 400 with code 3.
        if (repositoryRules == null) {
            throw new NoneEntityException();
        }

        // Each rule id maps to the lock version its entry carries, and the map is handed to
        // updateStateWithOptimisticCheck; a duplicate id keeps the later lock version.
        Map<Integer, Short> inputRules = new HashMap<Integer, Short>(1);
        for (RuleItemListEntry repositoryRule : repositoryRules) {
            Short lockVersionParam = repositoryRule.getLockVersion();
            inputRules.put(repositoryRule.getId(), lockVersionParam);
        }

        // The unit id comes from the authorized item, and the final argument is null.
        getRuleWorkflowService().updateStateWithOptimisticCheck(inputRules,
                details,
                locales,
                authorizedBusinessUnitItem.getBuId(),
                null);
    }

    /**
     * Retrieves the history for the given rule
     *
     * @param businessUnitId the business unit identifier.
     * @param baseRuleId     the base rule identifier.
     * @param req            the servlet request.
     * @return the resource collection with the history items
     * @throws ServiceException
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/history",
            method = RequestMethod.GET,
            headers = "Accept=application/json;charset=utf-8",
            produces = {"application/vnd.sas.collection+json;charset=utf-8", MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    public ResponseEntity<ResourceCollection<RuleItemNoteImpl>> getRuleHistory(@PathVariable String businessUnitId,
                                                                               @PathVariable String baseRuleId,
                                                                               HttpServletRequest req)
            throws RestException, ServiceException {

        List<RuleItemNoteImpl> notes;
        try {
            getAuthorizedBusinessUnitItem(businessUnitId, true);
            // baseRuleId is parsed with Integer.valueOf rather than RestUtils, so a non-numeric
            // value such as abc ends in a bare 400 with no Error body; an authorization failure
            // likewise returns a bare 403, and a ServiceException propagates as declared.
            notes = getRuleRepositoryService().getRuleHistory(Integer.valueOf(baseRuleId),
                    req.getLocale());
        } catch (AuthorizationException e) {
            return new ResponseEntity<ResourceCollection<RuleItemNoteImpl>>(HttpStatus.FORBIDDEN);
        } catch (NumberFormatException e) {
            return new ResponseEntity<ResourceCollection<RuleItemNoteImpl>>(HttpStatus.BAD_REQUEST);
        }

        // The notes are returned whole, starting at 0, with their count for both count arguments
        // and the item name rules.
        ResourceCollection<RuleItemNoteImpl> rc = new ResourceCollection<RuleItemNoteImpl>(notes,
                0L, notes.size(), (long) notes.size(), null, "application/vnd.sas.finance.decision.rule+json;charset=utf-8", "rules");
        return new ResponseEntity<ResourceCollection<RuleItemNoteImpl>>(rc, HttpStatus.OK);
    }

    /**
     * Returns a map of all rules that will be missing if the given set of rules are used as the selection.
     * The key of the map is the baseRuleId value of the missing rule and value of the map is a comma separated list
     * of the rules it depends on, each in the format baseRuleId.version.
     *
     * @param rules
     * @param businessUnitId
     * @return A Map of rules that depend on the given set of selected rules.
     * @throws RestException
     * @throws ServiceException
     */
    @RequestMapping(value = "/{businessUnitId}/rules/dependents", method = RequestMethod.POST, headers = "Accept=application/json;charset=utf-8",
            produces = {"application/vnd.sas.collection+json;charset=utf-8", MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8"})
    public ResponseEntity<Map> getDependentRules(@RequestBody Collection<RuleItemListEntryImpl> rules,
                                                 @PathVariable String businessUnitId,
                                                 HttpServletRequest req)
            throws RestException, ServiceException {

        // Stays empty when the dependency test passes, so an empty map means no rule would be
        // missing.
        Map ruleDependencies = new HashMap();
        try {
            getAuthorizedBusinessUnitItem(businessUnitId, true);
            // Only the ids of the posted entries are used; the selection itself is reloaded by
            // getRuleItemSelectionForIds.
            List ruleIds = new ArrayList();
            // Get the correct ruleItemListEntries for the given rules
            Iterator it = rules.iterator();
            while (it.hasNext()) {
                RuleItemListEntryImpl ruleItemListEntryImpl = (RuleItemListEntryImpl) it.next();
                ruleIds.add(ruleItemListEntryImpl.getId());
            }
            List<RuleItemImpl> ruleItems = getRuleRepositoryService().getRuleItemSelectionForIds(ruleIds);
            // This call matters for its exception: a normal return leaves the map empty, while
            // UnsatisfiedDependencyException carries the rules that would be missing.
            getRuleRepositoryService().testSourceWorkflowForUnsatisfiedDependencies(ruleItems, null);
        } catch (UnsatisfiedDependencyException e) { // Collect the dependencies instead of failing.
            List rulesThatWillBeMissed = e.getRules();

            for (int j = 0; j < rulesThatWillBeMissed.size(); j++) {
                RuleItem rule = (RuleItem) rulesThatWillBeMissed.get(j); // The missing rule.

                // For each missing rule, its missing priors are loaded and formatted as
                // baseRuleId.version; rule 12 depending on rule 7 version 2 and rule 9 version 1
                // gives key "12" with value "7.2,9.1".
                List dependentRuleIds = e.getMissingPriors(rule);

                StringBuffer ruleList = new StringBuffer();
                // A missing rule with no listed priors is left out of the map; two missing rules
                // with the same baseRuleId write the same key, and the later one wins.
                if (dependentRuleIds != null && dependentRuleIds.size() > 0) {
                    Collection items = getRuleRepositoryService().getRuleItems(dependentRuleIds);
                    Iterator it = items.iterator();
                    while (it.hasNext()) {
                        RuleItem ruleItem = (RuleItem) it.next();
                        // A comma is added only before the second and later entries, so the list
                        // has no leading or trailing separator.
                        if (ruleList.length() > 0) {ruleList.append(",");}
                        ruleList.append(ruleItem.getBaseRuleId() + "." + ruleItem.getVersion());
                    }
                    ruleDependencies.put(rule.getBaseRuleId().toString(), ruleList.toString());
                }
            }
        } catch (AuthorizationException e) {
            // Only authorization failures are translated here; a ServiceException from the lookups
            // propagates as declared.
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        }

        return new ResponseEntity<Map>(ruleDependencies, HttpStatus.OK);
    }

}
