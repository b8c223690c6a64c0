/*
 * Form object that carries the values of a queue being added or edited: text fields, boolean
 * flags, boxed numbers, lists of ids and warning combos. Most members are plain accessors. The
 * list fields are filled only from delimited strings by setEmailsStr, setLettersStr, setSmssStr
 * and setWarningComboStr, which split on a colon and convert the pieces; the matching getters
 * return the lists those setters built. id and version start at -99, the same value reset
 * restores.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.model;

import com.ralnoro.finserv.creditfraud.common.util.ListUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This POJO is the form object for Adding or Editing Queues.
 */
public class QueueDefinition implements Serializable {
	/**
	 * Separator between items in every delimited string this class parses; warning combos also use
	 * a tilde inside each item.
	 */
	private static final String DELIMETER = ":";

	private static final long serialVersionUID = 3258412845929673527L;

	/**
	 * id and version start at -99 instead of the primitive default 0, and reset puts both back to
	 * -99.
	 */
	private long id = -99;

	private int version = -99;
	
	private String name;
	private String description;
    
	private String status;
	private String callLowerBound;
	private String callUpperBound;
	private boolean callSuperseded;
	private String sortField;
	private String sortOrder;
	/**
	 * Boxed, so null stays apart from 0 when no value was given; reset sets it back to null.
	 */
	private Integer autoCloseNewAlert;
	private boolean stickyQueue;
	private boolean routeAlertsInboundAllowed;
	private boolean inbound;
	private boolean disableForceCheckout;
	private boolean productionRulesAccepted;

	/**
	 * These three lists are assigned only by the matching Str setters below, so each stays null
	 * until its setter runs; the getters return them as raw List.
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
	 * Each map built by setWarningComboStr holds exactly the keys blockId and groupCode.
	 */
	private List<Map<String, String>> warningCombos;


	public Integer getAutoCloseNewAlert() {
		return autoCloseNewAlert;
	}
	public void setAutoCloseNewAlert(Integer autoCloseNewAlert) {
		this.autoCloseNewAlert = autoCloseNewAlert;
	}
	public boolean getCallSuperseded() {
		return callSuperseded;
	}
	public void setCallSuperseded(boolean callSuperseded) {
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

	public boolean getRouteAlertsInboundAllowed() {
	   return routeAlertsInboundAllowed;
	}
	
	public void setInbound(boolean inbound){
		this.inbound = inbound;
	}
		
	public boolean getInbound() {
		return inbound;
	}

	public void setDisableForceCheckout(boolean disableForceCheckout) {
		this.disableForceCheckout = disableForceCheckout;
	}
	
	public boolean getDisableForceCheckout() {
		return disableForceCheckout;
	}
	
	public void setRouteAlertsInboundAllowed(boolean routeAlertsInboundAllowed) {
	   this.routeAlertsInboundAllowed = routeAlertsInboundAllowed;
	}
	
	public boolean getStickyQueue() {
	   return stickyQueue;
	}
	
	public void setStickyQueue(boolean stickyQueue) {
	   this.stickyQueue = stickyQueue;
	}

	public boolean getProductionRulesAccepted() {
		return productionRulesAccepted;
	}

	public void setProductionRulesAccepted(boolean productionRulesAccepted) {
		this.productionRulesAccepted = productionRulesAccepted;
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
	 * Splits on the colon and hands the pieces to ListUtil to become Long values; for example
	 * "3:7:12" gives the pieces "3", "7" and "12". emailsStr must not be null, because split is
	 * called on it directly.
	 */
	public void setEmailsStr(String emailsStr){
		this.emails = ListUtil.convertItemsToNewType(ListUtil.asList(emailsStr.split(DELIMETER)),Long.class);
	}

	public List getLetters() {
		return letters;
	}
	/**
	 * Same parsing as setEmailsStr, applied to letter ids.
	 */
	public void setLettersStr(String lettersStr){
		this.letters = ListUtil.convertItemsToNewType(ListUtil.asList(lettersStr.split(DELIMETER)),Long.class);
	}

	public List getSmss() {
		return smss;
	}
	/**
	 * Same parsing as setEmailsStr, applied to sms ids.
	 */
	public void setSmssStr(String smssStr){
		this.smss = ListUtil.convertItemsToNewType(ListUtil.asList(smssStr.split(DELIMETER)),Long.class);
	}
	
	/**
	 * Puts each listed field back to its starting value: -99 for id and version, false for the
	 * flags and null for the rest.
	 */
	private void reset()
	{
		this.id = -99;
		this.version = -99;
		this.name = null;
		this.description = null;
		this.status = null;
		this.callLowerBound = null;
		this.callUpperBound = null;
		this.callSuperseded = false;
		this.sortField = null;
		this.sortOrder = null;
		this.autoCloseNewAlert = null;
		this.stickyQueue = false;
		this.routeAlertsInboundAllowed = false;
		this.inbound = false;
		this.disableForceCheckout = false;
		this.emails = null;
		this.letters = null;
		this.systemBlockDays = null;
		this.transactionBlockDays = null;
		this.warningCombos = null;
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

	public List<Map<String, String>> getWarningCombos() {
		return warningCombos;
	}

	/**
	 * Parses colon-separated items of the form blockId~groupCode into maps. For "12~AB:34" the
	 * items are "12~AB" and "34"; the first yields {blockId=12, groupCode=AB}, and the second has
	 * only one part and is skipped. An empty string leaves warningCombos as it was, while a null
	 * argument fails at split.
	 */
	public void setWarningComboStr(String warningComboStr){
		if(!"".equals(warningComboStr)) {
			List<String> comboList = ListUtil.asList(warningComboStr.split(DELIMETER));

			List<Map<String, String>> warningComboList = new ArrayList<Map<String, String>>();
			for(int i = 0; i < comboList.size(); i++) {
				List l = ListUtil.asList(comboList.get(i).split("~"));
				// Items with fewer than two tilde parts are dropped, and parts past the second are
				// ignored.
				if(l.size() > 1) {
					Map<String, String> comboMap = new HashMap<String, String>();
					comboMap.put("blockId", (String)l.get(0));
					comboMap.put("groupCode", (String)l.get(1));
					warningComboList.add(comboMap);
				}
			}
			// Replaces any earlier list. The new list may be empty if no item had two parts.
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
