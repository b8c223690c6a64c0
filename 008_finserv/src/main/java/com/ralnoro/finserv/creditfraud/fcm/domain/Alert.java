package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityRequestParameters;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.MaskingUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.MultiOrgItem;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a domain object that represents an alert.
 *
 */
public class Alert extends MultiOrgItem implements Serializable
{
	/** Default serial version ID */
	private static final long serialVersionUID = -7460023965003224378L;

	/** Log object for this class */
	private static final Log log = LogFactory.getLog(Alert.class); 	

	/** Debug logging flag for this class */
	private static final boolean DEBUG = log.isDebugEnabled();

	/** Used to indicate invalid ID */
	public static final int INVALID = -16616;

	/**
	 * used to identify in the database
	 */ 
	private long _id = -1L;

	/**
	 * Optimistic locking version property for alert
	 */
	private int _version;

	/**
	 * Optimistic locking version as of initial read from database
	 */
	private transient int _initVersion;

	/**
	 * the alert system that created this alert
	 */
	private transient String _alertOrigin;

	/**
	 * the id of the rule that generated the alert
	 */
	private transient Integer _ruleID;


	/**
	 * version of the rule that generated the alert
	 */
	private transient Integer _ruleVersion;

	/**
	 * name of the rule that generated the alert
	 */
	private transient String _ruleName;


	/**
	 * reason code of the alert
	 */
	private transient String _alertReason;

	/**
	 * number of times the alert has been serviced
	 */
	private transient int _alertServiceCount;

	/**
	 * status of the alert
	 */
	private transient String _alertStatus;

	/**
	 * Alert Type (account, application, transaction)
	 */
	private transient EntityType _alertType;

	/** used to define the checkout timestamp */
	private transient Date _checkoutTimestamp;

	/** Represents the user that checked out this alert */
	private transient String  _checkoutUser;

	/** username of the user who created the entity */
	private transient String  _createUser;

	/**
	 * the time the alert object was first created
	 */
	private transient Date _creationTime;

	/**
	 * id for the entity the alert triggered
	 */
	private transient String _contactID;

	/**
	 * type of entity the alert triggered (account, customer)
	 */
	private transient EntityType _contactType;

	/**
	 * id for the entity the alert triggered
	 */
	private transient String _parentEntityID;

	/**
	 * type of entity the alert triggered (account, customer)
	 */
	private transient EntityType _parentEntityType;

	/**
	 * id for the entity the alert triggered
	 */
	private transient String _entityID;

	/** Represents the final disposition timestamp */
	private transient Date  _finalDispositionTimestamp;

	/**
	 * fraud scores assigned for this alert
	 */
	private transient int _fraudScore1;
	/**
	 * The four fraud score slots, and the matching hwm and init sets below, are primitive ints.
	 * They default to 0, so a score of 0 cannot be told apart from one that was never set.
	 */
	private transient int _fraudScore2;
	private transient int _fraudScore3;
	private transient int _fraudScore4;

	/** Represents the fraud type code */
	private transient String _fraudTypeCode;

	/** GMT offset time */
	private transient int _gmtOffset;

	private transient int _hwmFraudScore1;
	private transient int _hwmFraudScore2;
	private transient int _hwmFraudScore3;
	private transient int _hwmFraudScore4;

	private transient int _initFraudScore1;
	private transient int _initFraudScore2;
	private transient int _initFraudScore3;
	private transient int _initFraudScore4;

	/** last service (work) date */
	private transient Date _lastService;

	/** Last transaction time for the associated entity */
	private transient Date  _lastTransactionTimestamp;

	/** Last updated time */
	private transient Date  _lastUpdateTimestamp;

	/** Last updated user for this object */
	private transient String  _lastUpdateUser;

	/** Next servicing window timestamp for this alert */
	private transient Date  _nextServiceTimestamp;

	/** Current queue for this alert */
	private transient Queue _queue;

	/**
	 * the strategy that defined the behavior for this alert
	 */
	private transient long _strategyId;

	/**
	 * Strategy description
	 */
	private transient String _strategyDescription;

	/** Represents the strategy group code */
	private transient String  _strategyGroupCode;

	/**
	 * Boxed, so it can be null. Unlike the grid template id below, it has no initial value.
	 */
	private transient Long _strategyDefaultCallScript;

	/**
	 * Only newly constructed alerts start at -1L. The field is transient, and Alert's own field
	 * initializers do not run on deserialization, so a deserialized alert holds null here.
	 */
	private transient Long _strategyGridTemplateId = -1L;

	/** Represents the timestamp the alert was last serviced by a background process */
	private transient Date  _systemServiceTimestamp;

	/**
	 * Transaction amount
	 */
	private transient double _transactionAmt;

	/**
	 * Represents the result of the last call.
	 */
	private transient Integer _lastCallResultId;	

	/// Contains the opertation id of the operator who has suspended the alert. 
	private transient String _suspendUser; 

	/// If the alert is suspended, this value will contain the number of times the alert was checked out since the suspension.  
	private transient Integer _suspendUserCheckouts;

	/**
	 * These four hold no initial value and stay null until set.
	 */
	private transient String _warningMessage;
	private transient Long _alertTransID;
	private transient String _alertTransAccountType;
	private transient String _alertTransActivityType;

	/**
	 * Loaded lazily by getEntity and linked back to this alert through setEntity. Being transient,
	 * it is null after deserialization, so the next getEntity call loads it again.
	 */
	private transient Entity _entity;

	private transient List<DataTransferMap<String, Object>> _alertActivity;

	/**
	 * List of the allowed predefined memo that can be selected from. Filtered by strategy group code
	 */
	private transient List<Message> _predefinedMemos;

	/**
	 * List of the allowed call scripts that can be selected from. Filtered by strategy group code
	 */
	private transient List<Message> _callScripts;


	/**
	 * List of the allowed email templates that can be selected from. Filtered by strategy
	 * group code.
	 */
	private transient List<Message> _emailTemplates;

	/**
	 * List of the allowed sms templates that can be selected from. Filtered by strategy
	 * group code.
	 */
	private transient List<Message> _smsTemplates;

	/**
	 * List of the allowed letter templates that can be selected from. Filtered by strategy
	 * group code.
	 */
	private transient List<Message> _letterTemplates;

	/**
	 * Unlike most fields this one is not transient, so it survives serialization together with
	 * _reloadEntity, _id and _version. When false, getEntity never calls the entity service.
	 */
	private boolean _loadDemographics = true;

	/** Flag designates whether or not the entity should be reloaded. */
	private boolean _reloadEntity = false;

	/**
	 * Default constructor
	 */
	public Alert()
	{
		// Nothing to do
	}

	/**
	 * Gets alert service.
	 * @return Alert service.
	 */
	private AlertService alertService()
	{
		// Looked up from the registry on every call rather than stored, so this Serializable
		// object never holds a service reference.
		return (AlertService) AppRegistryFactory.getAppRegistry().getBean("alertService");
	}

	/**
	 * Gets entity service.
	 * @return Entity service.
	 */
	private EntityService entityService()
	{
		// Same per-call registry lookup as alertService.
		return (EntityService) AppRegistryFactory.getAppRegistry().getBean("entityService");
	}

	/**
	 * Gets the alert ID.
	 * @return Alert ID.
	 */
	public long getId()
	{
		return _id;
	}

	/**
	 * Sets the alert ID.
	 * @param alertId Alert ID to be used for this alert.
	 */
	public void setId(long alertId)
	{
		// Starts at -1. doAction rejects any action whose alert id differs from this value.
		_id = alertId;
	}

	/**
	 * Gets the optimistic locking version property for the alert
	 * @return version.
	 */
	public int getVersion() 
	{
		return _version;
	}

	/**
	 * Sets the optimistic locking version property for the alert
	 * @param ver  version to set.
	 */
	public void setVersion(int ver)
	{
		_version = ver;
	}

	/**
	 * Gets a list of map objects that represent the alert activity.  Used for displaying all of the 
	 * activity for this alert.
	 * @return List of activity
	 */
	public List<DataTransferMap<String, Object>> getAlertActivity()
	{
		return _alertActivity;
	}

	/**
	 * Sets the specified list of data transfer maps as the alert activity for this alert.
	 * @param activity
	 */
	public void setAlertActivity(List<DataTransferMap<String, Object>> activity)
	{
		_alertActivity = activity;
	}

	/**
	 * Gets a description of the strategy used for this alert
	 * @return String description
	 */
	public String getStrategyDescription()
	{
		return _strategyDescription;
	}

	/**
	 * Sets the description of the strategy this alert belongs to
	 * @param strategyDescription
	 */
	public void setStrategyDescription(String strategyDescription)
	{
		_strategyDescription = strategyDescription;

	}

	/**
	 * Gets the source that created this alert
	 * @return the alert origin
	 */
	public String getAlertOrigin()
	{
		return _alertOrigin;
	}

	/**
	 * Sets the source that created this alert
	 * @param alertOrigin indicates the source that created this alert
	 */
	public void setAlertOrigin(String alertOrigin)
	{
		this._alertOrigin = alertOrigin;
	}

	/**
	 * Gets the status of this alert.  
	 * @return String alert status
	 */
	public String getAlertStatus()
	{
		return this._alertStatus;
	}

	/**
	 * Sets the status of this alert.
	 * @param alertStatus
	 */
	public void setAlertStatus(String alertStatus)
	{
		this._alertStatus = alertStatus;
	}

	/** 
	 * Gets the reason this alert exists (reason code)
	 * @return String reason code
	 */
	public String getAlertReason() 
	{
		return this._alertReason;
	}

	/**
	 * Sets the reason code this alert exists
	 * @param alertReason
	 */
	public void setAlertReason(String alertReason)
	{
		this._alertReason = alertReason;
	}

	/**
	 * Gets the fraud score 1
	 * @return int fraud score
	 */
	public int getFraudScore1()
	{
		return this._fraudScore1;
	}

	/**
	 * Sets the fraud score 1
	 * @param fraudScore the score to be set
	 */
	public void setFraudScore1(int fraudScore)
	{
		this._fraudScore1 = fraudScore;	
	}

	/**
	 * Gets the fraud score 2
	 * @return int fraud score
	 */
	public int getFraudScore2()
	{
		return this._fraudScore2;
	}

	/**
	 * Sets the fraud score 2
	 * @param fraudScore the score to be set
	 */
	public void setFraudScore2(int fraudScore)
	{
		this._fraudScore2 = fraudScore;	
	}

	/**
	 * Gets the fraud score 3
	 * @return int fraud score
	 */
	public int getFraudScore3()
	{
		return this._fraudScore3;
	}

	/**
	 * Sets the fraud score 3
	 * @param fraudScore the score to be set
	 */
	public void setFraudScore3(int fraudScore)
	{
		this._fraudScore3 = fraudScore;	
	}

	/**
	 * Gets the fraud score 4
	 * @return int fraud score
	 */
	public int getFraudScore4()
	{
		return this._fraudScore4;
	}

	/**
	 * Sets the fraud score 4
	 * @param fraudScore the score to be set
	 */
	public void setFraudScore4(int fraudScore)
	{
		this._fraudScore4 = fraudScore;	
	}

	/** 
	 * Gets the last date/time this alert was serviced
	 * @return last service date/time
	 */
	public Date getLastService()
	{
		return _lastService;
	}

	/**
	 * Sets the last date/time the alert was serviced by an operator
	 * @param lastService the date/time to set
	 */
	public void setLastService(Date lastService) 
	{
		this._lastService = lastService;
	}

	/**
	 * Gets the timestamp this alert was last checked out
	 * @return Date
	 */
	public Date getCheckoutTimestamp()
	{
		return this._checkoutTimestamp;
	}

	/**
	 * Sets the checkout timestamp this alert was last checked out
	 * @param lastCheckoutTime
	 */
	public void setCheckoutTimestamp(Date lastCheckoutTime)
	{
		this._checkoutTimestamp = lastCheckoutTime;

	}

	/**
	 * Get the checkout user.
	 * @return The checkout user for this alert.
	 */
	public String getCheckoutUser()
	{
		return _checkoutUser;
	}

	/**
	 * Set the checkout user.
	 * @param checkoutUser The checkout user to set for this alert.
	 */
	public void setCheckoutUser(String checkoutUser)
	{
		_checkoutUser = checkoutUser;
	}

	/**
	 * Gets the username that created the entity
	 * @return Username
	 */
	public String getCreateUser()
	{
		return _createUser;
	}

	/**
	 * Sets the username that creates the entity
	 * @param createUser
	 */
	public void setCreateUser(String createUser)
	{
		_createUser = createUser;
	}

	/**
	 * Gets the final disposition timestamp
	 * @return timestamp
	 */
	public Date getFinalDispositionTimestamp()
	{
		return _finalDispositionTimestamp;
	}

	/**
	 * Sets the final dispositon timestamp
	 * @param finalDispositionTimestamp
	 */
	public void setFinalDispositionTimestamp(Date finalDispositionTimestamp)
	{
		_finalDispositionTimestamp = finalDispositionTimestamp;
	}

	/**
	 * gets the fraud type code of this alert
	 * @return fraud type
	 */
	public String getFraudTypeCode()
	{
		return this._fraudTypeCode;
	}

	/**
	 * Sets the fraud type for this alert
	 * @param fraudTypeCode
	 */
	public void setFraudTypeCode(String fraudTypeCode)
	{
		this._fraudTypeCode = fraudTypeCode;
	}

	/**
	 * Gets the highest water-marked score value of this alert
	 * @return highest water-marked score value
	 */
	public int getHwmFraudScore1()
	{
		return this._hwmFraudScore1;
	}

	/**
	 * Sets the highest water-marked score value of this alert.
	 * @param hwmFraudScore
	 */
	public void setHwmFraudScore1(int hwmFraudScore)
	{
		this._hwmFraudScore1 = hwmFraudScore;
	}

	/**
	 * Gets the highest water-marked score value of this alert
	 * @return highest water-marked score value
	 */
	public int getHwmFraudScore2()
	{
		return this._hwmFraudScore2;
	}

	/**
	 * Sets the highest water-marked score value of this alert.
	 * @param hwmFraudScore
	 */
	public void setHwmFraudScore2(int hwmFraudScore)
	{
		this._hwmFraudScore2 = hwmFraudScore;
	}

	/**
	 * Gets the highest water-marked score value of this alert
	 * @return highest water-marked score value
	 */
	public int getHwmFraudScore3()
	{
		return this._hwmFraudScore3;
	}

	/**
	 * Sets the highest water-marked score value of this alert.
	 * @param hwmFraudScore
	 */
	public void setHwmFraudScore3(int hwmFraudScore)
	{
		this._hwmFraudScore3 = hwmFraudScore;
	}

	/**
	 * Gets the highest water-marked score value of this alert
	 * @return highest water-marked score value
	 */
	public int getHwmFraudScore4()
	{
		return this._hwmFraudScore4;
	}

	/**
	 * Sets the highest water-marked score value of this alert.
	 * @param hwmFraudScore
	 */
	public void setHwmFraudScore4(int hwmFraudScore)
	{
		this._hwmFraudScore4 = hwmFraudScore;
	}

	/**
	 * Gets the initial fraud score of the alert
	 * @return Alert's initial fraud score
	 */
	public int getInitFraudScore1()
	{
		return _initFraudScore1;
	}

	/**
	 * Sets the initial fraud score of the alert
	 * @param initFraudScore The initial fraud score of the alert
	 */
	public void setInitFraudScore1(int initFraudScore)
	{
		_initFraudScore1 = initFraudScore;
	}

	/**
	 * Gets the initial fraud score of the alert
	 * @return Alert's initial fraud score
	 */
	public int getInitFraudScore2()
	{
		return _initFraudScore2;
	}

	/**
	 * Sets the initial fraud score of the alert
	 * @param initFraudScore The initial fraud score of the alert
	 */
	public void setInitFraudScore2(int initFraudScore)
	{
		_initFraudScore2 = initFraudScore;
	}

	/**
	 * Gets the initial fraud score of the alert
	 * @return Alert's initial fraud score
	 */
	public int getInitFraudScore3()
	{
		return _initFraudScore3;
	}

	/**
	 * Sets the initial fraud score of the alert
	 * @param initFraudScore The initial fraud score of the alert
	 */
	public void setInitFraudScore3(int initFraudScore)
	{
		_initFraudScore3 = initFraudScore;
	}

	/**
	 * Gets the initial fraud score of the alert
	 * @return Alert's initial fraud score
	 */
	public int getInitFraudScore4()
	{
		return _initFraudScore4;
	}

	/**
	 * Sets the initial fraud score of the alert
	 * @param initFraudScore The initial fraud score of the alert
	 */
	public void setInitFraudScore4(int initFraudScore)
	{
		_initFraudScore4 = initFraudScore;
	}

	/**
	 * Gets the time of the last transaction for the associated entity. 
	 * @return Last transaction time.
	 */
	public Date getLastTransactionTimestamp()
	{
		return _lastTransactionTimestamp;
	}

	/**
	 * Sets the time of the last transaction for the associated entity.
	 * @param lastTransactionTimestamp Last transaction time to set.
	 */
	public void setLastTransactionTimestamp(Date lastTransactionTimestamp)
	{
		_lastTransactionTimestamp = lastTransactionTimestamp;
	}

	/**
	 * Gets the time of the last update for this alert.
	 * @return Last update time.
	 */
	public Date getLastUpdateTimestamp()
	{
		return _lastUpdateTimestamp;
	}

	/**
	 * Sets the time of the last update for this alert.
	 * @param lastUpdateTimestamp  The last update time to be set for this alert.
	 */
	public void setLastUpdateTimestamp(Date lastUpdateTimestamp)
	{
		_lastUpdateTimestamp = lastUpdateTimestamp;
	}

	/**
	 * Gets the user who last updated this alert.
	 * @return Last update user.
	 */
	public String getLastUpdateUser()
	{
		return _lastUpdateUser;
	}

	/**
	 * Sets the user that last updated this alert.
	 * @param lastUpdateUser  The user to be set on this alert.
	 */
	public void setLastUpdateUser(String lastUpdateUser)
	{
		_lastUpdateUser = lastUpdateUser;
	}

	/**
	 * Gets the date/time of the next servicing of this alert
	 * @return date/time
	 */
	public Date getNextServiceTimestamp()
	{
		return _nextServiceTimestamp;
	}

	/**
	 * Sets the date/time of the next servicing of this alert
	 * @param nextService date/time
	 */
	public void setNextServiceTimestamp(Date nextService)
	{
		_nextServiceTimestamp = nextService;
	}

	/**
	 * Gets the system service date/time
	 * @return last system service
	 */
	public Date getSystemServiceTimestamp()
	{
		return _systemServiceTimestamp;
	}

	/**
	 * Sets the timestamp this alert was serviced last by a background process
	 * @param systemServiceTimestamp
	 */
	public void setSystemServiceTimestamp(Date systemServiceTimestamp)
	{
		this._systemServiceTimestamp = systemServiceTimestamp;
	}

	/**
	 * Get the current alert transaction amount
	 * @return alert transaction amount
	 */
	public double getTransactionAmt()
	{
		return _transactionAmt;
	}

	/**
	 * Set the current alert transaction amount
	 * @param transactionAmt transaction amount
	 */
	public void setTransactionAmt(double transactionAmt)
	{
		_transactionAmt = transactionAmt;
	}

	/**
	 * Method to get the last call optimization result id that corresponds to one of the
	 * optimization result identifiers as defined in ResultSetting class
	 * @return last call result
	 */
	public Integer getLastCallResultId()
	{
		return _lastCallResultId;
	}

	/**
	 * Method to get the last call optimization result that corresponds to one of the
	 * optimization result identifiers as defined in <code>ResultSetting</code>.  Could return null
	 * @return last call result
	 */
	public String getLastCallResult()
	{
		String lastCallResult = null;
		// A null id returns null without a lookup. An id that the lookup rejects with
		// IllegalArgumentException also returns null, so callers must handle null in both cases.
		if (_lastCallResultId != null)
		{
			try
			{
				lastCallResult = ResultSetting.getSystemCallResult(_lastCallResultId).getCallResult();
			}
			catch (IllegalArgumentException ieg)
			{
				// unknown result id
				lastCallResult = null;
			}
		}
		return lastCallResult;
	}

	/**
	 * Set the last call optimization result
	 * @param lastCallResultId last call result
	 */
	public void setLastCallResultId(Integer lastCallResultId)
	{
		_lastCallResultId = lastCallResultId;
	}

	/**
	 * Get the strategy id for the strategy that this alert belongs to
	 * @return strategy id
	 */
	public long getStrategyId()
	{
		return _strategyId;
	}

	/**
	 * Set the strategy id for the strategy that this alert belongs to 
	 */
	public void setStrategyId(long strategyId)
	{
		_strategyId = strategyId;
	}

	/**
	 * Gets the time the the alert object was first created.
	 * @return the time the this object was created
	 */
	public Date getCreationTime()
	{
		return _creationTime;
	}

	/**
	 * Sets the creation time for this alert.
	 * @param time  The creation time to be set for this alert.
	 */
	public void setCreationTime(Date time)
	{
		_creationTime = time;
	}

	/**
	 * Gets the GMT offset
	 * @return GMT offset
	 */
	public int getGmtOffset()
	{
		return this._gmtOffset;
	}

	/**
	 * Sets the GMT offset
	 * @param gmtOffset GMT offset
	 */
	public void setGmtOffset(int gmtOffset)
	{
		this._gmtOffset = gmtOffset;
	}

	/**
	 * Gets the alert type 
	 * @return Alert type 
	 */
	public EntityType getAlertType()
	{
		return _alertType;
	}

	/**
	 * Sets the alert type
	 * @param alertType The alert type
	 */
	public void setAlertType(EntityType alertType)
	{
		_alertType = alertType;
	}

	/**
	 * Gets the entity ID 
	 * @return Entity ID 
	 */
	public String getEntityID()
	{
		return _entityID;
	}

	/**
	 * Sets the entity ID
	 * @param entityID The entity ID
	 */
	public void setEntityID(String entityID)
	{
		_entityID = entityID;
	}

	/**
	 * Gets a list of the allowed predefined memos that can be selected from. Filtered by strategy group code
	 * @return List of strategy's memos
	 */
	public List<Message> getPredefinedMemos()
	{
		return _predefinedMemos;
	}

	/**
	 * Sets a list of the allowed predefined memos that can be selected from. Filtered by strategy group code
	 * @param predefinedMemos  Predefined memos to set
	 */
	public void setPredefinedMemos(List<Message> predefinedMemos)
	{
		_predefinedMemos = predefinedMemos;

	}

	/**
	 * Gets a list of the allowed call scripts that can be selected from. Filtered by strategy
	 * group code
	 * @return List of strategy's
	 */
	public List<Message> getCallScripts()
	{
		return _callScripts;

	}

	/**
	 * Sets a list of the allowed call scripts that can be selected from. Filtered by strategy
	 * group code
	 * @param scripts  List of Script objects to be associated with this alert
	 */
	public void setCallScripts(List<Message> scripts)
	{
		_callScripts = scripts;

	}

	/**
	 * Gets a List of Message objects
	 * @return list of email templates
	 */
	public List<Message> getEmailTemplates()
	{
		return _emailTemplates;
	}

	/**
	 * Sets the List of the allowed email templates that can be selected from. Filtered by strategy 
	 * group code
	 * @param templates The email templates to associate with this alert
	 */
	public void setEmailTemplates(List<Message> templates)
	{
		_emailTemplates = templates;
	}

	/**
	 * Gets a list of Message objects
	 * @return the sms templates
	 */
	public List<Message> getSmsTemplates()
	{
		return _smsTemplates;
	}

	/**
	 * Sets the list of the allowed sms templates that can be selected. Filtered by strategy 
	 * group code
	 * @param templates  the sms templates for the selected strategy.
	 */
	public void setSmsTemplates(List<Message> templates)
	{
		_smsTemplates = templates;
	}

	/**
	 * Gets a list of the allowed letter templates that can be selected. Filtered by strategy 
	 * group code.
	 * @return List of the allowed letter templates
	 */
	public List<Message> getLetterTemplates()
	{
		return _letterTemplates;
	}

	/**
	 * Sets a list of the allowed letter templates that can be selected. Filtered by strategy 
	 * group code.
	 * @param templates  Letter templates
	 */
	public void setLetterTemplates(List<Message> templates)
	{
		_letterTemplates = templates;
	}

	/**
	 * Gets the number of times the alert has been serviced
	 * @return Number of times serviced
	 */
	public int getAlertServiceCount()
	{
		return _alertServiceCount;
	}

	/**
	 * Sets the alert service count of this alert
	 * @param alertServiceCount  Alert service count to be set for this alert
	 */
	public void setAlertServiceCount(int alertServiceCount)
	{
		_alertServiceCount = alertServiceCount;
	}

	/**
	 * gets the strategy group code that alert is generated from
	 * @return strategyGroupCode
	 */
	public String getStrategyGroupCode()
	{
		return _strategyGroupCode;
	}

	/**
	 * Sets the strategy group code that this alert was generated from
	 * @param strategyGroupCode The strategy group code to set
	 */
	public void setStrategyGroupCode(String strategyGroupCode)
	{
		_strategyGroupCode = strategyGroupCode;
	}

	/**
	 * Gets the queue of this alert
	 * @return The queue this Alert is assigned to.
	 */
	public Queue getQueue()
	{
		return _queue;
	}

	/**
	 * Sets the queue of this alert
	 * @param queue Queue to be assigned. null in case of queue removal.
	 */
	public void setQueue(Queue queue)
	{
		// A null queue is passed through unchanged to any later action by doAction.
		_queue = queue;
	}

	/**
	 * Gets the flag indicating whether or not demographics should be auto-loaded.
	 * @return true if demographics should be auto-loaded
	 */
	public boolean isAutoLoadDemographics()
	{
		return _loadDemographics;
	}

	/**
	 * Sets the flag indicating whether or not demographics should be auto-loaded.
	 * @param flag
	 */
	public void setAutoLoadDemographics(boolean flag)
	{
		_loadDemographics = flag;
	}

	/**
	 * Gets a new EntityRequestParameters object from this alert.
	 * @return EntityRequestParameters
	 */
	private EntityRequestParameters getEntityRequestParameters()
	{
		// Built fresh on each call from the current fields, so identifier changes made before a
		// reload are picked up. The org node name is set separately because the constructor does
		// not take it.
		EntityRequestParameters p = new EntityRequestParameters(_alertType, _entityID, getParentEntityID(), getParentEntityType(), getContactID(), getContactType());
		p.setOrgNodeName(getOrgNodeName());
		return p;
	}

	/**
	 * Reloads the entity from the entity service.
	 * @throws ServiceException 
	 */
	private void reloadEntity()
	throws ServiceException
	{
		Entity reloadedEntity = null;

		// With demographics loading turned off, the entity service is never called and
		// reloadedEntity stays null. A first load then gets the empty entity, and an existing
		// entity is only invalidated.
		if (_loadDemographics)
		{
			// The service may return null, and every branch below allows for that.
			reloadedEntity = entityService().getEntity(getEntityRequestParameters());

			//load org node info
			if (reloadedEntity != null && reloadedEntity.getOrgNodeId() == null)
			{
				// Multi-org data is copied between the reloaded entity and this alert only when
				// the reloaded entity carries no org node id.
				EntityLoaderUtil.copyMultiOrgItem(reloadedEntity, this);
			}

			// log info about retrieving real time demographics
			if (log.isInfoEnabled() && (reloadedEntity == null || !reloadedEntity.isRealTime()))
			{
				// The entity ID is masked before it is logged. The message is written both when
				// the service returned nothing and when the returned entity is not real-time.
				String msg = String.format("Unable to retrieve RTD information for alert [id=%s, value=%s]",  _id, MaskingUtil.getMaskedString(_entityID, "ID")); 
				log.info(msg);
			}
		}

		// If there was no current entity added to the alert, then set the reloaded entity (regardless of whether it has demographics)
		if (_entity == null)
		{
			// On a first load, the reloaded entity is taken even without real-time data. Otherwise
			// EntityLoaderUtil.getEmptyEntity builds one from this alert's own identifiers.
			setEntity(reloadedEntity != null ? reloadedEntity : EntityLoaderUtil.getEmptyEntity(getAlertType(), 
					getEntityID(), getParentEntityID(), getParentEntityType(), getContactID(), getContactType(), this));
		}

		// Replace the current entity if the reloaded one has RTD or the current one has none; otherwise keep the existing entity
		else if (reloadedEntity != null && (reloadedEntity.isRealTime() || !_entity.isRealTime()))
		{
			// DEBUG is read once when the class loads, so changing the log level later does not
			// turn these messages on or off.
			if (DEBUG)
			{
				log.debug("Replacing existing entity with reloaded entity for alert ( " + _id + " )");
			}

			// Clears the old entity's back-reference before the new one is attached, so the
			// discarded entity no longer points at this alert. setEntity does not clear it itself.
			_entity.setCurrentAlert(null); // Detach the old entity from this alert
			setEntity(reloadedEntity);
		}
		else
		{
			if (DEBUG)
			{
				log.debug("Existing entity not reloaded for alert ( " + _id + " )");
			}

			// The existing entity is kept when the reload returned nothing, or returned a
			// non-real-time entity while the current one is real-time. Its internal objects are
			// invalidated instead of replacing it.
			_entity.invalidateInternalObjects();
		}

		// Reset the reloading flag
		_reloadEntity = false;
	}

	/**
	 * Gets the associated entity for the alert
	 * @return Entity associated to the alert
	 */
	public Entity getEntity() throws ServiceException
	{
		// Reloads when no entity is cached or setReloadEntity has been called. If reloadEntity
		// throws, the flag stays set and _entity is unchanged, so the next call tries again.
		if (_entity == null || _reloadEntity)
		{
			reloadEntity();
		}

		return _entity;
	}

	/**
	 * Sets the associated entity for the alert
	 * @param entity
	 */
	public void setEntity(Entity entity)
	{
		// Makes the entity point back at this alert. Passing null clears the field but leaves any
		// previous entity's back-reference in place; reloadEntity detaches the old entity itself
		// before calling this.
		_entity = entity;

		if (entity != null)
		{
			_entity.setCurrentAlert(this);
		}
	}

	/**
	 * Gets the id of the contact for this alert if one exists; indicates the id of the entity the alert is about or what triggered the 
	 * alert.  For transaction alerts this will be the account number or card number.
	 * @return The contact ID.  May be null.
	 */
	public String getContactID()
	{
		return _contactID;
	}

	/**
	 * Sets the id of the entity the alert triggered (account - card number, card - pan id, etc)
	 * @param contactID The contact ID
	 */
	public void setContactID(String contactID)
	{
		_contactID = contactID;
	}

	/**
	 * Gets the type of the contact for this alert if one exists
	 * @return The contact type of this alert.
	 */
	public EntityType getContactType()
	{
		return _contactType;
	}

	/**
	 * Sets the type of the entity id that this alert contains for example.  If this alert was generated because
	 * of a credit card, set it to CARD.  If it was generated because of an application, set it to APPLICATION.
	 * @param contactType An EntityType value
	 */
	public void setContactType(EntityType contactType)
	{
		_contactType = contactType;
	}

	/**
	 * Gets the id of the primary parent of the contact for this alert if one 
	 * exists; this id may match the one returned by getContactID().  For example,
	 * for an alert of type CARD/VISA_DC, the contact ID is the pan id, the contact type is 
	 * VISA_DC and the parent ID and parent entity type are the id of the account that 
	 * owns the card.
	 * @return The parent entity ID.  May be null.
	 */	
	public String getParentEntityID()
	{
		return _parentEntityID;
	}

	/**
	 * Sets the id of the primary parent of the contact for this alert if one exists, this id may 
	 * match the one returned by getContactID().  For example, for an alert of type CARD/VISA_DC, 
	 * the contact ID is the pan id, the contact type is VISA_DC and the parent ID and parent 
	 * entity type are the id of the account that owns the card.
	 * @param parentEntityID The parent entity ID of this alert.
	 */
	public void setParentEntityID(String parentEntityID)
	{
		this._parentEntityID = parentEntityID;
	}

	/**
	 * Gets the type of the parent entity for this alert if one exists
	 * @return The parent entity type of this alert.
	 */
	public EntityType getParentEntityType()
	{
		return _parentEntityType;
	}

	/**
	 * Sets the type of the parent entity that this alert contains.
	 * @param parentEntityType An EntityType value
	 */
	public void setParentEntityType(EntityType parentEntityType)
	{
		this._parentEntityType = parentEntityType;
	}

	/**
	 * Checks whether a system block code exists
	 * @return true if present
	 */
	public boolean isRemoveSystemBlock()
	{
		// Reads _entity directly rather than through getEntity. It returns false until an entity
		// has been loaded and never triggers a service call.
		return _entity != null && _entity.getSystemBlock1().hasCode();
	}

	/**
	 * Checks whether a transaction block exists
	 * @return true if present
	 */
	public boolean isRemoveTransactionBlock()
	{
		// Like isRemoveSystemBlock, this never loads the entity and returns false while none is
		// cached.
		return _entity != null && _entity.getTransactionBlock().hasCode();
	}

	/**
	 * Performs a user action on this alert and saves it through the alert service, together
	 * with any resolved transactions.
	 * @param userAction the user action to perform
	 * @param confirmedFraudTxnMap Maps the tranasction tokenIds to confirmed values for all confirmed transactions
	 * @param nonFraudTxnMap Maps the transaction tokenIds to not fraud values for all not fraud transactions
	 */
	public void doAction(Action userAction, Map<String, String> confirmedFraudTxnMap, 
			Map<String, String> nonFraudTxnMap) 
	throws ServiceException, OptimisticLockException 
	{
		// The action must carry this alert's id.
		if (this.getId() != userAction.getAlertID())
		{
			// Thrown before any alert data is copied onto the action, so a rejected action is left
			// unchanged and nothing is saved.
			throw new ServiceException(new ResourceEntry("fcm.serviceException.alert.doAction.wrongInfo.txt"));
		}

		//set operational data specific to alert to action before passing to service
		userAction.setAlertInitVersion(this.getInitVersion());
		// Org node key, id and name come from the MultiOrgItem state this alert inherits.
		userAction.setOrgNodeKey(this.getOrgNodeKey());
		userAction.setOrgNodeId(this.getOrgNodeId());
		userAction.setOrgNodeName(this.getOrgNodeName());
		userAction.setAlertQueue(this.getQueue());
		userAction.setStrategyId(this.getStrategyId());
		userAction.setStrategyGroupCode(this.getStrategyGroupCode());
		// getEntity may load or reload the entity here. This call can therefore reach the entity
		// service and throw ServiceException before anything is saved.
		userAction.setEntity(this.getEntity());
		userAction.setContactID(getContactID());
		userAction.setContactType(getContactType());
		userAction.setParentEntityID(getParentEntityID());
		userAction.setParentEntityType(getParentEntityType());
		userAction.setEntityID(getEntityID());
		userAction.setAlertType(getAlertType());
		
		// Determine if any transactions are being resolved (have a resolution)
		if ( (confirmedFraudTxnMap != null && !confirmedFraudTxnMap.isEmpty())
				|| (nonFraudTxnMap != null && !nonFraudTxnMap.isEmpty()) )
		{
			// Chosen when either map has at least one entry. Null and empty maps are treated the
			// same and fall through to saveAction.
			alertService().saveActionAndTransactions(userAction, confirmedFraudTxnMap, nonFraudTxnMap); 
		}
		else
		{
			alertService().saveAction(userAction);
		}
	}

	/**
	 * Gets the strategy grid template ID.
	 * @return Strategy grid template ID.
	 */
	public Long getStrategyGridTemplateId()
	{
		return _strategyGridTemplateId;
	}

	/**
	 * Sets the strategy grid template ID.
	 * @param strategyGridTemplateId The strategy grid template ID.
	 */
	public void setStrategyGridTemplateId(Long strategyGridTemplateId)
	{
		_strategyGridTemplateId = strategyGridTemplateId;
	}

	/** 
	 * Set the flag to indicate that the entity should be reloaded. 
	 */
	public void setReloadEntity()
	{
		// Only sets the flag; the reload happens on the next getEntity call.
		_reloadEntity = true;
	}

	/**
	 * Provides a default debug toString output of all fields.
	 * @return String listing all fields and their values
	 */
	@Override
	public String toString()
	{
		// getDeclaredFields is called on the runtime class, so only that class's own fields are
		// listed and MultiOrgItem's are not. Static fields such as the logger and serialVersionUID
		// are included. The 3000 is only an initial capacity, and the buffer grows as needed.
		StringBuffer sb = new StringBuffer(3000);
		Field fields[] = this.getClass().getDeclaredFields();
		sb.append("\nAlert -------------------------------------------------\r\n"); 
		int nFieldNotAccessible=0;
		for (int i =0; i < fields.length ;i++)
		{
			try {
				sb.append(fields[i].getName()).append("=\t").append(fields[i].get(this)).append("\r\n");
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException drops that field from the output and is only printed
				// to standard error. It does not count toward the inaccessible total.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				sb.append("<field not accessible>\r\n");
				nFieldNotAccessible++;
			}
		}
		// Field.get on a private field succeeds here only when Alert itself declares the field,
		// because the access check treats Alert as the caller. For a subclass instance, the fields
		// it declares private each fail with IllegalAccessException, and the whole output, header
		// included, is replaced by the proxy message. A runtime class that declares no fields also
		// ends up here, since a count of 0 equals a length of 0.
		if (nFieldNotAccessible == fields.length)
		{
			//means it doesn't have access to any of the fields
			sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
		}

		return sb.toString();

	}

	/** 
	 * Gets the operator's user name that suspended this alert.
	 * @return The user name that suspended this alert.
	 */
	public String getSuspendUser() 
	{
		return _suspendUser;
	}

	/**
	 * Set the operator's user name name who suspended this alert.
	 * @param suspendUser  The operator's user name to set.
	 */
	public void setSuspendUser(String suspendUser)
	{
		_suspendUser = suspendUser;
	}

	/**
	 * Gets the number of times the alert was checked out since the suspension.
	 * @return Number of times the alert was checked out since the suspension.
	 */
	public Integer getSuspendUserCheckouts()
	{
		return _suspendUserCheckouts;
	}

	/**
	 * Sets the number of times this alert was checked out since the suspension.
	 * @param suspendUserCheckouts  Number of times this alert was checked out since the suspension.
	 */
	public void setSuspendUserCheckouts(Integer suspendUserCheckouts)
	{
		_suspendUserCheckouts = suspendUserCheckouts;
	}

	/**
	 * Gets the strategy's default call script id.
	 * @return Default call script ID.
	 */
	public Long getStrategyDefaultCallScript()
	{
		return _strategyDefaultCallScript;
	}

	/**
	 * Sets the default call script ID.
	 * @param defaultCallScript Default call script ID.
	 */
	public void setStrategyDefaultCallScript(Long defaultCallScript)
	{
		_strategyDefaultCallScript = defaultCallScript;
	}

	/**
	 * Gets the rule ID that generated the alert.
	 * @return Rule ID or null
	 */
	public Integer getRuleID() 
	{
		return _ruleID;
	}

	/**
	 * Sets the rule ID that generated this alert.
	 * @param ruleID The rule ID that generated this alert.
	 */
	public void setRuleID(Integer ruleID)
	{
		this._ruleID = ruleID;
	}

	/**
	 * Gets the rule version that generated the alert.
	 * @return Rule version or null
	 */
	public Integer getRuleVersion()
	{
		return _ruleVersion;
	}

	/**
	 * Sets the rule version that generated this alert.
	 * @param ruleVersion The rule version that generated this alert.
	 */
	public void setRuleVersion(Integer ruleVersion)
	{
		this._ruleVersion = ruleVersion;
	}

	/**
	 * Gets the rule name that generated this alert.
	 * @return Rule name.
	 */
	public String getRuleName()
	{
		return _ruleName;
	}

	/**
	 * Sets the rule name that generated this alert.
	 * @param ruleName  Rule name.
	 */
	public void setRuleName(String ruleName)
	{
		this._ruleName = ruleName;
	}

	/**
	 * Gets the warning message about the alert.
	 * @return Alert warning message.
	 */
	public String getWarningMessage()
	{
		return _warningMessage;
	}

	/**
	 * Sets the warning message about the alert.
	 * @param warningMessage Alert warning message.
	 */
	public void setWarningMessage(String warningMessage)
	{
		_warningMessage = warningMessage;
	}

	/**
	 * Gets the alert trans ID.
	 * @return alert trans ID or null
	 */
	public Long getAlertTransID() 
	{
		return _alertTransID;
	}

	/**
	 * Sets the alert trans ID
	 * @param alertTransID
	 */
	public void setAlertTransID(Long alertTransID)
	{
		this._alertTransID = alertTransID;
	}

	/**
	 * Gets the account type of the alert transaction.
	 * @return alert trans account type
	 */
	public String getAlertTransAccountType()
	{
		return _alertTransAccountType;
	}

	/**
	 * Sets the account type of the alert transaction.
	 * @param alertTransAccountType  account type.
	 */
	public void setAlertTransAccountType(String alertTransAccountType)
	{
		this._alertTransAccountType = alertTransAccountType;
	}

	/**
	 * Gets the activity type of the alert transaction.
	 * @return alert trans activity type
	 */
	public String getAlertTransActivityType()
	{
		return _alertTransActivityType;
	}

	/**
	 * Sets the activity type of the alert transaction.
	 * @param alertTransActivityType  alert trans activity type.
	 */
	public void setAlertTransActivityType(String alertTransActivityType)
	{
		this._alertTransActivityType = alertTransActivityType;
	}

	/**
	 * Gets the optimistic locking version as of read when loaded from the database
	 * @return version (int)
	 */
	public int getInitVersion()
	{
		// Transient, so a deserialized alert reports 0 here. doAction passes this value to the
		// action as its alert init version.
		return _initVersion;
	}

	/**
	 * Sets the optimistic locking version as of read when loaded from the database
	 * @param initVersion
	 */
	public void setInitVersion(int initVersion)
	{
		this._initVersion = initVersion;
	}
}
