package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.security.MultiOrgItem;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityRequestParameters;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Primary domain object representing an Alert
 */

public class Alert extends MultiOrgItem implements Serializable {

	/**
	 * Default serialization writes only the non-transient fields: _id, _version, _loadDemographics
	 * and _reloadEntity, plus whatever MultiOrgItem contributes. Every transient field comes back
	 * as null, zero or false after deserialization.
	 */
	private static final long serialVersionUID = -7460023965003224378L;
	
	private static final Log log = LogFactory.getLog(Alert.class);
	/**
	 * The level is read once, when the class loads, so turning on debug logging later does not
	 * enable the messages below.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	
	public static final int INVALID = -16616;
	
	/**
	 * -1 marks an alert with no id yet. doAction rejects any action whose alert id differs from
	 * this value.
	 */
	private long _id = -1;
	
	/**
	 * _version is serialized but _initVersion is transient, so a deserialized alert has an init
	 * version of 0 until it is set again.
	 */
	private int _version;
	private transient int _initVersion;
	private transient String _alertOrigin;
	private transient Integer _ruleID;
	private transient Integer _ruleVersion;
	private transient String _ruleName;
	private transient String _alertReason;
	private transient int _alertServiceCount;
	private transient String _alertStatus;
	private transient EntityType _alertType;
	private transient Date _checkoutTimestamp;
	private transient String _checkoutUser;
	private transient String _createUser;
	private transient Date _creationTime;

	private transient String _contactID;
	private transient EntityType _contactType;
	private transient String _parentEntityID;
	private transient EntityType _parentEntityType;
	private transient String _entityID;

	private transient Date _finalDispositionTimestamp;
	private transient int _fraudScore;
	private transient String _fraudTypeCode;
	
	private transient int _gmtOffset;
	
	private transient int _hwmFraudScore;
	private transient String _hwmFraudScoreReasonCode1;
	private transient String _hwmFraudScoreReasonCode2;
	private transient String _hwmFraudScoreReasonCode3;

	private transient int _initFraudScore;
	private transient String _initFraudScoreReasonCode1;
	private transient String _initFraudScoreReasonCode2;
	private transient String _initFraudScoreReasonCode3;
	private transient Date _lastService;
	private transient Date _lastTransactionTimestamp;
	private transient Date _lastUpdateTimestamp;
	private transient String _lastUpdateUser;
	private transient Date _nextServiceTimestamp;
	private transient Queue _queue;
	
	private transient String _scoreReason1;
	private transient String _scoreReason2;
	private transient String _scoreReason3;

	private transient long _strategyId;
	private transient String _strategyDescription;
	private transient String _strategyGroupCode;
	private transient Long _strategyDefaultCallScript;

	/**
	 * Field initializers do not run on deserialization, so a deserialized alert holds null here,
	 * not -1.
	 */
	private transient Long _strategyGridTemplateId = -1L;
	
	private transient Date _systemServiceTimestamp;
	private transient double _transactionAmt;
	private transient Integer _lastCallResultId;
	private transient String _suspendUser;
	private transient Integer _suspendUserCheckouts;

	private transient String _warningMessage;
	private transient Long _alertTransID;
	private transient String _alertTransAccountType;
	private transient String _alertTransActivityType;

	private transient Entity _entity;

	private transient List<DataTransferMap<String, Object>> _alertActivity;
	private transient List<Message> _callScripts;
	private transient List<Message> _emailTemplates;
	private transient List<Message> _letterTemplates;
	private transient List<Message> _predefinedMemos;
	private transient List<Message> _smsTemplates;

	private boolean _loadDemographics = true;
	private boolean _reloadEntity = false;

	/**
	 * Looks up the Alert Service bean using the Application Registry
	 * 
	 * @return the Alert Service bean
	 */
	private AlertService alertService() {
		// The bean is fetched on every call rather than kept in a field, so the alert holds no
		// service reference when it is serialized.
		return (AlertService) AppRegistryFactory.getAppRegistry().getBean(
				"alertService");
	}
	
	/**
	 * Looks up the Entity Service bean using the Application Registry
	 * 
	 * @return the Entity Service bean
	 */
	private EntityService entityService() {
		return (EntityService) AppRegistryFactory.getAppRegistry().getBean(
				"entityService");
	}
	
	/**
	 * @return the alert id
	 */
	public long getId() {
		return _id;
	}


	/**
	 * @param alertId the alertId to set
	 */
	public void setId(long alertId) {
		this._id = alertId;
	}

	
	/**
	 * 
	 * @return the version
	 */
	public int getVersion() {
		return _version;
	}

	/**
	 * Populate the version
	 * 
	 * @param ver
	 *            Version to set
	 */
	public void setVersion(int ver) {
		_version = ver;
	}

	/**
	 * @return the activity for the alert
	 */
	public List<DataTransferMap<String, Object>> getAlertActivity() {
		return _alertActivity;
	}


	/**
	 * @param activity the activity to set
	 */
	public void setAlertActivity(List<DataTransferMap<String, Object>> activity) {
		this._alertActivity = activity;
	}
	
	/**
	 * @return The Strategy Description
	 */
	public String getStrategyDescription() {
		return _strategyDescription;
	}
	
	/**
	 * @param _strategyDescription the description to set
	 */
	public void setStrategyDescription(String strategyDescription) {
		this._strategyDescription = strategyDescription;
	}

	/**
	 * @return the origin of the alert
	 */
	public String getAlertOrigin() {
		return _alertOrigin;
	}
	
	/**
	 * @param origin the origin to set
	 */
	public void setAlertOrigin(String origin) {
		this._alertOrigin = origin;
	}


	/**
	 * @return the status of the alert
	 */
	public String getAlertStatus() {
		return _alertStatus;
	}

	/**
	 * @param _alertStatus
	 *            the _alertStatus to set
	 */
	public void setAlertStatus(String alertStatus) {
		this._alertStatus = alertStatus;
	}

	/**
	 * @return the alertReason
	 */
	public String getAlertReason() {
		return _alertReason;
	}

	/**
	 * @param alertReason
	 *            the alertReason to set
	 */
	public void setAlertReason(String alertReason) {
		this._alertReason = alertReason;
	}
	
	/**
	 * @return the current fraud score
	 */
	public int getFraudScore() {
		return _fraudScore;
	}

	/**
	 * @param fraudScore
	 *            the fraudScore to set
	 */
	public void setFraudScore(int fraudScore) {
		this._fraudScore = fraudScore;
	}

	/**
	 * @return the last time the alert was serviced
	 */
	public Date getLastService() {
		return _lastService;
	}

	/**
	 * @param _lastService
	 *            the _lastService to set
	 */
	public void setLastService(Date lastService) {
		this._lastService = lastService;
	}
	
	/**
	 * @return the ScoreReason1
	 */
	public String getScoreReason1() {
		return _scoreReason1;
	}

	/**
	 * @param _scoreReason1
	 *            the _scoreReason1 to set
	 */
	public void setScoreReason1(String scoreReason1) {
		this._scoreReason1 = scoreReason1;
	}
	
	/**
	 * @return the ScoreReason2
	 */
	public String getScoreReason2() {
		return _scoreReason2;
	}

	/**
	 * @param _scoreReason2
	 *            the _scoreReason2 to set
	 */
	public void setScoreReason2(String scoreReason2) {
		this._scoreReason2 = scoreReason2;
	}
	
	/**
	 * @return the ScoreReason3
	 */
	public String getScoreReason3() {
		return _scoreReason3;
	}

	/**
	 * @param _scoreReason3
	 *            the _scoreReason3 to set
	 */
	public void setScoreReason3(String scoreReason3) {
		this._scoreReason3 = scoreReason3;
	}
	
	
	/**
	 * @return the checkoutTimestamp
	 */
	public Date getCheckoutTimestamp() {
		return _checkoutTimestamp;
	}

	/**
	 * @param checkoutTimestamp
	 *            the checkoutTimestamp to set
	 */
	public void setCheckoutTimestamp(Date checkoutTimestamp) {
		this._checkoutTimestamp = checkoutTimestamp;
	}

	/**
	 * @return the checkoutUser
	 */
	public String getCheckoutUser() {
		return _checkoutUser;
	}

	/**
	 * @param checkoutUser
	 *            the checkoutUser to set
	 */
	public void setCheckoutUser(String checkoutUser) {
		this._checkoutUser = checkoutUser;
	}

	/**
	 * @return the createUser
	 */
	public String getCreateUser() {
		return _createUser;
	}

	/**
	 * @param createUser
	 *            the createUser to set
	 */
	public void setCreateUser(String createUser) {
		this._createUser = createUser;
	}

	
	/**
	 * @return the finalDispositionTimeStamp
	 */
	public Date getFinalDispositionTimestamp() {
		return _finalDispositionTimestamp;
	}

	/**
	 * @param finalDispositionTimeStamp
	 *            the finalDispositionTimeStamp to set
	 */
	public void setFinalDispositionTimestamp(Date finalDispositionTimestamp) {
		this._finalDispositionTimestamp = finalDispositionTimestamp;
	}

	/**
	 * @return the _fraudTypCode
	 */
	public String getFraudTypeCode() {
		return _fraudTypeCode;
	}

	/**
	 * @param fraudTypeCode the fraudTypeCode to set
	 */
	public void setFraudTypeCode(String fraudTypeCode) {
		this._fraudTypeCode = fraudTypeCode;
	}


	/**
	 * @return the hwmFraudScore
	 */
	public int getHwmFraudScore() {
		return _hwmFraudScore;
	}


	/**
	 * @param hwmFraudScore the _hwmFraudScore to set
	 */
	public void setHwmFraudScore(int hwmFraudScore) {
		this._hwmFraudScore = hwmFraudScore;
	}


	/**
	 * @return the hwmFraudScoreReasonCode1
	 */
	public String getHwmFraudScoreReasonCode1() {
		return _hwmFraudScoreReasonCode1;
	}


	/**
	 * @param _hwmFraudScoreReasonCode1 the _hwmFraudScoreReasonCode1 to set
	 */
	public void setHwmFraudScoreReasonCode1(String hwmFraudScoreReasonCode1) {
		this._hwmFraudScoreReasonCode1 = hwmFraudScoreReasonCode1;
	}


	/**
	 * @return the hwmFraudScoreReasonCode2
	 */
	public String getHwmFraudScoreReasonCode2() {
		return _hwmFraudScoreReasonCode2;
	}


	/**
	 * @param _hwmFraudScoreReasonCode2 the _hwmFraudScoreReasonCode2 to set
	 */
	public void setHwmFraudScoreReasonCode2(String hwmFraudScoreReasonCode2) {
		this._hwmFraudScoreReasonCode2 = hwmFraudScoreReasonCode2;
	}


	/**
	 * @return the hwmFraudScoreReasonCode3
	 */
	public String getHwmFraudScoreReasonCode3() {
		return _hwmFraudScoreReasonCode3;
	}


	/**
	 * @param _hwmFraudScoreReasonCode3 the _hwmFraudScoreReasonCode3 to set
	 */
	public void setHwmFraudScoreReasonCode3(String hwmFraudScoreReasonCode3) {
		this._hwmFraudScoreReasonCode3 = hwmFraudScoreReasonCode3;
	}


	/**
	 * @return the initFraudScore
	 */
	public int getInitFraudScore() {
		return _initFraudScore;
	}


	/**
	 * @param initFraudScore the _initFraudScore to set
	 */
	public void setInitFraudScore(int initFraudScore) {
		this._initFraudScore = initFraudScore;
	}


	/**
	 * @return the initFraudScoreReasonCode1
	 */
	public String getInitFraudScoreReasonCode1() {
		return _initFraudScoreReasonCode1;
	}


	/**
	 * @param _initFraudScoreReasonCode1 the _initFraudScoreReasonCode1 to set
	 */
	public void setInitFraudScoreReasonCode1(String initFraudScoreReasonCode1) {
		this._initFraudScoreReasonCode1 = initFraudScoreReasonCode1;
	}


	/**
	 * @return the initFraudScoreReasonCode2
	 */
	public String getInitFraudScoreReasonCode2() {
		return _initFraudScoreReasonCode2;
	}


	/**
	 * @param _initFraudScoreReasonCode2 the _initFraudScoreReasonCode2 to set
	 */
	public void setInitFraudScoreReasonCode2(String initFraudScoreReasonCode2) {
		this._initFraudScoreReasonCode2 = initFraudScoreReasonCode2;
	}


	/**
	 * @return the initFraudScoreReasonCode3
	 */
	public String getInitFraudScoreReasonCode3() {
		return _initFraudScoreReasonCode3;
	}


	/**
	 * @param _initFraudScoreReasonCode3 the _initFraudScoreReasonCode3 to set
	 */
	public void setInitFraudScoreReasonCode3(String initFraudScoreReasonCode3) {
		this._initFraudScoreReasonCode3 = initFraudScoreReasonCode3;
	}


	/**
	 * @return the last Transaction Timestamp
	 */
	public Date getLastTransactionTimestamp() {
		return _lastTransactionTimestamp;
	}

	/**
	 * @param lastTransactionTimestamp
	 *            the LastTransactiontimestamp to set
	 */
	public void setLastTransactionTimestamp(Date lastTransactionTimestamp) {
		this._lastTransactionTimestamp = lastTransactionTimestamp;
	}

	/**
	 * @return the last Update Timestamp
	 */
	public Date getLastUpdateTimestamp() {
		return _lastUpdateTimestamp;
	}

	/**
	 * @param lastUpdateTimestamp
	 *            the LastUpdateTimestamp to set
	 */
	public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
		this._lastUpdateTimestamp = lastUpdateTimestamp;
	}

	/**
	 * @return the last Update User
	 */
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}

	/**
	 * @param lastUpdateUser
	 *            the last Update user to set
	 */
	public void setLastUpdateUser(String lastUpdateUser) {
		this._lastUpdateUser = lastUpdateUser;
	}


	/**
	 * @return the next Service Timestamp
	 */
	public Date getNextServiceTimestamp() {
		return _nextServiceTimestamp;
	}

	/**
	 * @param nextServiceTimestamp
	 *            the nextServiceTimestamp to set
	 */
	public void setNextServiceTimestamp(Date nextServiceTimestamp) {
		this._nextServiceTimestamp = nextServiceTimestamp;
	}

	/**
	 * @return the system Service Timestamp
	 */
	public Date getSystemServiceTimestamp() {
		return _systemServiceTimestamp;
	}

	/**
	 * @param systemServiceTimestamp
	 *            the systemServiceTimestamp to set
	 */
	public void setSystemServiceTimestamp(Date systemServiceTimestamp) {
		this._systemServiceTimestamp = systemServiceTimestamp;
	}
	
	/**
	 * @return the transaction amount
	 */
	public double getTransactionAmt() {
		return _transactionAmt;
	}

	/**
	 * @param transactionAmt
	 *            the transactionAmt to set
	 */
	public void setTransactionAmt(double transactionAmt) {
		this._transactionAmt = transactionAmt;
	}
	
	/**
	 * @return the last call result id
	 */
	public Integer getLastCallResultId() {
		return _lastCallResultId;
	}

	/**
	 * @return the name of the last call result, or null if there is none
	 */
	public String getLastCallResultName() {
		// The null check keeps a missing call result from reaching the lookup. Callers get null
		// instead.
		return _lastCallResultId!=null?ResultSetting.getCallResultName(_lastCallResultId):null;
	}

	/**
	 * @param lastCallResultId
	 *            the lastCallResultId to set
	 */
	public void setLastCallResultId(Integer lastCallResultId) {
		this._lastCallResultId = lastCallResultId;
	}

	/**
	 * @return the _strategyId
	 */
	public long getStrategyId() {
		return _strategyId;
	}

	/**
	 * @param _strategyId the _strategyId to set
	 */
	public void setStrategyId(long strategyId) {
		this._strategyId = strategyId;
	}
	
	/**
	 * @return the creation time
	 */
	public Date getCreationTime() {
		return _creationTime;
	}

	/**
	 * @param _creationTime
	 *            the _creationTime to set
	 */
	public void setCreationTime(Date time) {
		this._creationTime = time;
	}

	/**
	 * @return the gmt offset
	 */
	public int getGmtOffset() {
		return _gmtOffset;
	}

	/**
	 * @param _gmtOffset
	 *            the _gmtOffset to set
	 */
	public void setGmtOffset(int gmtOffset) {
		this._gmtOffset = gmtOffset;
	}

	/**
	 * @return the alert Type
	 */
	public EntityType getAlertType() {
		return _alertType;
	}

	/**
	 * @param alertType
	 *            the alertType to set
	 */
	public void setAlertType(EntityType alertType) {
		this._alertType = alertType;
	}

	/**
	 * @return the entity Id
	 */
	public String getEntityID() {
		return _entityID;
	}

	/**
	 * @param entityId
	 *            the entityId to set
	 */
	public void setEntityID(String entityId) {
		this._entityID = entityId;
	}


	/**
	 * @return the predefinedMemos
	 */
	public List<Message> getPredefinedMemos() {
		return _predefinedMemos;
	}


	/**
	 * @param predefinedMemos
	 *            the predefinedMemos to set
	 */
	public void setPredefinedMemos(List<Message> predefinedMemos) {
		this._predefinedMemos = predefinedMemos;
	}
	

	/**
	 * @return the callScripts
	 */
	public List<Message> getCallScripts() {
		return _callScripts;
	}

	/**
	 * @param callScripts
	 *            the callScripts to set
	 */
	public void setCallScripts(List<Message> scripts) {
		this._callScripts = scripts;
	}

	/**
	 * @return the emailTemplates
	 */
	public List<Message> getEmailTemplates() {
		return _emailTemplates;
	}


	/**
	 * @param emailTemplates
	 *            the emailTemplates to set
	 */
	public void setEmailTemplates(List<Message> templates) {
		this._emailTemplates = templates;
	}
	
	/**
	 * @return the smsTemplates
	 */
	public List<Message> getSmsTemplates() {
		return _smsTemplates;
	}

	
	/**
	 * @param smsTemplates
	 *            the smsTemplates to set
	 */
	public void setSmsTemplates(List<Message> templates) {
		this._smsTemplates = templates;
	}
	
	/**
	 * @return the letterTemplates
	 */
	public List<Message> getLetterTemplates() {
		return _letterTemplates;
	}


	/**
	 * @param letterTemplates
	 *            the letterTemplates to set
	 */
	public void setLetterTemplates(List<Message> templates) {
		this._letterTemplates = templates;
	}
	
	/**
	 * @return the _alertServiceCount
	 */
	public int getAlertServiceCount() {
		return _alertServiceCount;
	}

	/**
	 * @param _alertServiceCount the _alertServiceCount to set
	 */
	public void setAlertServiceCount(int alertServiceCount) {
		this._alertServiceCount = alertServiceCount;
	}

	/**
	 * @return the _strategyGroupCode
	 */
	public String getStrategyGroupCode() {
		return _strategyGroupCode;
	}

	/**
	 * @param _strategyGroupCode the _strategyGroupCode to set
	 */
	public void setStrategyGroupCode(String strategyGroupCode) {
		this._strategyGroupCode = strategyGroupCode;
	}


	/**
	 * @return the queue
	 */
	public Queue getQueue() {
		return _queue;
	}


	/**
	 * @param queue the queue to set
	 */
	public void setQueue(Queue queue) {
		this._queue = queue;
	}


	/**
	 * @return the autoLoadDemographics
	 */
	public boolean isAutoLoadDemographics() {
		return _loadDemographics;
	}

	/**
	 * @param autoLoadDemographics
	 *            the autoLoadDemographics to set
	 */
	public void setAutoLoadDemographics(boolean flag) {
		this._loadDemographics = flag;
	}

	/**
	 * Returns an entity request parameter object populated with the
	 * current alert's attributes
	 * 
	 * @return The populated Entity request parameter object
	 */
	private EntityRequestParameters getEntityRequestParameters() {
		// The request carries the alert's own keys and org node name. Set these before the first
		// getEntity call, because they decide which entity is fetched.
		EntityRequestParameters p = new EntityRequestParameters(_alertType,_entityID,getParentEntityID(),getParentEntityType(),getContactID(),getContactType());
		p.setOrgNodeName(getOrgNodeName());
		return p;
	}

	/**
	 * Attempts to reload the entity based on the current settings and any information that exists within the alert transaction.
	 * 
	 * @throws ServiceException 
	 * 		if the reload fails
	 */
	private void reloadEntity() throws ServiceException {
		// Stays null when demographics loading is off. In that case the alert gets an empty entity
		// built from its keys, or keeps the one it already has.
		Entity reloadedEntity = null;
		
		if(_loadDemographics) { 
			reloadedEntity = entityService().getEntity(getEntityRequestParameters());
			
			// set data not loaded directly, but put into entity.
			if(reloadedEntity!=null && reloadedEntity.getOrgNodeId()==null){
				EntityLoaderUtil.copyMultiOrgItem(reloadedEntity, this);
			}
		}
					
		if (_entity == null) {
			// A failed or skipped load still leaves an entity in place, built from the alert's
			// keys and linked back to this alert.
			setEntity(reloadedEntity!=null?reloadedEntity:EntityLoaderUtil.getEmptyEntity(getAlertType(), getEntityID(), 
					getParentEntityID(), getParentEntityType(), getContactID(), getContactType(), this));
		}
		else {
			// A reload replaces the current entity unless the current one is real-time and the
			// reload is not. Real-time over real-time replaces. Batch over batch replaces. Batch
			// over real-time keeps the existing entity.
			if ( reloadedEntity!=null && (reloadedEntity.isRealTime() || !_entity.isRealTime()) ) {
				if(DEBUG) { log.debug("Replacing existing entity with reloaded entity for alert ( " + _id + " )"); }
				// The old entity's back-reference is dropped before the swap, so it no longer
				// points at this alert.
				_entity.setCurrentAlert(null);
				setEntity(reloadedEntity);
			}
			else {
				if(DEBUG) { log.debug("Existing entity not reloaded for alert ( " + _id + " )"); }
				// The existing entity object is kept, but its internal objects are invalidated.
				_entity.invalidateInternalObjects();
			}
		}

		// The flag is cleared only after the steps above succeed. If the service throws, the flag
		// stays set and the next getEntity call tries again.
		_reloadEntity = false;
	}

	/**
	 * @return the entity
	 */
	public Entity getEntity() throws ServiceException {
		// The entity is loaded lazily on first access, and again after setReloadEntity has been
		// called.
		if (_entity == null || _reloadEntity) { reloadEntity(); }
		
		return _entity;
	}

	/**
	 * @param entity
	 *            the entity to set
	 */
	public void setEntity(Entity entity) {
		// The link goes both ways so the entity can reach its current alert. Passing null clears
		// only this side.
		this._entity = entity;
		
		if (entity != null) {
			_entity.setCurrentAlert(this);
		}
	}
	


	/**
	 * @return the contact ID associated to the contact
	 */
	public String getContactID() {
		return _contactID;
	}

	/**
	 * @param _contactID
	 *            the _contactID to set
	 */
	public void setContactID(String contactID) {
		this._contactID = contactID;
	}

	/**
	 * @return the contact type
	 */
	public EntityType getContactType() {
		return _contactType;
	}

	/**
	 * @param _contactType
	 *            the _contactType to set
	 */
	public void setContactType(EntityType contactType) {
		this._contactType = contactType;
	}

	/**
	 * @return the _parentEntityID
	 */
	public String getParentEntityID() {
		return _parentEntityID;
	}

	/**
	 * @param _parentEntityID
	 *            the _parentEntityID to set
	 */
	public void setParentEntityID(String parentEntity) {
		this._parentEntityID = parentEntity;
	}

	/**
	 * @return the _parentEntityType
	 */
	public EntityType getParentEntityType() {
		return _parentEntityType;
	}

	/**
	 * @param _parentEntityType
	 *            the _parentEntityType to set
	 */
	public void setParentEntityType(EntityType parentEntityType) {
		this._parentEntityType = parentEntityType;
	}

	/**
	 * @return true if the loaded entity has a system block code
	 */
	public boolean isRemoveSystemBlock() {
		// This checks only an entity that is already loaded and never triggers a load. Before the
		// first getEntity call it returns false.
		return _entity != null && _entity.getSystemBlock1().hasCode();
	}

	/**
	 * @return true if the loaded entity has a transaction block code
	 */
	public boolean isRemoveTransactionBlock() {
		// Like isRemoveSystemBlock, this never triggers a load and returns false while no entity
		// is loaded.
		return _entity != null && _entity.getTransactionBlock().hasCode();
	}

	/**
	 * Process the disposition for the alert.
	 * 
	 * @param userAction
	 *            Action to be taken
	 * @param confirmedFraudTxnMap 
	 * 			  transactions which need to be marked as fraud with their respective alert ids
	 * @param nonFraudTxnMap
	 *            transactions which need to be marked as non-fraud with their respective alert ids
	 * @throws ServiceException
	 *             if anything goes wrong
	 */
	public void doAction(Action userAction, Map<String,String> confirmedFraudTxnMap, Map<String,String> nonFraudTxnMap) throws ServiceException, OptimisticLockException {
		// A mismatched action is rejected before anything is copied into it or saved.
		if (getId() != userAction.getAlertID()) {
			throw new ServiceException(new ResourceEntry("fcm.serviceException.alert.doAction.wrongInfo.txt"));
		}

		// The action receives the init version, not the current _version. The method declares
		// OptimisticLockException for the save that follows.
		userAction.setAlertInitVersion(getInitVersion());
		
		userAction.setOrgNodeKey(getOrgNodeKey());
		userAction.setOrgNodeId(getOrgNodeId());
		userAction.setOrgNodeName(getOrgNodeName());
		
		userAction.setAlertQueue(getQueue());
		
		userAction.setStrategyId(getStrategyId());
		userAction.setStrategyGroupCode(getStrategyGroupCode());

		// This may load or reload the entity through the entity service. A ServiceException thrown
		// here happens before anything is saved.
		userAction.setEntity(getEntity());
		userAction.setContactID(getContactID());
		userAction.setContactType(getContactType());
		userAction.setParentEntityID(getParentEntityID());
		userAction.setParentEntityType(getParentEntityType());
		userAction.setEntityID(getEntityID());
		userAction.setAlertType(getAlertType());
		
		// Null and empty maps are treated alike. If either map has an entry, the combined save is
		// used and both maps are passed, even when one of them is null.
		if((confirmedFraudTxnMap!=null && !confirmedFraudTxnMap.isEmpty()) || (nonFraudTxnMap != null && !nonFraudTxnMap.isEmpty())){
			alertService().saveActionAndTransactions(userAction,confirmedFraudTxnMap,nonFraudTxnMap);
		}
		else{
			alertService().saveAction(userAction);
		}
	}

	
	/**
	 * @return the _strategyGridTemplateId
	 */
	public Long getStrategyGridTemplateId() {
		return _strategyGridTemplateId;
	}

	/**
	 * @param _strategyGridTemplateId the _strategyGridTemplateId to set
	 */
	public void setStrategyGridTemplateId(Long strategyGridTemplateId) {
		this._strategyGridTemplateId = strategyGridTemplateId;
	}

	/**
	 * Requests that the entity is reloaded during the next auto-load attempt
	 */
	public void setReloadEntity() {
		// Nothing reloads at this point. The reload happens on the next getEntity call, and only a
		// successful reload clears the flag.
		this._reloadEntity = true;
	}

	/**
	 * @return String representation of alert 	
	 */	
	@Override
	public String toString() {
		// 3000 is only the initial buffer capacity. The buffer grows as needed.
		StringBuffer sb = new StringBuffer( 3000 );
		// getClass() returns the runtime class, so a subclass would list only its own declared
		// fields. Static fields such as the logger and serialVersionUID are printed too.
		Field[] fields = this.getClass().getDeclaredFields();
		sb.append( "\nAlert -------------------------------------------------\r\n" );
		for( int i = 0; i < fields.length; i++ ){
			try {
				// Each value is turned into text with its own toString, so printing the entity or
				// the message lists can run their toString methods as well.
				sb.append(fields[i].getName()).append(  "=\t" )
					.append(fields[i].get(this)).append(   "\r\n" );
			} catch (IllegalArgumentException e) {
				// A field that cannot be read is reported on standard error, and the loop moves on
				// to the next field.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * @return the suspendUser
	 */
	public String getSuspendUser() {
		return _suspendUser;
	}

	/**
	 * @param suspendUser the suspendUser to set
	 */
	public void setSuspendUser(String suspendUser) {	
		this._suspendUser = suspendUser;
	}
	
	/**
	 * @return the suspendUserCheckouts
	 */
	public Integer getSuspendUserCheckouts() {
		return _suspendUserCheckouts;
	}

	/**
	 * @param suspendUserCheckouts the suspendUserCheckouts to set
	 */
	public void setSuspendUserCheckouts(Integer suspendUserCheckouts) {
		this._suspendUserCheckouts = suspendUserCheckouts;
	}
	
	/**
	 * @return the default strategy CallScript
	 */
	public Long getStrategyDefaultCallScript() {
		return _strategyDefaultCallScript;
	}

	/**
	 * @param defaultCallScript The _strategyDefaultCallScript to set
	 */
	public void setStrategyDefaultCallScript(Long defaultCallScript) {
		this._strategyDefaultCallScript = defaultCallScript;
	}

	/**
	 * @return the ruleId
	 */
	public Integer getRuleID() {
		return _ruleID;
	}

	/**
	 * @param ruleID the ruleID to set
	 */
	public void setRuleID(Integer ruleID) {
		this._ruleID = ruleID;
	}

	/**
	 * @return the ruleVersion
	 */
	public Integer getRuleVersion() {
		return _ruleVersion;
	}

	/**
	 * @param ruleVersion the ruleVersion to set
	 */
	public void setRuleVersion(Integer ruleVersion) {
		this._ruleVersion = ruleVersion;
	}
	
	

	/**
	 * @return the ruleName
	 */
	public String getRuleName() {
		return _ruleName;
	}

	/**
	 * @param ruleName the ruleName to set
	 */
	public void setRuleName(String ruleName) {
		this._ruleName = ruleName;
	}

	/**
	 * @return the warningMessage
	 */
	public String getWarningMessage() {
		return _warningMessage;
	}

	/**
	 * @param warningMessage the warningMessage to set
	 */
	public void setWarningMessage(String warningMessage) {
		this._warningMessage = warningMessage;
	}

	/**
	 * @return the alertTransID
	 */
	public Long getAlertTransID() {
		return _alertTransID;
	}

	/**
	 * @param alertTransID the alertTransID to set
	 */
	public void setAlertTransID(Long alertTransID) {
		this._alertTransID = alertTransID;
	}

	/**
	 * @return the alertTransAccountType
	 */
	public String getAlertTransAccountType() {
		return _alertTransAccountType;
	}

	/**
	 * @param alertTransAccountType the alertTransAccountType to set
	 */
	public void setAlertTransAccountType(String alertTransAccountType) {
		this._alertTransAccountType = alertTransAccountType;
	}

	/**
	 * @return the alertTransActivityType
	 */
	public String getAlertTransActivityType() {
		return _alertTransActivityType;
	}

	/**
	 * @param alertTransActivityType the alertTransActivityType to set
	 */
	public void setAlertTransActivityType(String alertTransActivityType) {
		this._alertTransActivityType = alertTransActivityType;
	}

	/**
	 * @return the _initVersion
	 */
	public int getInitVersion() {
		return _initVersion;
	}

	/**
	 * @param _initVersion the _initVersion to set
	 */
	public void setInitVersion(int initVersion) {
		// This is the version handed to each action in doAction, so set it when the alert is
		// loaded and before any action is taken.
		this._initVersion = initVersion;
	}

}
