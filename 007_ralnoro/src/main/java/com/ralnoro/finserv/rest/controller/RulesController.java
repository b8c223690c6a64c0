/*
 * Spring MVC controller that serves rule CRUD, bulk import and export, and workflow state changes
 * under /businessunits/{businessUnitId}. Each handler first turns path strings into typed ids with
 * RestUtils.getValidatedField and then authorizes the business unit through
 * getAuthorizedBusinessUnitItem, before any repository call. Rules move between the
 * RuleItemListEntryImpl transfer shape and the RuleItemImpl stored shape through the DataMapper,
 * and are written out as strings through a field filter. Checked exceptions become a RestException
 * carrying an Error with an HTTP status and a small code that is numbered separately in each
 * method. The id-based handlers and getRuleVersion also run checkRuleBusinessUnit, so a rule owned
 * by another unit is reported the same way as a missing one.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.builder.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.RuleItemListEntryComparators;
import com.ralnoro.finserv.rest.utils.RestUtils;
import com.ralnoro.io.BytesInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.ser.FilterProvider;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;
import org.dom4j.Document;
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

/**
 * The collaborators used below (data mapper, repository, rules and workflow services, object
 * mapper, business unit authorization) are all inherited from RestController, and every handler
 * reaches them through those getters.
 */
@Controller
@RequestMapping("/businessunits")
public class RulesController extends RestController {
	protected final Log log = LogFactory.getLog(this.getClass().getName());

	/**
	 * Creates a rule from the posted entry and answers 201 Created. The entry is mapped to a
	 * RuleItemImpl, saved by the repository, mapped back to an entry, and serialized with the
	 * field names id and lastUpdateNumber passed to the filter.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping(value = "/{businessUnitId}/rules/", method = RequestMethod.POST, headers = { "Accept=application/json" }, produces = {
			"application/vnd.sas.finance.decision.rule+json",
			MediaType.APPLICATION_JSON_VALUE,
			"application/vnd.sas.finance.decision.rulexml",
			MediaType.APPLICATION_XML_VALUE })
	public @ResponseBody
	ResponseEntity<String> createRule(@RequestBody RuleItemListEntryImpl dto,
			@PathVariable String businessUnitId, HttpServletRequest req)
			throws RestException {

		String ret = null;
		RuleItemImpl item = null;
		RuleItemListEntryImpl retObj = null;
		// An absent body becomes an empty entry, so the business unit from the path can still be
		// set on it.
		if (dto == null) {
			dto = new RuleItemListEntryImpl();
		}
		// The path value replaces any businessUnitId sent in the body. This call sits outside the
		// try block, so anything it throws skips the error mapping below.
		dto.setBusinessUnitId(RestUtils.getValidatedField("businessUnitId",
				businessUnitId, Long.class));
		try {
			// Authorization runs before the DTO is mapped, so a caller without access never
			// reaches createRule.
			getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);

			DataMapper mapper = getDataMapper();

			item = mapper.map(dto, RuleItemImpl.class);
			item = getRuleRepositoryService().createRule(item);
			if (item != null) {
				retObj = mapper.map(item, RuleItemListEntryImpl.class);
				if (retObj != null) {
					// The saved item goes through a second mapping so that the response shows the
					// repository's view of the rule, with its new id, rather than the request's
					// view.
					ret = (String) mapper
							.map(retObj, String.class, null,
									getFilter(new String[] { "id",
											"lastUpdateNumber" }));
				}
			}

		} catch (AuthorizationException e) {
			// The catches below map failures as 403/1 for authorization, 400/2 for validation,
			// 500/3 for service errors and 409/4 for optimistic lock conflicts. Only the validator
			// message is passed through unlocalized.
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ValidatorException e) {
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2,
					e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e1) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e1.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (OptimisticLockException e) {
			Error err = new Error(HttpStatus.CONFLICT.value(), 4,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}

		// ret stays null when the repository returns no item or either mapping yields null. That
		// case becomes a 500 with code 3 and no message.
		if (ret == null) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					null);
			throw new RestException(err);
		}

		return new ResponseEntity<String>(ret, HttpStatus.CREATED);
	}

	/**
	 * Updates one revision, addressed by base rule id and revision number, and answers 204 with no
	 * body. The stored revision is loaded, the request is mapped onto it, and the result is saved.
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}", method = RequestMethod.PUT, headers = { "Accept=application/json" }, produces = {
			"application/vnd.sas.finance.decision.rule+json",
			MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateRule(@RequestBody RuleItemListEntryImpl dto,
			@PathVariable String businessUnitId,
			@PathVariable String baseRuleId,
			@PathVariable String revisionId,
			HttpServletRequest req) throws RestException {

		RuleItemListEntryImpl retObj = null;
		String ret = null;
		if (dto == null) {
			dto = new RuleItemListEntryImpl();
		}
		// The three path values override whatever the body carries. Because of this the body
		// cannot move a rule to another unit or another revision.
		dto.setBusinessUnitId(RestUtils.getValidatedField("businessUnitId",
				businessUnitId, Long.class));
		dto.setBaseRuleId(RestUtils.getValidatedField("baseRuleId", baseRuleId,
				Integer.class));
		// revisionId is stored as the entry's int version. getRuleItemFromDb uses it together with
		// the base rule id to find the stored revision.
		dto.setVersion(RestUtils.getValidatedField("revisionId", revisionId,
				Integer.class).intValue());
		try {
			getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
			DataMapper mapper = getDataMapper();
			RuleItemImpl dbRuleItem = getRuleItemFromDb(dto);
			// The request is mapped onto the loaded item rather than onto a new instance, so the
			// update starts from the stored state of that revision.
			RuleItemImpl modifiedRuleItem = mapper.map(dto, dbRuleItem);
			modifiedRuleItem = getRuleRepositoryService().updateRule(
					modifiedRuleItem);
			if (modifiedRuleItem != null) {
				retObj = mapper.map(modifiedRuleItem,
						RuleItemListEntryImpl.class);
			}
			if (retObj != null) {
				// The serialized string is never sent, because the method returns 204. It only
				// proves that the repository returned a mappable item.
				ret = (String) mapper.map(retObj, String.class, null,
						getFilter(null));
			}

		} catch (AuthorizationException e) {
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ValidatorException e) {
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2,
					e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e1) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e1.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (OptimisticLockException e) {
			Error err = new Error(HttpStatus.CONFLICT.value(), 4,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}

		// A null result from the repository or from mapping is reported as 404 with code 16 and
		// the localized "resource does not exist" text.
		if (ret == null) {
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
			throw new RestException(err);
		}

	}

    
    /**
     * Updates a rule addressed by its own id and answers 200 with the saved entry serialized
     * through the filter built from lastUpdateNumber. Unlike the revision-based update, it first
     * checks that the rule belongs to the unit in the path.
     */
    @RequestMapping(value = "/{businessUnitId}/rules/{ruleId}", method = RequestMethod.PUT, headers = { "Accept=application/json" }, produces = {
        "application/vnd.sas.finance.decision.rule+json",
        MediaType.APPLICATION_JSON_VALUE })
    public @ResponseBody
    ResponseEntity<String> updateRuleById(@RequestBody RuleItemListEntryImpl dto,
            @PathVariable String businessUnitId,
            @PathVariable String ruleId,
            HttpServletRequest req) throws RestException {

        RuleItemImpl modifiedRuleItem = null;
        String ret = null;
        if (dto == null) {
        	dto = new RuleItemListEntryImpl();
        }
        dto.setBusinessUnitId(RestUtils.getValidatedField("businessUnitId",
        		businessUnitId, Long.class));
        // The id comes only from the path, so an id inside the body is ignored.
        dto.setId(RestUtils.getValidatedField("ruleId", ruleId,
                Integer.class));
        try {
        	getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
            DataMapper mapper = getDataMapper();
            RuleItemImpl dbRuleItem = (RuleItemImpl) getRuleRepositoryService().getRepositoryRule(dto.getId());
            // If the rule belongs to another unit, this throws 404/16 before any mapping or update
            // runs. A null lookup result passes this check silently.
            checkRuleBusinessUnit(dbRuleItem, dto.getBusinessUnitId(), req);
            modifiedRuleItem = mapper.map(dto, dbRuleItem);
            modifiedRuleItem = getRuleRepositoryService().updateRule(modifiedRuleItem);
            if(modifiedRuleItem != null){
            RuleItemListEntryImpl retObj = mapper.map(modifiedRuleItem,
                    RuleItemListEntryImpl.class);
            if (retObj != null) {
            	// Serialized through the filter built from lastUpdateNumber alone.
            	@SuppressWarnings("unchecked")
				String ret1 = (String) mapper.map(retObj, String.class, null, getFilter(new String[] { "lastUpdateNumber" }));
                ret = ret1;
            }
            }
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (ValidatorException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2,
                    e.getMessage());
            throw new RestException(err);
        } catch (ServiceException e1) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
                    e1.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (OptimisticLockException e) {
            Error err = new Error(HttpStatus.CONFLICT.value(), 4,
                    e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        }

         // Presence is judged by the saved item and not by the serialized string, so a missing
         // item ends as 404/16 here.
         if (modifiedRuleItem == null) {
        	Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
                    ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
            throw new RestException(err);
        }

        return new ResponseEntity<String>(ret, HttpStatus.OK);
    }

	/**
	 * Deletes a rule by id after the ownership check and answers 204. Spring binds the path
	 * variables by parameter name, so their order here does not matter. Both ids are validated
	 * before the try block.
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/{ruleId}", method = RequestMethod.DELETE, headers = { "Accept=application/json" })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteRuleById(@PathVariable String ruleId,
	                           @PathVariable String businessUnitId,
			                   HttpServletRequest req) throws RestException {

		Integer ruleIdParam = RestUtils.getValidatedField("ruleId",
				                                          ruleId,
				                                          Integer.class);
		Long businessUnitIdParam = RestUtils.getValidatedField("businessUnitId",
										                       businessUnitId,
										                       Long.class);

		try {
			getAuthorizedBusinessUnitItem(businessUnitIdParam, true);
			RuleItemImpl item = (RuleItemImpl) getRuleRepositoryService().getRepositoryRule(ruleIdParam);
			// This check stops a caller authorized for one unit from deleting a rule owned by a
			// different unit through this path.
			checkRuleBusinessUnit(item, businessUnitIdParam, req);
			// The request's locales, in the client's order of preference, go to the repository
			// together with the item.
			getRuleRepositoryService().deleteRule(item, req.getLocales());
		} catch (ValidatorException e) {
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2,
					e.getMessage());
			throw new RestException(err);
		} catch (AuthorizationException e) {
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ServiceException e1) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e1.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (OptimisticLockException e) {
			Error err = new Error(HttpStatus.CONFLICT.value(), 4,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}
	}

	/**
	 * Deletes a single revision addressed by base rule id and revision number and answers 204. A
	 * fresh entry only carries the ids into getRuleItemFromDb.
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}", method = RequestMethod.DELETE, headers = { "Accept=application/json" })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteRule(@PathVariable String businessUnitId,
			                   @PathVariable String baseRuleId,
			                   @PathVariable String revisionId ,
							   HttpServletRequest req) throws RestException {

		RuleItemListEntryImpl dto = new RuleItemListEntryImpl();
		dto.setBusinessUnitId(RestUtils.getValidatedField("businessUnitId",
				businessUnitId, Long.class));
		dto.setBaseRuleId(RestUtils.getValidatedField("baseRuleId", baseRuleId,
				Integer.class));
		dto.setVersion(RestUtils.getValidatedField("revisionId", revisionId,
				Integer.class).intValue());

		try {
			getAuthorizedBusinessUnitItem(dto.getBusinessUnitId(), true);
			// The lookup uses the pair of base rule id and version. The mapped RuleItemImpl it
			// returns is what deleteRule receives.
			RuleItemImpl item = getRuleItemFromDb(dto);

			getRuleRepositoryService().deleteRule(item, req.getLocales());
		} catch (AuthorizationException e) {
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ValidatorException e) {
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2,
					e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e1) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e1.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (OptimisticLockException e) {
			Error err = new Error(HttpStatus.CONFLICT.value(), 4,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}
	}

	/**
	 * Delegates to the inherited implementation with the same field list. It is declared with
	 * RuleItemListEntryImpl as the filter's type parameter.
	 */
	@Override
	protected FieldFilter.JacksonFilter<RuleItemListEntryImpl> getFilter(
			String[] includeFields) {
		return super.getFilter(includeFields);
	}

	/**
	 * Fetches the stored entry for the DTO's base rule id and version and maps it to a
	 * RuleItemImpl. Reassigning the dto parameter only rebinds the local name, so the caller's
	 * entry keeps the values it already had.
	 */
	private RuleItemImpl getRuleItemFromDb(RuleItemListEntryImpl dto)
			throws ServiceException, ValidatorException {
		dto = (RuleItemListEntryImpl) getRuleRepositoryService().getRepositoryRule(dto.getBaseRuleId(),
				dto.getVersion());
		DataMapper mapper = getDataMapper();

		RuleItemImpl item = mapper.map(dto, RuleItemImpl.class);
		return item;
	}

	/**
	 * Confirms that a loaded rule belongs to the given unit by mapping it to an entry and
	 * comparing business unit ids. For example, a path unit of 7 and a stored unit of 9 ends in
	 * 404/16, the same answer as a missing rule. A null item returns quietly, which leaves
	 * missing-rule handling to the caller.
	 */
	private void checkRuleBusinessUnit(RuleItemImpl item, Long businessUnitId,
			HttpServletRequest req) throws RestException, ValidatorException {
		if (item == null) {
			return;
		}
		RuleItemListEntryImpl entry = getDataMapper().map(item, RuleItemListEntryImpl.class);
		if (entry == null || !businessUnitId.equals(entry.getBusinessUnitId())) {
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
			throw new RestException(err);
		}
	}

	/**
	 * Reads one rule by id and answers 200 with the entry serialized through the requested fields.
	 * The optional fields parameter is a comma-separated list of property names.
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/{ruleId}", method = RequestMethod.GET, headers = { "Accept=application/json" }, produces = {
			"application/vnd.sas.finance.decision.rule+json",
			MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity<String> getRuleById(
			@PathVariable String businessUnitId, @PathVariable String ruleId,
			HttpServletRequest req, @RequestParam(value = "fields", required = false) String fields)
			throws RestException {
		String ret = null;
		Integer ruleIdParam = RestUtils.getValidatedField("ruleId", ruleId,
                Integer.class);
		// Spring returns an empty array for a null fields value and does not trim the pieces. For
		// example, "id,name" gives ["id","name"], while "id, name" gives ["id"," name"].
		String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
		try {

			// Here authorization takes the raw path string. That string is only validated as a
			// Long later, as an argument to the ownership check.
			getAuthorizedBusinessUnitItem(businessUnitId, true);
		    RuleItemImpl ruleItem;
		    ruleItem = (RuleItemImpl) getRuleRepositoryService().getRepositoryRule(ruleIdParam);
		    checkRuleBusinessUnit(ruleItem, RestUtils.getValidatedField("businessUnitId",
		            businessUnitId, Long.class), req);
		    // A missing rule leaves ret null, which ends as 400 with code 16. In this method the
		    // codes run 1 for authorization, 2 for service errors and 3 for validation.
		    if(ruleItem != null){

		    DataMapper mapper = getDataMapper();
		    RuleItemListEntryImpl dto = mapper.map(ruleItem, RuleItemListEntryImpl.class);
		    ret = (String) mapper.map(dto, String.class, null,
					getFilter(includeSomeFieldsOnly));
		    }
			
		} catch (AuthorizationException e) {
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ServiceException e1) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e1.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ValidatorException e) {
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3,
					e.getMessage());
			throw new RestException(err);
		}

		if (ret == null) {
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 16,
					ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
			throw new RestException(err);
		}

		return new ResponseEntity<String>(ret, HttpStatus.OK);
	}

	/**
	 * Reads one revision by base rule id and revision number. It first resolves the revision to
	 * its list entry, then reloads the full rule by that entry's id so the ownership check and
	 * serialization work on a RuleItemImpl.
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}", method = RequestMethod.GET, headers = { "Accept=application/json" }, produces = {
			"application/vnd.sas.finance.decision.rule+json",
			MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity<String> getRuleVersion(
			@PathVariable String businessUnitId,
			@PathVariable String baseRuleId, @PathVariable String revisionId,
			HttpServletRequest req, @RequestParam(value = "fields", required = false) String fields)
			throws RestException {
		RuleItemListEntry ruleItemEntry = null;
		String ret = null;
		Integer baseRuleIdParam = RestUtils.getValidatedField("baseRuleId", baseRuleId,
                Integer.class);
		Integer revisionIdParam = RestUtils.getValidatedField("revisionId", revisionId,
                Integer.class);
		String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
		try {
			getAuthorizedBusinessUnitItem(businessUnitId, true);

			ruleItemEntry = getRuleRepositoryService().getRepositoryRule(baseRuleIdParam, revisionIdParam);
			RuleItemImpl ruleItem;
			// There are two repository lookups in a row: the pair lookup supplies the id, and the
			// id lookup supplies the stored item.
			ruleItem = (RuleItemImpl) getRuleRepositoryService().getRepositoryRule(ruleItemEntry.getId());
			checkRuleBusinessUnit(ruleItem, RestUtils.getValidatedField("businessUnitId",
					businessUnitId, Long.class), req);

			DataMapper mapper = getDataMapper();
			RuleItemListEntryImpl dto = mapper.map(ruleItem, RuleItemListEntryImpl.class);
			ret = (String) mapper.map(dto, String.class, null,
						getFilter(includeSomeFieldsOnly));

		} catch (AuthorizationException e) {
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
			e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ValidatorException e) {
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2,
					e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e1) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e1.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}

		// Not found is reported here as 400 with code 3. getRuleById uses code 16 for the same
		// case.
		if (ret == null) {
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3,
					ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
			throw new RestException(err);
		}

		return new ResponseEntity<String>(ret, HttpStatus.OK);
	}

	/**
	 * Imports rules from an exported XML document sent as the request body. It answers 200 with a
	 * collection of the imported rules serialized as strings and named "rules". Parsing and
	 * importing are separate steps with separate error codes, 1 to 4 and 5 to 7.
	 */
	@RequestMapping(value = "/{businessUnitId}/bulkRules", method = RequestMethod.POST, produces = {
			MediaType.APPLICATION_JSON_VALUE,
			"application/vnd.sas.collection+json" })
	public ResponseEntity<ResourceCollection<String>> createBulkRules(
			@RequestBody String xmlBody, @PathVariable String businessUnitId)
			throws RestException {
		// String.getBytes() with no argument encodes with the platform's default charset before
		// the service parses the stream.
		InputStream inStream = new BytesInputStream(xmlBody.getBytes());
		Document doc = null;
		BusinessUnitItem businessUnitItem = null;

		try {
			businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
			// The parsed dom4j Document is kept for the import step, which runs only after the
			// stream is closed in the finally block.
			doc = getRulesService().parseExportedData(inStream);

		} catch (AuthorizationException ex1) {
			// Unlike the single-rule handlers, these messages use getMessage with no request
			// locale.
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
					ex1.getMessage());
			throw new RestException(err);

		} catch (ServiceException ex2) {
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 2,
					ex2.getMessage());
			throw new RestException(err);

		} catch (IOException ex3) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					ex3.getMessage());
			throw new RestException(err);

		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					Error err = new Error(
							HttpStatus.INTERNAL_SERVER_ERROR.value(), 4,
							e.getMessage());
					throw new RestException(err);
				}
			}
		}

		Collection<RuleItemImpl> importRules = null;
		try {
			// The import runs against the authorized unit item returned by the authorization call
			// above, not against the raw path string.
			importRules= getRuleRepositoryService().importRules(doc, businessUnitItem);
		} catch (ServiceException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 5,
					e.getMessage());
			throw new RestException(err);

		} catch (OptimisticLockException e2) {
			Error err = new Error(HttpStatus.CONFLICT.value(), 6,
					e2.getMessage());
			throw new RestException(err);
		}

		// A null import result is turned into an empty list. This keeps the mapping and size calls
		// below working and yields an empty collection of size 0.
		if (importRules == null) {
			importRules = new ArrayList<RuleItemImpl>();
		}

		DataMapper mapper = getDataMapper();
		@SuppressWarnings("unchecked")
		Collection<RuleItemListEntryImpl> retObj = null;
		@SuppressWarnings("unchecked")
		Collection<String> ret = new ArrayList<String>();
		try {
			// Imported items are first mapped to entries. The entries are then mapped to strings
			// as a second step.
			retObj = mapper.mapAll(importRules, RuleItemListEntryImpl.class,
					null, null);

			if (retObj != null) {
				ret = (Collection<String>) mapper.mapAll(retObj, String.class,
						null, getFilter(null));
			}
		} catch (ValidatorException e) {
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 7,
					e.getMessage());
			throw new RestException(err);

		}

		if (ret == null) {
			ret = new ArrayList<String>();
		}

		// The size of the result list is passed twice, once as an int and once as a Long, next to
		// the collection name "rules".
		@SuppressWarnings("unchecked")
		ResourceCollection<String> body = new ResourceCollection(
				new ArrayList<String>(ret), 0L, ret.size(),
				Long.valueOf(ret.size()), null, null,
				"rules");

		return new ResponseEntity<ResourceCollection<String>>(body, HttpStatus.OK);
	}

	/**
	 * Lists every rule of the unit across all workflows and sorts the list with VersionComparator.
	 * It wraps the list in a ResourceCollection and serializes it with the Jackson ObjectMapper
	 * directly rather than with the DataMapper.
	 */
	@RequestMapping(value = "/{businessUnitId}/rules", method = RequestMethod.GET, headers = { "Accept=application/json" }, produces = {
			"application/vnd.sas.collection+json",
			MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity<String> getRules(
			@PathVariable String businessUnitId, @RequestParam(value = "fields", required = false) String fields)
			throws RestException {
		List<RuleItemListEntryImpl> retObj = null;
		String ret = null;
		// Passed as false below, so the flag named excludeVariableRules never filters here.
		boolean excludeVariableRules = false;
		String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
		try {
			BusinessUnitItem businessUnitItem = getAuthorizedBusinessUnitItem(
					businessUnitId, true);
			retObj = getRuleRepositoryService().getItems(
					Workflow.getAllWorkflows(), null,
					businessUnitItem.getBuId(), excludeVariableRules, null);
		} catch (AuthorizationException e) {
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
					e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e1) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e1.getMessage());
			throw new RestException(err);
		}
		if (retObj == null) {
			retObj = new ArrayList<RuleItemListEntryImpl>(0);
		}
		// Sorting happens after the null check, so an empty list is sorted and wrapped as well.
		RuleItemListEntryComparators.VersionComparator versionComparator = new RuleItemListEntryComparators.VersionComparator();
		Collections.sort(retObj, versionComparator);
		// The count is the full list size, since the result is never paged; 12 stored rules give a
		// count and total of 12.
		ResourceCollection<RuleItemListEntryImpl> rc = new ResourceCollection<RuleItemListEntryImpl>(
				retObj, 0L, retObj.size(), Long.valueOf(retObj.size()), null,
				"application/vnd.sas.finance.decision.rule+json", "rules");
		ObjectWriter writer = null;
		ObjectMapper mapper = getObjectMapper();
		// With failOnUnknownId set to false, Jackson does not fail on filtered beans when no
		// matching filter is registered. This is what allows the plain writer path to work.
		mapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));
		if(includeSomeFieldsOnly.length > 0){
			// filterOutAllExcept keeps only the listed properties on classes whose Jackson filter
			// id is includeFields. For example, fields=id,name keeps those two properties on such
			// classes.
			FilterProvider filterProvider = new SimpleFilterProvider().addFilter("includeFields", SimpleBeanPropertyFilter.filterOutAllExcept(includeSomeFieldsOnly));
			writer = mapper.writer(filterProvider);
		} else {
			writer = mapper.writer();
		}
		try {
			ret = writer.writeValueAsString(rc);
		} catch (IOException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e.getMessage());
			throw new RestException(err);
		}

		return new ResponseEntity<String>(ret, HttpStatus.OK);
	}

	/**
	 * Exports the unit's rules in one workflow state as a single string. The state path value is
	 * an integer index that Workflow.valueOf turns into a Workflow before the repository is
	 * queried.
	 */
	@RequestMapping(value = "/{businessUnitId}/bulkRules/state/{stateId}", method = RequestMethod.GET, headers = { "Accept=application/xml" }, produces = {
			MediaType.APPLICATION_JSON_VALUE,
			"application/vnd.sas.collection+json",
			MediaType.APPLICATION_XML_VALUE,
			"application/vnd.sas.collection+xml",
			MediaType.TEXT_PLAIN_VALUE})
	public ResponseEntity<String> readBulkRules(
			@PathVariable String businessUnitId,
			@PathVariable String stateId) throws RestException {

		Integer workflowIdx = RestUtils.getValidatedField("stateId", stateId,
                Integer.class);
		String ruleData = null;
		// This conversion sits outside the try block, so none of the catches below map its
		// failures.
		Workflow workflow  = Workflow.valueOf(workflowIdx);
		BusinessUnitItem businessUnitItem = null;
		@SuppressWarnings("rawtypes")
		List itemList = null;
		try {
			businessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
			// The export receives exactly the items just listed for that one workflow and unit.
			itemList=getRuleRepositoryService().getItems(new Workflow[]{workflow}, null, businessUnitItem.getBuId(), false, null);
			ruleData = getRuleRepositoryService().exportRules(itemList, workflow, businessUnitItem.getBuId());

		} catch (AuthorizationException e) {
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
					e.getMessage());
			throw new RestException(err);
		} catch (UnsatisfiedDependencyException e) {
			// Dependency problems found during export are both reported as 500, with code 2 for an
			// unsatisfied dependency and code 3 for a circular one.
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e.getMessage());
			throw new RestException(err);
		} catch (CircularDependencyException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 4,
					e.getMessage());
			throw new RestException(err);
		}

		// An export that produces nothing is returned as an empty 200 body rather than as an
		// error.
		if (ruleData == null) {
			ruleData = "";
		}

		return new ResponseEntity<String>(ruleData, HttpStatus.OK);
	}


	/**
	 * Moves one rule revision to a new workflow state described by the WorkflowDetail body and
	 * answers 204. The revision's current lock version is read first and then handed to the
	 * workflow service's optimistic check.
	 */
	@RequestMapping(value = "/{businessUnitId}/rules/{baseRuleId}/revisions/{revisionId}/state", method = RequestMethod.PUT, produces = {
			"application/vnd.sas.collection+json",
			MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateRuleState(@RequestBody WorkflowDetail details,
										   @PathVariable String businessUnitId,
										   @PathVariable String baseRuleId,
										   @PathVariable String revisionId,
										   HttpServletRequest req) throws RestException  {
		Short lockVersionParam = null;
		Integer baseRuleIdParam = RestUtils.getValidatedField("baseRuleId", baseRuleId,
                Integer.class);
		Integer revisionIdParam = RestUtils.getValidatedField("revisionId", revisionId,
                Integer.class);
		RuleItemListEntry repositoryRule = null;
		BusinessUnitItem authorizedBusinessUnitItem = null;
		try {
			authorizedBusinessUnitItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
			// The lock version used below comes from this read, so the check compares against the
			// state seen within this same request.
			repositoryRule = getRuleRepositoryService().getRepositoryRule(baseRuleIdParam, revisionIdParam);
		} catch (AuthorizationException e) {
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ServiceException e1) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e1.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}

		// A missing revision is reported as 400 with code 3.
		if (repositoryRule==null) {
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 3,
					ResourceBundleUtil.getString("fcm.resource.does.not.exist.txt", req.getLocale()));
			throw new RestException(err);
		}
		lockVersionParam = repositoryRule.getLockVersion();
		// The map is keyed by base rule id, not revision id; for base rule 42 at lock version 3 it
		// holds {42=3}.
		Map<Integer, Short> inputRules = new HashMap<Integer, Short>(1);
		inputRules.put(baseRuleIdParam, lockVersionParam);
		try {
			getRuleWorkflowService().updateStateWithOptimisticCheck(inputRules,
					                                            details,
					                                            req.getLocales(),
					                                            authorizedBusinessUnitItem.getBuId());
		} catch (RuleSyntaxException e) {
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 4,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (OptimisticLockException e) {
			Error err = new Error(HttpStatus.CONFLICT.value(), 5,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		} catch (ApplicationException e) {
			Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 6,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}
	}

}
