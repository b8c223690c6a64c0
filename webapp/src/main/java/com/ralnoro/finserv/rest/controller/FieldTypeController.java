package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.model.domain.filters.TransactionFieldsFilter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.rest.utils.RestUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * There is no class-level path. Each method maps its full URI, and two share the name
 * getFieldTypes with different parameters.
 */
@Controller
public class FieldTypeController extends RestController {

	@RequestMapping(value = "/fieldtypes", method = RequestMethod.GET, headers = {"Accept=application/json" },
                    produces = { "application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8",
                    			 "application/vnd.sas.collection+xml;charset=utf-8",
                    			 "application/xml;charset=utf-8" } )
	/**
	 * Retrieves a collection of Field Type resources for the given type.
	 * 
	 * GET /fieldtypes
	 * 
	 * Response type  - application/vnd.sas.collection+json 
	 * 
	 * URL Parameters - type  The field type to look up (required)
	 * 
	 * Response Items - The collection elements have a media type of application/vnd.sas.finance.field.type+json.
	 * 
	 * @param type
	 * @return
	 */
	public ResponseEntity<ResourceCollection<FieldType>> getFieldTypes(@RequestParam(value="type", required=true) String type) {
        List<FieldType> ret = null;
        // This lookup takes only the type string. It catches no exceptions, so failures are not
        // converted into RestException errors.
        ret = getRuleRepositoryService().getFieldTypes(type);
		ResourceCollection<FieldType> rc = new ResourceCollection<FieldType>(ret, 0L, ret.size(), (long)ret.size(), null, "application/vnd.sas.finance.field.type+json;charset=utf-8", "fieldTypes");
		return new ResponseEntity<>(rc, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/businessunits/fieldtypes", method = RequestMethod.GET, headers = {"Accept=application/json" },
            		produces = { "application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8",
            					 "application/vnd.sas.collection+xml;charset=utf-8",
            					 "application/xml;charset=utf-8" } )
	/**
	 * Retrieve a collection of Field Type resources across the tenants of the current user,
	 * without a business unit or transaction type.
	 * GET /businessunits/fieldtypes
	 * 
	 * Response type  – application/vnd.sas.collection+json
	 * 
	 * URL Parameters - filter, counts, schema (all optional)
	 * 
	 * Response Items - The collection elements have a media type of application/vnd.sas.finance.field.type+json.
	 * 
	 * @param filterExpression
	 * @param counts
	 * @param schema
	 * @return
	 * @throws RestException
	 */
	public ResponseEntity<ResourceCollection<FieldType>> getFieldTypes(@RequestParam(value="filter", defaultValue="", required=false) String filterExpression,
			                                                           @RequestParam(value="counts", defaultValue="false", required=false) boolean counts,
			                                                           @RequestParam(value="schema", required=false) String schema) throws RestException {
		// Delegates with no business unit and no transaction type. The lookup then spans every
		// tenant of the current user and skips transaction-specific counting.
		return getFieldTypesByTransactionType(null, null, filterExpression, counts, schema);
	}
	
	@RequestMapping(value = "/businessunits/{businessUnitId}/fieldtypes", method = RequestMethod.GET, headers = {"Accept=application/json" },
            		produces = { "application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8",
            					 "application/vnd.sas.collection+xml;charset=utf-8",
            					 "application/xml;charset=utf-8" } )
	/**
	 * Retrieves Field Type resources for a given business unit and transaction type.
	 * GET /businessunits/<businessUnitId>/fieldtypes
	 * 
	 * Response type  - application/vnd.sas.collection+json;charset=utf-8
	 * 
	 * URL Parameters - INPUT REQUEST PARAMETERS
	 *                - businessUnitId The ID of the business unit
	 *                - txnType The ID or name of the transaction type (optional)
	 *                - filter A filter expression for the returned field types (optional)
	 *                - counts If true and a transaction type is given, counts are included; defaults to false.
	 *                - schema The schema to use as the data source; defaults to TASDB_0.
	 * 
	 * @param businessUnitId the business unit ID. This is part of a URI.
	 * @param transactionId name or id 
	 * @param filterExpression an optional filter used to filter the returned field types
	 * @param counts if true then returned field types (list of FieldType objects) will include cardinality (counts).
	 * @param schema optional
	 * @return
	 * @throws RestException 
	 */
	public ResponseEntity<ResourceCollection<FieldType>> getFieldTypesByTransactionType(@PathVariable String businessUnitId,
			                                                                            @RequestParam(value="txnType", required=false) String transactionId,
			                                                                            @RequestParam(value="filter", defaultValue="", required=false) String filterExpression,
			                                                                            @RequestParam(value="counts", defaultValue="false", required=false) boolean counts,
			                                                          				    @RequestParam(value="schema", required=false) String schema) throws RestException {
		List<FieldType> ret = null;
		Long buId = null;
		// The business unit id is non-null only on the path-based route. It must parse as a Long,
		// or validation rejects the request.
		if (businessUnitId != null) {
			buId = RestUtils.getValidatedField("businessUnitId", businessUnitId, Long.class);
		}
		if (schema == null) {
			schema = "TASDB_0";
		}

		if (transactionId != null && !transactionId.isEmpty()
				&& getTypeModel().getTransactionTypeModel().getByKey(transactionId) == null) {
			// A value that is not a transaction type name must be a numeric id.
			// This validates the format.  If format is bad, throws an exception
			// irrespective of whether we use the Id or not
			RestUtils.getValidatedField("txnType", transactionId, Integer.class);
		}

        try {
            TransactionFieldsFilter filter = new TransactionFieldsFilter(filterExpression);
            BusinessUnitItem buItem = null;
            Set<Integer> tenantIds = new HashSet<Integer>();
            // Authorization is checked through getAuthorizedBusinessUnitItem. The unit's root
            // multi-org id then becomes the only tenant queried.
            if (businessUnitId != null) {
                buItem = getAuthorizedBusinessUnitItem(businessUnitId, true);
                Integer tenantId = buItem.getRootMultiOrgId();
                tenantIds.add(tenantId);
            } else {
                // Without a business unit, every tenant node listed for the current user is
                // queried. The set ensures a repeated id is queried only once.
                long userID = getAuthorizationManager().getUserID();
                List<MultiOrgNode> tenantMultiOrgNodeList = getMultiOrgService().getTenantMultiOrgNodeList(userID, MultiOrgService.MultiOrgOrder.ALPHABETICAL_ORDER);
                for (MultiOrgNode tenantMultiOrgNode : tenantMultiOrgNodeList) {
                    tenantIds.add(tenantMultiOrgNode.getId());
                }
            }
            // This returns null when no transaction type is given or none matches the key or id
            // string. The repository call then receives a null transaction type.
            TransactionType txnType = getTransactionTypeByIdOrName(transactionId);
            // Results from several tenants are merged into a HashSet. Duplicates collapse
            // according to FieldType equality, and the final order is undefined. For example, two
            // tenants returning the same 5 types yield 5 entries if those types compare equal.
            Set<FieldType> mergeTypes = new HashSet<>();
            // When the user has no tenants, a single query runs with a null tenant instead of
            // returning nothing.
            if (!tenantIds.isEmpty()) {
                for (Integer tenantId : tenantIds) {
                    List<FieldType> list = getRuleRepositoryService().getFieldTypes(txnType, tenantId, buId, (Filter) filter, schema);
                    mergeTypes.addAll(list);
                }
            } else {
                List<FieldType> list = getRuleRepositoryService().getFieldTypes(txnType, null, buId, (Filter) filter, schema);
                mergeTypes.addAll(list);
            }

            ret = new ArrayList<>(mergeTypes);
            // Counts are added only when a transaction type was resolved. Otherwise counts=true
            // has no effect on the result.
            if (counts && txnType != null) {
            	ret = getCardinality(schema, txnType.getDbTableName(), ret);
            }
		} catch (AuthorizationException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
			throw new RestException(err);
		} catch (ServiceException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
			throw new RestException(err);
		}
        ResourceCollection<FieldType> rc = new ResourceCollection<FieldType>(ret, 0L, ret.size(), (long)ret.size(), null, "application/vnd.sas.finance.field.type+json;charset=utf-8", "fieldTypes");
		return new ResponseEntity<>(rc, HttpStatus.OK);
	}
	
	/**
	 * gets the transaction type object by key,
	 * if not found by key, then looks for the transaction type by ID string.
	 * @param txnTypeId the transaction ID or name
	 * @return the transaction type object, or null if not found
	 */
	private TransactionType getTransactionTypeByIdOrName(String txnTypeId) {
		TransactionType txnType = null;
		if (txnTypeId != null) {
			// Lookup by key comes first. The id-string lookup runs only when the key finds
			// nothing.
			txnType =  getTypeModel().getTransactionTypeModel().getByKey(txnTypeId);
			if (txnType == null) {
				// The cast passes through Object so it compiles whatever getByIDString declares. A
				// wrong runtime type still throws ClassCastException.
				txnType = (TransactionType) (Object) getTypeModel().getTransactionTypeModel().getByIDString(txnTypeId);
			}
		}
		return txnType;
	}
	
	/**
	 * Sends the field types and table name to the analysis search service for the given schema. On
	 * a response it returns the response's field types, otherwise the input list. The result is
	 * never null.
	 */
	private List<FieldType> getCardinality(String schema, String name, List<FieldType> fieldTypes) {
		List<FieldType> ret = fieldTypes;
		FieldCountRequest request = new FieldCountRequest();
		request.setName(name);
		request.setFieldTypes(fieldTypes);
		FieldCountResponse response = getAnalysisSearchService().fieldCounts(schema, request);
		if (response != null) {
			ret = new ArrayList<>(response.getFieldTypes());
		}
		// This covers a null input list combined with a null response, so callers still get an
		// empty, modifiable list.
		if (ret == null) {
			ret = new ArrayList<>(0);
		}
		return ret;
	}
}
