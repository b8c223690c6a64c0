/*
 * Struts form bean that holds a queue's fields and turns the request's flat, id-keyed values into
 * per-call-result settings. Scalar queue properties use plain getters and setters. List fields
 * arrive as delimited strings, which setEmailsStr, setLettersStr, setSmssStr, setWarningComboStr
 * and setNewQueuePriority split into lists. Each two-argument setter, such as setScoreValue(id,
 * value), records one value under a call result id in its own DataTransferMap, but only ids
 * registered through setCallResult are read back. getCallResultSettings walks those ids, merges
 * the matching values from every other map into one property map and copies it onto a
 * ResultSetting bean with BeanUtils, and reset empties the queue fields and all id-keyed maps
 * between requests.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class QueueForm extends ActionForm
{
    /**
     * Separates priority from version in setNewQueuePriority values; the email, letter, SMS and
     * warning combo setters split on a literal ":" instead of using this constant.
     */
    private static final String DELIMETER = ":";
    private static final long serialVersionUID = 3258412845929673527L;

    /**
     * -99 is the starting value that reset also restores; whatever id holds when
     * getCallResultSettings runs is written as "queueId" into each call result, so it should be
     * set first.
     */
    private long id = -99;
    private int version = -99;
    private String name;
    private String description;
    private String status;
    private String callLowerBound;
    private String callUpperBound;
    private String callSuperseded;
    private String sortField;
    private String sortOrder;
    private String autoCloseNewAlert;
    private String stickyQueue;
    private String routeAlertsInboundAllowed;
    private String inbound;
    private String disableForceCheckout;
    /**
     * Filled only by the matching Str setters below from a ":"-separated string, and null until
     * one of them runs.
     */
    private List<Long> emails;
    private List<Long> letters;
    private List<Long> smss;
    private Long defaultEmail;
    private Long defaultSms;
    private Long defaultLetter;
    private Integer systemBlockDays;
    private Integer transactionBlockDays;
    private String warningMsg;
    /**
     * Built by setWarningComboStr; each map has the keys blockId and groupCode.
     */
    private List<Map<String, String>> warningCombos;
    /**
     * One map is appended per setNewQueuePriority call, holding queueId, queuePriority and
     * queueVersion; reset clears it in place rather than replacing it.
     */
    private List<DataTransferMap<String, Number>> queuePriorities = new ArrayList<DataTransferMap<String, Number>>();
    //Dynamic Properties
    private DataTransferMap callResults = (DataTransferMap) new DefaultDataTransferMap();
    /**
     * These maps, like callResults above, are keyed by call result id and filled one entry at a
     * time by the two-argument setters; a value is only used if callResults also holds its id.
     */
    private DataTransferMap callResultId = (DataTransferMap) new DefaultDataTransferMap();
    private DataTransferMap callResultName = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap blockApplied = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap minutesValue = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap minutesUnit = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap scoreIncreaseValue = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap scoreValue = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap amountValue = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap nextDay = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap neverReschedule = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap rescheduleTimestamp = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap autoClose = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap merchantCountryCodesValue = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap notMerchantCountryCodesValue = (DataTransferMap) new DefaultDataTransferMap();
    private DataTransferMap sicCodesValue = (DataTransferMap) new DefaultDataTransferMap();
    private DataTransferMap notSicCodesValue = (DataTransferMap) new DefaultDataTransferMap();
    private DataTransferMap ardCodesValue = (DataTransferMap) new DefaultDataTransferMap();
    private DataTransferMap posCodes = (DataTransferMap) new DefaultDataTransferMap();
    private DataTransferMap removeSystemBlock = (DataTransferMap) new DefaultDataTransferMap();
    private DataTransferMap systemBlocks = (DataTransferMap) new DefaultDataTransferMap();
    private DataTransferMap removeTransactionBlock = (DataTransferMap) new DefaultDataTransferMap();
    private DataTransferMap transactionBlocks = (DataTransferMap) new DefaultDataTransferMap();
	private DataTransferMap allowRerouteTo = (DataTransferMap) new DefaultDataTransferMap();
    private DataTransferMap fraudTypes = (DataTransferMap) new DefaultDataTransferMap();

    /**
     * Registers id as a call result by storing an empty map that getCallResultSettings later
     * fills; the value argument is not stored, and a repeat call for the same id keeps the
     * existing map.
     */
    public void setCallResult(String id, String value){
        Map m = (Map) callResults.get(id);
        if (m == null) {
            this.callResults.put(id, new DefaultDataTransferMap());
        }
    }
    
    public void setCallResultId(String id, String value){
        this.callResultId.put(id, value);
    }

    public void setCallResultName(String id, String value){
        this.callResultName.put(id, value);
    }

	public void setBlockApplied(String id, String value){
		this.blockApplied.put(id, value);
	}

	/**
	 * Read back as an int in getCallResultSettings and scaled by the unit stored under the same id
	 * through setMinutesUnit.
	 */
	public void setMinutesValue(String id, String value){
		this.minutesValue.put(id, value);
	}
	
	/**
	 * Only the unit "min" keeps the minutes value as it is; any other unit makes
	 * getCallResultSettings multiply it by 60.
	 */
	public void setMinutesUnit(String id, String value){
		this.minutesUnit.put(id, value);
	}

	public void setScoreIncreaseValue(String id, String value){
		this.scoreIncreaseValue.put(id, value);
	}

	public void setScoreValue(String id, String value){
		this.scoreValue.put(id, value);
	}

	public void setAmountValue(String id, String value){
		this.amountValue.put(id, value);
	}
	
	/**
	 * Kept as raw text; getCallResultSettings splits country and SIC values on " ; " with spaces,
	 * unlike the ARD and POS values.
	 */
	public void setMerchantCountryCodesValue(String id, String value){
		this.merchantCountryCodesValue.put(id, value);
	}
	
	public void setNotMerchantCountryCodesValue(String id, String value){
		this.notMerchantCountryCodesValue.put(id, value);
	}

    public void setSicCodesValue(String id, String value){
        this.sicCodesValue.put(id, value);
    }

    public void setNotSicCodesValue(String id, String value){
        this.notSicCodesValue.put(id, value);
    }

    /**
     * Joins the submitted numbers into one ";"-separated string so it is stored in the same form
     * as the other values, e.g. {12, 34, 5} becomes "12;34;5"; getCallResultSettings splits it
     * back on ";". An empty array stores "".
     */
    public void setArdCodesValue(String id, long[] value){
        String val = "";
        for (int i = 0; i < value.length; i++) {
            // The first element gets no leading separator, so the string never starts with ";".
            if (i != 0) {
                val += ";" + value[i];
            } else {
                val += value[i];
            }
        }
        this.ardCodesValue.put(id, val);
    }

    /**
     * Comma-separated; getCallResultSettings splits it on "," into the posCodes list.
     */
    public void setPosCodes(String id, String value){
        this.posCodes.put(id, value);
    }

    /**
     * Comma-separated block codes, each later wrapped in its own map with the key "blockCode".
     */
    public void setSystemBlocks(String id, String value){
        this.systemBlocks.put(id, value);
    }
    
    public void setRemoveSystemBlock(String id, String value){
        this.removeSystemBlock.put(id, value);
    }
    
    public void setTransactionBlocks(String id, String value){
        this.transactionBlocks.put(id, value);
    }
    
    public void setRemoveTransactionBlock(String id, String value){
        this.removeTransactionBlock.put(id, value);
    }

	/**
	 * nextDay, neverReschedule and rescheduleTimestamp are passed through unchanged, each under
	 * its own Enabled key, only when present for the id.
	 */
	public void setNextDay(String id, String value){
		this.nextDay.put(id, value);
	}
	
	public void setNeverReschedule(String id, String value){
		this.neverReschedule.put(id, value);
	}

	public void setRescheduleTimestamp(String id, String value){
		this.rescheduleTimestamp.put(id, value);
	}

	public void setAutoClose(String id, String value){
		this.autoClose.put(id, value);
	}

    /**
     * Comma-separated; getCallResultSettings copies the split items into a plain list under
     * "allowRerouteTo", as it does for fraudTypes.
     */
    public void setAllowRerouteTo(String id, String value){
        this.allowRerouteTo.put(id, value);
    }

    public void setFraudTypes(String id, String value){
        this.fraudTypes.put(id, value);
    }

    /**
     * Builds one ResultSetting per id in callResults. For each id it fills that id's map with the
     * queue id and the fixed values. Then, for each optional field present under the id, it adds
     * an Enabled flag of "true" plus the parsed value and copies the map onto the bean with
     * BeanUtils.populate. Ids found in other maps but not in callResults are ignored, and an empty
     * list is returned when no id was registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List getCallResultSettings(){
        List resultSettings = new ArrayList<ResultSetting>();
        Set keys = this.callResults.keySet();
        String key;
        if (keys != null) {
            for( Iterator iter = keys.iterator(); iter.hasNext(); ){
                ResultSetting rs = new ResultSetting();
                key = (String)iter.next();
                // The stored map itself is filled, so the merged values stay in callResults and a
                // later call writes into the same maps again.
                DataTransferMap map = (DataTransferMap)this.callResults.get(key);
                map.put("queueId", new Long(this.id));
                // id, callResult, blockApplied and autoClose are put even when absent for this id,
                // so these keys can hold null.
                map.put("id", this.callResultId.get(key));
                map.put("callResult", this.callResultName.get(key));
                map.put("blockApplied", this.blockApplied.get(key));
                // Optional values are added only when the form sent them; otherwise the key is
                // left out of the map entirely.
                if(this.nextDay.get(key) != null){
                    map.put("nextDayEnabled", this.nextDay.get(key));
                }
                if(this.neverReschedule.get(key) != null){
                    map.put("neverRescheduleEnabled", this.neverReschedule.get(key));
                }
                if(this.rescheduleTimestamp.get(key) != null){
                    map.put("timestampEnabled", this.rescheduleTimestamp.get(key));
                }
                map.put("autoClose", this.autoClose.get(key));
                if(this.minutesValue.get(key) != null){
                	// Converts to minutes: value 2 with unit "min" gives 2, and with any other
                	// unit gives 2 * 60 = 120. A unit must be stored for this id whenever a
                	// minutes value is, since getString's result is compared directly.
                	int min = this.minutesUnit.getString(key).equals("min") ? this.minutesValue.getIntValue(key) : this.minutesValue.getIntValue(key)*60;
                    map.put("minutesEnabled", "true");
                	map.put("minutes", new Integer(min));
                }
                // Each optional value from here on adds a flag set to the string "true" beside the
                // value itself.
                if(this.scoreIncreaseValue.get(key) != null){
                    map.put("scoreIncreaseEnabled", "true");
                    map.put("scoreIncrease", this.scoreIncreaseValue.get(key));
                }
                if(this.scoreValue.get(key) != null){
                    map.put("scoreEnabled", "true");
                	map.put("score", this.scoreValue.get(key));
                }
                if(this.amountValue.get(key) != null){
                    map.put("amountEnabled", "true");
                	map.put("amount", this.amountValue.get(key));
                }
                if(this.merchantCountryCodesValue.get(key) != null){
                    map.put("merchantCountryEnabled", "true");
                	// Split on " ; " including the spaces, so "A ; B" gives two items while "A;B"
                	// stays one item.
                	map.put("merchantCountryCodes", ListUtil.asList(this.merchantCountryCodesValue.get(key).toString().split(" ; ")));
                }
                if(this.notMerchantCountryCodesValue.get(key) != null){
                    map.put("notMerchantCountryEnabled", "true");
                	map.put("notMerchantCountryCodes", ListUtil.asList(this.notMerchantCountryCodesValue.get(key).toString().split(" ; ")));
                }
                if(this.sicCodesValue.get(key) != null){
                    map.put("sicEnabled", "true");
                	map.put("sicCodes", ListUtil.asList(this.sicCodesValue.get(key).toString().split(" ; ")));
                }
                if(this.notSicCodesValue.get(key) != null){
                    map.put("notSicEnabled", "true");
                	map.put("notSicCodes", ListUtil.asList(this.notSicCodesValue.get(key).toString().split(" ; ")));
                }
                if(this.ardCodesValue.get(key) != null){
                    map.put("ardEnabled", "true");
                	// ARD codes use the bare ";" written by setArdCodesValue, e.g. "12;34;5" gives
                	// three items.
                	map.put("ardCodes", ListUtil.asList(this.ardCodesValue.get(key).toString().split(";")));
                }
                if(this.posCodes.get(key) != null){
                    map.put("posEnabled", "true");
                	map.put("posCodes", ListUtil.asList(this.posCodes.get(key).toString().split(",")));
                }
                if(this.systemBlocks.get(key) != null){
                    map.put("applySystemBlock", "true");
                    // Each block code becomes its own map under "blockCode", so "X,Y" yields two
                    // maps in systemBlocks.
                    List blockList = new ArrayList();
                	List sysList = ListUtil.asList(this.systemBlocks.get(key).toString().split(","));
                    for (int i = 0; i < sysList.size(); i++) {
                        Map sysMap = new HashMap();
                        sysMap.put("blockCode", (sysList.get(i)));
                        blockList.add(sysMap);
                    }
                    map.put("systemBlocks", blockList);
                }
                if(this.removeSystemBlock.get(key) != null){
                    map.put("removeSystemBlock", this.removeSystemBlock.get(key));
                }
                // Built the same way as system blocks, under applyTransactionBlock and
                // transactionBlocks.
                if(this.transactionBlocks.get(key) != null){
                	map.put("applyTransactionBlock", "true");
                	List blockList = new ArrayList();
                	List transList = ListUtil.asList(this.transactionBlocks.get(key).toString().split(","));
                    for (int i = 0; i < transList.size(); i++) {
                        Map transMap = new HashMap();
                    	transMap.put("blockCode", transList.get(i));
                        blockList.add(transMap);
                    }
                    map.put("transactionBlocks", blockList);
                }
                if(this.removeTransactionBlock.get(key) != null){
                    map.put("removeTransactionBlock", this.removeTransactionBlock.get(key));
                }
                if(this.allowRerouteTo.get(key) != null){
                    List queueList = new ArrayList();
                    List allowRerouteToList = ListUtil.asList(this.allowRerouteTo.get(key).toString().split(","));
                    for (int i = 0; i < allowRerouteToList.size(); i++) {
                        queueList.add(allowRerouteToList.get(i));
                    }
                    map.put("allowRerouteTo", queueList);
                }
                if(this.fraudTypes.get(key) != null) {
                    List fraudList = new ArrayList();
                    List fraudTypeList = ListUtil.asList(this.fraudTypes.get(key).toString().split(","));
	                for (int i = 0; i < fraudTypeList.size(); i++) {
	                	fraudList.add(fraudTypeList.get(i));
	                }
                    map.put("fraudTypes", fraudList);
                }
                // BeanUtils.populate copies the entries onto ResultSetting's matching properties;
                // if it throws either checked exception, the trace is printed and rs is still
                // added with whatever was set.
                try {
					BeanUtils.populate(rs, map);
				}
                catch (IllegalAccessException e) {
					e.printStackTrace();
				}
                catch (InvocationTargetException e) {
					e.printStackTrace();
				}
                resultSettings.add(rs);
            }
        }
        return resultSettings;
    }
    
    public String getAutoCloseNewAlert(){
        return this.autoCloseNewAlert;
    }
    
    public void setAutoCloseNewAlert(String autoCloseNewAlert){
        this.autoCloseNewAlert = autoCloseNewAlert;
    }
    
    public String getCallSuperseded(){
        return this.callSuperseded;
    }
    
    public void setCallSuperseded(String callSuperseded){
        this.callSuperseded = callSuperseded;
    }
    
    public String getCallLowerBound(){
        return this.callLowerBound;
    }
    
    /**
     * The bounds are kept as submitted strings, with no parsing or range check in this class.
     */
    public void setCallLowerBound(String queueCallLowerBound){
        this.callLowerBound = queueCallLowerBound;
    }
    
    public String getCallUpperBound(){
        return this.callUpperBound;
    }
    
    public void setCallUpperBound(String queueCallUpperBound){
        this.callUpperBound = queueCallUpperBound;
    }
    
    public String getDescription(){
        return this.description;
    }
    
    public void setDescription(String queueDescription){
        this.description = queueDescription;
    }    

    public long getId(){
        return this.id;
    }

    public void setId(long queueId){
        this.id = queueId;
    }
    
    public String getName(){
        return this.name;
    }
    
    public void setName(String queueName){
        this.name = queueName;
    }
    
    public String getSortField(){
        return this.sortField;
    }
    
    public void setSortField(String queueSortField){
        this.sortField = queueSortField;
    }
    
    public String getSortOrder(){
        return this.sortOrder;
    }
    
    public void setSortOrder(String queueSortOrder){
        this.sortOrder = queueSortOrder;
    }

    public String getStatus(){
        return this.status;
    }
    
    public void setStatus(String queueStatus){
        this.status = queueStatus;
    }
    
    public String getRouteAlertsInboundAllowed() {
        return routeAlertsInboundAllowed;
    }

    public void setInbound(String inbound) {
    	this.inbound = inbound;
    }
    
    public String getInbound() {
    	return inbound;
    }

    public void setDisableForceCheckout(String disableForceCheckout){
    	this.disableForceCheckout = disableForceCheckout;
    }

    public String getDisableForceCheckout(){
    	return this.disableForceCheckout;
    }

    public void setRouteAlertsInboundAllowed(String routeAlertsInboundAllowed) {
        this.routeAlertsInboundAllowed = routeAlertsInboundAllowed;
    }
    
    public String getStickyQueue() {
        return this.stickyQueue;
    }

    public void setStickyQueue(String stickyQueue) {
        this.stickyQueue = stickyQueue;
    }

    public List<DataTransferMap<String, Number>> getQueuePriorities() {
        return this.queuePriorities;
    }

    /**
     * Parses one priority entry: id is the queue id and value is "priority:version", e.g. id "12"
     * with "3:7" adds queueId 12, queuePriority 3 and queueVersion 7. Each call appends, so a
     * repeated id gives repeated entries. The value needs at least two ":" parts, and id and both
     * parts must be whole numbers, or this throws.
     */
    public void setNewQueuePriority(String id, String value) {
        String[] values = value.split(DELIMETER);
        DataTransferMap<String, Number> map = (DataTransferMap<String, Number>) new DefaultDataTransferMap();
        map.put("queueId",  new Long(id));
        map.put("queuePriority", new Integer(values[0]));
        map.put("queueVersion", new Integer(values[1]));
        this.queuePriorities.add(map);
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int queueVersion) {
        this.version = queueVersion;
    }

    public List getEmails(){
        return this.emails;
    }
    
    /**
     * Splits ":"-separated ids, e.g. "4:9" into "4" and "9", hands them to ListUtil with
     * Long.class, and replaces any earlier list.
     */
    public void setEmailsStr(String emailsStr) {
        this.emails = ListUtil.convertItemsToNewType(ListUtil.asList(emailsStr.split(":")), Long.class);
    }

    public List getLetters() {
        return this.letters;
    }
    
    /**
     * Same parsing as setEmailsStr, for letter ids.
     */
    public void setLettersStr(String lettersStr){
        this.letters = ListUtil.convertItemsToNewType(ListUtil.asList(lettersStr.split(":")), Long.class);
    }

    public List getSmss() {
        return this.smss;
    }
    
    /**
     * Same parsing as setEmailsStr, for SMS ids.
     */
    public void setSmssStr(String smssStr){
        this.smss = ListUtil.convertItemsToNewType(ListUtil.asList(smssStr.split(":")), Long.class);
    }

    /**
     * Struts calls reset before filling the form from a request; this matters most for the
     * id-keyed maps and queuePriorities, since their setters only add entries.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request){
        this.reset();
    }

    /**
     * Restores id and version to -99 and nulls or empties the other fields; warningMsg,
     * defaultEmail, defaultSms and defaultLetter are not touched here.
     */
    private void reset(){
        this.id = -99;
        this.version = -99;
        this.name = null;
        this.description = null;
        this.status = null;
        this.callLowerBound = null;
        this.callUpperBound = null;
        this.callSuperseded = null;
        this.sortField = null;
        this.sortOrder = null;
        this.autoCloseNewAlert = null;
        this.stickyQueue = null;
        this.routeAlertsInboundAllowed = null;
        this.inbound = null;
        this.disableForceCheckout = null;
        this.emails = null;
        this.letters = null;
        this.smss = null;
        // Collections are cleared rather than set to null because the setters call put and add on
        // them directly.
        this.queuePriorities.clear();
        this.systemBlockDays = null;
        this.transactionBlockDays = null;
        this.warningCombos = null;
        this.callResults.clear();
        this.callResultId.clear();
        this.callResultName.clear();
        this.blockApplied.clear();
        this.minutesValue.clear();
        this.minutesUnit.clear();
        this.scoreIncreaseValue.clear();
        this.scoreValue.clear();
        this.amountValue.clear();
        this.allowRerouteTo.clear();
        this.fraudTypes.clear();
        this.removeSystemBlock.clear();
        this.systemBlocks.clear();
        this.removeTransactionBlock.clear();
        this.transactionBlocks.clear();
        this.merchantCountryCodesValue.clear();
        this.notMerchantCountryCodesValue.clear();
        this.sicCodesValue.clear();
        this.notSicCodesValue.clear();
        this.ardCodesValue.clear();
        this.posCodes.clear();
        this.nextDay.clear();
        this.neverReschedule.clear();
        this.rescheduleTimestamp.clear();
        this.autoClose.clear();
    }

    public Long getDefaultEmail() {
        return this.defaultEmail;
    }
    
    public void setDefaultEmail(Long defaultEmail) {
        this.defaultEmail = defaultEmail;
    }
    
    public Long getDefaultSms() {
        return this.defaultSms;
    }
    
    public void setDefaultSms(Long defaultSms) {
        this.defaultSms = defaultSms;
    }
    
    public Long getDefaultLetter() {
        return this.defaultLetter;
    }
    
    public void setDefaultLetter(Long defaultLetter) {
        this.defaultLetter = defaultLetter;
    }
    
    public Integer getSystemBlockDays() {
        return this.systemBlockDays;
    }

    public void setSystemBlockDays(Integer systemBlockDays) {
        this.systemBlockDays = systemBlockDays;
    }

    public Integer getTransactionBlockDays() {
        return this.transactionBlockDays;
    }

    public void setTransactionBlockDays(Integer transactionBlockDays) {
        this.transactionBlockDays = transactionBlockDays;
    }

    public List<Map<String, String>> getWarningCombos(){
        return this.warningCombos;
    }

    /**
     * Given "", this leaves warningCombos as it was, so after reset it stays null; any other
     * string replaces it with a freshly parsed list.
     */
    public void setWarningComboStr(String warningComboStr) {
        if (!"".equals(warningComboStr)) {
            // Entries are ":"-separated and each is "blockId~groupCode", e.g. "5~A:6~B" gives two
            // maps. An entry without both parts is skipped.
            List<String> comboList = ListUtil.asList(warningComboStr.split(":"));
            List<Map<String, String>> warningComboList = new ArrayList<Map<String, String>>();
            for (int i = 0; i < comboList.size(); i++) {
                List l = ListUtil.asList(comboList.get(i).split("~"));
                if (l.size() > 1) {
                    Map<String, String> comboMap = new HashMap<String, String>();
                    comboMap.put("blockId", (String) l.get(0));
                    comboMap.put("groupCode", (String) l.get(1));
                    warningComboList.add(comboMap);
                }
            }
            this.warningCombos = warningComboList;
        }
    }

    public String getWarningMsg() {
        return warningMsg;
    }

    public void setWarningMsg(String warningMsg) {
        this.warningMsg = warningMsg;
    }

}
