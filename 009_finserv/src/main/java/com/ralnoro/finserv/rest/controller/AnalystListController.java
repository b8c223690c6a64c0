/*
 * REST endpoints under /analystlists that list the analyst lists a transaction can reach, read,
 * add or delete list contents, and report list metadata and field types. Handlers that act on one
 * list first resolve it, either by numeric id through getAnalystAccessibleList or by id-or-name
 * through getDeployedAnalystListByIdOrName. Both a failed lookup and a null result become a 404
 * with error code 16 and a message localized for the request. The handlers then call the rules
 * service or the rule repository service and wrap any list results in a single-page
 * ResourceCollection. The content-changing handlers take rows either from a transaction, which
 * also needs a storage type, or from a JSON body.
 */
package com.ralnoro.finserv.rest.controller;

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
import java.util.Arrays;
import java.util.Collections;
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
 * Controller for analyst list APIs.
 * <p>
 * The class level @RequestMapping annotation defines the overall access path.
 */
@Controller
@RequestMapping(value = {"/analystlists"})
public class AnalystListController extends RestController {

  // Resource bundle key for the 404 text used when a list can't be resolved or a transaction isn't
  // found; it is looked up with the request's primary locale.
  private static final String RESOURCE_DOES_NOT_EXIST_TXT = "fcm.resource.does.not.exist.txt";

  // Format key for a missing or unknown attribute; it is filled with the parameter name
  // "transactionStorageType" and resolved against the full list of request locales.
  private static final String ATTRIBUTE_NOT_FOUND_TXT = "fcm.attribute.missing.fmt.txt";

	 /**
   * GET /analystlists
   * <p>
   * Provides an Analyst List Directory.
   * @param transactionStorageType Storage type key of the transaction.
   * @param transactionId Id of a transaction used to determine analyst list permissions.
   * @param fields Optional comma-delimited list of the attributes to include.
   * @return The filtered directory
   * @throws RestException Typically indicates errors for authentication and authorization failures.
   */
  @RequestMapping(value = {"", "/"} , method = RequestMethod.GET,
      headers = {"Accept=application/json"},
      produces = {"application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8"})
  public ResponseEntity<String> analystListDirectory(
      @RequestParam(value = "transactionStorageType", required = true) String transactionStorageType,
	  @RequestParam(value = "transactionId", required = true) String transactionId,
	  @RequestParam(value = "fields", required = false) String fields) throws RestException {

    List<LookupList> lookuplists = null;
    String ret = null;

    try {
    	
      // The storage type key selects a transaction type, whose database table name is what the
      // rules service uses to locate the transaction.
      TransactionType transactionType = getTypeModel().getTransactionTypeModel().getByKey(transactionStorageType);
      // An unknown storage type key is reported as a server error with code 3, with the
      // unlocalized key echoed in the message.
      if (transactionType == null) {
        Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3,
            "Unknown transactionStorageType: " + transactionStorageType);
        throw new RestException(err);
      }
	  
      // The directory is narrowed to lists the analyst may use for this one transaction in that
      // table.
      lookuplists = this.getRulesService().getAnalystAccessibleLists(transactionType.getDbTableName(),transactionId);
      
      // Construct a resource List (start, limit, count)
      ResourceCollection<LookupList> rc = new
          ResourceCollection<LookupList>(lookuplists,
          0L,
          lookuplists.size(),
          (long) lookuplists.size(),
          null,
          "application/vnd.sas.finance.decision.lookup.list+json;charset=utf-8",
          "analystlists");

      // Create objectMapper with filter set to NOT fail when it encounters an unknown Filter.
      ObjectMapper mapper = this.getObjectMapper();

      // Turning off failure on unknown filter ids lets the unfiltered writer below serialize types
      // that carry a filter id with no filter registered for it.
      mapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));

      ObjectWriter writer = null;
      
      // Create the filter and register with mapper.
      String[] includeSomeFieldsOnly = StringUtils.commaDelimitedListToStringArray(fields);
      // When fields is absent, Spring returns an empty array here, so the full objects are
      // written; "id,name" gives ["id","name"] and selects the filtered branch.
      if (includeSomeFieldsOnly.length > 0) {
        // Only types whose filter id is "includeFields" are trimmed, keeping just the requested
        // properties; a requested name that doesn't exist is simply absent from the output.
        FilterProvider filterProvider = (new SimpleFilterProvider())
            .addFilter("includeFields",
                SimpleBeanPropertyFilter.filterOutAllExcept(includeSomeFieldsOnly));

        // The writer's own provider replaces the mapper-level filters for this one write.
        writer = mapper.writer(filterProvider);

      } else {
        writer = mapper.writer();
      }
      
      // Create JSON
      ret = writer.writeValueAsString(rc);
    } catch (AuthorizationException e) {
        // Authorization failures become 403 with error code 1.
        Error err = new Error(HttpStatus.FORBIDDEN.value(), 1,
            e.getMessage());
        throw new RestException(err);
    } catch (ServiceException e) {
        // Service failures, and the JSON failures below, all become 500 with error code 2 and the
        // exception message.
        Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            2, e.getMessage());
        throw new RestException(err);
    } catch (JsonGenerationException e) {
        Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            2, e.getMessage());
        throw new RestException(err);
    } catch (JsonMappingException e) {
        Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            2, e.getMessage());
        throw new RestException(err);
    } catch (IOException e) {
        Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            2, e.getMessage());
        throw new RestException(err);
    }
    return new ResponseEntity<String>(ret, HttpStatus.OK);
  }

 /**
  * GET /analystlists/{analystListIdOrName}/contents
  * <p>
  * Provides a list of analyst list contents.
  * @param analystListIdOrName Id or name of analyst list.
  * @param req HTTP servlet request from which locales are read.
  * @return ResponseEntity containing the contents collection
  * @throws RestException Typically indicates errors for authentication and authorization failures.
  */

  @RequestMapping(value = "/{analystListIdOrName}/contents", method = RequestMethod.GET,
    headers = {"Accept=application/json"},
    produces = {"application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8"})
  public ResponseEntity<ResourceCollection<Map>> analystListContents(
      @PathVariable String analystListIdOrName,
      HttpServletRequest req) throws RestException {
    
    // Lists are resolved among deployed analyst lists, so names work here as well as numeric ids.
    LookupList lookupList = null;
    try {
      lookupList = this.getDeployedAnalystListByIdOrName(analystListIdOrName);
    } catch (ServiceException e) {
      // A failing lookup is reported as not found rather than as a server error, so callers can't
      // tell the two apart.
      Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
          ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
      throw new RestException(err);
    }

    // Null means no list matched, or more than one list matched a name.
    if (lookupList == null) {
      Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
          ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
      throw new RestException(err);
    }

    List<Map> content = null;
    try {
      // Every row of the list is read, so the collection reports the list's total size.
      content = this.getRulesService().getLookupListContents(lookupList, 0, Integer.MAX_VALUE);
    } catch (ServiceException | BadLookupListContentsFieldNameException | BadLookupListContentsFileNameException e) {
      // Service failures and bad field-name or file-name errors become 500 with code 3; the
      // message uses the exception's default localization, not the request locale.
      Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage());
      throw new RestException(err);
    }
    // Start 0 with limit and count both equal to the row total, e.g. 12 rows give 0, 12, 12; no
    // item media type is given for content rows.
    ResourceCollection<Map> rc = new
      ResourceCollection<Map>(content,
        0L,
        content.size(),
        (long) content.size(),
        null,
        null,
        "content");

    // The collection is returned as an object and written by the configured message converters, so
    // the fields filter used by the directory does not apply.
    return new ResponseEntity<ResourceCollection<Map>>(rc, HttpStatus.OK);
  }

 /**
  * POST /analystlists/{analystListIdOrName}/contents
  * Updates list contents.
  * @param content Row to add; keys are also added in upper case.
  * @param analystListIdOrName Analyst List Id or name
  * @param req HTTP Request
  * @param transactionStorageType Storage type key of the transaction; required when transactionId is given.
  * @param transactionId Id of a transaction whose data is added to the list.
  * @throws RestException Typically indicates errors for authentication and authorization failures.
  */
  @RequestMapping(value = "/{analystListIdOrName}/contents", method = RequestMethod.POST,
    headers = {"Accept=application/json"},
    produces = {"application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8"})
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void updateLookupListContents(
      @RequestBody(required=false) Map<String, Object> content,
      @PathVariable String analystListIdOrName,
      HttpServletRequest req,
      @RequestParam(value = "transactionStorageType", required = false) String transactionStorageType,
  	  @RequestParam(value = "transactionId", required = false) String transactionId) throws RestException {
	  // Null content is valid; a given transaction id adds that transaction's data instead
    
    LookupList lookupList = null;
    // The same id-or-name resolution and 404 mapping as the contents read.
    try {
      lookupList = this.getDeployedAnalystListByIdOrName(analystListIdOrName);
    } catch (ServiceException e) {
      Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
          ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
      throw new RestException(err);
    }

    if (lookupList == null) {
      Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
          ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
      throw new RestException(err);
    }

    try {
    	// A transaction id takes priority; when present, any request body is ignored.
    	if (transactionId != null) {
    		// A transaction id without a storage type fails with 500 code 3, naming the missing
    		// parameter.
    		if (transactionStorageType == null) {
    	        Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
    	            3, ResourceBundleUtil.getString(ATTRIBUTE_NOT_FOUND_TXT,
    	            new String[]{ "transactionStorageType" }, Collections.list(req.getLocales())) );
    	          throw new RestException(err);
    		}
    	    TransactionType transactionType = getTypeModel().getTransactionTypeModel().getByKey(transactionStorageType);
    	    // An unknown storage type gets the same message as a missing one.
    	    if (transactionType == null) {
    	        Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
    	            3, ResourceBundleUtil.getString(ATTRIBUTE_NOT_FOUND_TXT,
    	            new String[]{ "transactionStorageType" }, Collections.list(req.getLocales())) );
    	          throw new RestException(err);
    		}
      		// False means the storage type was valid but no transaction with that id was found,
      		// which is reported as 404 code 16.
      		Boolean foundTransaction = getRulesService().addLookupListContentFromTrx(lookupList, transactionType.getDbTableName(), transactionId);
      		if (!foundTransaction) {  // valid transaction type, invalid transaction id
				Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
						ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
	      		throw new RestException(err);
			}
    	} else if (content != null) {
    	    // assure uppercase before adding data 
    	    Set<String> keys=content.keySet();
    	    // Keys are copied to an array first because adding entries to the map while iterating
    	    // its live key set would throw a ConcurrentModificationException.
    	    String[] startingKeys= keys.toArray(new String[0]);
    	    for (String key : startingKeys) {
				// For {"acct":"1"} the map becomes {"acct":"1","ACCT":"1"}; for
				// {"acct":"1","ACCT":"2"} the existing upper-case entry keeps "2". Conversion uses
				// the JVM default locale.
				String ucase = key.toUpperCase();
				if (!content.containsKey(ucase)) {
					Object value = content.get(key);
					content.put(ucase, value);
				}
			}
    		// The map passed on holds both the original keys and their upper-case copies. With
    		// neither a transaction id nor a body, nothing is added and the response is still 204.
    		getRulesService().addLookupListContent(lookupList, content);
      	}
    } catch (ServiceException e) {
      // Service and content-update failures become 500 code 3, localized with the request's
      // primary locale.
      Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
      throw new RestException(err);
    } catch (LookupListUpdateContentException e) {
      Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
      throw new RestException(err);
    }
  }

  /**
   * DELETE /analystlists/{analystListIdOrName}/contents
   */
  @RequestMapping(value = "/{analystListIdOrName}/contents", method = RequestMethod.DELETE,
	      headers = {"Accept=application/json"},
	      produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteAnalystListContents (
	  @RequestBody(required=false) Map<String, Object> content,
	  @PathVariable String analystListIdOrName,
      HttpServletRequest req,
      @RequestParam(value = "transactionStorageType", required = false) String transactionStorageType,
  	  @RequestParam(value = "transactionId", required = false) String transactionId) throws RestException {

    // Resolution and the 404 mapping match the add path, so a name or numeric id is accepted.
    LookupList lookupList = null;
    try {
      lookupList = this.getDeployedAnalystListByIdOrName(analystListIdOrName);
    } catch (ServiceException e) {
      Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
          ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
      throw new RestException(err);
    }

    if (lookupList == null) {
      Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
          ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
      throw new RestException(err);
    }

    try {
    	// As in the add path, a transaction id wins over the body, and a missing or unknown
    	// storage type fails with 500 code 3.
    	if (transactionId != null) {
    		if (transactionStorageType == null) {
    	        Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
    	            3, ResourceBundleUtil.getString(ATTRIBUTE_NOT_FOUND_TXT,
    	            new String[]{ "transactionStorageType" }, Collections.list(req.getLocales())) );
    	          throw new RestException(err);

    		}
    	    TransactionType transactionType = getTypeModel().getTransactionTypeModel().getByKey(transactionStorageType);
    	    if (transactionType == null) {
    	        Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
    	            3, ResourceBundleUtil.getString(ATTRIBUTE_NOT_FOUND_TXT,
    	            new String[]{ "transactionStorageType" }, Collections.list(req.getLocales())) );
    	          throw new RestException(err);
    		}
      		// No result from this call is checked, so the response is 204 whether or not a
      		// matching transaction was found.
      		getRulesService().deleteLookupListContentFromTrx(lookupList, transactionType.getDbTableName(), transactionId);
    	} else if (content != null) {
    	    // assure uppercase before deleting data 
    	    Set<String> keys=content.keySet();
    	    // The same copy-then-add step as the add path, so the delete sees both original and
    	    // upper-case keys.
    	    String[] startingKeys= keys.toArray(new String[0]);
    	    for (String key : startingKeys) {
				String ucase = key.toUpperCase();
				if (!content.containsKey(ucase)) {
					Object value = content.get(key);
					content.put(ucase, value);
				}
			}
    		getRulesService().deleteLookupListContent(lookupList, content);
    	}
    } catch (ServiceException | LookupListUpdateContentException e) {
      // Both service and content-update failures map to 500 code 3 with the request-locale
      // message.
      Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
      throw new RestException(err);
    }
  }

  /**
   * GET /analystlists/{analystListId}
   * <p>
   * Provides metadata about a specific analyst list.
   * @param analystListId Id of analyst list.
   * @param req HTTP servlet request from which locales are read.
   * @return Analyst list specific metadata.
   * @throws RestException Typically indicates errors for authentication and authorization failures.
   */

  @RequestMapping(value = "/{analystListId}", method = RequestMethod.GET,
    headers = {"Accept=application/json"},
    produces = {"application/vnd.sas.finance.decision.lookup.list+json;charset=utf-8", "application/json;charset=utf-8"})
  public ResponseEntity<LookupList> analystListDetail(@PathVariable Integer analystListId,
                                                              HttpServletRequest req) throws RestException {
    // The id is bound as an Integer, so a non-numeric path segment fails during binding before
    // this method runs; lookup goes through analyst access, not the deployed-list search.
    LookupList lookupList = null;
    try {
      lookupList  = this.getRulesService().getAnalystAccessibleList(analystListId);
    } catch (ServiceException e) {
      Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
              ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
      throw new RestException(err);
    }

    if (lookupList == null) {
      Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
              ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
      throw new RestException(err);
    }

    // The list is returned as an object and written by the configured message converters, with no
    // field filtering.
    return new ResponseEntity<LookupList>(lookupList, HttpStatus.OK);
  }

/**
 * GET /analystlists/{analystListId}/fieldtypes
 */
  @RequestMapping(value = "/{analystListId}/fieldtypes", method = RequestMethod.GET,
    headers = {"Accept=application/json"},
    produces = {"application/vnd.sas.finance.decision.lookup.list+json;charset=utf-8", "application/json;charset=utf-8"})
  public ResponseEntity<ResourceCollection<FieldType>> analystListFieldDetail(@PathVariable Integer analystListId,
		                       HttpServletRequest req) throws RestException {
	  List<FieldType> fieldTypes = null; 
	  LookupList     lookupList  = null;

	  try {
		  // Same access check and 404 mapping as the metadata endpoint.
		  lookupList = this.getRulesService().getAnalystAccessibleList(analystListId);
		} catch (ServiceException e) {
		Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
              ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
		throw new RestException(err);
		}	    

	     if (lookupList == null) {
	        Error err = new Error(HttpStatus.NOT_FOUND.value(), 16,
	                ResourceBundleUtil.getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
	        throw new RestException(err);
	      }
	  
	  try {
		  // Only columns linked to a field contribute ids; duplicates are kept, and each id passes
		  // through int before becoming a Long.
		  List<Long> fieldIds = new ArrayList<Long>();
		  for (LookupListColumn c : lookupList.getColumns()) {		  
			  if (c.getFieldId() != null) {
				  fieldIds.add(new Long(c.getFieldId().intValue()));
			  }
		  }
		  // Field types are fetched in one call for all collected ids; a failure becomes 500 code
		  // 3.
		  fieldTypes = this.getRuleRepositoryService().getFieldTypes(fieldIds);            
	     } catch (ServiceException e) {
	        Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
	        throw new RestException(err);
	     }

     // One page holding every returned field type, e.g. 4 types give start 0, limit 4, count 4.
     ResourceCollection<FieldType> rc = 
    		 new ResourceCollection<FieldType>(fieldTypes,
    		 0L, 
    		 fieldTypes.size(),
    		 (long) fieldTypes.size(),
    		 null,
    		 "application/vnd.sas.finance.transaction.field.type+json;charset=utf-8",
    		 "fieldtypes");
 return new ResponseEntity<ResourceCollection<FieldType>>(rc, HttpStatus.OK);
}
  
/**
 * GET /analystlists/fieldtypes
 */
  @RequestMapping(value = "/fieldtypes", method = RequestMethod.GET,
    headers = {"Accept=application/json"},
    produces = {"application/vnd.sas.finance.decision.lookup.list+json;charset=utf-8", "application/json;charset=utf-8"})
  public ResponseEntity<ResourceCollection<FieldType>> analystListFieldDirectory(HttpServletRequest req) throws RestException {
  List<FieldType> fieldTypes = null; 
  List<LookupList> lookupLists = null;
  try {
	   // All analyst-accessible lists are read, with no transaction filter.
	   lookupLists = this.getRulesService().getAnalystAccessibleLists();	
	   
	   List<Long> fieldIds = new ArrayList<Long>();
	   for (LookupList lookupList : lookupLists) {		   
		// Only lists of type ANALYST contribute field ids; other types are skipped.
		if (lookupList.getType() == LookupList.LookupListType.ANALYST) {
			for (LookupListColumn c : lookupList.getColumns()) {			
				if (c.getFieldId() != null) {				
					Long fieldId = new Long(c.getFieldId().intValue());
					// Ids are de-duplicated across all lists, so a field shared by two lists is
					// requested once.
					if (!fieldIds.contains(fieldId)) {
					 fieldIds.add(fieldId);	
					}					
				}
		    }
			// The fetch runs after each ANALYST list with the ids gathered so far, and only the
			// last result is kept; lists with fields 1,2 then 2,3 give calls with [1,2] and then
			// [1,2,3].
			fieldTypes = this.getRuleRepositoryService().getFieldTypes(fieldIds);		
	  }
	}
	} catch (ServiceException e) {
	 Error err = new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 3, e.getLocalizedMessage(req.getLocale()));
	 throw new RestException(err);
	}      

  // With no ANALYST list the fetch never runs, so an empty collection is returned instead of null.
  if (fieldTypes == null) {
	  fieldTypes = new ArrayList<FieldType>();
  }
	  
  ResourceCollection<FieldType> rc = 
	 new ResourceCollection<FieldType>(fieldTypes,
	 0L, 
	 fieldTypes.size(),
	 (long) fieldTypes.size(),
	 null,
	 "application/vnd.sas.finance.transaction.field.type+json;charset=utf-8",
	 "fieldtypes");
  return new ResponseEntity<ResourceCollection<FieldType>>(rc, HttpStatus.OK);
  }


	/**
	 * Retrieves a deployed analyst list by ID or name.
	 * If the value parses as an integer, the list is looked up by ID;
	 * otherwise {@code analystListIdOrName} is taken as a name.
	 * Null is returned unless exactly one list matches.
	 *
	 * @param analystListIdOrName
	 *          a string capable of being transformed to integer e.g.
	 *          "123" or a name
	 * @return the matching deployed analyst list, or null
	 * @throws ServiceException if the rules service fails
	 */
  private LookupList getDeployedAnalystListByIdOrName(String analystListIdOrName) throws ServiceException {
    List<LookupList> lists = null;
    // A null argument skips both lookups and yields null, which callers turn into 404.
    if (analystListIdOrName != null) {
      try {
        // is it an int or a string?
        Integer id = Integer.parseInt(analystListIdOrName);
        // Only the id filter is set, e.g. "123" looks up id 123; the first two filters stay null.
        lists = this.getRulesService().getDeployedAnalystLists(null, null, new ArrayList<>(Arrays.asList(id)));
      } catch (NumberFormatException e) {
        // it is a string
        lists = this.getRulesService()
            .getDeployedAnalystLists(null, new ArrayList<String>(Arrays.asList(analystListIdOrName)), null);
      }
      // A single match is required; e.g. "123abc" or " 42" fail to parse and are searched as
      // names, and two lists sharing a name give null.
      if (lists.size() == 1) {
        return lists.get(0);
      }
    }
    return null;
  }
}
