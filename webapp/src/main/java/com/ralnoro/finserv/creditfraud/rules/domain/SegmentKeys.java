/*
 * Holds the ordered key variables of one segment and returns each of their properties as a list or
 * as a delimited string. The variables come from the rulesService bean. They are either loaded
 * lazily by segment id on first access, or loaded at once from explicit field ids passed to
 * setKeyFieldIds. Every list accessor walks the same cached list in the same order, so position n
 * in any two lists refers to the same key variable. The multi-org id is only stored and returned.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SegmentKeys {

	/**
	 * Null until first loaded. Once set it is never reloaded, so changing segmentId afterwards
	 * does not refresh it.
	 */
	private List<SystemVariable> keyFields = null;
	private Integer segmentId = null;
	private Integer segmentMultiOrgId = null;
	/**
	 * Fetched from the application registry on first use and then reused.
	 */
	private RulesService rulesService = null;

	public SegmentKeys(Integer segmentId, Integer segmentMultiOrgId) {
		setSegmentId(segmentId);
		setSegmentMultiOrgId(segmentMultiOrgId);
	}
	
	/**
	 * The key fields are loaded from the ids given here, not from segmentId.
	 */
	public SegmentKeys(Integer segmentId, Integer segmentMultiOrgId, String keyFieldIds) {
		setSegmentId(segmentId);
		setKeyFieldIds(keyFieldIds);
		setSegmentMultiOrgId(segmentMultiOrgId);
	}
	
	public void setKeyFieldIds(String keyFieldIdsStr) { // Set fields from space-delimited string of key field ids
		List<Integer> keyFieldIdList = new ArrayList<Integer>();
		// The string is split on single blanks, so "12 7 30" gives ids 12, 7 and 30. A double
		// space yields an empty token, and parseInt then throws NumberFormatException. The service
		// result replaces any cached list.
		String[] ids = keyFieldIdsStr.split(" ");
		for (int ii = 0; ii < ids.length; ii++) {
			keyFieldIdList.add(Integer.parseInt(ids[ii]));
		}
		keyFields = getRulesService().getSegmentKeyVariables(keyFieldIdList);
	}
	
	/**
	 * Triggers the lazy load when no fields are cached yet.
	 */
	public int getKeyFieldCount() {
		return getKeyFields().size();
	}

	public Integer getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(Integer segmentId) {
		this.segmentId = segmentId;
	}
	
	/**
	 * The cast throws ClassCastException if the registry bean named rulesService is not a
	 * RulesService.
	 */
	private RulesService getRulesService() {
		if (rulesService == null)
		   	rulesService =  (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
		return rulesService;
	}
	
	/**
	 * Loads by segment id only when nothing is cached, so a list set through setKeyFieldIds is
	 * used instead.
	 */
	private List<SystemVariable> getKeyFields() {
		if (keyFields == null) {
			keyFields = getRulesService().getSegmentKeyVariables(getSegmentId());
		}
		return keyFields;
	}
	
	public List<Integer> getKeyFieldIds() {
		List<Integer> keyFieldIds = new ArrayList<Integer>();
		for (SystemVariable var : getKeyFields()) {
			keyFieldIds.add(var.getSegmentFieldId());
		}
		return keyFieldIds;
	}

	/**
	 * This and the other delimited variants join the matching list with dlm through StringUtils.
	 */
	public String getKeyFieldIds(String dlm) {
		return StringUtils.join(getKeyFieldIds(), dlm);
	}
	
	/**
	 * Gives one display format per key field, in key order. SystemVariable.getSasDisplayFormat may
	 * throw ServiceException, which is passed on.
	 */
	public List<String> getFieldDisplayFormats() throws ServiceException {
		List<String> displayFormats = new ArrayList<String>();
		for (SystemVariable var : getKeyFields()) {
			String displayFormat = SystemVariable.getSasDisplayFormat(var);
			displayFormats.add(displayFormat);
		}
		return displayFormats;
	}
	
	/**
	 * Uses the same segment field ids as getKeyFieldIds.
	 */
	public List<Map<String, Integer>> getFieldsWithSortOrder() {
		List<Integer> fieldIds = new ArrayList<Integer>();
		for (SystemVariable var : getKeyFields()) {
			fieldIds.add(var.getSegmentFieldId());
		}
		return getFieldsWithSortOrder(fieldIds);
	}

	/**
	 * Numbers the ids from 1 in list order: ids 12 and 7 give {fieldId=12, sortOrder=1} and
	 * {fieldId=7, sortOrder=2}. Each entry is a new HashMap with exactly these two keys, and an
	 * empty input gives an empty list.
	 */
	public static List<Map<String, Integer>> getFieldsWithSortOrder(List<Integer> fieldIds) {
		List<Map<String, Integer>> list = new ArrayList<Map<String, Integer>>();
		int ii = 0;
		for (Integer fieldId : fieldIds) {
			Map<String, Integer> orderMap = new HashMap<String, Integer>();
			orderMap.put("fieldId", fieldId);
			ii++;
			orderMap.put("sortOrder", ii);
			list.add(orderMap);
		}
		return list;
	}
	
	public List<String> getFieldNames() {
		List<String> list = new ArrayList<String>();
		for (SystemVariable var : getKeyFields()) {
			list.add(var.getFieldName());
		}
		return list;
	}

	public String getFieldNames(String dlm) {
		return StringUtils.join(getFieldNames(), dlm);
	}

	/**
	 * When the flag is set, a name beginning with lower-case rua is replaced by its business name.
	 * Other names are kept, and so are all names when the flag is false.
	 */
	public List<String> getFieldNames(boolean useBusinessNamesForRuas) {
		List<String> list = new ArrayList<String>();
		for (SystemVariable var : getKeyFields()) {
			String name = var.getFieldName();
			if (useBusinessNamesForRuas && name.startsWith("rua")) 
				name = var.getFieldBusinessName();
			
			list.add(name);
		}
		return list;
	}
	public String getFieldNames(String dlm, boolean useBusinessNamesForRuas) { 
		return StringUtils.join(getFieldNames(useBusinessNamesForRuas), dlm);
	}
	
	public List<String> getVariableTypes() {
		List<String> list = new ArrayList<String>();
		for (SystemVariable var : getKeyFields()) {
			list.add(var.getVariableType());
		}
		return list;
	}

	public String getVariableTypes(String dlm) {
		return StringUtils.join(getVariableTypes(), dlm);
	}

	public List<Integer> getFieldLengths() {
		List<Integer> list = new ArrayList<Integer>();
		for (SystemVariable var : getKeyFields()) {
			list.add(var.getFieldLength());
		}
		return list;
	}
	public List<String> getDataMaskingTypes() {
		List<String> list = new ArrayList<String>();
		for (SystemVariable var : getKeyFields()) {
			list.add(var.getDataMaskingType());
		}
		return list;
	}
	public String getFieldLengths(String dlm) {
		return StringUtils.join(getFieldLengths(), dlm);
	}
	public List<String> getFieldDescs() {
		List<String> list = new ArrayList<String>();
		for (SystemVariable var : getKeyFields()) {
			list.add(var.getDesc());
		}
		return list;
	}
	public String getFieldDescs(String dlm) {
		return StringUtils.join(getFieldDescs(), dlm);
	}
	public List<Integer> getSegmentIds() {
		List<Integer> list = new ArrayList<Integer>();
		for (SystemVariable var : getKeyFields()) {
			list.add(var.getSegmentId());
		}
		return list;
	}
	public String getSegmentIds(String dlm) {
		return StringUtils.join(getSegmentIds(), dlm);
	}
	public List<String> getSegmentAcronyms() {
		List<String> list = new ArrayList<String>();
		for (SystemVariable var : getKeyFields()) {
			list.add(var.getSegmentAcronym());
		}
		return list;
	}
	public String getSegmentAcronyms(String dlm) {
		return StringUtils.join(getSegmentAcronyms(), dlm);
	}
	public List<String> getSegmentDescs() {
		List<String> list = new ArrayList<String>();
		for (SystemVariable var : getKeyFields()) {
			list.add(var.getSegmentDesc());
		}
		return list;
	}
	public String getSegmentDescs(String dlm) {
		return StringUtils.join(getSegmentDescs(), dlm);
	}
	/**
	 * Calls getKeyFields, so printing an instance can trigger the service load.
	 */
	public String toString() {
		return "SegmentKeys:\n" + StringUtils.toString(getKeyFields(), "\n");
	}
	
	public void setSegmentMultiOrgId(Integer segmentMultiOrgId) {
		this.segmentMultiOrgId = segmentMultiOrgId;
	}
	public Integer getSegmentMultiOrgId() {
		return segmentMultiOrgId;
	}
	
}
