/*
 * Struts form bean that holds one strategy being edited. Plain setters store single values. The
 * setters ending in "Str" split a colon-delimited string into lists of Long or String.
 * setNewStrategyPriority appends one priority entry per call to a list that grows until reset
 * clears it. reset puts id and version back to -99 and empties the other edited fields, but
 * businessUnit, oldBusinessUnit and gridTemplate keep their values.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class StrategyForm extends ActionForm {

    /**
     * Separator for every "Str" setter and for setNewStrategyPriority. For example, "3:7:12"
     * splits into "3", "7", "12". String.split drops trailing empty pieces, so "3:7:" yields only
     * "3" and "7".
     */
    private static final String DELIMETER = ":";
    private static final long serialVersionUID = 3257005453866054963L;

    /**
     * Both id and version start at -99, and reset restores that value.
     */
    private long id = -99;
    private int version = -99;

    private String name;
    private String description;
    private String type;
    private String status;
    private String serviceMode;
    private String groupId;
    private Long businessUnit;
    private List<Long> analystIds;
    private List<Long> queueIds;
    private List<Long> predefinedMemos;
    private List<Long> callScripts;    
    private List<Long> users;
    private List<String> blockCodes;
    private String gridTemplate;

    private Long oldBusinessUnit;
    private Long defaultPredefinedMemo;
    private Long defaultCallScript;

    /**
     * Created once and never replaced: reset empties it in place, so any reference taken from
     * getStrategyPriorities stays the live list.
     */
    private List<DataTransferMap<String, Object>> strategyPriorities = new ArrayList<DataTransferMap<String, Object>>();

    /**
     * A null argument throws NullPointerException at split. Each piece goes to
     * ListUtil.convertItemsToNewType with Long.class, and the result replaces any earlier list
     * rather than adding to it.
     */
    public void setAnalystIdsStr(String analysts) {
        this.analystIds = ListUtil.convertItemsToNewType(ListUtil.asList(analysts.split(DELIMETER)), Long.class);
    }

    public List<Long> getAnalystIds() {
        return analystIds;
    }

    public void setQueueIdsStr(String value) {
        
        this.queueIds = ListUtil.convertItemsToNewType(ListUtil.asList(value.split(DELIMETER)), Long.class);
        
    }

    public List<Long> getQueueIds() {
        return queueIds;
    }

    public List<String> getBlockCodes() {
        return blockCodes;
    }

    /**
     * Unlike the other "Str" setters, block codes keep their split pieces as Strings, with no
     * conversion to Long.
     */
    public void setBlockCodesStr(String blockCodes) {
        this.blockCodes = ListUtil.asList(blockCodes.split(DELIMETER));
    }

    public List<Long> getCallScripts() {
        return callScripts;
    }

    public void setCallScriptsStr(String callScripts) {
        this.callScripts = ListUtil.convertItemsToNewType(ListUtil.asList(callScripts.split(DELIMETER)), Long.class);
    }

    public List<Long> getPredefinedMemos() {
        return predefinedMemos;
    }

    public void setPredefinedMemosStr(String predefinedMemos) {

        this.predefinedMemos = ListUtil.convertItemsToNewType(ListUtil.asList(predefinedMemos.split(DELIMETER)), Long.class);
    }

    public List<Long> getUsers() {
        return users;
    }

    public void setUsersStr(String users) {

        this.users = ListUtil.convertItemsToNewType(ListUtil.asList(users.split(DELIMETER)), Long.class);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String strategyDescription) {
        this.description = strategyDescription;
    }

    public String getName() {
        return name;
    }

    public void setName(String strategyName) {
        this.name = strategyName;
    }

    public String getServiceMode() {
        return serviceMode;
    }

    public void setServiceMode(String strategyServiceMode) {
        this.serviceMode = strategyServiceMode;
    }

    public void setGridTemplate(String gridTemplate) {
        this.gridTemplate = gridTemplate;
    }

    public String getGridTemplate() {
        return this.gridTemplate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String strategyStatus) {
        this.status = strategyStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(String strategyTypeCode) {
        this.type = strategyTypeCode;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String toString() {
        return "StrategyForm(" + this.name + ")";
    }

    /**
     * Lists every field declared on the runtime class by reflection, one "name =\ttvalue" line
     * each, including the static DELIMETER and serialVersionUID. A field whose read throws is
     * printed as a stack trace and left out, and the loop carries on.
     */
    public String toString2() {

        StringBuffer sb = new StringBuffer(3000);

        Field[] fields = this.getClass().getDeclaredFields();

        sb.append("FORM-------------------------------------------------\r\n");

        for (int i = 0; i < fields.length; i++) {

            try {

                sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");

            } catch (IllegalArgumentException e) {

                e.printStackTrace();

            } catch (IllegalAccessException e) {

                e.printStackTrace();

            }

        }

        return sb.toString();

    }

    /**
     * reset all of the data to : original state
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {

        // The Struts base reset runs first, then the field reset below, so a request starts from
        // the -99 and null state.
        super.reset(mapping, request);

        this.reset();

    }

    /**
     * List fields become null, so their getters return null until the matching "Str" setter is
     * called again. strategyPriorities is cleared instead, so it is never null.
     */
    public void reset() {

        this.id = -99;
        this.version = -99;

        this.name = null;
        this.description = null;
        this.type = null;
        this.status = null;
        this.serviceMode = null;
        this.groupId = null;

        this.analystIds = null;
        this.queueIds = null;
        this.predefinedMemos = null; 
        this.callScripts = null;        
        this.users = null;

        this.blockCodes = null;

        this.strategyPriorities.clear();
        
        this.defaultPredefinedMemo = null;
        this.defaultCallScript = null;

    }

    /**
     * Expects value as "priority:version". For example, id "42" and value "3:5" add a map holding
     * strategyId 42L, strategyPriority 3 and strategyVersion 5. A value with no colon throws
     * ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException. Repeated
     * ids are appended again, not merged.
     */
    public void setNewStrategyPriority(String id, String value) {

        String[] values = value.split(DELIMETER);

        DataTransferMap<String, Object> map = new DefaultDataTransferMap();

        map.put("strategyId", new Long(id));
        map.put("strategyPriority", new Integer(values[0]));
        map.put("strategyVersion", new Integer(values[1]));

        this.strategyPriorities.add(map);

    }

    public List<DataTransferMap<String, Object>> getStrategyPriorities() {
        return strategyPriorities;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String strategyGroupId) {
        this.groupId = strategyGroupId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int strategyVersion) {
        this.version = strategyVersion;
    }

    public Long getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(Long businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Long getOldBusinessUnit() {
        return oldBusinessUnit;
    }

    public void setOldBusinessUnit(Long oldBusinessUnit) {
        this.oldBusinessUnit = oldBusinessUnit;
    }
    
    public Long getDefaultPredefinedMemo() {
        return defaultPredefinedMemo;
    }

    public void setDefaultPredefinedMemo(Long defaultPredefinedMemo) {
        this.defaultPredefinedMemo = defaultPredefinedMemo;
    }

    public Long getDefaultCallScript() {
        return defaultCallScript;
    }

    public void setDefaultCallScript(Long defaultCallScript) {
        this.defaultCallScript = defaultCallScript;
    }
}
