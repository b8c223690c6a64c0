package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.rest.utils.support.MappingJacksonValue;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Contains the REST API to manage Analyst Lookup Lists
 */
@Controller
@RequestMapping(value="/analystlists")
public class AnalystListController extends RestController {

    /**
     * Message keys, resolved through the resource bundle, mostly with the request locale.
     */
    private static final String RESOURCE_DOES_NOT_EXIST_TXT = "fcm.resource.does.not.exist.txt";
    private static final String ATTRIBUTE_NOT_FOUND_TXT = "fcm.attribute.missing.fmt.txt";
    /**
     * Reported when a list exists but is not found among the deployed lists. This keeps it
     * distinct from a list that does not exist at all.
     */
    private static final String NOT_YET_DEPLOYED = "fcm.alert.tran.updateAnalystList.notDeployed";

    /**
     * Return a collection of 'Analyst List' directory entries 
     * 
     * Returns the analyst lists accessible for the specified transaction.
     * 
     * @param transactionStorageType
     *            (required) Specifies the storage type for the transaction.
     * @param transactionId
     *            (required) Identifies the transaction.
     * @param fields
     *            (optional) Used to limit the fields returned for this resource.  
     * 
     * Specify a comma-separated list of property names to be returned.
     * 
     * If <tt>fields</tt> is not specified, the response will include the complete representation of this resource. If
     * <tt>fields</tt> is specified, only the specified fields will be returned.
     * 
     * @return Return a collection of 'Analyst List' directory entries.
     * @throws RestException if an error occurs processing the request.
     */
    @RequestMapping(value={"", "/"}, method = RequestMethod.GET,  headers="Accept=application/json", 
            produces = { "application/vnd.sas.collection+json" + ";" +"charset=utf-8", MediaType.APPLICATION_JSON_VALUE+";"+"charset=utf-8"})
    public ResponseEntity<ResourceCollection<MappingJacksonValue<LookupList>>> getAnalystListDirectory(
            @RequestParam(value = "transactionStorageType", required = true) String transactionStorageType,
            @RequestParam(value = "transactionId", required = true) String transactionId,
            @RequestParam(value = "fields", required = false) String fields)
                    throws RestException {
        List<LookupList> retObjs = null;
        // Parse input parameters
        String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
        // Process the request and assemble the response
        ResourceCollection<MappingJacksonValue<LookupList>> rc = null;
        try {
            TransactionType transactionType = 
                    getTypeModel().getTransactionTypeModel().getByKey(transactionStorageType);
            if (transactionType == null) {
                Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
                        "Unknown transactionStorageType: " + transactionStorageType);
                throw new RestException(err);
            }
            // The service is queried with the transaction type's database table name, not with the
            // storage type string from the request.
            retObjs = getLookupListService().getAnalystAccessibleLists(transactionType.getDbTableName(), transactionId);
            List<MappingJacksonValue<LookupList>> ret = MappingJacksonValue.asList(retObjs, getObjectMapper(), includeSomeFieldsOnly);
            rc = new ResourceCollection<MappingJacksonValue<LookupList>>(ret,
                    0L,
                    ret.size(),
                    (long) ret.size(),
                    null,
                    "application/vnd.sas.finance.decision.lookup.list+json" + ";" +"charset=utf-8",
                    "analystlists");
        } catch (AuthorizationException e) {
            Error err = new Error(HttpStatus.FORBIDDEN.value(), 1, e.getMessage());
            throw new RestException(err);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 2, e.getMessage());
            throw new RestException(err);
        }
        return new ResponseEntity<>(rc, HttpStatus.OK);
    }
    /**
     * Returns the contents of a lookup list.
     * 
     * @param analystListIdOrName identifies the analyst list by identifier or name
     * @param req the servlet request, used for the locale of error messages
     * @return a <tt>ResourceCollection</tt> of <tt>Map</tt> entities.
     * @throws RestException if an error occurs processing the request.
     */
    @RequestMapping(value = "/{analystListIdOrName}/contents", method = RequestMethod.GET, 
            headers = { "Accept=application/json" }, 
            produces = { "application/vnd.sas.collection+json" + ";" +"charset=utf-8", 
                MediaType.APPLICATION_JSON_VALUE + ";" + "charset=utf-8"})
    public ResponseEntity<ResourceCollection<Map>> analystListContents( @PathVariable String analystListIdOrName, HttpServletRequest req)
            throws RestException {
        //get lookuplist
        LookupList lookupList = null;
        //process request
        try {
            // false means reads search every analyst-accessible list, not only deployed ones. A
            // service failure during this lookup is reported as 404 with code 16, the same as a
            // null result.
            lookupList = getDeployedAnalystListByIdOrName(analystListIdOrName, false);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
            throw new RestException(err);
        }
        if (lookupList == null) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
            throw new RestException(err);
        }
        List<Map> content = null;
        try {
            // every row of the list is returned
            content = getLookupListService().getLookupListContents(lookupList, 0,  Integer.MAX_VALUE);
        } catch (ServiceException | BadLookupListContentsFieldNameException | BadLookupListContentsFileNameException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage());
            throw new RestException(err);
        }
        // Every row is fetched above, so the count is the size of the whole list.
        ResourceCollection<Map> rc = new ResourceCollection<Map>(content, 
                0L, content.size(), (long) content.size(), null, null, "content");
        return new ResponseEntity<>(rc, HttpStatus.OK);
    } 
    
    /**
     * Update the contents of the specified analyst list. 
     * 
     * @param content 
     *            Contains content to be added to the specified Analyst List; used when
     *            <tt>transactionId</tt> is not given.
     * @param analystListIdOrName identifies the analyst list to be updated
     * @param req the servlet request, used for the locale of error messages
     * @param transactionStorageType storage type of the transaction; required with <tt>transactionId</tt>
     * @param transactionId identifies the transaction whose content is added to the list
     * @throws RestException if an error occurs processing the request.
     */
    @RequestMapping(value = "/{analystListIdOrName}/contents", method = RequestMethod.POST, 
            headers={"Accept=application/json"}, 
            produces = { "application/vnd.sas.collection+json" + ";" +"charset=utf-8", 
                MediaType.APPLICATION_JSON_VALUE + ";" + "charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateLookupListContents(@RequestBody(required=false) Map<String, Object> content,
            @PathVariable String analystListIdOrName, HttpServletRequest req,
            @RequestParam(value = "transactionStorageType", required = false) String transactionStorageType,
            @RequestParam(value = "transactionId", required = false) String transactionId)
            throws RestException {
        //get lookuplist
        LookupList lookupList = null;
        //process request        
        try {
            // Updates require a deployed list: true limits the lookup to deployed lists.
            lookupList = getDeployedAnalystListByIdOrName(analystListIdOrName, true);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 16, 
                    getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
            throw new RestException(err);
        }
        if (lookupList == null) {
            Error err;
            try {
                // A second lookup without the deployed restriction separates "exists but not
                // deployed" (500, code 3) from "does not exist" (404, code 16).
                if (getDeployedAnalystListByIdOrName(analystListIdOrName, false) != null) {
                    err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, 
                            getResourceBundleUtil().getString(NOT_YET_DEPLOYED));
                } else {
                    err = new Error(HttpStatus.NOT_FOUND.value(), 16, 
                            getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
                }
            } catch (ServiceException e) {
                // If this second lookup also fails, the service's own message is returned instead.
                err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            }
            throw new RestException(err);
        } 
        try {        
            // transactionId takes precedence: when it is present, the request body is ignored and
            // the content comes from the transaction. When neither is given, nothing is changed
            // and 204 is still returned.
            if (transactionId != null) {
                // The storage type is needed to find the transaction's table. If it is missing or
                // unknown, the response is 500 with the attribute-missing message naming
                // transactionStorageType.
                if (transactionStorageType == null) {
                    Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, 
                            getResourceBundleUtil().getString(ATTRIBUTE_NOT_FOUND_TXT, 
                                    new String[] { "transactionStorageType" }, Collections.list(req.getLocales())));
                    throw new RestException(err);
                }
                TransactionType transactionType = getTypeModel().getTransactionTypeModel().getByKey(transactionStorageType);
                if (transactionType == null) {
                    Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, 
                            getResourceBundleUtil().getString(ATTRIBUTE_NOT_FOUND_TXT, 
                                    new String[] { "transactionStorageType" }, Collections.list(req.getLocales())));
                    throw new RestException(err);
                }
                //add the item of the transaction to lookuplist
                if (!getLookupListService().addLookupListContentFromTrx(lookupList, transactionType.getDbTableName(), transactionId)) {
                    // A false result from the service is reported as a missing resource (404, code
                    // 16).
                    Error err = new Error(HttpStatus.NOT_FOUND.value(), 
                            16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
                    throw new RestException(err);
                }
            } else if (content != null) {
                // accept mixed case data
                Set<String> keys = content.keySet();
                // The keys are copied first because the loop adds entries to the map. Iterating
                // the live key set while adding entries fails on standard maps.
                String[] startingKeys = keys.toArray(new String[0]);
                for (String key : startingKeys) {
                    String ucase = key.toUpperCase();
                    // An upper-case key already present keeps its value, so
                    // {"name":"a","NAME":"b"} leaves NAME=b. The mixed-case original stays in the
                    // map next to its upper-case copy.
                    if (!content.containsKey(ucase)) {
                        Object value = content.get(key);
                        content.put(ucase, value);
                    }
                }
                getLookupListService().addLookupListContent(lookupList, content);
            }
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        } catch (LookupListUpdateContentException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        }
    }

    /**
     * Deletes the contents of the specified analyst list. 
     * 
     * @param content 
     * Optional: identifies the lookup list item to be deleted; used when <tt>transactionId</tt> is not given.
     * @param analystListIdOrName identifies the analyst list by identifier or name
     * @param req the servlet request, used for the locale of error messages
     * @param transactionStorageType 
     * Optional: storage type of the transaction; required with <tt>transactionId</tt>
     * @param transactionId 
     * Optional: identifies the transaction whose content is deleted from the list
     *               
     * @throws RestException if an error occurs processing the request.
     */
    @RequestMapping(value = "/{analystListIdOrName}/contents", method = RequestMethod.DELETE, 
            headers={"Accept=application/json"}, 
            produces = { MediaType.APPLICATION_JSON_VALUE + ";" +"charset=utf-8"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteAnalystListContents(@RequestBody(required=false) Map<String, Object> content,
            @PathVariable String analystListIdOrName, HttpServletRequest req,
            @RequestParam(value = "transactionStorageType", required = false) String transactionStorageType,
            @RequestParam(value = "transactionId", required = false) String transactionId)
                throws RestException {
        //get lookuplist
        LookupList lookupList = null;            
        //process request               
        try {
            // Deletes also require a deployed list. Not-found and not-deployed are told apart
            // below, as in the update.
            lookupList = getDeployedAnalystListByIdOrName(analystListIdOrName, true);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 16, 
                    getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
            throw new RestException(err);
        }
        if (lookupList == null) {
            Error err;
            try {
                if (getDeployedAnalystListByIdOrName(analystListIdOrName, false) != null) {
                    err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, 
                            getResourceBundleUtil().getString(NOT_YET_DEPLOYED));
                } else {
                    err = new Error(HttpStatus.NOT_FOUND.value(), 16, 
                            getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
                }
            } catch (ServiceException e) {
                err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            }
            throw new RestException(err);
        }
        // Same precedence as the update: transactionId first, then the body. When neither is
        // given, nothing is deleted.
        try {        
            if (transactionId != null) {
                if (transactionStorageType == null) {
                    Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, 
                            getResourceBundleUtil().getString(ATTRIBUTE_NOT_FOUND_TXT, 
                                    new String[] { "transactionStorageType" }, Collections.list(req.getLocales())));
                    throw new RestException(err);
                }
                TransactionType transactionType = getTypeModel().getTransactionTypeModel().getByKey(transactionStorageType);
                if (transactionType == null) {
                    Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, 
                            getResourceBundleUtil().getString(ATTRIBUTE_NOT_FOUND_TXT, 
                                    new String[] { "transactionStorageType" }, Collections.list(req.getLocales())));
                    throw new RestException(err);
                }
                getLookupListService().deleteLookupListContentFromTrx(lookupList, transactionType.getDbTableName(), transactionId);
            } else if (content != null) {
                // accept mixed case data
                Set<String> keys = content.keySet();
                String[] startingKeys = keys.toArray(new String[0]);
                for (String key : startingKeys) {
                    String ucase = key.toUpperCase();
                    if (!content.containsKey(ucase)) {
                        Object value = content.get(key);
                        content.put(ucase, value);
                    }
                }
                getLookupListService().deleteLookupListContent(lookupList, content);
            }
        } catch (ServiceException | LookupListUpdateContentException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        }
        // return 204 with (an empty) body
     }

    /**
     * Returns the specified analyst list.
     * 
     * @param analystListId
     *            (required) Represents a analyst list. Accepts the Analyst List identifier as the value of this
     *            parameter.
     * @param req the servlet request, used for the locale of error messages
     * @return an <tt>Analyst List</tt> entity.
     * @throws RestException if an error occurs processing the request.
     */
    @RequestMapping(value = "/{analystListId}", method = RequestMethod.GET, 
            headers={"Accept=application/json"}, 
            produces={ "application/vnd.sas.finance.decision.lookup.list+json" + ";" +"charset=utf-8", 
                MediaType.APPLICATION_JSON_VALUE+";"+"charset=utf-8" })
    public ResponseEntity<LookupList> analystListDetail(@PathVariable Integer analystListId, HttpServletRequest req)
            throws RestException {
        LookupList lookupList = null;
        try {
            // Only lists the analyst can access are returned. A service failure is reported as
            // 404, the same as a missing list.
            lookupList = getLookupListService().getAnalystAccessibleList(analystListId);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
            throw new RestException(err);
        }
        if (lookupList == null) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
            throw new RestException(err);
        }
        return new ResponseEntity<>(lookupList, HttpStatus.OK);
    }

    /**
     * Return a collection of 'Field Types' for each of the fields defined in the specified analyst list.  
     * 
     * Note: entries in the collection are not necessarily returned corresponding to their order in the Analyst List.
     * 
     * @param analystListId Integer
     *        (required)
     *        Represents an analyst list.
     *        Accepts an analyst list identifier as the value of this parameter.
     * @param req the servlet request, used for the locale of error messages
     * @return a <tt>ResourceCollection</tt> of 'Field Type' entities.
     * 
     * @throws RestException if an error occurs processing the request.
     */
    @RequestMapping(value = "/{analystListId}/fieldtypes", method = RequestMethod.GET, headers = { "Accept=application/json" }, 
            produces = { "application/vnd.sas.finance.decision.lookup.list+json" + ";" +"charset=utf-8", 
                MediaType.APPLICATION_JSON_VALUE+";"+"charset=utf-8" })
    public ResponseEntity<ResourceCollection<FieldType>> analystListFieldDetail(@PathVariable Integer analystListId, HttpServletRequest req)
            throws RestException {
        // Process the request and assemble the response
        List<FieldType> fieldTypes = null;
        LookupList lookupList = null;
        try {
            lookupList = getLookupListService().getAnalystAccessibleList(analystListId);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
            throw new RestException(err);
        }
        if (lookupList == null) {
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
            throw new RestException(err);
        }

        try {
            List<Long> fieldIds = new ArrayList<Long>();
            // Columns without a field id contribute nothing. Each id is widened to long for the
            // repository call.
            for (LookupListColumn c : lookupList.getColumns()) {
                if (c.getFieldId() != null) {
                    fieldIds.add((long) c.getFieldId().intValue());
                }
            }
            fieldTypes = getRuleRepositoryService().getFieldTypes(fieldIds);
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        }
        ResourceCollection<FieldType> rc = new ResourceCollection<FieldType>(fieldTypes,
                0L,
                fieldTypes.size(),
                (long) fieldTypes.size(),
                null,
                "application/vnd.sas.finance.field.type+json"+";"+"charset=utf-8",
                "fieldtypes");

        return new ResponseEntity<>(rc, HttpStatus.OK);
    }

    /**
     * Return a collection of 'Field Types' from all the Business Analyst lists.  
     * 
     * Note: entries in the collection are not necessarily returned corresponding to their order in the Analyst List.
     * 
     * @return a <tt>ResourceCollection</tt> of 'Field Type' entities.
     * 
     * @throws RestException if an error occurs processing the request.
     */
    @RequestMapping(value = "/fieldtypes", method = RequestMethod.GET, headers = { "Accept=application/json" }, 
            produces = { "application/vnd.sas.finance.decision.lookup.list+json" + ";" +"charset=utf-8", 
                MediaType.APPLICATION_JSON_VALUE+";"+"charset=utf-8" })
    public ResponseEntity<ResourceCollection<FieldType>> analystListFieldDirectory(HttpServletRequest req)
            throws RestException {
        // Process the request and assemble the response
        List<FieldType> fieldTypes = null;
        List<LookupList> lookupLists = null;
        
        try {
            lookupLists = getLookupListService().getAnalystAccessibleLists();
            List<Long> fieldIds = new ArrayList<Long>();
            for (LookupList lookupList : lookupLists) {
                // Only ANALYST-type lists contribute field ids.
                if (lookupList.getType() == LookupList.LookupListType.ANALYST) {
                    for (LookupListColumn c : lookupList.getColumns()) {
                        if (c.getFieldId() != null) {
                            Long fieldId = Long.valueOf(c.getFieldId().intValue());
                            // Ids are deduplicated across lists, so a field shared by two lists is
                            // requested once.
                            if (!fieldIds.contains(fieldId)) {
                                fieldIds.add(fieldId);
                            }
                        }
                    }
                    // This runs after each analyst list with the ids gathered so far. The final
                    // call therefore covers the ids of every analyst list.
                    fieldTypes = getRuleRepositoryService().getFieldTypes(fieldIds);
                }
            }
        } catch (ServiceException e) {
            Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
            throw new RestException(err);
        }
        // fieldTypes stays null when no ANALYST-type list exists, and an empty collection is
        // returned in that case.
        if (fieldTypes == null) {
            fieldTypes = new ArrayList<FieldType>();
        }
        ResourceCollection<FieldType> rc = new ResourceCollection<FieldType>(fieldTypes,
                0L,
                fieldTypes.size(),
                (long) fieldTypes.size(),
                null,
                "application/vnd.sas.finance.field.type+json"+";"+"charset=utf-8",
                "fieldtypes");

        return new ResponseEntity<>(rc, HttpStatus.OK);
    }

    /**
     * Get the list by name or id. 
     * 
     * @param analystListIdOrName
     *            (required) Represents a analyst list. 
     *            Accepts the Analyst List identifier, or the lookup list name as the value of this parameter.
     * @param isDeployed
     *            whether only deployed analyst lists are searched
     * @return lookup list if available; could be null
     */
    private LookupList getDeployedAnalystListByIdOrName(String analystListIdOrName, boolean isDeployed) 
            throws ServiceException {
     
        // A null id or name yields null, which callers report as not found.
        if (analystListIdOrName == null) {
            return null;
        } 
        
        List<LookupList> lists = null;
        LookupList lookupList = null;
        Integer id = null;
        
        boolean isListId = true;
        try 
        {
            // Any string that parses as an int is treated as an id. A list whose name is numeric,
            // such as "123", is therefore looked up as id 123, not by name.
            id = Integer.parseInt(analystListIdOrName);
        }
        catch(NumberFormatException e)
        {
            isListId =  false;
        }
        
        if(isListId)
        {
            if(isDeployed)
            {
                // With the deployed restriction, the first returned list is used if several match.
                lists = getLookupListService().getDeployedAnalystLists(null, null, new ArrayList<Integer>(Arrays.asList(id)));
                if(!lists.isEmpty())
                {
                    lookupList = lists.get(0);
                }
            }
            else
            {
                lookupList = getLookupListService().getAnalystAccessibleList(id);
            }
        }
        else
        {
            if(isDeployed)
            {
                // A non-numeric value is matched as a list name. The first deployed match is used.
                lists = getLookupListService().getDeployedAnalystLists(null, new ArrayList<String>(Arrays.asList(analystListIdOrName)), null);
                if(!lists.isEmpty())
                {
                    lookupList = lists.get(0);
                }
            }
            else
            {
                lookupList = getLookupListService().getAnalystAccessibleList(analystListIdOrName);
            }
        }
        
        // Null when nothing matched. Callers turn that into 404, or into the not-deployed error
        // for updates and deletes.
        return lookupList;
    }
}
