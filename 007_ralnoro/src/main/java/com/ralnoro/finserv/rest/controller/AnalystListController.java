package com.ralnoro.finserv.rest.controller;

import com.gemstone.bp.edu.emory.mathcs.backport.java.util.Collections;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.ser.FilterProvider;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST Controller supporting analyst-accessible lookup list operations.
 * 
 */
@Controller
@RequestMapping("/analystlists")
public class AnalystListController extends RestController {
	/**
	 * The resource does not exist.
	 */
	private static final String RESOURCE_DOES_NOT_EXIST_TXT = "fcm.resource.does.not.exist.txt";
	/**
	 * An attribute not found.
	 */
	private static final String ATTRIBUTE_NOT_FOUND_TXT = "fcm.attribute.missing.fmt.txt";

	/**
	 * Retrieve a list of analyst-accessible lookup lists.
	 * 
	 * @param transactionStorageType
	 *            the transaction type
	 * @param transactionId
	 *            the transaction id
	 * @param fields
	 *            the fields
	 * @return the LookupList list
	 */
	@RequestMapping(value = { "", "/" }, method = RequestMethod.GET, headers = "Accept=application/json", produces = {
			"application/vnd.sas.collection+json",
			"application/json" })
	public ResponseEntity<String> analystListDirectory(
			@RequestParam(value = "transactionStorageType", required = true) String transactionStorageType,
			@RequestParam(value = "transactionId", required = true) String transactionId,
			@RequestParam(value = "fields", required = false) String fields)
			throws RestException {

		List<LookupList> lookuplists = null;

		String ret = null;
		try {

			TransactionType transactionType = this.getTypeModel()
					.getTransactionTypeModel()
					.getByKey(transactionStorageType);

			lookuplists = this.getRulesService().getAnalystAccessibleLists(
					transactionType.getDbTableName(), transactionId);

			// The collection is built with 0 and the list size for its counts, so it describes the
			// whole result in one piece.
			ResourceCollection<LookupList> rc = new ResourceCollection<LookupList>(
					lookuplists, 0l, lookuplists.size(),
					(long) lookuplists.size(), null,
					"application/vnd.sas.finance.decision.lookup.list+json",
					"analystlists");

			ObjectMapper mapper = getObjectMapper();
			// With failOnUnknownId(false), a bean whose filter id has no registered filter is
			// written with all its properties instead of failing. This provider is what the
			// unfiltered writer in the else branch relies on.
			mapper.setFilters(new SimpleFilterProvider()
					.setFailOnUnknownId(false));
			ObjectWriter writer = null;

			// A missing fields parameter yields an empty array, which selects the unfiltered
			// branch. Names are split on commas only and are matched exactly as given, without
			// trimming.
			String[] includeSomeFieldsOnly = StringUtils
					.commaDelimitedListToStringArray(fields);
			if (includeSomeFieldsOnly.length > 0) {
				/** include only the fields specified */
				FilterProvider filterProvider = new SimpleFilterProvider()
						.addFilter("includeFields", SimpleBeanPropertyFilter
								.filterOutAllExcept(includeSomeFieldsOnly));
				writer = mapper.writer(filterProvider);
			} else {
				/** all fields */
				writer = mapper.writer();
			}

			ret = writer.writeValueAsString(rc);

		} catch (AuthorizationException e) {
			// Only an AuthorizationException maps to 403 with code 1. Every other failure in this
			// method maps to 500 with code 2.
			Error err = new Error(
					HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
			throw new RestException(err);

		} catch (ServiceException e) {
			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e.getMessage());
			throw new RestException(err);

		} catch (JsonGenerationException e) {

			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e.getMessage());
			throw new RestException(err);

		} catch (JsonMappingException e) {

			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e.getMessage());
			throw new RestException(err);

		} catch (IOException e) {

			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 2,
					e.getMessage());
			throw new RestException(err);

		}
		return new ResponseEntity<String>(ret, HttpStatus.OK);
	}

	/**
	 * Return the contents of an analyst-accessible lookup list.
	 * 
	 * @param analystListId
	 *            the lookup list id
	 * @param req
	 *            the request
	 * @return The search results
	 * @throws com.ralnoro.commons.rest.util.RestException
	 *           if there is a problem with the request
	 */
	@RequestMapping(value = { "/{analystListId}/contents" }, method = RequestMethod.GET, headers = "Accept=application/json", produces = {
			"application/vnd.sas.collection+json",
			"application/json" })
	public ResponseEntity<ResourceCollection<Map>> analystListContents(
			@PathVariable Integer analystListId, HttpServletRequest req)
			throws RestException {
		// get the lookup list.
		LookupList lookupList = null;
		try {
			lookupList = this.getRulesService().getAnalystAccessibleList(
					analystListId);
		} catch (ServiceException e) {
			// A service failure and a null result both map to 404 with code 16, so a caller cannot
			// tell a missing list from a failed lookup. The same mapping is repeated in every
			// per-list endpoint.
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(
							RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}
		if (lookupList == null) {
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(
							RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}

		List<Map> content = null;
		try {
			// Every row of the list is read, and no paging parameters are read from the
			// request.
			content = this.getRulesService().getLookupListContents(lookupList,
					0, Integer.MAX_VALUE);
		} catch (ServiceException | BadLookupListContentsFieldNameException
				| BadLookupListContentsFileNameException e) {

			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getLocalizedMessage());
			throw new RestException(err);
		}

		// The total reported is the number of rows returned, the size of the whole list.
		ResourceCollection<Map> rc = new ResourceCollection<Map>(content, 0l,
				content.size(), (long) content.size(), null, null, "content");

		return new ResponseEntity<ResourceCollection<Map>>(rc, HttpStatus.OK);
	}

	/**
	 * Adds content to an ANALYST lookup list.
	 * 
	 * @param content
	 *            the content to add
	 * @param analystListId
	 *            the list
	 * @param req
	 *            the request
	 * @param transactionStorageType
	 *            the transaction type to add
	 * @param transactionId
	 *            the transaction id to add
	 * @throws com.ralnoro.commons.rest.util.RestException
	 *           if there is a problem with the request
	 */
	@RequestMapping(value = { "/{analystListId}/contents" }, method = RequestMethod.POST, headers = "Accept=application/json", produces = {
			"application/vnd.sas.collection+json",
			"application/json" })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateLookupListContents(
			@RequestBody(required = false) Map<String, Object> content,
			@PathVariable Integer analystListId, HttpServletRequest req,
			@RequestParam(value = "transactionStorageType", required = false) String transactionStorageType,
			@RequestParam(value = "transactionId", required = false) String transactionId)
			throws RestException {

		// get this lookup list.
		LookupList lookupList = null;
		try {
			lookupList = this.getRulesService().getAnalystAccessibleList(
					analystListId);
		} catch (ServiceException e) {
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(
							RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}
		if (lookupList == null) {
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(
							RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}

		try {
			// When transactionId is present, the request body is ignored and the content is taken
			// from that transaction. The body is used only when transactionId is absent.
			if (transactionId != null) {
				// get the transactionStorageType
				if (transactionStorageType == null) {
					// A missing transactionStorageType is reported as a 500 with code 3, not as a
					// 404. The message is localized against the full list of request locales.
					Error err = new Error(
							HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
							ResourceBundleUtil.getString(
									ATTRIBUTE_NOT_FOUND_TXT,
									new String[] { "transactionStorageType" },
									Collections.list(req.getLocales())));
					throw new RestException(err);
				}
				// use the contents of the transaction as the content of
				// lookuplist.
				TransactionType transactionType = this.getTypeModel()
						.getTransactionTypeModel()
						.getByKey(transactionStorageType);
				if (transactionType == null) {
					Error err = new Error(
							HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
							ResourceBundleUtil.getString(
									ATTRIBUTE_NOT_FOUND_TXT,
									new String[] { "transactionStorageType" },
									Collections.list(req.getLocales())));
					throw new RestException(err);
				}

				if (!this.getRulesService().addLookupListContentFromTrx(
						lookupList, transactionType.getDbTableName(),
						transactionId)) {
					// A false result from the add is reported as a 404, the same status and code
					// as an unknown list.
					Error err = new Error(
							HttpStatus.NOT_FOUND.value(), 16,
							ResourceBundleUtil.getString(
									RESOURCE_DOES_NOT_EXIST_TXT,
									req.getLocale()));
					throw new RestException(err);
				}

			} else {
				// With neither a transactionId nor a body, nothing is added and the response is
				// still 204.
				if (content != null) {
					// force all keys into upper case.
					Set<String> keys = content.keySet();
					// The keys are copied to an array first because content.put is called inside
					// the loop, and adding to a HashMap while iterating its live keySet would
					// throw ConcurrentModificationException. Original keys are kept, so {"acct":
					// 1} becomes {"acct": 1, "ACCT": 1}. If an upper-case key already exists, its
					// value wins, so {"acct": 1, "ACCT": 2} leaves ACCT at 2.
					String[] startingKeys = keys.toArray(new String[0]); // need a snapshot of the current keys
					for (String key : startingKeys) {
						// toUpperCase() with no argument uses the JVM default locale, so the
						// upper-cased key can differ between servers with different default
						// locales.
						String ucase = key.toUpperCase();
						if (!content.containsKey(ucase)) {
							// key does not already exist in uppercase.
							Object value = content.get(key);
							content.put(ucase, value); // make it uppercase
						}
					}
					// the lookuplist content is already supplied
					this.getRulesService().addLookupListContent(lookupList,
							content);
				}
			}
		} catch (ServiceException e) {

			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);

		} catch (LookupListUpdateContentException e) {
			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}
		return;
	}

	/**
	 * Deletes content from an ANALYST list
	 * 
	 * @param content
	 *            the content to delete
	 * @param analystListId
	 *            the list
	 * @param req
	 *            the request
	 * @param transactionStorageType
	 *            the transaction type to delete
	 * @param transactionId
	 *            the transaction id to delete
	 * @throws com.ralnoro.commons.rest.util.RestException
	 *           if there is a problem with the request
	 */
	@RequestMapping(value = { "/{analystListId}/contents" }, method = RequestMethod.DELETE, headers = "Accept=application/json", produces = {
			"application/json" })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteAnalystListContents(
			@RequestBody(required = false) Map<String, Object> content,
			@PathVariable Integer analystListId, HttpServletRequest req,
			@RequestParam(value = "transactionStorageType", required = false) String transactionStorageType,
			@RequestParam(value = "transactionId", required = false) String transactionId)
			throws RestException {

		// get this lookup list.
		LookupList lookupList = null;
		try {
			lookupList = this.getRulesService().getAnalystAccessibleList(
					analystListId);
		} catch (ServiceException e) {
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(
							RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}
		if (lookupList == null) {
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(
							RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}

		try {
			// The transactionId takes precedence over the body here too. The boolean result of the
			// delete is not checked, so any return that is not an exception gives 204.
			if (transactionId != null) {
				// get the transactionStorageType
				if (transactionStorageType == null) {
					Error err = new Error(
							HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
							ResourceBundleUtil.getString(
									ATTRIBUTE_NOT_FOUND_TXT,
									new String[] { "transactionStorageType" },
									Collections.list(req.getLocales())));
					throw new RestException(err);
				}
				// use the contents of the transaction to delete the
				// content of
				// lookuplist.
				TransactionType transactionType = this.getTypeModel()
						.getTransactionTypeModel()
						.getByKey(transactionStorageType);
				if (transactionType == null) {
					Error err = new Error(
							HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
							ResourceBundleUtil.getString(
									ATTRIBUTE_NOT_FOUND_TXT,
									new String[] { "transactionStorageType" },
									Collections.list(req.getLocales())));
					throw new RestException(err);
				}

				this.getRulesService()
						.deleteLookupListContentFromTrx(lookupList,
								transactionType.getDbTableName(),
								transactionId);

			} else if (content != null) {
				// force all keys into upper case.

				Set<String> keys = content.keySet();
				// A snapshot of the keys is taken for the same reason as in the add path, since
				// put is called inside the loop. The mixed-case originals stay in the map beside
				// their upper-case copies. An upper-case key that was already present keeps its
				// own value.
				String[] startingKeys = keys.toArray(new String[0]); // need a snapshot of the current keys
				for (String key : startingKeys) {
					String ucase = key.toUpperCase();
					if (!content.containsKey(ucase)) {
						// key does not already exist in uppercase.
						Object value = content.get(key);
						content.put(ucase, value); // make it uppercase
					}
				}
				// the lookuplist contents are already supplied.
				this.getRulesService().deleteLookupListContent(lookupList,
						content);

			}
		} catch (ServiceException | LookupListUpdateContentException e) {

			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);

		}
		return;
	}

	/**
	 * Returns the details of a specific lookup list.
	 * 
	 * @param analystListId
	 *            the "id" (lookuplistId) of the lookup list
	 * @param req
	 *            Http Servlet rerequest. This is needed to properly localize
	 *            the message.
	 * @return The detail of the specific lookup list
	 * @throws com.ralnoro.commons.rest.util.RestException
	 *           if there is a problem with the request
	 */
	@RequestMapping(value = { "/{analystListId}" }, method = RequestMethod.GET, headers = "Accept=application/json", produces = {
			"application/vnd.sas.finance.decision.lookup.list+json",
			"application/json" })
	public ResponseEntity<LookupList> AnalystListDetail(
			@PathVariable Integer analystListId, HttpServletRequest req)
			throws RestException {
		LookupList lookupList = null;
		try {
			lookupList = this.getRulesService().getAnalystAccessibleList(
					analystListId);
		} catch (ServiceException e) {
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(
							RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}
		if (lookupList == null) {
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(
							RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}

		// The list is returned as the entity itself, so it is serialized by the framework's
		// converter and not by the filtered writer used in the directory call.
		return new ResponseEntity<LookupList>(lookupList, HttpStatus.OK);

	}

	/**
	 * Returns the field types of the fields available in the the indicated
	 * lookup list.
	 * 
	 * @param analystListId
	 *            the "id" (lookuplistId) of the lookup list
	 * @param req
	 *            Http Servlet rerequest. This is needed to properly localize
	 *            the message.
	 * @return The field types of the specific lookup list
	 * @throws com.ralnoro.commons.rest.util.RestException
	 *           if there is a problem with the request
	 */
	@RequestMapping(value = { "/{analystListId}/fieldtypes" }, method = RequestMethod.GET, headers = "Accept=application/json", produces = {
			"application/vnd.sas.finance.decision.lookup.list+json",
			"application/json" })
	public ResponseEntity<ResourceCollection<FieldType>> AnalystListFieldDetail(
			@PathVariable Integer analystListId, HttpServletRequest req)
			throws RestException {
		List<FieldType> fieldTypes = null;
		LookupList lookupList = null;
		try {
			lookupList = this.getRulesService().getAnalystAccessibleList(
					analystListId);
		} catch (ServiceException e) {
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(
							RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}
		if (lookupList == null) {
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 16,
					ResourceBundleUtil.getString(
							RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
			throw new RestException(err);
		}

		try {
			// gather the fieldIds
			List<Long> fieldIds = new ArrayList<>();
			// Columns without a field id are skipped. A list with no such columns passes an empty
			// id list to the service.
			for (LookupListColumn c : lookupList.getColumns()) {
				if (c.getFieldId() != null) {
					// The id passes through intValue() before it is boxed as a Long, so a value
					// outside int range would not survive.
					fieldIds.add(new Long((c.getFieldId().intValue())));
				}
			}
			fieldTypes = this.getRuleRepositoryService().getFieldTypes(
					fieldIds);
		} catch (ServiceException e) {

			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}

		ResourceCollection<FieldType> rc = new ResourceCollection<FieldType>(
				fieldTypes, 0l, fieldTypes.size(), (long) fieldTypes.size(),
				null,
				"application/vnd.sas.finance.transaction.field.type+json",
				"fieldtypes");

		return new ResponseEntity<ResourceCollection<FieldType>>(rc,
				HttpStatus.OK);

	}

	/**
	 * Returns all the field types of the fields available in all the available
	 * lookup lists.
	 * 
	 * @param req
	 *            Http Servlet rerequest. This is needed to properly localize
	 *            the message.
	 * @return The field types of the available lookup lists
	 * @throws com.ralnoro.commons.rest.util.RestException
	 *           if there is a problem with the request
	 */
	@RequestMapping(value = { "/fieldtypes" }, method = RequestMethod.GET, headers = "Accept=application/json", produces = {
			"application/vnd.sas.finance.decision.lookup.list+json",
			"application/json" })
	public ResponseEntity<ResourceCollection<FieldType>> AnalystListFieldDirectory(
			HttpServletRequest req) throws RestException {
		List<FieldType> fieldTypes = null;
		List<LookupList> lookupLists = null;
		try {
			lookupLists = this.getRulesService().getAnalystAccessibleLists();
			// gather the fieldIds from all the lists.
			List<Long> fieldIds = new ArrayList<Long>();
			for (LookupList lookupList : lookupLists) {
				// Only lists of type ANALYST contribute field ids. If none match, fieldTypes stays
				// null and is replaced by an empty list below.
				if (lookupList.getType() == LookupList.LookupListType.ANALYST) {
					for (LookupListColumn c : lookupList.getColumns()) {
						if (c.getFieldId() != null) {
							Long fieldId = new Long((c.getFieldId()
									.intValue()));
							// Ids are kept unique and in the order first seen across all lists.
							if (!fieldIds.contains(fieldId)) {
								// add just once
								fieldIds.add(fieldId);
							}
						}
					}
					// This runs once per ANALYST list with the ids gathered so far. The result of
					// the last call covers the ids from every list.
					fieldTypes = this.getRuleRepositoryService()
							.getFieldTypes(fieldIds);
				}
			}
		} catch (ServiceException e) {

			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}
		// This is null when no ANALYST list was found. An empty collection is returned in that
		// case instead of failing on size().
		if (fieldTypes == null) {
			fieldTypes = new ArrayList<FieldType>();
		}

		ResourceCollection<FieldType> rc = new ResourceCollection<FieldType>(
				fieldTypes, 0l, fieldTypes.size(), (long) fieldTypes.size(),
				null,
				"application/vnd.sas.finance.transaction.field.type+json",
				"fieldtypes");

		return new ResponseEntity<ResourceCollection<FieldType>>(rc,
				HttpStatus.OK);

	}

}
