/*
 * Collects a queue's settings from a Struts form submission and reshapes them into domain-ready
 * values. Plain queue properties use ordinary getters and setters. Settings for each call result
 * arrive through two-argument setters, one map per setting, all keyed by the same row key.
 * getCallResultSettings then joins those maps on the keys of callResultId into ResultSetting
 * beans. Colon-delimited strings are split into id lists, queue priority maps and warning combos,
 * and reset returns the per-request state to its initial values so a reused instance starts empty.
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

public class QueueForm extends ActionForm {

    /**
     * Separates the items in emailsStr, lettersStr and smssStr and the two halves of a queue
     * priority value; setWarningComboStr uses a literal colon of its own.
     */
    private static final String DELIMETER = ":";

    private static final long serialVersionUID = 3258412845929673527L;

    /**
     * Starts at -99, and reset restores it; getCallResultSettings copies the current value into
     * every setting as queueId, so -99 reaches the beans if setId was never called.
     */
    private long id = -99L;

    /**
     * Starts at -99 and is set back to -99 by reset.
     */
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

    private String productionRulesAccepted;

    /**
     * Stays null until setEmailsStr runs, and reset sets it back to null; letters and smss below
     * follow the same pattern.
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
     * Each entry holds exactly the keys blockId and groupCode, built by setWarningComboStr; null
     * until a non-empty string is set.
     */
    private List<Map<String, String>> warningCombos;
    
    /**
     * Grows by one map per setNewQueuePriority call and is cleared in place by reset rather than
     * replaced.
     */
    private List<DataTransferMap<String, Number>> queuePriorities = new ArrayList<DataTransferMap<String, Number>>();

    /**
     * Its key set decides which rows getCallResultSettings emits; a row key that appears only in
     * the other maps below produces no setting.
     */
    private DataTransferMap callResultId = new DefaultDataTransferMap();

    private DataTransferMap callResultName = new DefaultDataTransferMap();

    /**
     * Holds the timing choice for each row as a number from 0 to 3, read with getIntValue in
     * getCallResultSettings.
     */
    private DataTransferMap time = new DefaultDataTransferMap();

    private DataTransferMap minutesValue = new DefaultDataTransferMap();

    /**
     * Compared against "min" in getCallResultSettings; any other unit is treated as hours and
     * multiplied by 60.
     */
    private DataTransferMap minutesUnit = new DefaultDataTransferMap();

    private DataTransferMap score1IncreaseValue = new DefaultDataTransferMap();

    private DataTransferMap score2IncreaseValue = new DefaultDataTransferMap();

    private DataTransferMap score3IncreaseValue = new DefaultDataTransferMap();

    private DataTransferMap score4IncreaseValue = new DefaultDataTransferMap();

    private DataTransferMap score1Value = new DefaultDataTransferMap();

    private DataTransferMap score2Value = new DefaultDataTransferMap();

    private DataTransferMap score3Value = new DefaultDataTransferMap();

    private DataTransferMap score4Value = new DefaultDataTransferMap();

    private DataTransferMap amountValue = new DefaultDataTransferMap();

    private DataTransferMap autoClose = new DefaultDataTransferMap();

    private DataTransferMap callResultSortOrder = new DefaultDataTransferMap();

    private DataTransferMap merchantCountryCodesValue = new DefaultDataTransferMap();

    private DataTransferMap notMerchantCountryCodesValue = new DefaultDataTransferMap();

    private DataTransferMap sicCodesValue = new DefaultDataTransferMap();

    private DataTransferMap notSicCodesValue = new DefaultDataTransferMap();

    /**
     * Values are the semicolon-joined strings built by setArdCodesValue, not raw request text.
     */
    private DataTransferMap ardCodesValue = new DefaultDataTransferMap();

    private DataTransferMap posCodes = new DefaultDataTransferMap();

    private DataTransferMap removeSystemBlock = new DefaultDataTransferMap();

    private DataTransferMap systemBlocks = new DefaultDataTransferMap();

    private DataTransferMap removeTransactionBlock = new DefaultDataTransferMap();

    private DataTransferMap transactionBlocks = new DefaultDataTransferMap();

    private DataTransferMap allowRerouteTo = new DefaultDataTransferMap();

    private DataTransferMap fraudTypes = new DefaultDataTransferMap();
    
    private DataTransferMap suppressAutoFulfill = new DefaultDataTransferMap();

    /**
     * Each two-argument setter stores one submitted value under its row key, with the shape
     * BeanUtils expects of a mapped-property setter; a repeated key overwrites the earlier value.
     */
    public void setCallResultId(String id, String value) {
        callResultId.put(id, value);
    }

    public void setCallResultName(String id, String value) {
        callResultName.put(id, value);
    }

    public void setTime(String id, String value) {
        time.put(id, value);
    }

    public void setMinutesValue(String id, String value) {
        minutesValue.put(id, value);
    }

    public void setMinutesUnit(String id, String value) {
        minutesUnit.put(id, value);
    }

    public void setScore1IncreaseValue(String id, String value) {
        score1IncreaseValue.put(id, value);
    }

    public void setScore2IncreaseValue(String id, String value) {
        score2IncreaseValue.put(id, value);
    }

    public void setScore3IncreaseValue(String id, String value) {
        score3IncreaseValue.put(id, value);
    }

    public void setScore4IncreaseValue(String id, String value) {
        score4IncreaseValue.put(id, value);
    }

    public void setScore1Value(String id, String value) {
        score1Value.put(id, value);
    }

    public void setScore2Value(String id, String value) {
        score2Value.put(id, value);
    }

    public void setScore3Value(String id, String value) {
        score3Value.put(id, value);
    }

    public void setScore4Value(String id, String value) {
        score4Value.put(id, value);
    }

    public void setAmountValue(String id, String value) {
        amountValue.put(id, value);
    }

    public void setMerchantCountryCodesValue(String id, String value) {
        merchantCountryCodesValue.put(id, value);
    }

    public void setNotMerchantCountryCodesValue(String id, String value) {
        notMerchantCountryCodesValue.put(id, value);
    }

    public void setSicCodesValue(String id, String value) {
        sicCodesValue.put(id, value);
    }

    public void setNotSicCodesValue(String id, String value) {
        notSicCodesValue.put(id, value);
    }
    
    /**
     * Joins the array into one semicolon-separated string so getCallResultSettings can split it
     * back on ";": {12, 7, 30} becomes "12;7;30". An empty array stores "", which still counts as
     * present there and sets ardEnabled.
     */
    @SuppressWarnings("unchecked")
	public void setArdCodesValue(String id, long[] value) {
    	String val = "";
    	for (int i = 0; i < value.length; i++) {
    		if (i != 0) {   			
				val += ";" + value[i];
			} else {
				val += value[i];
			}
    	}
    	ardCodesValue.put(id, val);
    }

    public void setPosCodes(String id, String value) {
        posCodes.put(id, value);
    }

    public void setSystemBlocks(String id, String value) {
        systemBlocks.put(id, value);
    }

    public void setRemoveSystemBlock(String id, String value) {
        removeSystemBlock.put(id, value);
    }

    public void setTransactionBlocks(String id, String value) {
        transactionBlocks.put(id, value);
    }

    public void setRemoveTransactionBlock(String id, String value) {
        removeTransactionBlock.put(id, value);
    }
    
    public void setSuppressAutoFulfill(String id, String value) {
        suppressAutoFulfill.put(id, value);
    }

    public void setAutoClose(String id, String value) {
        autoClose.put(id, value);
    }

    public void setCallResultSortOrder(String id, String value) {
        callResultSortOrder.put(id, value);
    }

    public void setAllowRerouteTo(String id, String value) {
        allowRerouteTo.put(id, value);
    }

    public void setFraudTypes(String id, String value) {
        fraudTypes.put(id, value);
    }

    /**
     * Any failure counts as not an integer: null, "", "12.5", "abc" and values outside the int
     * range all return false.
     */
    private boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds one ResultSetting per key of callResultId by collecting that row's values from every
     * per-row map into a property map, then copying it onto the bean with BeanUtils.populate. A
     * feature only gets its flag, such as "sicEnabled", and its value when the row has a non-null
     * entry for it. Rows come back in the iteration order of callResultId's key set.
     */
    public List getCallResultSettings() {
        List resultSettings = new ArrayList();

        Set keys = callResultId.keySet();
        // Guards against a key set of null; an empty map simply yields an empty list.
        if (keys != null) {
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                ResultSetting rs = new ResultSetting();
                final String key = (String) iter.next();
                // The map keys must match ResultSetting property names, because populate copies
                // values by name.
                final DataTransferMap map = new DefaultDataTransferMap();

                map.put("queueId", new Long(id));
                map.put("id", callResultId.get(key));
                map.put("callResult", callResultName.get(key));
                map.put("sortOrder", callResultSortOrder.get(key));
                map.put("autoClose", autoClose.get(key));
                map.put("suppressAutoFulfill", suppressAutoFulfill.get(key));
                // set times
                if (time.get(key) != null) {
                    // Reached only when a time value exists, so unboxing the Integer for the
                    // switch has a value to work on. A number outside 0 to 3 matches no case and
                    // adds no timing property.
                    Integer timeValue = time.getIntValue(key);
                    switch (timeValue) {
                        case 0:
                            map.put("immediatelyEnabled", "true");
                            break;
                        case 1:
                            if (minutesValue.get(key) != null) {
                                // Converts to minutes: unit "min" with value 45 gives 45, while
                                // any other unit with value 2 gives 2 * 60 = 120. Case 1 adds
                                // nothing if no minutes value was sent for the row.
                                int min = minutesUnit.getString(key).equals("min") ? minutesValue.getIntValue(key)
                                        : minutesValue.getIntValue(key) * 60;
                                map.put("minutesEnabled", "true");
                                map.put("minutes", new Integer(min));
                            }
                            break;
                        case 2:
                            map.put("nextDayEnabled", "true");
                            break;
                        case 3:
                            map.put("timestampEnabled", "true");
                            break;
                    }
                }
                // set score values
                if (score1IncreaseValue.get(key) != null && isInteger((String) score1IncreaseValue.get(key))) {
                    map.put("score1IncreaseEnabled", "true");
                    map.put("score1Increase", score1IncreaseValue.get(key));
                }
                if (score2IncreaseValue.get(key) != null && isInteger((String) score2IncreaseValue.get(key))) {
                    map.put("score2IncreaseEnabled", "true");
                    map.put("score2Increase", score2IncreaseValue.get(key));
                }
                if (score3IncreaseValue.get(key) != null && isInteger((String) score3IncreaseValue.get(key))) {
                    map.put("score3IncreaseEnabled", "true");
                    map.put("score3Increase", score3IncreaseValue.get(key));
                }
                if (score4IncreaseValue.get(key) != null && isInteger((String) score4IncreaseValue.get(key))) {
                    map.put("score4IncreaseEnabled", "true");
                    map.put("score4Increase", score4IncreaseValue.get(key));
                }
                if (score1Value.get(key) != null && isInteger((String) score1Value.get(key))) {
                    map.put("score1Enabled", "true");
                    map.put("score1", score1Value.get(key));
                }
                if (score2Value.get(key) != null && isInteger((String) score2Value.get(key))) {
                    map.put("score2Enabled", "true");
                    map.put("score2", score2Value.get(key));
                }
                if (score3Value.get(key) != null && isInteger((String) score3Value.get(key))) {
                    map.put("score3Enabled", "true");
                    map.put("score3", score3Value.get(key));
                }
                if (score4Value.get(key) != null && isInteger((String) score4Value.get(key))) {
                    map.put("score4Enabled", "true");
                    map.put("score4", score4Value.get(key));
                }

                // amount value
                if (amountValue.get(key) != null) {
                    map.put("amountEnabled", "true");
                    map.put("amount", amountValue.get(key));
                }

                // convert to list of strings
                // country codes
                if (merchantCountryCodesValue.get(key) != null) {
                    map.put("merchantCountryEnabled", "true");
                    map.put("merchantCountryCodes", ListUtil.asList(merchantCountryCodesValue.get(key).toString()
                                    .split(" ; ")));
                }
                if (notMerchantCountryCodesValue.get(key) != null) {
                    map.put("notMerchantCountryEnabled", "true");
                    map.put("notMerchantCountryCodes", ListUtil.asList(notMerchantCountryCodesValue.get(key).toString()
                                    .split(" ; ")));
                }
                // sic codes
                if (sicCodesValue.get(key) != null) {
                    map.put("sicEnabled", "true");
                    map.put("sicCodes", ListUtil.asList(sicCodesValue.get(key).toString().split(" ; ")));
                }
                if (notSicCodesValue.get(key) != null) {
                    map.put("notSicEnabled", "true");
                    map.put("notSicCodes", ListUtil.asList(notSicCodesValue.get(key).toString().split(" ; ")));
                }
                // Ard Codes
                if (ardCodesValue.get(key) != null) {
                    map.put("ardEnabled", "true");
                    map.put("ardCodes", ListUtil.asList(ardCodesValue.get(key).toString().split(";"))); 
                }
                // Pos Codes
                if (posCodes.get(key) != null) {
                    map.put("posEnabled", "true");
                    map.put("posCodes", ListUtil.asList(posCodes.get(key).toString().split(",")));
                }
                // System Blocks
                if (systemBlocks.get(key) != null) {
                    map.put("applySystemBlock", "true");
                    List blockList = new ArrayList();
                    List sysList = ListUtil.asList(systemBlocks.get(key).toString().split(","));
                    for (int i=0;i<sysList.size();i++){
                        Map sysMap = new HashMap();
                        sysMap.put("blockCode",sysList.get(i));
                        blockList.add(sysMap);
                    }
                    
                    
                    map.put("systemBlocks", blockList);
                }
                // Passed through as sent, with no enabled flag and no splitting.
                if (removeSystemBlock.get(key) != null) {
                    map.put("removeSystemBlock", removeSystemBlock.get(key));
                }
                // Transaction Blocks
                if (transactionBlocks.get(key) != null) {
                    map.put("applyTransactionBlock", "true");
                    List blockList = new ArrayList();
                    List transList = ListUtil.asList(transactionBlocks.get(key).toString().split(","));
                    for (int i=0;i<transList.size();i++){
                        Map transMap = new HashMap();
                        transMap.put("blockCode",transList.get(i));
                        blockList.add(transMap);
                    }
                    
                    map.put("transactionBlocks", blockList);
                }
                if (removeTransactionBlock.get(key) != null) {
                    map.put("removeTransactionBlock", removeTransactionBlock.get(key));
                }

                // Allow Reroute To Queues
                if (allowRerouteTo.get(key) != null) {
                	map.put("allowRerouteToEnabled", "true");
                    List queueList = new ArrayList();
                    List allowRerouteToList = ListUtil.asList(allowRerouteTo.get(key).toString().split(","));
                    for (int i=0;i<allowRerouteToList.size();i++){
                        queueList.add(allowRerouteToList.get(i));
                    }
                    map.put("allowRerouteTo", queueList);
                }
                
                // fraudTypes
                if (fraudTypes.get(key) != null) {
                    List fraudList = new ArrayList();
                    List fraudTypeList = ListUtil.asList(fraudTypes.get(key).toString().split(","));
                    for (int i=0;i<fraudTypeList.size();i++){
                    	fraudList.add(fraudTypeList.get(i));
                    }
                    map.put("fraudTypes", fraudList);
                }
                
                
                // If populate fails, the stack trace is printed and the loop carries on, so the
                // bean is still added with whatever properties were set before the failure.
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

    public String getAutoCloseNewAlert() {
        return autoCloseNewAlert;
    }

    public void setAutoCloseNewAlert(String autoCloseNewAlert) {
        this.autoCloseNewAlert = autoCloseNewAlert;
    }

    public String getCallSuperseded() {
        return callSuperseded;
    }

    public void setCallSuperseded(String callSuperseded) {
        this.callSuperseded = callSuperseded;
    }

    public String getCallLowerBound() {
        return callLowerBound;
    }

    public void setCallLowerBound(String queueCallLowerBound) {
        this.callLowerBound = queueCallLowerBound;
    }

    public String getCallUpperBound() {
        return callUpperBound;
    }

    public void setCallUpperBound(String queueCallUpperBound) {
        this.callUpperBound = queueCallUpperBound;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String queueDescription) {
        this.description = queueDescription;
    }

    public long getId() {
        return id;
    }

    public void setId(long queueId) {
        this.id = queueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String queueName) {
        this.name = queueName;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String queueSortField) {
        this.sortField = queueSortField;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String queueSortOrder) {
        this.sortOrder = queueSortOrder;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String queueStatus) {
        this.status = queueStatus;
    }

    public String getRouteAlertsInboundAllowed() {
        return this.routeAlertsInboundAllowed;
    }
    public void setInbound(String inbound) {
        this.inbound = inbound;
    }
    public String getInbound() {
        return this.inbound;
    }
    public void setDisableForceCheckout(String disableForceCheckout) {
        this.disableForceCheckout = disableForceCheckout;
    }
    public String getDisableForceCheckout() {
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
    
    public String getProductionRulesAccepted() {
        return productionRulesAccepted;
    }

    public void setProductionRulesAccepted(String productionRulesAccepted) {
        this.productionRulesAccepted = productionRulesAccepted;
    }

    public List<DataTransferMap<String, Number>> getQueuePriorities() {
        return queuePriorities;
    }
    
    /**
     * Expects value in the form "priority:version" and id to be the queue id. For example id "17"
     * and value "3:5" add {queueId=17, queuePriority=3, queueVersion=5}. A value with no colon
     * throws ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    public void setNewQueuePriority(String id, String value) {
        String[] values = value.split(DELIMETER);
        DataTransferMap<String, Number> map = new DefaultDataTransferMap();
        map.put("queueId", new Long(id));
        map.put("queuePriority", new Integer(values[0]));
        map.put("queueVersion", new Integer(values[1]));
        this.queuePriorities.add(map);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int queueVersion) {
        this.version = queueVersion;
    }

    public List getEmails() {
        return emails;
    }

    /**
     * Splits on the colon and has ListUtil convert each piece to Long, so "4:9" yields ids 4 and
     * 9; the list replaces the previous one rather than adding to it. The letters and smss setters
     * below work the same way.
     */
    public void setEmailsStr(String emailsStr) {
        this.emails = ListUtil.convertItemsToNewType(ListUtil.asList(emailsStr.split(DELIMETER)), Long.class);
    }

    public List getLetters() {
        return letters;
    }

    public void setLettersStr(String lettersStr) {
        this.letters = ListUtil.convertItemsToNewType(ListUtil.asList(lettersStr.split(DELIMETER)), Long.class);
    }

    public List getSmss() {
        return smss;
    }

    public void setSmssStr(String smssStr) {
        this.smss = ListUtil.convertItemsToNewType(ListUtil.asList(smssStr.split(DELIMETER)), Long.class);
    }

    /**
     * 
     * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
     *      javax.servlet.http.HttpServletRequest)
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Struts calls this before filling the form from a request, and it hands off to the
        // private reset so all clearing lives in one place.
        this.reset();
    }

    /**
     * Restores the fields to their initial values: the sentinel id and version, nulls for scalars
     * and lists, and in-place clearing for the collections. productionRulesAccepted, the three
     * default ids and warningMsg are left as they are.
     */
    private void reset() {
        this.id = -99L;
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
        // Cleared rather than set to null, because setNewQueuePriority appends to this list and
        // getQueuePriorities returns it directly.
        this.queuePriorities.clear();
        this.systemBlockDays = null;
        this.transactionBlockDays = null;
        this.warningCombos = null;
        // Every per-row map is emptied so keys from an earlier submission cannot produce extra
        // rows or stale values in getCallResultSettings.
        this.callResultId.clear();
        this.callResultName.clear();
        this.time.clear();
        this.callResultSortOrder.clear();
        this.suppressAutoFulfill.clear();
        this.minutesValue.clear();
        this.minutesUnit.clear();
        this.score1IncreaseValue.clear();
        this.score2IncreaseValue.clear();
        this.score3IncreaseValue.clear();
        this.score4IncreaseValue.clear();
        this.score1Value.clear();
        this.score2Value.clear();
        this.score3Value.clear();
        this.score4Value.clear();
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
        this.autoClose.clear();
    }

    public Long getDefaultEmail() {
        return defaultEmail;
    }

    public void setDefaultEmail(Long defaultEmail) {
        this.defaultEmail = defaultEmail;
    }

    public Long getDefaultSms() {
        return defaultSms;
    }

    public void setDefaultSms(Long defaultSms) {
        this.defaultSms = defaultSms;
    }

    public Long getDefaultLetter() {
        return defaultLetter;
    }

    public void setDefaultLetter(Long defaultLetter) {
        this.defaultLetter = defaultLetter;
    }

    public Integer getSystemBlockDays() {
        return systemBlockDays;
    }

    public void setSystemBlockDays(Integer systemBlockDays) {
        this.systemBlockDays = systemBlockDays;
    }

    public Integer getTransactionBlockDays() {
        return transactionBlockDays;
    }

    public void setTransactionBlockDays(Integer transactionBlockDays) {
        this.transactionBlockDays = transactionBlockDays;
    }

    public List<Map<String,String>> getWarningCombos() {
        return warningCombos;
    }

    public void setWarningComboStr(String warningComboStr) {
        // An empty string leaves any previous warningCombos unchanged instead of clearing them.
        if(!"".equals(warningComboStr)){
        // Combos are colon-separated and each combo splits its two parts on "~": "5~G1:7~G2"
        // becomes [{blockId=5, groupCode=G1}, {blockId=7, groupCode=G2}].
        List<String> comboList = ListUtil.asList(warningComboStr.split(":"));
        List<Map<String,String>> warningComboList = new ArrayList();
        for (int i=0;i<comboList.size();i++){
            List l = ListUtil.asList(comboList.get(i).split("~"));
            // A combo without both parts is skipped.
            if (l.size()>1){
            Map<String,String> comboMap = new HashMap();
            // Only the first two parts are used, so "5~G1~X" still yields blockId 5 and groupCode
            // G1.
            comboMap.put("blockId",(String)l.get(0));
            comboMap.put("groupCode",(String)l.get(1));
            warningComboList.add(comboMap);
            }
        }
        // Replaces the whole list, so combos from an earlier call do not build up.
        this.warningCombos = warningComboList;
        }
    }

    public String getWarningMsg() {
        return this.warningMsg;
    }

    public void setWarningMsg(String warningMsg) {
        this.warningMsg = warningMsg;
    }

}
