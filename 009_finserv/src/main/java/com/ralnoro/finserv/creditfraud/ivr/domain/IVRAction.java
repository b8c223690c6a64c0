/*
 * Wraps a single Action and collects the outcome of an alert handling step onto it. Most accessors
 * pass straight through to that Action, while the reschedule, system-block and transaction-block
 * moments are held here as separate date and time parts. getAlertAction merges each pair into one
 * GMT timestamp through DateUtil and writes it onto the Action, so those setters must be called
 * before getAlertAction for their values to appear. Lists of IVRItemIdentity are turned into maps
 * from type to comma-separated ids for risky and non-risky transactions. getRequestIdentity picks
 * the entity identity or, failing that, the alert id.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IVRAction {

	private static final Log logger = LogFactory.getLog(IVRAction.class);
	private boolean _alertAvailable;
	private Action _alertAction;
	/**
	 * Each reschedule or block moment arrives as a date part and a time part; they stay separate
	 * until getAlertAction combines them.
	 */
	private Date _rescheduleDate;
	private Date _rescheduleTime;
	private Date _systemBlockDate;
	private Date _systemBlockTime;
	private Date _transactionBlockDate;
	private Date _transactionBlockTime;
	/**
	 * Kept on this object only, unlike the username, which is stored on the Action.
	 */
	private Long _userID;
	/**
	 * When set, getRequestIdentity returns this instead of the alert id.
	 */
	private IVRItemIdentity _entityIdentity;
	
	private boolean _systemNotification;

	// Used to forward details of transactions that are risky or not risky.
	private Map<String, String> _riskyTransactions;
	private Map<String, String> _nonRiskyTransactions;
	
	/**
	 * Raw lists, stored and returned as given with no copying or checks here.
	 */
	private List _addAnalystListEntries;
	private List _clearAnalystListEntries;
	
	/**
	 * Creates the one Action that every delegating accessor reads and writes; _alertAvailable
	 * stays false and _userID null until set.
	 */
	public IVRAction()
	{
		_alertAction = new Action();
		_rescheduleDate = null;
		_rescheduleTime = null;
		_systemBlockDate = null;
		_systemBlockTime = null;
		_transactionBlockDate = null;
		_transactionBlockTime = null;
		_entityIdentity = null;
		_systemNotification = false;
	}


	public boolean isAlertAvailable() {
		  return _alertAvailable;	
	}

	public void setAlertAvailable(boolean alertAvailable) {
		_alertAvailable = alertAvailable;
	}

	/**
	 * For each of the three date and time pairs, a time without a date takes the current moment as
	 * its date. The pair is then merged by DateUtil.setTimeOnTimestamp in the GMT zone and passed
	 * to the Action. The merge runs on every call, so the returned Action reflects the setter
	 * values current at that call. Example: with only setRescheduleTime given, the first call
	 * stores now in _rescheduleDate and merges the time onto it.
	 */
	public Action getAlertAction() 
	{
		if ((_rescheduleTime != null) && (_rescheduleDate == null))
		{
			if (logger.isInfoEnabled())
				logger.info("Reschedule date is being set to current day");
			// The current moment is written back to the field, so later calls reuse this same date
			// instead of taking a new one.
			_rescheduleDate = new Date();
		}
		Date resurfaceDateTime = DateUtil.setTimeOnTimestamp(_rescheduleDate, _rescheduleTime, DateUtil.GMT_TIMEZONE);
		_alertAction.setResurfaceDateTime( resurfaceDateTime );

		if ((_systemBlockTime != null) && (_systemBlockDate == null))
		{
			if (logger.isInfoEnabled())
				logger.info("System block date is being set to current day");
			_systemBlockDate = new Date();
		}
		Date systemBlockUntil = DateUtil.setTimeOnTimestamp(_systemBlockDate, _systemBlockTime, DateUtil.GMT_TIMEZONE);
		_alertAction.setSystemBlockUntil( systemBlockUntil );

		if ((_transactionBlockTime != null) && (_transactionBlockDate == null))
		{
			if (logger.isInfoEnabled())
				logger.info("Transaction block date is being set to current day");
			_transactionBlockDate = new Date();
		}
		Date transactionBlockUntil = DateUtil.setTimeOnTimestamp(_transactionBlockDate, _transactionBlockTime, DateUtil.GMT_TIMEZONE);
		_alertAction.setTransactionBlockUntil( transactionBlockUntil );

		return _alertAction;
	}

	/**
	 * Block codes go straight onto the Action, while their until-dates are only applied in
	 * getAlertAction.
	 */
	public void setSystemBlock(String blockCode)
	{
		_alertAction.setSystemBlock(blockCode);
	}
	
	public String getSystemBlock()
	{
		return _alertAction.getSystemBlock();
	}

	public void setTransactionBlock(String blockCode)
	{
		_alertAction.setTransactionBlock(blockCode);
	}
	
	public String getTransactionBlock()
	{
		return _alertAction.getTransactionBlock();
	}
	
	public long getAlertID()
	{
		return _alertAction.getAlertID();
	}
	
	public Integer getAlertVersion()
	{
		return _alertAction.getAlertVersion();
	}

	public String getCallResult() 
	{
		return _alertAction.getCallResult();
	}
	
	public String getMemoText() 
	{
		return _alertAction.getMemoText();
	}
	
	public String getMemoPreview() 
	{
		return _alertAction.getMemoPreview();
	}
	
	public Long getRerouteToQueue() 
	{
		return _alertAction.getRerouteToQueue();
	}
	
	public boolean isInvalidContactDetails() 
	{
		return _alertAction.isInvalidContactDetails();
	}
	
	public boolean isMsgHomePhoneFlag() 
	{
		return _alertAction.isMsgHomePhoneFlag();
	}
	
	public boolean isMsgMobilePhoneFlag() 
	{
		return _alertAction.isMsgMobilePhoneFlag();
	}
	
	public boolean isMsgWorkPhoneFlag() 
	{
		return _alertAction.isMsgWorkPhoneFlag();
	}
	
	public void setAlertID(long alertID) {
		_alertAction.setAlertID(alertID);
	}
	
	public void setAlertVersion(Integer ver) {
		_alertAction.setAlertVersion(ver);
	}

	public void setCallResult(String callResult) {
		// Surrounding whitespace is trimmed, so " A1 " is stored as "A1"; null is passed on as
		// null.
		_alertAction.setCallResult(callResult==null?null:callResult.trim());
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

	public void setRescheduleDate(Date rescheduleDate) {
		_rescheduleDate = rescheduleDate;
	}

	public void setRescheduleTime(Date rescheduleTime) {
		_rescheduleTime = rescheduleTime;
	}

	public void setSystemBlockDate(Date systemBlockDate) {
		_systemBlockDate = systemBlockDate;
	}

	public void setSystemBlockTime(Date systemBlockTime) {
		_systemBlockTime = systemBlockTime;
	}

	public void setTransactionBlockDate(Date transactionBlockDate) {
		_transactionBlockDate = transactionBlockDate;
	}

	public void setTransactionBlockTime(Date transactionBlockTime) {
		_transactionBlockTime = transactionBlockTime;
	}

	public void setUsername(String username) {
		_alertAction.setUsername(username);
	}
	
	public String getUsername() {
		return _alertAction.getUsername();
	}

	public Long getUserID() {
		return _userID;
	}
	
	public void setUserID(Long userID) {
		_userID = userID;
	}
	
	/**
	 * Sets the Action's send-email flag to true and records the template key in one call; the flag
	 * is set even when the key is null.
	 */
	public void setSendEmail(String templateHostKey) {
		_alertAction.setSendEmailFlag(true);
		_alertAction.setEmailTemplateHostKey(templateHostKey);
	}
	
	public void setSendLetter( String templateHostKey ) {
		_alertAction.setSendLetterFlag(true);
		_alertAction.setLetterTemplateHostKey(templateHostKey);
	}
	
	public void setSendSMS( String templateHostKey ) {
		_alertAction.setSendSmsFlag(true);
		_alertAction.setSmsTemplateHostKey(templateHostKey);
	}


	/**
	 * The reason code is stored as the Action's fraud type.
	 */
	public void setReasonCode(String reasonCode) {
		_alertAction.setFraudType(reasonCode);
	}
	
	// Converts the IVRItemIdentity objects into a map of type to
	// comma-separated ids.
	public void setRiskyTransactions(List<IVRItemIdentity> transactions) {

		// A null or empty list returns early and leaves any earlier map in place, so the getter
		// stays null if no non-empty list was ever given.
		if( transactions == null || transactions.isEmpty() ) {
			return;
		}
		
		_riskyTransactions = convertListToMap(transactions);
	}
	
	public Map<String, String> getRiskyTransactionsMap()
	{
		return _riskyTransactions;
	}
	
	/**
	 * Groups ids by type in list order, skipping items whose isIdTypeFilled is false. Example:
	 * (CARD, 1), (ACCT, 7), (CARD, 3) gives CARD -> "1,3" and ACCT -> "7". A repeated id is
	 * appended again, not merged. If no item is filled, the result is an empty map, not null.
	 */
	private Map<String, String> convertListToMap(List<IVRItemIdentity> transactions) {
		
		Map<String, String> transMap = new HashMap<String, String>();
				
		Iterator it = transactions.iterator();
		IVRItemIdentity tran;
		
		while( it.hasNext() ) {
			tran = (IVRItemIdentity)it.next();

			if (tran.isIdTypeFilled())
			{
				String key = tran.getType();
				String tranId = tran.getId();
				String tranIds = (String) transMap.get(key);
				if (tranIds == null)
					transMap.put(key, tranId);
				else 
					transMap.put(key, tranIds + "," + tranId);
			}	
		}		
		
		return transMap;
	}
	
	/**
	 * Same early return and conversion as setRiskyTransactions, kept in a separate map.
	 */
	public void setNonRiskyTransactions(List<IVRItemIdentity> transactions) {

		if( transactions == null || transactions.isEmpty() ) {
			return;
		}
		
		_nonRiskyTransactions = convertListToMap(transactions);
		
	}
	
	public Map<String, String> getNonRiskyTransactionsMap()
	{
		return _nonRiskyTransactions;
	}
	
	public IVRItemIdentity getEntityIdentity() {
		return _entityIdentity;
	}

	public void setEntityIdentity(
		IVRItemIdentity id)
	{
		_entityIdentity = id;
	}
	
	public boolean isSystemNotification() {
		return _systemNotification;
	}

	public void setSystemNotification( boolean systemNotification ) {
		_systemNotification = systemNotification;
	}

	/**
	 * Returns the entity identity when one is set; otherwise the primitive alert id is boxed to a
	 * Long, so callers get an Object of either type.
	 */
	public Object getRequestIdentity()
	{
		Object requestIdentity;
		if( _entityIdentity != null ) {
			requestIdentity = _entityIdentity;
		}
		else {
			requestIdentity = getAlertID();
		}
		
		return requestIdentity;
	}

	public List getAddAnalystListEntries()
	{
		return _addAnalystListEntries;
	}

	public void setAddAnalystListEntries(List _addanalistentries)
	{
		_addAnalystListEntries  = _addanalistentries;
	}

	public List getClearAnalystListEntries()
	{
		return _clearAnalystListEntries;
	}

	public void setClearAnalystListEntries(List _clearanalistentries){_clearAnalystListEntries  = _clearanalistentries;
	}

	
	
}
