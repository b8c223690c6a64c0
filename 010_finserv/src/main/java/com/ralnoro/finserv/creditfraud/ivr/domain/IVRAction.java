/*
 * Carries the outcome of an IVR call on one alert by wrapping an Action. Most setters and getters
 * read or write that Action directly, while reschedule, system block and transaction block dates
 * and times are held here separately. getAlertAction combines each date with its time in GMT and
 * writes the results into the Action, so it must be called after those setters. The user ID is
 * kept only in this object.
 */
package com.ralnoro.finserv.creditfraud.ivr.domain;

import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for carrying IVR action information.
 *
 */
public class IVRAction
{
	private static final Log logger = LogFactory.getLog(IVRAction.class);
	
	private boolean	_alertAvailable;
	/**
	 * Created once per instance; getAlertAction returns this same object, so the caller and this
	 * wrapper share it.
	 */
	private Action _alertAction = new Action();
	private Date	_rescheduleDate = null;
	private Date	_rescheduleTime = null;
	private Date	_systemBlockDate = null;
	private Date	_systemBlockTime = null;
	private Date	_transactionBlockDate = null;
	private Date	_transactionBlockTime = null;
	/**
	 * Not copied into the Action; only getUserID exposes it.
	 */
	private Long _userID;
	
	/*
	 * Access Methods.
	 */

	public boolean isAlertAvailable()
	{
		return this._alertAvailable;
	}

	public void setAlertAvailable(boolean alertAvailable)
	{
		this._alertAvailable = alertAvailable;
	}

	public Action getAlertAction()
	{
		// When a time is set without a date, the current day is used.
		if (_rescheduleTime != null && _rescheduleDate == null)
		{
			if (logger.isInfoEnabled())
			{
				logger.info("Reschedule date is being set to current day");
			}
			
			// The default is stored back in the field, so later calls keep the same day even after
			// midnight.
			_rescheduleDate = new Date();
		}
		
		// The combined value replaces whatever resurface time the Action held.
		final Date resurfaceDateTime = DateUtil.setTimeOnTimestamp(_rescheduleDate, _rescheduleTime, DateUtil.GMT_TIMEZONE);
		_alertAction.setResurfaceDateTime(resurfaceDateTime);
		
		if (_systemBlockTime != null && _systemBlockDate == null)
		{
			if (logger.isInfoEnabled())
			{
				logger.info("System block date is being set to current day");
			}
			
			_systemBlockDate = new Date();
		}
		
		final Date systemBlockUntil = DateUtil.setTimeOnTimestamp(_systemBlockDate, _systemBlockTime, DateUtil.GMT_TIMEZONE);
		_alertAction.setSystemBlockUntil(systemBlockUntil);
		
		if (_transactionBlockTime != null && _transactionBlockDate == null)
		{
			if (logger.isInfoEnabled())
			{
				logger.info("Transaction block date is being set to current day");
			}
			
			_transactionBlockDate = new Date();
		}
		
		final Date transactionBlockUntil = DateUtil.setTimeOnTimestamp(_transactionBlockDate, _transactionBlockTime, DateUtil.GMT_TIMEZONE);
		_alertAction.setTransactionBlockUntil(transactionBlockUntil);
		
		return _alertAction;
	}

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
	
	public void setAlertID(long alertID)
	{
		_alertAction.setAlertID(alertID);
	}
	
	public void setAlertVersion(Integer ver)
	{
		_alertAction.setAlertVersion(ver);
	}
	
	public void setCallResult(String callResult)
	{
		_alertAction.setCallResult(callResult);
	}
	
	public void setInvalidContactDetails(boolean invalidContactDetails)
	{
		_alertAction.setInvalidContactDetails(invalidContactDetails);
	}
	
	public void setMemoText(String memoText)
	{
		/*
		 * Memo text is limited to 1000 characters.
		 */
		if(memoText != null)
		{
			if(memoText.length() > 1000)
			{
				if (logger.isWarnEnabled())
				{
					logger.warn("Memo text cannot exceed 1000 characters.  Text will be truncated.");
				}
				
				memoText = memoText.substring(0, 1000);
			}
		}
		
		_alertAction.setMemoText(memoText);
	}
	
	public void setMsgHomePhoneFlag(boolean msgHomePhoneFlag)
	{
		_alertAction.setMsgHomePhoneFlag(msgHomePhoneFlag);
	}
	
	public void setMsgMobilePhoneFlag(boolean msgMobilePhoneFlag)
	{
		_alertAction.setMsgMobilePhoneFlag(msgMobilePhoneFlag);
	}
	
	public void setMsgWorkPhoneFlag(boolean msgWorkPhoneFlag)
	{
		_alertAction.setMsgWorkPhoneFlag(msgWorkPhoneFlag);
	}
	
	public void setRerouteToQueue(Long rerouteToQueue)
	{
		_alertAction.setRerouteToQueue(rerouteToQueue);
	}
	
	/**
	 * These six setters only store the value. Combining each date with its time waits for
	 * getAlertAction, so the order in which date and time are set does not matter.
	 */
	public void setRescheduleDate(Date rescheduleDate)
	{
			_rescheduleDate = rescheduleDate;
	}
	
	public void setRescheduleTime(Date rescheduleTime)
	{
		_rescheduleTime = rescheduleTime;
	}

	public void setSystemBlockDate(Date systemBlockDate)
	{
		_systemBlockDate = systemBlockDate;
	}
	
	public void setSystemBlockTime(Date systemBlockTime)
	{
		_systemBlockTime = systemBlockTime;		
	}
	
	public void setTransactionBlockDate(Date transactionBlockDate)
	{
		_transactionBlockDate = transactionBlockDate;
	}
	
	public void setTransactionBlockTime(Date transactionBlockTime)
	{	
		_transactionBlockTime = transactionBlockTime;
	}
	
	public void setUsername(String username)
	{
		_alertAction.setUsername(username);
	}
	
	public String getUsername()
	{
		return _alertAction.getUsername();
	}
	
	public Long getUserID()
	{
		return _userID;
	}

	public void setUserID(Long userID)
	{
		_userID = userID;
	}
	
	/**
	 * Flags the action to send an email notice
	 * 
	 * @param templateHostKey
	 *            template host key
	 */
	public void setSendEmail(String templateHostKey)
	{
		// The flag is only ever set to true here. A second call keeps the flag set and replaces
		// the template key.
		this._alertAction.setSendEmailFlag(true);
		this._alertAction.setEmailTemplateHostKey(templateHostKey);
	}

	/**
	 * Flags the action to send a letter
	 * 
	 * @param templateHostKey
	 *            template host key
	 */
	public void setSendLetter(String templateHostKey)
	{
		this._alertAction.setSendLetterFlag(true);
		this._alertAction.setLetterTemplateHostKey(templateHostKey);
	}

	/**
	 * Flags the action to send a SMS notice
	 * 
	 * @param templateHostKey
	 *            template host key
	 */
	public void setSendSMS(String templateHostKey)
	{
		this._alertAction.setSendSmsFlag(true);
		this._alertAction.setSmsTemplateHostKey(templateHostKey);
	}
}
