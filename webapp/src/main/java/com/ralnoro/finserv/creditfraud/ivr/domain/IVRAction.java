/*
 * Gathers the values an IVR call produces and applies them to one wrapped Action. Most accessors
 * pass straight through to that Action, but reschedule, system-block and transaction-block dates
 * and times are held in fields here and are merged into it only when getAlertAction runs, so they
 * must be set before that call. Transaction lists are grouped by item type into comma-joined id
 * strings. getRequestIdentity picks the entity identity when one is set and otherwise falls back
 * to the alert id.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IVRAction {

	
	private static final Log logger = LogFactory.getLog(IVRAction.class);
	
	private boolean _alertAvailable;
	/**
	 * Created up front so the delegating setters never find it null; getAlertAction returns this
	 * same instance, so every change accumulates on one object.
	 */
	private Action _alertAction = new Action();
	
	/**
	 * Each date/time pair below is combined by getAlertAction through DateUtil.setTimeOnTimestamp
	 * in the GMT zone; a time given without a date gets the current day.
	 */
	private Date _rescheduleDate = null;
	private Date _rescheduleTime = null;
	private Date _systemBlockDate = null;
	private Date _systemBlockTime = null;
	private Date _transactionBlockDate = null;
	private Date _transactionBlockTime = null;
	/**
	 * Held here rather than on the Action, unlike the username, which is delegated.
	 */
	private Long _userID;
	
	/**
	 * When set, getRequestIdentity returns this instead of the alert id.
	 */
	private IVRItemIdentity _entityIdentity = null;
	

	/**
	 * A plain flag kept on this object; it is never copied into the Action.
	 */
	private boolean _systemNotification = false;
		
		
	
	/**
	 * Keyed by item type, with each value a comma-joined list of ids; stays null until a setter
	 * receives a non-empty list.
	 */
	private Map<String,String> _riskyTransactions;
	private Map<String,String> _nonRiskyTransactions;
	
	//analyst list actions 
	private List _addAnalystListEntries;
	private List _clearAnalystListEntries;
	
	public boolean isAlertAvailable() {
		return _alertAvailable;
	}
	
	public void setAlertAvailable(boolean alertAvailable) {
		_alertAvailable = alertAvailable;
	}

	/**
	 * Recomputes and overwrites all three until-values on the Action on every call, so a date or
	 * time changed between calls is reflected the next time.
	 */
	public Action getAlertAction() 
	{
		if ((_rescheduleTime != null) && (_rescheduleDate == null))
		{
			if (logger.isInfoEnabled())
				logger.info("Reschedule date is being set to current day");
			// The filled-in date is stored back into the field, so later calls reuse the day of
			// the first call rather than the current day.
			_rescheduleDate = new Date();
		}
		Date resurfaceDateTime = DateUtil.setTimeOnTimestamp(_rescheduleDate, _rescheduleTime, DateUtil.GMT_TIMEZONE);
		_alertAction.setResurfaceDateTime(resurfaceDateTime);
		
		
		if ((_systemBlockTime != null) && (_systemBlockDate == null))
		{
			if (logger.isInfoEnabled())
				logger.info("System block date is being set to current day");
			_systemBlockDate = new Date();
		}
		Date systemBlockUntil = DateUtil.setTimeOnTimestamp(_systemBlockDate, _systemBlockTime, DateUtil.GMT_TIMEZONE);
		_alertAction.setSystemBlockUntil(systemBlockUntil);
		
		
		
		if ((_transactionBlockTime != null) && (_transactionBlockDate == null))
		{
			if (logger.isInfoEnabled())
				logger.info("Transaction block date is being set to current day");
			_transactionBlockDate = new Date();
		}
		Date transactionBlockUntil = DateUtil.setTimeOnTimestamp(_transactionBlockDate, _transactionBlockTime, DateUtil.GMT_TIMEZONE);
		_alertAction.setTransactionBlockUntil(transactionBlockUntil);
				
		return _alertAction;
	}
	
	/**
	 * Block codes live on the Action, while their until-dates stay in this class until
	 * getAlertAction merges them.
	 */
	public void setSystemBlock(String blockCode) {
		_alertAction.setSystemBlock(blockCode);
	}
	
	public String getSystemBlock() {
		return _alertAction.getSystemBlock();
	}
	
	public void setTransactionBlock(String blockCode) {
		_alertAction.setTransactionBlock(blockCode);
	}
	
	public String getTransactionBlock() {
		return _alertAction.getTransactionBlock(); 
	}
	
	public long getAlertID() {
		return _alertAction.getAlertID();
	}
	
	public Integer getAlertVersion() {
		return _alertAction.getAlertVersion();
	}
	
	public String getCallResult() {
		return _alertAction.getCallResult();
	}
	
	public String getMemoText() {
		return _alertAction.getMemoText();
	}
	
	public String getMemoPreview() {
		return _alertAction.getMemoPreview();
	}
	
	public Long getRerouteToQueue() {
		return _alertAction.getRerouteToQueue();
	}
	
	public boolean isInvalidContactDetails() {
		return _alertAction.isInvalidContactDetails();
	}
	
	public boolean isMsgHomePhoneFlag() {
		return _alertAction.isMsgHomePhoneFlag();
	}
	
	public boolean isMsgMobilePhoneFlag() {
		return _alertAction.isMsgMobilePhoneFlag();
	}

	public boolean isMsgWorkPhoneFlag() {
		return _alertAction.isMsgWorkPhoneFlag();
	}

	public void setAlertID(long alertID) {
		_alertAction.setAlertID(alertID);
	}

	public void setAlertVersion(Integer ver) {
		_alertAction.setAlertVersion(ver);
	}
	
	public void setCallResult(String callResult) {
		// Trimmed so surrounding whitespace never reaches the Action; null is passed through
		// unchanged rather than trimmed.
		_alertAction.setCallResult(callResult == null ? null : callResult.trim());
	}
	
	public void setInvalidContactDetails(boolean invalidContactDetails) {
		_alertAction.setInvalidContactDetails(invalidContactDetails);
	}
	
	public void setMemoText(String memoText) {
		_alertAction.setMemoText(memoText);
	}
	
	public void setMsgHomePhoneFlag(boolean msgHomePhoneFlag) {
		_alertAction.setMsgHomePhoneFlag(msgHomePhoneFlag);
	}
	
	public void setMsgMobilePhoneFlag(boolean msgMobilePhoneFlag) {
		_alertAction.setMsgMobilePhoneFlag(msgMobilePhoneFlag);
	}

	public void setMsgWorkPhoneFlag(boolean msgWorkPhoneFlag) {
		_alertAction.setMsgWorkPhoneFlag(msgWorkPhoneFlag);
	}

	public void setRerouteToQueue(Long rerouteToQueue) {
		_alertAction.setRerouteToQueue(rerouteToQueue);
	}


	/**
	 * @param rescheduleDate the rescheduleDate to set
	 */
	public void setRescheduleDate(Date rescheduleDate) {
		this._rescheduleDate = rescheduleDate;
	}

	/**
	 * @param rescheduleTime the rescheduleTime to set
	 */
	public void setRescheduleTime(Date rescheduleTime) {
		this._rescheduleTime = rescheduleTime;
	}
	
	/**
	 * @param systemBlockDate the systemBlockDate to set
	 */
	public void setSystemBlockDate(Date systemBlockDate) {
		this._systemBlockDate = systemBlockDate;
	}

	/**
	 * @param systemBlockTime the systemBlockTime to set
	 */
	public void setSystemBlockTime(Date systemBlockTime) {
		this._systemBlockTime = systemBlockTime;
	}
	
	/**
	 * @param transactionBlockDate the transactionBlockDate to set
	 */
	public void setTransactionBlockDate(Date transactionBlockDate) {
		this._transactionBlockDate = transactionBlockDate;
	}

	/**
	 * @param transactionBlockTime the transactionBlockTime to set
	 */
	public void setTransactionBlockTime(Date transactionBlockTime) {
		this._transactionBlockTime = transactionBlockTime;
	}

    public void setUsername(String username) {
    	_alertAction.setUsername(username);
    }
    
	public String getUsername() {
		return _alertAction.getUsername();
	}

	/**
	 * @return the userID
	 */
	public Long getUserID() {
		return _userID;
	}

	/**
	 * @param userID the userID to set
	 */
	public void setUserID(Long userID) {
		this._userID = userID;
	}

	/**
	 * Turns the send-email flag on; the argument is ignored.
	 */
	public void setSendEmail(boolean templateHostKey) {
		this._alertAction.setSendEmailFlag(true);
	}

	/**
	 * Sets the send-letter flag to the argument.
	 */
	public void setSendLetter(boolean templateHostKey) {
		this._alertAction.setSendLetterFlag(templateHostKey);
	}

	/**
	 * Turns the send-SMS flag on; the argument is ignored.
	 */
	public void setSendSMS(boolean templateHostKey) {
		this._alertAction.setSendSmsFlag(true);
	}

	/**
	 * @param reasonCode the reasonCode to set
	 */
	public void setReasonCode(String reasonCode) {
		this._alertAction.setFraudType(reasonCode);
	}

	/**
	 * @param transactions the risky transactions to set
	 */
	public void setRiskyTransactions(List<IVRItemIdentity> transactions) {
		// A null or empty list returns early, leaving any earlier map in place rather than
		// clearing it.
		if (transactions == null || transactions.isEmpty())
			return;
		this._riskyTransactions = convertListToMap(transactions);
	}
	public Map<String,String> getRiskyTransactionsMap()
	{
		return _riskyTransactions;
	}
		
	/**
	 * Items whose id and type are not both filled are skipped, and ids are appended in list order
	 * without removing repeats. For example, items (A,1), (A,2), (A,1) and (B,7) give {A="1,2,1",
	 * B="7"}.
	 */
	private Map<String,String> convertListToMap(List<IVRItemIdentity> transactions)
	{
		Map<String,String> transMap = new HashMap<String,String>();
		for (IVRItemIdentity tran:transactions)
		{
			if (!tran.isIdTypeFilled())
				continue;
			String key = tran.getType();
			String tranId = tran.getId();
			// A missing key means this is the first id of its type, so it is stored alone; later
			// ids of that type are appended after a comma.
			String tranIds = transMap.get(key);
			if (tranIds == null)
				transMap.put(key, tranId);
			else
			{
				transMap.put(key, tranIds + "," + tranId);
			}
		}
		return transMap;
	}

	
	/**
	 * @param transactions the non-risky transactions to set
	 */
	public void setNonRiskyTransactions(List<IVRItemIdentity> transactions) {
		// Same early return as the risky list, so an empty list keeps any earlier map.
		if (transactions == null || transactions.isEmpty())
			return;
		_nonRiskyTransactions = convertListToMap(transactions);
	}
	public Map<String,String> getNonRiskyTransactionsMap()
	{
		return _nonRiskyTransactions;
	}

	public IVRItemIdentity getEntityIdentity() {
		return _entityIdentity;
	}

	public void setEntityIdentity(IVRItemIdentity entity) {
		this._entityIdentity = entity;
	}
	
	
	public boolean isSystemNotification()
	{
		return _systemNotification;
	}

	public void setSystemNotification(boolean systemNotification) {
		this._systemNotification = systemNotification;
	}
	
	/**
	 * Callers receive either an IVRItemIdentity or a Long, depending on whether an entity identity
	 * was set.
	 */
	public Object getRequestIdentity()
	{
		if (_entityIdentity != null)
			return _entityIdentity;
		
		// The primitive long from the Action is autoboxed to a Long here.
		return getAlertID();		
		
	}
	
	public List getAddAnalystListEntries() {
		return _addAnalystListEntries;
	}
	
	/**
	 * The given list reference is stored and handed back as is by the getter, with no copy taken.
	 */
	public void setAddAnalystListEntries(List addAnalystListEntries) {
		this._addAnalystListEntries = addAnalystListEntries;
	}

	public List getClearAnalystListEntries() {
		return _clearAnalystListEntries;
	}
	
	/**
	 * Stores and returns the caller's list reference in the same way as the add list.
	 */
	public void setClearAnalystListEntries(List clearAnalystListEntries) {
		this._clearAnalystListEntries = clearAnalystListEntries;
	}
	


	
	

}
