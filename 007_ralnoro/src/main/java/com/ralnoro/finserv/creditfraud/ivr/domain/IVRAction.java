package com.ralnoro.finserv.creditfraud.ivr.domain;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Top level entity for receiving action feedback from IVR system.
 * Entity is formatted in XML as following:
 * <pre>
 * <Alert>
 *    <alertID>10100017676150</alertID>
 *    <username>SYSADMIN</username>
 *    <callResult>FOL</callResult>
 *    <systemBlock>RE</systemBlock>
 *    <rerouteToQueue>22</rerouteToQueue>
 * </Alert>
 * </pre>
 * 
 */
public class IVRAction {
	private static final Log logger = LogFactory.getLog(IVRAction.class);

	// Attribute to determine if this was alert or case
	private boolean _alertAvailable;

	/**
	 * Most fields live on this single Action. The three date/time pairs are held apart and merged
	 * into it only when getAlertAction is called.
	 */
	private Action _alertAction = new Action();
	private Date _rescheduleDate = null;
	private Date _rescheduleTime = null;
	private Date _systemBlockDate = null;
	private Date _systemBlockTime = null;
	private Date _transactionBlockDate = null;
	private Date _transactionBlockTime = null;
	/**
	 * The user id is kept on this object only and is never copied to the Action.
	 */
	private Long _userID;

	private IVRItemIdentity _entityIdentity = null;

	// Attribute set for system notification
	private boolean _systemNotification = false;

	private Map<String, String> _riskyTransactions;
	private Map<String, String> _nonRiskyTransactions;

	/**
	 * Returns whether an alert or case exists.
	 * 
	 * @return True if an alert or case exists.
	 */
	public boolean isAlertAvailable() {
		return _alertAvailable;
	}

	/**
	 * Sets whether an alert or case exists.
	 * 
	 * @param alertAvailable
	 *            Set to true if an alert or case exists.
	 */
	public void setAlertAvailable(boolean alertAvailable) {
		this._alertAvailable = alertAvailable;
	}

	/**
	 * Retrieves an Action entity that represents the IVR callback information.
	 * 
	 * @return The Action retrieved.
	 */
	public Action getAlertAction() {

		// if reschedule time entered without today's date then set for
		// todays date
		if (_rescheduleTime != null && _rescheduleDate == null) {
			// A time with no date is taken as today. The date field itself is overwritten, so
			// later calls keep that same day instead of the new current day.
			if (logger.isInfoEnabled()) {
				logger.info("Reschedule date is being set to current day");
			}
			_rescheduleDate = new java.util.Date();
		}
		// concat reschedday with reschedtime to make ts
		Date resurfaceDateTime = DateUtil.setTimeOnTimestamp(
				_rescheduleDate, _rescheduleTime, DateUtil.GMT_TIMEZONE);
		_alertAction.setResurfaceDateTime(resurfaceDateTime);

		// concat systemblockdate with systemblock to make date
		if (_systemBlockTime != null && _systemBlockDate == null) {
			if (logger.isInfoEnabled()) {
				logger.info("System block date is being set to current day");
			}
			_systemBlockDate = new java.util.Date();
		}
		// the 1st param is a timestamp not just a date
		Date systemBlockUntil = DateUtil.setTimeOnTimestamp(_systemBlockDate,
				_systemBlockTime, DateUtil.GMT_TIMEZONE);
		_alertAction.setSystemBlockUntil(systemBlockUntil);

		// concat transactionblockdate with transactionblock to make date
		if (_transactionBlockTime != null && _transactionBlockDate == null) {
			if (logger.isInfoEnabled()) {
				logger.info("Transaction block date is being set to current day");
			}
			_transactionBlockDate = new java.util.Date();
		}
		// the 1st param is a timestamp not just a date
		Date transactionBlockUntil = DateUtil.setTimeOnTimestamp(
				_transactionBlockDate, _transactionBlockTime,
				DateUtil.GMT_TIMEZONE);
		_alertAction.setTransactionBlockUntil(transactionBlockUntil);

		// This is the internal Action instance, not a copy. Changes the caller makes to it affect
		// this object.
		return _alertAction;
	}

	/**
	 * The code that defines the system block.
	 * 
	 * @param blockCode
	 *            the block code.
	 */
	public void setSystemBlock(String blockCode) {
		_alertAction.setSystemBlock(blockCode);
	}

	/**
	 * Returns the system block code.
	 * 
	 * @return the system block code.
	 */
	public String getSystemBlock() {
		return _alertAction.getSystemBlock();
	}

	/**
	 * The code that defines a block on transactions.
	 * 
	 * @param blockCode
	 *            the block code.
	 */
	public void setTransactionBlock(String blockCode) {
		_alertAction.setTransactionBlock(blockCode);
	}

	/**
	 * Returns the transaction block code.
	 * 
	 * @return the transaction block code.
	 */
	public String getTransactionBlock() {
		return _alertAction.getTransactionBlock();
	}

	/**
	 * Returns the identifier of the Action.
	 * 
	 * @return Action ID
	 */
	public long getAlertID() {
		return _alertAction.getAlertID();
	}
	/**
	 * Returns the version identifier of the Action.
	 * 
	 * @return Action Version
	 */
	public Integer getAlertVersion() {
		return _alertAction.getAlertVersion();
	}

	/**
	 * Returns the result from IVR callback
	 * 
	 * @return call result
	 */
	public String getCallResult() {
		return _alertAction.getCallResult();
	}

	/**
	 * Retrieves a memo that describes more in-depth information related to
	 * actions taken on a case.
	 * 
	 * @return The memo retrieved.
	 */
	public String getMemoText() {
		return _alertAction.getMemoText();
	}

	/**
	 * Returns the identifier of the Queue to place the case in.
	 * 
	 * @return Queue ID
	 */
	public Long getRerouteToQueue() {
		return _alertAction.getRerouteToQueue();
	}

	/**
	 * Returns true if card had invalid contact details (eg bad tel number)
	 * 
	 * @return invalid tel number
	 */
	public boolean isInvalidContactDetails() {
		return _alertAction.isInvalidContactDetails();
	}

	/**
	 * Returns true if a msg (confirm or decline) has been sent to home phone.
	 * 
	 * @return msg status
	 */
	public boolean isMsgHomePhoneFlag() {
		return _alertAction.isMsgHomePhoneFlag();
	}

	/**
	 * Returns true if a msg (confirm or decline) has been sent to mobile phone.
	 * 
	 * @return msg status
	 */
	public boolean isMsgMobilePhoneFlag() {
		return _alertAction.isMsgMobilePhoneFlag();
	}

	/**
	 * Returns true if a msg (confirm or decline) has been sent to work phone.
	 * 
	 * @return msg status
	 */
	public boolean isMsgWorkPhoneFlag() {
		return _alertAction.isMsgWorkPhoneFlag();
	}

	/**
	 * Sets the identifier of the Action.
	 * 
	 * @param alertID
	 *            Alert ID
	 */
	public void setAlertID(long alertID) {
		_alertAction.setAlertID(alertID);
	}
	/**
	 * Sets the version identifier of the Action.
	 * 
	 * @param ver
	 *            Alert version
	 */
	public void setAlertVersion(Integer ver) {
		_alertAction.setAlertVersion(ver);
	}

	/**
	 * The code to convey status of callback from IVR.
	 * 
	 * @param callResult
	 *            the result code.
	 */
	public void setCallResult(String callResult) {
		// Surrounding blanks are removed, so " FOL " is stored as "FOL". A null call result stays
		// null.
		_alertAction.setCallResult(callResult==null?null:callResult.trim());
	}

	/**
	 * Sets true if card had invalid contact details (eg bad tel number)
	 * 
	 * @param invalidContactDetails
	 *            true if invalid tel number
	 */
	public void setInvalidContactDetails(boolean invalidContactDetails) {
		_alertAction.setInvalidContactDetails(invalidContactDetails);
	}

	/**
	 * Assigns a memo that can describe more in-depth information related to
	 * actions taken on a case.
	 * 
	 * @param memoText
	 *            The memo to assign to the case.
	 */
	public void setMemoText(String memoText) {
		// Anything past 1000 characters is dropped with a warning. A 1500-character memo keeps its
		// first 1000, and exactly 1000 passes unchanged.
		if (memoText != null
				&& memoText.length() > 1000) {
			if (logger.isWarnEnabled()) {
				logger.warn("Memo text cannot exceed 1000 characters.  Text will be truncated.");
			}
			memoText = memoText
					.substring(0, 1000);
		}
		_alertAction.setMemoText(memoText);
	}

	/**
	 * Sets true if a msg (confirm or decline) has been sent to home phone.
	 * 
	 * @param msgHomePhoneFlag
	 *            msg status
	 */
	public void setMsgHomePhoneFlag(boolean msgHomePhoneFlag) {
		_alertAction.setMsgHomePhoneFlag(msgHomePhoneFlag);
	}

	/**
	 * Sets true if a msg (confirm or decline) has been sent to mobile phone.
	 * 
	 * @param msgMobilePhoneFlag
	 *            msg status
	 */
	public void setMsgMobilePhoneFlag(boolean msgMobilePhoneFlag) {
		_alertAction.setMsgMobilePhoneFlag(msgMobilePhoneFlag);
	}

	/**
	 * Sets true if a msg (confirm or decline) has been sent to work phone.
	 * 
	 * @param msgWorkPhoneFlag
	 *            msg status
	 */
	public void setMsgWorkPhoneFlag(boolean msgWorkPhoneFlag) {
		_alertAction.setMsgWorkPhoneFlag(msgWorkPhoneFlag);
	}

	/**
	 * Specifies the identifier of the Queue to place the case in.
	 * 
	 * @param rerouteToQueue
	 *            the Queue ID.
	 */
	public void setRerouteToQueue(Long rerouteToQueue) {
		_alertAction.setRerouteToQueue(rerouteToQueue);
	}

	/**
	 * Used to reset the resurface date on the Action.
	 * 
	 * @param rescheduleDate
	 *            The new resurface date.
	 */
	public void setRescheduleDate(Date rescheduleDate) {
		this._rescheduleDate = rescheduleDate;
	}

	/**
	 * Used to reset the resurface time on the Action.
	 * 
	 * @param rescheduleTime
	 *            The new resurface time.
	 */
	public void setRescheduleTime(Date rescheduleTime) {
		this._rescheduleTime = rescheduleTime;
	}

	/**
	 * Sets the date that the system block is in effect.
	 * 
	 * @param systemBlockDate
	 *            The date the system block is in effect.
	 */
	public void setSystemBlockDate(Date systemBlockDate) {
		this._systemBlockDate = systemBlockDate;
	}

	/**
	 * Sets the time that the system block is in effect.
	 * 
	 * @param systemBlockTime
	 *            The time the system block is in effect.
	 */
	public void setSystemBlockTime(Date systemBlockTime) {
		this._systemBlockTime = systemBlockTime;
	}

	/**
	 * Sets the date that the transaction block is in effect.
	 * 
	 * @param transactionBlockDate
	 *            The date the transaction block is in effect.
	 */
	public void setTransactionBlockDate(Date transactionBlockDate) {
		this._transactionBlockDate = transactionBlockDate;
	}

	/**
	 * Sets the time that the transaction block is in effect.
	 * 
	 * @param transactionBlockTime
	 *            The time the transaction block is in effect.
	 */
	public void setTransactionBlockTime(Date transactionBlockTime) {
		this._transactionBlockTime = transactionBlockTime;
	}

	/**
	 * Sets the username of the analyst who took action on the case.
	 * 
	 * @param username
	 *            the username.
	 */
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
	 * Any call turns the email flag on, even with a null key. Nothing in this class turns it off.
	 * The letter and SMS setters follow the same rule.
	 */
	public void setSendEmail(String templateHostKey) {
		_alertAction.setSendEmailFlag(true);
		_alertAction.setEmailTemplateHostKey(templateHostKey);
	}
	
	public void setSendLetter(String templateHostKey) {
		_alertAction.setSendLetterFlag(true);
		_alertAction.setLetterTemplateHostKey(templateHostKey);
	}
	
	public void setSendSMS(String templateHostKey) {
		_alertAction.setSendSmsFlag(true);
		_alertAction.setSmsTemplateHostKey(templateHostKey);
	}
	
	/**
	 * The reason code is stored as the Action's fraud type.
	 */
	public void setReasonCode(String reasonCode) {
		_alertAction.setFraudType(reasonCode);
	}

	public void setRiskyTransactions(List<IVRItemIdentity> transactions) {
		// A null or empty list leaves the previous map in place. When nothing was ever set, the
		// getter returns null rather than an empty map.
		if (transactions == null || transactions.isEmpty())
		{
			return;
		}
		_riskyTransactions = convertListToMap(transactions);
	}

	public Map<String, String> getRiskyTransactionsMap() {
		return _riskyTransactions;
	}

	/**
	 * Groups ids by type and joins them with commas in list order. For example, [T1/TRAN, T2/TRAN,
	 * A1/ACCT] gives {TRAN="T1,T2", ACCT="A1"}. Items lacking an id or a type are skipped,
	 * duplicate ids are repeated, and if every item is skipped the result is an empty map.
	 */
	private Map<String, String> convertListToMap(List<IVRItemIdentity> transactions) {
		Map<String, String> transMap = new HashMap<String, String>();
		for (IVRItemIdentity tran : transactions) {
			if (tran.isIdTypeFilled()) {
				String key = tran.getType();
				String tranId = tran.getId();
				String tranIds = transMap.get(key);
				if (tranIds != null) {
					transMap.put(key, tranIds+","+tranId);
				} else {
					transMap.put(key, tranId);
				}
			}
		}
		return transMap;
	}

	public void setNonRiskyTransactions(List<IVRItemIdentity> transactions) {
		if (transactions == null || transactions.isEmpty())
		{
			return;
		}
		_nonRiskyTransactions = convertListToMap(transactions);
	}

	public Map<String, String> getNonRiskyTransactionsMap() {
		return _nonRiskyTransactions;
	}

	public IVRItemIdentity getEntityIdentity() {
		return _entityIdentity;
	}
	
	public void setEntityIdentity(IVRItemIdentity entity) {
		_entityIdentity = entity;
	}
	
	public boolean isSystemNotification() {
		return _systemNotification;
	}
	
	public void setSystemNotification(boolean systemNotification) {
		_systemNotification = systemNotification;
	}

	/**
	 * Returns the identifier object pertaining to the request.
	 * 
	 * If an {@code EntityIdentity} is set it will be returned, otherwise the 
	 * long {@code alertID} is returned.
	 * 
	 * @return either an object containing the {@code EntityIdentity} or the {@code alertID}
	 */
	public Object getRequestIdentity()
	{
		// An entity identity, when set, takes precedence. Otherwise the primitive alert id is
		// returned boxed as a Long.
		if(_entityIdentity != null)
		{
			return _entityIdentity;
		}
		return this.getAlertID();
	}
}
