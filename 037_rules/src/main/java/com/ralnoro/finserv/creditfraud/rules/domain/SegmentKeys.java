package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that represents the key fields for a segment.
 * 
 */
public class SegmentKeys {
	/**
	 * Loaded on first use from segmentId unless setKeyFieldIds has already filled it.
	 */
	private List<SystemVariable> keyFields = null;
	private Integer segmentId = null;
	
	/**
	 * Looked up from the application registry on first use and then reused.
	 */
	private RulesService rulesService = null;
	
	public SegmentKeys(Integer segmentId) {
		this.setSegmentId(segmentId);
	}
	
	public SegmentKeys(Integer segmentId, String keyFieldIds) {
		this.setSegmentId(segmentId);
		this.setKeyFieldIds(keyFieldIds);
	}

	public void setKeyFieldIds(String keyFieldIdsStr) {
		List<Integer> keyFieldIds = new ArrayList<Integer>();
		// Expects integers separated by single spaces, e.g. "3 7 12" gives [3, 7, 12]. An empty
		// string, doubled spaces or a non-numeric token throw NumberFormatException, and a null
		// string throws NullPointerException.
		String ids[] = keyFieldIdsStr.split(" ");
		for (int i = 0; i < ids.length; i++) { keyFieldIds.add(Integer.parseInt(ids[i]));}
		// Resolves immediately and replaces any list already loaded, whether it came from
		// segmentId or from an earlier call.
		this.keyFields = getRulesService().getSegmentKeyVariables(keyFieldIds);
	}
	
	public int getKeyFieldCount() {
		// Calling this triggers the lazy load, and with it a service call, if nothing is loaded
		// yet.
		return this.getKeyFields().size();
	}
	
	public Integer getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(Integer segmentId) {
		this.segmentId = segmentId;
	}
	
	private RulesService getRulesService() {
		if (rulesService == null) {
			rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService"); 
		}
		return rulesService;
	}

	private List<SystemVariable> getKeyFields() {
		if (keyFields == null) {
			 // Loaded only once. A later setSegmentId does not reload the key fields.
			 this.keyFields = this.getRulesService().getSegmentKeyVariables(getSegmentId());
		}
		return keyFields;
	}

	public List<Integer> getKeyFieldIds() {
		List<Integer> keyFieldIds = new ArrayList<Integer>();		
		for(SystemVariable var : getKeyFields()) {
			keyFieldIds.add(var.getSegmentFieldId());
		}
		
		return keyFieldIds;
	}
	
	public String getKeyFieldIds(String dlm) {
		return StringUtils.join(getKeyFieldIds(), dlm);
	}
	
	/**
	 * Get a list of the display format strings for the key fields.
	 * 
	 * @return
	 * @throws ServiceException
	 */
	public List<String> getFieldDisplayFormats() throws ServiceException {
		List<String> displayFormats = new ArrayList<String>();
		// Types and lengths are paired by position. Both come from the same key field list, so
		// they have the same size and order.
		List<Integer> varLens = getFieldLengths();
		int i = 0;
		for (String varType : getVariableTypes()) {
			displayFormats.add(SystemVariable.getSasDisplayFormat(varType, varLens.get(i++)));
		}
		return displayFormats;
	}
	
	/**
	 * Get a string of the display format strings for the key fields.
	 * 
	 * @param dlm
	 * @return
	 * @throws ServiceException
	 */
	public String getFieldDisplayFormats(String dlm) throws ServiceException {
		return StringUtils.join(getFieldDisplayFormats(), dlm);
	}
	
	/**
	 * Get a collection of the key fields with a sort order for each.
	 * 
	 * @return
	 */
	public List<Map<String, Integer>> getFieldsWithSortOrder() {
		List<Integer> fieldIds = new ArrayList<Integer>();
		for (SystemVariable var : getKeyFields()) {
			fieldIds.add(var.getSegmentFieldId());
		}
		return getFieldsWithSortOrder(fieldIds);
	}
	
	public static List<Map<String, Integer>> getFieldsWithSortOrder(List<Integer> fieldIds) {
		List<Map<String, Integer>> list = new ArrayList<Map<String, Integer>>();
		Map<String, Integer> orderMap;
		int i = 0;
		for (Integer fieldId : fieldIds) {
			orderMap = new HashMap<String, Integer>();
			orderMap.put("fieldId", fieldId);
			// The sort order is 1-based and follows list order, e.g. [5, 9] gives {fieldId=5,
			// sortOrder=1} and {fieldId=9, sortOrder=2}. An empty list gives an empty result.
			orderMap.put("sortOrder", ++i);
			list.add(orderMap);
		}
		return list;		
	}

	/**
	 * Get a list of the key fields field names.
	 * 
	 * @return
	 */
	public List<String> getFieldNames() {
		List<String> list = new ArrayList<String>();
		
		for(SystemVariable var : getKeyFields()) {
			list.add(var.getFieldName());
		}
		
		return list;
	}

	/**
	 * Get the key fields field names as a string.
	 * 
	 * @param dlm
	 * @return
	 */
	public String getFieldNames(String dlm) {
		return StringUtils.join(getFieldNames(), dlm);
	}
	
	/**
	 * Get a list of the key fields field names.
	 * 
	 * @param useBusinessNamesForRuas
	 * @return
	 */
	public List<String> getFieldNames(boolean useBusinessNamesForRuas) {
		List<String> list = new ArrayList<String>();
		
		for(SystemVariable var : getKeyFields()) {
			String name = var.getFieldName();
			if (useBusinessNamesForRuas) {
				// Only names starting with lowercase "rua" are replaced by the business name. The
				// match is case-sensitive, and all other names are kept as they are.
				if (name.startsWith("rua")) name = var.getFieldBusinessName();
			}
			list.add(name);
		}
		
		return list;
	}

	/**
	 * Get the key fields field names as a string.
	 * 
	 * @param dlm
	 * @return
	 */
	public String getFieldNames(String dlm, boolean useBusinessNamesForRuas) {
		return StringUtils.join(getFieldNames(useBusinessNamesForRuas), dlm);
	}
	
	/**
	 * Get a list of the key field variable types.
	 * 
	 * @return List<String>
	 */
	public List<String> getVariableTypes() {
		List<String> list = new ArrayList<String>();
		
		for(SystemVariable var : getKeyFields()) {
			list.add(var.getVariableType());
		}
		
		return list;
	}

	/**
	 * Get the key fields variable types as a string.
	 * 
	 * @param dlm
	 * @return String
	 */
	public String getVariableTypes(String dlm) {
		return StringUtils.join(getVariableTypes(), dlm);
	}
	
	/**
	 * Get a list of the key fields field lengths.
	 * 
	 * @return List<Integer>
	 */
	public List<Integer> getFieldLengths() {
		List<Integer> list = new ArrayList<Integer>();
		
		for(SystemVariable var : getKeyFields()) {
			list.add(var.getFieldLength());
		}
		
		return list;
	}

	/**
	 * Get the key fields field lengths as a string.
	 * 
	 * @param dlm
	 * @return String
	 */
	public String getFieldLengths(String dlm) {
		return StringUtils.join(getFieldLengths(), dlm);
	}

	/**
	 * Get a list of the key fields field descriptions.
	 * 
	 * @return List<String>
	 */
	public List<String> getFieldDescs() {
		List<String> list = new ArrayList<String>();
		
		for(SystemVariable var : getKeyFields()) {
			list.add(var.getDesc());
		}
		
		return list;
	}

	/**
	 * Get the key fields descriptions as a string.
	 * 
	 * @param dlm
	 * @return String
	 */
	public String getFieldDescs(String dlm) {
		return StringUtils.join(getFieldDescs(), dlm);
	}
	
	/**
	 * Get a list of the key fields segment ids.
	 * 
	 * @return List<Integer>
	 */
	public List<Integer> getSegmentIds() {
		List<Integer> list = new ArrayList<Integer>();
		
		for(SystemVariable var : getKeyFields()) {
			list.add(var.getSegmentId());
		}
		
		return list;
	}

	/**
	 * Get the key fields segment ids as a string.
	 * 
	 * @param dlm
	 * @return String
	 */
	public String getSegmentIds(String dlm) {
		return StringUtils.join(getSegmentIds(), dlm);
	}

	/**
	 * Get a list of the key fields segment acronyms.
	 * 
	 * @return List<String>
	 */
	public List<String> getSegmentAcronyms() {
		List<String> list = new ArrayList<String>();
		
		for(SystemVariable var : getKeyFields()) {
			list.add(var.getSegmentAcronym());
		}
		
		return list;
	}

	/**
	 * Get the key fields segment acronyms as a string.
	 * 
	 * @param dlm
	 * @return String
	 */
	public String getSegmentAcronyms(String dlm) {
		return StringUtils.join(getSegmentAcronyms(), dlm);
	}
	
	/**
	 * Get a list of the key fields segment descriptions.
	 * 
	 * @return List<String>
	 */
	public List<String> getSegmentDescs() {
		List<String> list = new ArrayList<String>();
		
		for(SystemVariable var : getKeyFields()) {
			list.add(var.getSegmentDesc());
		}
		
		return list;
	}

	/**
	 * Get the key fields segment descriptions as a string.
	 * 
	 * @param dlm
	 * @return String
	 */
	public String getSegmentDescs(String dlm) {
		return StringUtils.join(getSegmentDescs(), dlm);
	}
	
	public String toString(){
		// Builds the dump from the key fields, so it may trigger the lazy load and a service call.
		return "SegmentKeys:\n" + StringUtils.toString(getKeyFields(), "\n");
	}

}
