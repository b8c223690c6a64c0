package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class holds the key field metadata of a segment
 * (IDs, names, types, lengths, descriptions, segment IDs and acronyms).
 */
public class SegmentKeys {

    /**
     * Null until loaded. getKeyFields loads lazily by segment, and setKeyFieldIds replaces the
     * list outright.
     */
    private List<SystemVariable> keyFields = null;
    private Integer segmentId = null;
    private Integer segmentMultiOrgId = null;
    private RulesService rulesService = null;

    public SegmentKeys(Integer segmentId, Integer segmentMultiOrgId) {
        setSegmentId(segmentId);
        setSegmentMultiOrgId(segmentMultiOrgId);
    }

    /**
     * setKeyFieldIds queries the rules service at once, so building this instance needs the
     * registry available.
     */
    public SegmentKeys(Integer segmentId, Integer segmentMultiOrgId, String keyFieldIds) {
        setSegmentId(segmentId);
        setKeyFieldIds(keyFieldIds);
        setSegmentMultiOrgId(segmentMultiOrgId);
    }

    /**
     * Method to set key fields for the given key field IDs.
     *
     * @param keyFieldIdsStr blank-delimited key IDs.
     */
    public void setKeyFieldIds(String keyFieldIdsStr) {

        List <Integer> keyFieldIdList = new ArrayList<Integer>();
        // Split on single spaces. Null input throws NullPointerException. Empty input, or doubled
        // spaces, produce an empty token and parseInt throws.
        String[] ids = keyFieldIdsStr.split(" ");
        for (int ii = 0; ii < ids.length; ii++) {
            keyFieldIdList.add(Integer.parseInt(ids[ii]));
        }
        // Overrides any list loaded by segment. getKeyFields returns this list from now on.
        keyFields = getRulesService().getSegmentKeyVariables(keyFieldIdList);
    }

    public int getKeyFieldCount() {
        return getKeyFields().size();
    }

    /**
     * Gets the segment id.
     *
     * @return the value of segmentId
     */
    public Integer getSegmentId() {
        return segmentId;
    }

    /**
     * Sets the segment id.
     *
     * @param segmentId the value to set
     */
    public void setSegmentId(Integer segmentId) {
        this.segmentId = segmentId;
    }

    /**
     * Fetched from the registry on first use and cached for the life of this instance.
     */
    private RulesService getRulesService() {
        if (rulesService == null) {
            rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
        }
        return rulesService;
    }

    /**
     * Loaded once. A later setSegmentId does not reload the list, because it is no longer null.
     */
    private List<SystemVariable> getKeyFields() {
        if (keyFields == null) {
            keyFields = getRulesService().getSegmentKeyVariables(getSegmentId());
        }
        return keyFields;
    }

    public List<Integer> getKeyFieldIds() {

        List<Integer> keyFieldIds = new ArrayList<Integer>();

        // Every list getter walks the same key field list in the same order, so the results can be
        // read as parallel lists by index.
        for (SystemVariable var: getKeyFields()) {
            keyFieldIds.add(var.getSegmentFieldId());
        }
        return keyFieldIds;
    }

    /**
     * Method to get delimited key IDs
     *
     * @param dlm delimiter String
     * @return delimited key IDs
     */
    public String getKeyFieldIds(String dlm) {
        return StringUtils.join(getKeyFieldIds(), dlm);
    }

    /**
     * Returns the SAS display format of each key field
     */
    public List<String> getFieldDisplayFormats() throws ServiceException {

        List<String> displayFormats = new ArrayList<String>();

        for (SystemVariable var: getKeyFields()) {
            // May throw ServiceException, which is passed on to the caller.
            String displayFormat = SystemVariable.getSasDisplayFormat(var);
            displayFormats.add(displayFormat);
        }
        return displayFormats;
    }

    public List<Map<String, Integer>> getFieldsWithSortOrder() {

        List<Integer> fieldIds = new ArrayList<Integer>();
        for (SystemVariable var: getKeyFields()) {
            fieldIds.add(var.getSegmentFieldId());
        }
        return getFieldsWithSortOrder(fieldIds);
    }

    /**
     *
     * @param fieldIds list of field IDs in the user-specified key order
     * @return a List of Maps of each field ID to its key sort order beginning with 1 for user-specified order
     */
    public static List<Map<String, Integer>> getFieldsWithSortOrder(List<Integer> fieldIds) {

        // sortOrder is 1-based and follows input order: [7, 3] gives {fieldId=7, sortOrder=1} then
        // {fieldId=3, sortOrder=2}. Empty input gives an empty list.
        List<Map<String, Integer>> list = new ArrayList<Map<String, Integer>>();
        int ii = 0;
        for (Integer fieldId: fieldIds) {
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
        for (SystemVariable var: getKeyFields()) {
            list.add(var.getFieldName());
        }
        return list;
    }

    /**
     * Method to get delimited key field names
     *
     * @param dlm delimiter String
     * @return delimited key field names
     */
    public String getFieldNames(String dlm) {
        return StringUtils.join(getFieldNames(), dlm);
    }

    public List<String> getFieldNames(boolean useBusinessNamesForRuas) {
        List<String> list = new ArrayList<String>();
        for (SystemVariable var: getKeyFields()) {
            String name = var.getFieldName();
            // The "rua" prefix test is case-sensitive. Other fields keep their field name.
            if (useBusinessNamesForRuas && name.startsWith("rua")) {
                name = var.getFieldBusinessName();
            }
            list.add(name);
        }
        return list;
    }

    public String getFieldNames(String dlm, boolean useBusinessNamesForRuas) {
        return StringUtils.join(getFieldNames(useBusinessNamesForRuas), dlm);
    }

    public List<String> getVariableTypes() {
        List<String> list = new ArrayList<String>();
        for (SystemVariable var: getKeyFields()) {
            list.add(var.getVariableType());
        }
        return list;
    }

    /**
     * Method to get delimited key variable types
     *
     * @param dlm delimiter String
     * @return delimited key variable types
     */
    public String getVariableTypes(String dlm) {
        return StringUtils.join(getVariableTypes(), dlm);
    }

    public List<Integer> getFieldLengths() {
        List<Integer> list = new ArrayList<Integer>();
        for (SystemVariable var: getKeyFields()) {
            list.add(var.getFieldLength());
        }
        return list;
    }

    public List<String> getDataMaskingTypes() {
        List<String> list = new ArrayList<String>();
        for (SystemVariable var: getKeyFields()) {
            list.add(var.getDataMaskingType());
        }
        return list;
    }

    /**
     * Method to get delimited key lengths
     *
     * @param dlm delimiter String
     * @return delimited key lengths
     */
    public String getFieldLengths(String dlm) {
        return StringUtils.join(getFieldLengths(), dlm);
    }

    public List<String> getFieldDescs() {
        List<String> list = new ArrayList<String>();
        for (SystemVariable var: getKeyFields()) {
            list.add(var.getDesc());
        }
        return list;
    }

    /**
     * Method to get delimited key descriptions
     *
     * @param dlm delimiter String
     * @return delimited key descriptions
     */
    public String getFieldDescs(String dlm) {
        return StringUtils.join(getFieldDescs(), dlm);
    }

    public List<Integer> getSegmentIds() {
        List<Integer> list = new ArrayList<Integer>();
        for (SystemVariable var: getKeyFields()) {
            list.add(var.getSegmentId());
        }
        return list;
    }

    /**
     * Method to get delimited segment IDs
     *
     * @param dlm delimiter String
     * @return delimited segment IDs
     */
    public String getSegmentIds(String dlm) {
        return StringUtils.join(getSegmentIds(), dlm);
    }

    public List<String> getSegmentAcronyms() {
        List<String> list = new ArrayList<String>();
        for (SystemVariable var: getKeyFields()) {
            list.add(var.getSegmentAcronym());
        }
        return list;
    }

    /**
     * Method to get delimited segment acronyms from the cached structure
     *
     * @param dlm delimiter String
     * @return delimited segment acronyms
     */
    public String getSegmentAcronyms(String dlm) {
        return StringUtils.join(getSegmentAcronyms(), dlm);
    }

    public List<String> getSegmentDescs() {
        List<String> list = new ArrayList<String>();
        for (SystemVariable var: getKeyFields()) {
            list.add(var.getSegmentDesc());
        }
        return list;
    }

    /**
     * Method to get delimited segment descriptions
     *
     * @param dlm delimiter String
     * @return delimited segment descriptions
     */
    public String getSegmentDescs(String dlm) {
        return StringUtils.join(getSegmentDescs(), dlm);
    }

    @Override
    public String toString() {
        // Triggers the lazy key field load, so printing an instance can call the rules service.
        return "SegmentKeys:\n" + StringUtils.toString(getKeyFields(), "\n");
    }

    /**
     * Set the Segment Multiorg id.
     *
     * @param segmentMultiOrgId
     */
    public void setSegmentMultiOrgId(Integer segmentMultiOrgId) {
        this.segmentMultiOrgId = segmentMultiOrgId;
    }

    /**
     * Get the Segment Multiorg id
     *
     * @return the value of segmentMultiOrgId
     */
    public Integer getSegmentMultiOrgId() {
        return segmentMultiOrgId;
    }
}
