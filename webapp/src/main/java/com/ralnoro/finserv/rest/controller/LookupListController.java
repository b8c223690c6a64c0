package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.util.LabelValueBean;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;
import com.ralnoro.finserv.rest.utils.support.MappingJacksonValue;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Rest Controller for Lookup Lists
 * 
 */
@Controller
@RequestMapping(value="/businessunits")
public class LookupListController extends RestController {
	
	private static final String RESOURCE_DOES_NOT_EXIST_TXT = "fcm.resource.does.not.exist.txt";
	private static final String ATTRIBUTE_NOT_FOUND_TXT = "fcm.attribute.missing.fmt.txt";
	/**
	 * Produces a list of source files available to import contents from.
	 * 
	 * @param req
	 *            The HttpServletRequest.
	 * @return A list in a resource collection of valid files.
	 */
	@RequestMapping(value="/lookupListContentsFiles", method=RequestMethod.GET, headers={"Accept=application/json"}, 
			produces={"application/vnd.sas.collection+json;charset=utf-8","application/json;charset=utf-8"})
    public ResponseEntity<ResourceCollection<String>> getLookupListContentsFileList(HttpServletRequest req) throws RestException {
        List<String> fileList;
		try {
			fileList = getLookupListService().getLookupListContentsFileList();
		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            		3, e.getLocalizedMessage());
            throw new RestException(err);
		}
		ResourceCollection<String> rc= new ResourceCollection<String>(fileList, 0, fileList.size(), fileList.size(), null, "application/vnd.sas.collection+json;charset=utf-8", "fileList");       
		return new ResponseEntity<ResourceCollection<String>>(rc, HttpStatus.OK);    	
    }

	/**
	 * Produces a list of Lookup Lists for a given Business Unit.
	 * 
	 * @param businessUnitId
	 *            The Business Unit ID.
	 * @param req
	 *            The HttpServletRequest.
	 * @return A list in a resource collection of Lookup Lists for the Business
	 *         Unit.
	 */
	@RequestMapping(value="/{businessUnitId}/lookuplists", method=RequestMethod.GET, headers={"Accept=application/json"}, 
			produces={"application/vnd.sas.collection+json;charset=utf-8","application/json;charset=utf-8"})
    public ResponseEntity<ResourceCollection<LookupList>> lookupListDirectory(@PathVariable Long businessUnitId, HttpServletRequest req) throws RestException {
        List<LookupList> lookuplists = null;
		try {
			lookuplists = getLookupListService().getLookupLists(null, null,
					LookupList.LookupListQueryType.ACTIVE, false, businessUnitId, true);
		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            		3, e.getLocalizedMessage());
            throw new RestException(err);
		}
		ResourceCollection<LookupList> rc= new ResourceCollection<LookupList>(lookuplists, 0, lookuplists.size(), lookuplists.size(), null, "application/vnd.sas.finance.decision.lookup.list+json;charset=utf-8", "lookuplists");       
		return new ResponseEntity<ResourceCollection<LookupList>>(rc, HttpStatus.OK);    	
    }
	
	/**
	 * Produces a representation of a Lookup List.
	 * 
	 * @param businessUnitId
	 *            The Business Unit ID.
	 * @param lookupListId
	 *            The Lookup List ID.
	 * @param req
	 *            The HttpServletRequest.
	 * @return A representation of a Lookup List.
	 */
	@RequestMapping(value="/{businessUnitId}/lookuplists/{lookupListId}", method=RequestMethod.GET, headers={"Accept=application/json"}, 
			produces={"application/vnd.sas.finance.decision.lookup.list+json;charset=utf-8","application/json;charset=utf-8"})
    public ResponseEntity<LookupList> lookupListDetail(@PathVariable Long businessUnitId, @PathVariable Integer lookupListId, HttpServletRequest req) 
    		throws RestException {
        LookupList lookupList = null;
		try {
			lookupList = getLookupListService().getLookupList(lookupListId);
			if (!lookupList.getBusinessUnitId().equals(businessUnitId)) {
				throw new ServiceException();
			}			
		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            		3, e.getLocalizedMessage());
            throw new RestException(err);
		}
		return new ResponseEntity<LookupList>(lookupList, HttpStatus.OK);    	
    }
	/**
	 * Produces a list of Lookup List contents.
	 * 
	 * @param businessUnitId
	 *            The Business Unit ID.
	 * @param lookupListId
	 *            The Lookup List ID.
	 * @param req
	 *            The HttpServletRequest.
	 * @return A resource collection of the Lookup List contents.
	 */
	@RequestMapping(value="/{businessUnitId}/lookuplists/{lookupListId}/contents", method=RequestMethod.GET, headers={"Accept=application/json"},
			produces={"application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8"})
    public ResponseEntity<ResourceCollection<Map>> LookupListContents(@PathVariable Long businessUnitId, @PathVariable Integer lookupListId, HttpServletRequest req) 
    		throws RestException {
        LookupList lookupList = null;
		List<Map> content = null;
		try {
			lookupList = getLookupListService().getLookupList(lookupListId);			
		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
            		16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
            throw new RestException(err);
		}
		try {
			if (!lookupList.getBusinessUnitId().equals(businessUnitId)) {
	            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
	            		16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
	            throw new RestException(err);
			}
			content = getLookupListService().getLookupListContents(lookupList, 0, Integer.MAX_VALUE);
		} catch (ServiceException | BadLookupListContentsFieldNameException | BadLookupListContentsFileNameException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            		3, e.getLocalizedMessage());
            throw new RestException(err);			
		}
		ResourceCollection<Map> rc= new ResourceCollection<Map>(content, 0, content.size(), content.size(), null, null, "content");       
		return new ResponseEntity<ResourceCollection<Map>>(rc, HttpStatus.OK);    	
    }
	
	/**
	 * This method controls both adding and updating lookup list content data.  
	 * 
	 * @param content
	 *            The JSON object representing the data being added to the lookup list contents.
	 * @param businessUnitId
	 *            The Business Unit ID.
	 * @param lookupListId
	 *            The Lookup List ID.
	 * @param req
	 *            The HttpServletRequest.
	 * @param transactionStorageType
	 *            If TransactionId is given, the transactionStorageType must also be specified.            
	 * @param transactionId
	 *            If specified, this transaction data will be added to the lookup list, instead of the "content" body of the post.
	 */
	@RequestMapping(value="/{businessUnitId}/lookuplists/{lookupListId}/contents", method=RequestMethod.POST, 
			headers={"Accept=application/json"},
			produces={"application/vnd.sas.collection+json;charset=utf-8", "application/json;charset=utf-8"})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateLookupListContents(@RequestBody Map<String,Object> content, @PathVariable Long businessUnitId,
			@PathVariable Integer lookupListId, HttpServletRequest req, 
			@RequestParam(value = "transactionStorageType", required = false) String transactionStorageType,
			@RequestParam(value = "transactionId", required = false) String transactionId)
			throws RestException {
		
        CSRFProtectionAspect csrf = new CSRFProtectionAspect();
        csrf.adviseRestMethodHelper(req);

		LookupList lookupList = null;
		try {
			lookupList = getLookupListService().getLookupList(lookupListId);			
		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
            		16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
            throw new RestException(err);
		}
		try {
			if (!lookupList.getBusinessUnitId().equals(businessUnitId)) {
	            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
	            		16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
	            throw new RestException(err);
			}
			if (transactionId != null) {
				if (transactionStorageType == null) {
					com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
							3, 
							getResourceBundleUtil().getString(ATTRIBUTE_NOT_FOUND_TXT, new String[]{"transactionStorageType"}, Collections.list(req.getLocales())));
					throw new RestException(err);					
				}
	            TransactionType transactionType = getTypeModel().getTransactionTypeModel()
	                    .getByKey(transactionStorageType);
	            if (!getLookupListService().addLookupListContentFromTrx(lookupList, transactionType.getDbTableName(), transactionId)) {
		            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
		            		16, 
		            		getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
		            throw new RestException(err);					
	            }
			} else {
				// convert all keys to upper case
				Set<String> keys = content.keySet();
				String[] startingKeys = keys.toArray(new String[0]);
				for (String key : startingKeys) {
					String ucase = key.toUpperCase();
					if (!content.containsKey(ucase)) {
						Object value = content.get(key);
						content.put(ucase, value);
					}
				}
				getLookupListService().addLookupListContent(lookupList, content);
			}
		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            		3, e.getLocalizedMessage());
            throw new RestException(err);			
		} catch (LookupListUpdateContentException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            		3, e.getLocalizedMessage());
            throw new RestException(err);			
		}
	}
	
	/**
	 * This method supports the deletion of content data from lookup lists.
	 * 
	 * <p>Either supply the key field values in a json format in the body, or pass in a
	 * <br/>transaction ID / storage type and the transaction data will be deleted from
	 * <br/>the lookup list.
	 * 
	 * @param content
	 *            The JSON object representing the data being deleted from the lookup list contents.
	 * @param businessUnitId
	 *            The Business Unit ID.
	 * @param lookupListId
	 *            The Lookup List ID.
	 * @param req
	 *            The HttpServletRequest.
	 * @param transactionStorageType
	 *            If TransactionId is given, the transactionStorageType must also be specified.            
	 * @param transactionId
	 *            If specified, delete the given transaction data from the lookup list, instead of the "content" body of the post.
	 */
	@RequestMapping(value="/{businessUnitId}/lookuplists/{lookupListId}/contents", method=RequestMethod.DELETE, headers={"Accept=application/json"}, 
			produces={"application/json;charset=utf-8"})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteLookupListContents(@RequestBody Map<String,Object> content, @PathVariable Long businessUnitId,
			@PathVariable Integer lookupListId, HttpServletRequest req,
			@RequestParam(value = "transactionStorageType", required = false) String transactionStorageType,
			@RequestParam(value = "transactionId", required = false) String transactionId)
			throws RestException {
        CSRFProtectionAspect csrf = new CSRFProtectionAspect();
        csrf.adviseRestMethodHelper(req);
		LookupList lookupList = null;
		try {
			lookupList = getLookupListService().getLookupList(lookupListId);			
		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
            		16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
            throw new RestException(err);
		}
		try {
			if (!lookupList.getBusinessUnitId().equals(businessUnitId)) {
	            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
	            		16, getResourceBundleUtil().getString(RESOURCE_DOES_NOT_EXIST_TXT, req.getLocale()));
	            throw new RestException(err);
			}
			if (transactionId != null) {
				if (transactionStorageType == null) {
					com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
							3, 
							getResourceBundleUtil().getString(ATTRIBUTE_NOT_FOUND_TXT, new String[]{"transactionStorageType"}, Collections.list(req.getLocales())));
					throw new RestException(err);					
				}
	            TransactionType transactionType = getTypeModel().getTransactionTypeModel()
	                    .getByKey(transactionStorageType);
				getLookupListService().deleteLookupListContentFromTrx(lookupList, transactionType.getDbTableName(), transactionId);
			} else {
				// convert all keys to upper case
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
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            		3, e.getLocalizedMessage());
            throw new RestException(err);			
		}
	}
	
	
	
	/**
	 * Produces a list of Lookup List prompts for the given Business Unit.
	 * 
	 * @param businessUnitId
	 *            The Business Unit ID.
	 * @param fields
	 *            A comma-separated list of fields to return.
	 * @param req
	 *            The HttpServletRequest.
	 * @return A list in a resource collection of Lookup List prompts.
	 */
	@RequestMapping(value="/{businessUnitId}/lookupListPrompts", method=RequestMethod.GET, headers={"Accept=application/json"}, 
			produces={"application/vnd.sas.collection+json;charset=utf-8","application/json;charset=utf-8"})
	public ResponseEntity<MappingJacksonValue<List<LabelValueBean>>> getLookupListPrompts(@PathVariable Long businessUnitId, @RequestParam(value="fields", required=false) String fields, HttpServletRequest req) throws RestException {
		List<LabelValueBean> ret = null;
		try {
			ret = getLookupListService().getLookupListPrompts(businessUnitId);
		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            		3, e.getLocalizedMessage());
            throw new RestException(err);			
		}
		return new ResponseEntity<MappingJacksonValue<List<LabelValueBean>>>(new MappingJacksonValue<List<LabelValueBean>>(ret, getObjectMapper(), StringUtils.commaDelimitedListToStringArray(fields)),  HttpStatus.OK);
	}
	

	/**
	 * Retrieves the recognized functions for a business rule type.
	 * 
	 * @param ruleTypeName
	 *            name of the business rule type
	 * @param req
	 *            The HttpServletRequest.
	 * @param fields
	 *            A comma-separated list of fields within the resource to be included or excluded.
	 *
	 * @return Map of the recognized functions.
	 */
	@RequestMapping(value="/{ruleTypeName}/recognizedFunctions", method=RequestMethod.GET, headers={"Accept=application/json;charset=utf-8"}, 
			produces={"application/json;charset=utf-8","text/plain"})
    public ResponseEntity< MappingJacksonValue<Map<String,Object>>> getRecognizedFunctions(@PathVariable String ruleTypeName, HttpServletRequest req,
    		@RequestParam(value="fields", required=false) String fields) throws RestException, ServiceException {

		Map<String,Object> ret = null;
		try {
			final String RECOGNIZER_DIR = "/com/ralnoro/finserv/creditfraud/rules/service/recognizer/";
			final String FUNCTIONS_FILE = RECOGNIZER_DIR + "functions.csv";
			List<String> totalFunctionList = new ArrayList<String>();
			ret = getRulesService().getMapFromList(totalFunctionList, FUNCTIONS_FILE, getRulesService().getRuleTypeId(ruleTypeName));
		} catch (ServiceException e) {
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
            		3, e.getLocalizedMessage());
            throw new RestException(err);			
		}
		return new ResponseEntity<MappingJacksonValue<Map<String,Object>>>(new MappingJacksonValue<Map<String,Object>>(ret, getObjectMapper(), StringUtils.commaDelimitedListToStringArray(fields)),  HttpStatus.OK);
    }

}
