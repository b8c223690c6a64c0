/*
 * Form values for adding or editing a strategy: text fields, a business unit and an old business
 * unit, two default ids and several id lists. The lists are filled only from colon-delimited
 * strings through the Str setters, which split the text and convert the pieces to Long through
 * ListUtil. Block codes are the exception and stay as strings. toString gives a short label
 * holding the name, toString2 dumps every declared field by reflection, and reset returns the core
 * fields to their starting values.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.model;

import com.ralnoro.finserv.creditfraud.common.util.ListUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * POJO for holding onto form values when adding/editing a strategy(ies)
 */
public class StrategyDefinition implements Serializable{
	
	/**
	 * Item separator for every delimited list setter in this class.
	 */
	private static final String DELIMETER = ":";
	private static final long serialVersionUID = 3257005453866054963L;
	
	/**
	 * id and version start at -99, and reset restores that value rather than 0.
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
	
    /**
     * These lists stay null until their Str setter is called; no setter here takes a List
     * directly.
     */
    private List<Long> analystIds;
    private List<Long> queueIds;
    private List<Long> predefinedMemos;
    private List<Long> callScripts;
    private List<Long> users;
    private List<String> blockCodes;
    
    private String gridTemplate;

    
	/**
	 * Set and read separately from businessUnit; nothing in this class copies one into the other.
	 */
	private Long oldBusinessUnit;
    
    private Long defaultPredefinedMemo;
    
    private Long defaultCallScript;
	
	
	/**
	 * For example "5:9" splits into "5" and "9", which ListUtil converts to Long. The argument
	 * must not be null, since split is called on it directly.
	 */
	public void setAnalystIdsStr(String analysts){
		this.analystIds = ListUtil.convertItemsToNewType(ListUtil.asList(analysts.split(DELIMETER)),Long.class);
	}
	public List<Long> getAnalystIds(){
		return this.analystIds;
	}
	
	public void setQueueIdsStr(String value){
		this.queueIds = ListUtil.convertItemsToNewType(ListUtil.asList(value.split(DELIMETER)),Long.class);
	}
	public List<Long> getQueueIds(){
		return this.queueIds;
	}
	public List<String> getBlockCodes() {
	   return this.blockCodes;
	}
	/**
	 * Unlike the other lists, block codes keep their string form, so "A1:B2" gives the list "A1",
	 * "B2".
	 */
	public void setBlockCodesStr(String blockCodes) {
	   this.blockCodes = ListUtil.asList(blockCodes.split(DELIMETER));
	}
	
	public List<Long> getCallScripts() {
		return callScripts;
	}
	public void setCallScriptsStr(String callScripts) {
		this.callScripts = ListUtil.convertItemsToNewType(ListUtil.asList(callScripts.split(DELIMETER)),Long.class);
	}
	
	public List<Long> getPredefinedMemos() {
		return predefinedMemos;
	}
	public void setPredefinedMemosStr(String predefinedMemos) {
		this.predefinedMemos = ListUtil.convertItemsToNewType(ListUtil.asList(predefinedMemos.split(DELIMETER)),Long.class);
	}
	public List<Long> getUsers() {
		return users;
	}
	public void setUsersStr(String users) {
		this.users = ListUtil.convertItemsToNewType(ListUtil.asList(users.split(DELIMETER)),Long.class);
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
	public void setGridTemplate(String gt) {
	   this.gridTemplate = gt;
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
	/**
	 * Only the name appears in the label, so two forms with the same name print alike; toString2
	 * gives the full field dump.
	 */
	public String toString() {
		return "StrategyForm("+this.name+")";
	}

	/**
	 * Walks the fields declared on the runtime class in the order reflection returns them, which
	 * Java does not fix. It writes the name, a tab and the value for each field, ending each line
	 * with CRLF. Static fields such as DELIMETER are included. A field that cannot be read is
	 * printed as a stack trace and skipped, and the loop goes on.
	 */
	public String toString2(){
		StringBuffer sb = new StringBuffer(3000);
		Field[] fields = this.getClass().getDeclaredFields();
		sb.append("FORM-------------------------------------------------\r\n");
		for (int i=0; i < fields.length; i++) {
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
	 * Clears identity, text fields, the id lists and both defaults, with id and version going back
	 * to -99.
	 */
	public void reset()
	{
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
		this.defaultPredefinedMemo = null;
		this.defaultCallScript = null;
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
