/*
 * Holds one alert as a bean: identity and version, rule and strategy data, fraud scores in plain,
 * hwm and init sets, timestamps, users, queue and message-template lists. The alert owns an Entity
 * that is loaded lazily. getEntity calls reloadEntity when no entity is held or setReloadEntity
 * has flagged one, and reloadEntity queries the entity service, looked up from the application
 * registry, only while demographics auto-load is on. doAction copies the alert's version, org,
 * queue, strategy, entity and entity keys into an Action and passes both to the alert service,
 * choosing the transaction-saving call when either transaction map has entries. Jackson writes the
 * alert through the includeFields filter and skips getQueue and getEntity, while toString dumps
 * the fields by reflection.
 */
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
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonFilter;

/**
 * Java Class to represent an Alert Entity
 */
@JsonFilter("includeFields")
public class Alert extends MultiOrgItem implements Serializable
{
    private static final long serialVersionUID = -7460023965003224378L;
    private static final Log log = LogFactory.getLog(Alert.class);
    /**
     * Read once when the class loads, so the debug guards in reloadEntity keep the level seen at
     * that time even if logging is reconfigured later; the info check in reloadEntity is made on
     * each call instead.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    
    
    public static final int INVALID = -16616;
    
    
    /**
     * Looks the bean up by name in the application registry on every call and keeps no reference
     * in the alert, so each save in doAction performs a fresh lookup.
     */
    private AlertService alertService() 
    {
        return (AlertService)AppRegistryFactory.getAppRegistry().getBean("alertService");
    }
    
    
    /**
     * Same per-call registry lookup as alertService(); only reloadEntity uses it.
     */
    private EntityService entityService() 
    {
        return (EntityService)AppRegistryFactory.getAppRegistry().getBean("entityService");
    }
    

    
    /**
     * Starts at -1 until setId is called; doAction refuses any action whose alert ID differs from
     * this value.
     */
    private long _id = -1;
    /**
     * Apart from _id, this field and the two entity flags near the end are the only non-static
     * fields not marked transient, so Java serialization keeps them and any superclass state while
     * every other field comes back as null, zero or false.
     */
    private int _version;
    /**
     * Handed to the action in doAction as the alert's initial version; in this class only
     * setInitVersion changes it.
     */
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
    private transient int _fraudScore1;
    private transient int _fraudScore2;
    private transient int _fraudScore3;
    private transient int _fraudScore4;
    private transient String _fraudTypeCode;
    private transient int _gmtOffset;

    private transient int _hwmFraudScore1;
    private transient int _hwmFraudScore2;
    private transient int _hwmFraudScore3;
    private transient int _hwmFraudScore4;
    private transient int _initFraudScore1;
    private transient int _initFraudScore2;
    private transient int _initFraudScore3;
    private transient int _initFraudScore4;

    private transient Date _lastService;
    private transient Date _lastTransactionTimestamp;
    private transient Date _lastUpdateTimestamp;
    private transient String _lastUpdateUser;

    private transient Date _nextServiceTimestamp;
    private transient Queue _queue;
    private transient long _strategyId;
    private transient String _strategyDescription;
    private transient String _strategyGroupCode;
    private transient Long _strategyDefaultCallScript;
    /**
     * New instances start at -1, but the field is transient and Java deserialization does not run
     * field initializers of a Serializable class, so a deserialized alert holds null here.
     */
    private transient Long _strategyGridTemplateId = new Long(-1);
    private transient Date _systemServiceTimestamp;

    private transient double _transactionAmt;
    private transient Integer _lastCallResultId;
    private transient String _suspendUser;
    private transient Integer _suspendUserCheckouts; // Number of times an alert was checked out by suspend user
    
    private transient String _warningMessage;
    private transient Long _alertTransID;
    private transient String _alertTransAccountType;
    private transient String _alertTransActivityType;
    private transient Date _expirationTimestamp; 
    private transient Date _lastDispositionTimestamp;
    private transient String _lastDispositionUser;
    
    
    // Alert holds an entity. When _loadDemographics is 'true', the entity service is called
    // to retrieve the entity info when the entity is loaded.
    // Setting _loadDemographics to 'false' will turn that off in specific cases.
    
    private transient Entity _entity;

    
    // Following event data not stored as part of alert or entity, but sent as part of alert from engine
    private transient List<DataTransferMap<String, Object>> _alertActivity;
    
    // Message templates associated with alert
    private transient List<Message> _callScripts;
    private transient List<Message> _emailTemplates;
    private transient List<Message> _letterTemplates;
    private transient List<Message> _predefinedMemos;
    private transient List<Message> _smsTemplates;

    /**
     * Non-transient and true by default; when false, reloadEntity skips the entity service and
     * falls back to the held entity or an empty one.
     */
    private boolean _loadDemographics = true;
    /**
     * Set by setReloadEntity and cleared only at the end of a reloadEntity that does not throw;
     * while true, every getEntity call reloads.
     */
    private boolean _reloadEntity = false;

    public Alert()
    {
        super();
    }


    public long getId()
    {
        return _id;
    }


    public void setId(long alertId)
    {
        this._id = alertId;
    }


    public int getVersion()
    {
        return _version;
    }


    public void setVersion(int ver)
    {
        _version = ver;
    }

    
    public List<DataTransferMap<String, Object>> getAlertActivity()
    {
        return _alertActivity;
    }


    public void setAlertActivity(List<DataTransferMap<String, Object>> activity)
    {  
        _alertActivity = activity;
    }


    public String getStrategyDescription()
    {
        return _strategyDescription;
    }


    public void setStrategyDescription(String strategyDescription)
    {
        // Like most String setters here, trims the value and keeps null as null, so " Monthly
        // review " is stored as "Monthly review".
        this._strategyDescription = strategyDescription == null ? null : strategyDescription.trim();
    }


    public String getAlertOrigin()
    {
        return _alertOrigin;
    }


    public void setAlertOrigin(String alertOrigin)
    {
        this._alertOrigin = alertOrigin == null ? null : alertOrigin.trim();
    }


    public String getAlertStatus()
    {
        return _alertStatus;
    }


    public void setAlertStatus(String alertStatus)
    {
        this._alertStatus = alertStatus == null ? null : alertStatus.trim();
    }


    public String getAlertReason()
    {
        return _alertReason;
    }


    public void setAlertReason(String alertReason)
    {
        this._alertReason = alertReason == null ? null : alertReason.trim();
    }


    public int getFraudScore1()
    {
        return _fraudScore1;
    }


    public void setFraudScore1(int fraudScore)
    {
        this._fraudScore1 = fraudScore;
    }


    public int getFraudScore2()
    {
        return _fraudScore2;
    }


    public void setFraudScore2(int fraudScore)
    {
        this._fraudScore2 = fraudScore;
    }


    public int getFraudScore3()
    {
        return _fraudScore3;
    }


    public void setFraudScore3(int fraudScore)
    {
        this._fraudScore3 = fraudScore;
    }


    public int getFraudScore4()
    {
        return _fraudScore4;
    }


    public void setFraudScore4(int fraudScore)
    {
        this._fraudScore4 = fraudScore;
    }


    public Date getLastService()
    {
        return _lastService;
    }


    public void setLastService(Date lastService)
    {
        this._lastService = lastService;
    }


    public Date getCheckoutTimestamp()
    {
        return _checkoutTimestamp;
    }


    public void setCheckoutTimestamp(Date checkoutTimestamp)
    {
        this._checkoutTimestamp = checkoutTimestamp;
    }


    public String getCheckoutUser()
    {
        return _checkoutUser;
    }


    public void setCheckoutUser(String checkoutUser)
    {
        this._checkoutUser = checkoutUser == null ? null : checkoutUser.trim();
    }


    public String getCreateUser()
    {
        return _createUser;
    }


    public void setCreateUser(String createUser)
    {
        this._createUser = createUser == null ? null : createUser.trim();
    }


    public Date getFinalDispositionTimestamp()
    {
        return _finalDispositionTimestamp;
    }


    public void setFinalDispositionTimestamp(Date finalDispositionTimestamp)
    {
        this._finalDispositionTimestamp = finalDispositionTimestamp;
    }


    public String getFraudTypeCode()
    {
        return _fraudTypeCode;
    }


    public void setFraudTypeCode(String fraudTypeCode)
    {
        this._fraudTypeCode = fraudTypeCode == null ? null : fraudTypeCode.trim();
    }


    public int getHwmFraudScore1()
    {
        return _hwmFraudScore1;
    }


    public void setHwmFraudScore1(int hwmFraudScore)
    {
        this._hwmFraudScore1 = hwmFraudScore;
    }


    public int getHwmFraudScore2()
    {
        return _hwmFraudScore2;
    }


    public void setHwmFraudScore2(int hwmFraudScore)
    {
        this._hwmFraudScore2 = hwmFraudScore;
    }


    public int getHwmFraudScore3()
    {
        return _hwmFraudScore3;
    }


    public void setHwmFraudScore3(int hwmFraudScore)
    {
        this._hwmFraudScore3 = hwmFraudScore;
    }


    public int getHwmFraudScore4()
    {
        return _hwmFraudScore4;
    }


    public void setHwmFraudScore4(int hwmFraudScore)
    {
        this._hwmFraudScore4 = hwmFraudScore;
    }


    public int getInitFraudScore1()
    {
        return _initFraudScore1;
    }


    public void setInitFraudScore1(int initFraudScore)
    {
        this._initFraudScore1 = initFraudScore;
    }


    public int getInitFraudScore2()
    {
        return _initFraudScore2;
    }


    public void setInitFraudScore2(int initFraudScore)
    {
        this._initFraudScore2 = initFraudScore;
    }


    public int getInitFraudScore3()
    {
        return _initFraudScore3;
    }


    public void setInitFraudScore3(int initFraudScore)
    {
        this._initFraudScore3 = initFraudScore;
    }


    public int getInitFraudScore4()
    {
        return _initFraudScore4;
    }


    public void setInitFraudScore4(int initFraudScore)
    {
        this._initFraudScore4 = initFraudScore;
    }


    public Date getLastTransactionTimestamp()
    {
        return _lastTransactionTimestamp;
    }


    public void setLastTransactionTimestamp(Date lastTransactionTimestamp)
    {
        this._lastTransactionTimestamp = lastTransactionTimestamp;
    }


    public Date getLastUpdateTimestamp()
    {
        return _lastUpdateTimestamp;
    }


    public void setLastUpdateTimestamp(Date lastUpdateTimestamp)
    {
        this._lastUpdateTimestamp = lastUpdateTimestamp;
    }


    public String getLastUpdateUser()
    {
        return _lastUpdateUser;
    }


    public void setLastUpdateUser(String lastUpdateUser)
    {
        this._lastUpdateUser = lastUpdateUser == null ? null : lastUpdateUser.trim();
    }


    public Date getNextServiceTimestamp()
    {
        return _nextServiceTimestamp;
    }


    public void setNextServiceTimestamp(Date nextServiceTimestamp)
    {
        this._nextServiceTimestamp = nextServiceTimestamp;
    }


    public Date getSystemServiceTimestamp()
    {
        return _systemServiceTimestamp;
    }


    public void setSystemServiceTimestamp(Date systemServiceTimestamp)
    {
        this._systemServiceTimestamp = systemServiceTimestamp;
    }


    public double getTransactionAmt()
    {
        return _transactionAmt;
    }


    public void setTransactionAmt(double transactionAmt)
    {
        this._transactionAmt = transactionAmt;
    }


    public Integer getLastCallResultId() 
    {
        return _lastCallResultId;
    }
    
    /**
     * Resolves the stored ID through ResultSetting's system call results; a null ID, or an ID for
     * which that lookup throws IllegalArgumentException, yields null rather than an exception.
     */
    public String getLastCallResult()
    {
        if ( _lastCallResultId != null )
        {
            try { return ResultSetting.getSystemCallResult(_lastCallResultId).getCallResult(); }
            catch (IllegalArgumentException e) { return null; }
        }
        
        return null;
    }
    
    public void setLastCallResultId(Integer lastCallResultId)
    {
        this._lastCallResultId = lastCallResultId;
    }


    public long getStrategyId()
    {
        return _strategyId;
    }


    public void setStrategyId(long strategyId)
    {
        this._strategyId = strategyId;
    }


    public Date getCreationTime()
    {
        return _creationTime;
    }


    public void setCreationTime(Date time)
    {
        _creationTime = time;
    }


    public int getGmtOffset()
    {
        return _gmtOffset;
    }


    public void setGmtOffset(int gmtOffset)
    {
        this._gmtOffset = gmtOffset;
    }


    public EntityType getAlertType()
    {
        return _alertType;
    }


    public void setAlertType(EntityType alertType)
    {
        _alertType = alertType;
    }


    public String getEntityID()
    {
        return _entityID;
    }


    public void setEntityID(String entityID)
    {
        this._entityID = entityID == null ? null : entityID.trim();
    }

    
    public List<Message> getPredefinedMemos()
    {
        return _predefinedMemos;
    }


    public void setPredefinedMemos(List<Message> predefinedMemos)
    {
        _predefinedMemos = predefinedMemos;
    }


    public List<Message> getCallScripts()
    {
        return _callScripts;
    }


    public void setCallScripts(List<Message> scripts)
    {
        _callScripts = scripts;
    }


    public List<Message> getEmailTemplates()
    {
        return _emailTemplates;
    }


    public void setEmailTemplates(List<Message> templates)
    {
        _emailTemplates = templates;
    }


    public List<Message> getSmsTemplates()
    {
        return _smsTemplates;
    }


    public void setSmsTemplates(List<Message> templates)
    {
        _smsTemplates = templates;
    }


    public List<Message> getLetterTemplates()
    {
        return _letterTemplates;
    }


    public void setLetterTemplates(List<Message> templates)
    {
        _letterTemplates = templates;
    }


    public int getAlertServiceCount()
    {
        return _alertServiceCount;
    }


    public void setAlertServiceCount(int alertServiceCount)
    {
        this._alertServiceCount = alertServiceCount;
    }


    public String getStrategyGroupCode()
    {
        return _strategyGroupCode;
    }


    public void setStrategyGroupCode(String strategyGroupCode)
    {
        this._strategyGroupCode = strategyGroupCode == null ? null : strategyGroupCode.trim();
    }
    
    
    
    /**
     * Excluded from Jackson serialization of the alert.
     */
    @JsonIgnore
    public Queue getQueue()
    {
        return _queue;
    }


    public void setQueue(Queue queue)
    {
        this._queue = queue;
    }

    
    
    
    /**
     * Find out whether entity demographics will be retrieved when the alert's entity is loaded.
     * 
     * This method returns 'true' (the default) unless the service call has been disabled.
     * 
     * An example where disabling may be appropriate would be an application that needs to retrieve a single alert,
     * but does not need the entity info to be retrieved from the entity service when the entity is loaded.
     * 
     * @return true if entity demographics will be retrieved from the entity service when the entity is loaded, false otherwise
     */
    @JsonIgnore
    public boolean isAutoLoadDemographics()
    {
        return _loadDemographics;
    }
    
    /**
     * Turn off automatic retrieval of entity demographics
     * by calling this method with a value of false. 
     */
    public void setAutoLoadDemographics(boolean flag)
    {
        // Takes effect on the next reload only; an entity already held is kept until getEntity
        // reloads it.
        _loadDemographics = flag;
    }
    
    
    /**
     * Helper method -- Returns an EntityRequestParameters object populated with 
     * information available for the entity in the alert. 
     */
    @JsonIgnore
    private EntityRequestParameters getEntityRequestParameters()
    {
        // Carries the alert's type, entity ID, parent and contact keys plus the org node name;
        // this is what reloadEntity passes to the entity service.
        EntityRequestParameters p = new EntityRequestParameters(_alertType, _entityID, getParentEntityID(), getParentEntityType(), getContactID(), getContactType());
        p.setOrgNodeName(getOrgNodeName());
        return p;
    }
    
    
    
    /**
     * Decides which entity the alert holds. With demographics on, it first asks the entity
     * service. If no entity is held, it takes that result or an empty entity. If one is held, it
     * swaps only when a result exists and either the result is real-time or the held one is not;
     * otherwise it keeps the held entity and invalidates its internal objects. A ServiceException
     * from the service escapes before anything changes and leaves _reloadEntity set.
     */
    private void reloadEntity() throws ServiceException
    {
        Entity reloadedEntity = null;
        // With auto-load off, reloadedEntity stays null, so the steps below either build an empty
        // entity or keep and invalidate the held one.
        if ( _loadDemographics == true ) 
        {                    
            reloadedEntity = entityService().getEntity( getEntityRequestParameters() );
            // An entity returned without an org node ID is passed with this alert to the multi-org
            // copy helper; one that already has an org node ID is used as returned.
            if ( reloadedEntity != null &&  reloadedEntity.getOrgNodeId() == null )
            {
                EntityLoaderUtil.copyMultiOrgItem(reloadedEntity, this);
            }
            
            // Logs at info when the service gave nothing or a non-real-time entity, masking the
            // entity ID first; the alert still continues with whatever was returned.
            if ( log.isInfoEnabled() && (reloadedEntity == null || !reloadedEntity.isRealTime()) )
            {
                final String msg = String.format("Unable to retrieve RTD information for alert [id=%s, value=%s]", _id, MaskingUtil.getMaskedString(_entityID, "ID") );                                
                log.info(msg);
            }
        }
        
        // First load, or a reload with nothing held: the service result is preferred over an empty
        // entity.
        if (_entity == null)   // Plain old empty entity
        {
            // The empty entity is built from the alert's type, entity, parent and contact keys,
            // with this alert passed in as well.
            setEntity(reloadedEntity != null ? reloadedEntity : EntityLoaderUtil.getEmptyEntity(
            		getAlertType(), getEntityID(), getParentEntityID(), getParentEntityType(), 
	        		getContactID(), getContactType(), this)
	        );
        } 
        else if (reloadedEntity != null && (reloadedEntity.isRealTime() || !_entity.isRealTime()) )       
        {                                                                
            // If we retrieved demographics fields, swap out the entity. 
            if ( DEBUG ) log.debug("Replacing existing entity with reloaded entity for alert ( " + _id + " )" );
            // Clears the old entity's back-reference before the swap, and setEntity then points
            // the new entity at this alert. Example: if the held entity and the reloaded one are
            // both not real-time, the condition is true and the reloaded copy replaces the held
            // one.
            _entity.setCurrentAlert(null);
            setEntity(reloadedEntity);
        }
        else 
        {
            if ( DEBUG ) log.debug("Existing entity not reloaded for alert ( " + _id + " )" );
            // Reached when nothing was reloaded, or when a non-real-time result would replace a
            // real-time entity; the held entity stays but has invalidateInternalObjects called on
            // it.
            _entity.invalidateInternalObjects();
        }     
        
        // Reached on every path that does not throw, so one setReloadEntity call causes exactly
        // one reload.
        _reloadEntity = false;
    }


    
    /**
     * Loads lazily: the first call, or the first call after setReloadEntity, runs reloadEntity and
     * may throw ServiceException from the entity service; later calls return the held entity.
     * Marked JsonIgnore, so JSON output never triggers a load.
     */
    @JsonIgnore
    public Entity getEntity() throws ServiceException
    {
        if ( _entity == null || _reloadEntity )
        {
            reloadEntity();    
        }
        
        return _entity;
    }
     
    
    /**
     * For a non-null entity, also sets the entity's current alert to this one so the two refer to
     * each other; reloadEntity relies on this when swapping entities.
     */
    public void setEntity(Entity entity)
    {
        _entity = entity;
        if ( entity != null ) _entity.setCurrentAlert(this);     // Set a reference back to the alert
    }


    public String getContactID()
    {
        return _contactID;
    }


    public void setContactID(String contactID)
    {
        this._contactID = contactID == null ? null : contactID.trim();
    }


    public EntityType getContactType()
    {
        return _contactType;
    }


    public void setContactType(EntityType contactType)
    {
        _contactType = contactType;
    }


    public String getParentEntityID()
    {
        return _parentEntityID;
    }


    public void setParentEntityID(String parentEntityID)
    {
        this._parentEntityID = parentEntityID == null ? null : parentEntityID.trim();
    }


    public EntityType getParentEntityType()
    {
        return _parentEntityType;
    }

    public void setParentEntityType(EntityType parentEntityType)
    {
        _parentEntityType = parentEntityType;
    }

    
    /**
     * Reads _entity directly instead of calling getEntity, so it never triggers a load and returns
     * false until an entity has been loaded or set.
     */
    public boolean isRemoveSystemBlock()
    {
        return _entity != null && _entity.getSystemBlock1().hasCode();
    }

    
    /**
     * Same rule as isRemoveSystemBlock, applied to the entity's transaction block.
     */
    public boolean isRemoveTransactionBlock()
    {
        return _entity != null && _entity.getTransactionBlock().hasCode();
    }
    

    /**
     * Delegates with keepCheckout set to false.
     */
    public void doAction(final Action userAction, 
            final Map<String, String> confirmedFraudTxnMap, 
            final Map<String, String> nonFraudTxnMap) 
            throws ServiceException, OptimisticLockException
    {
        doAction(userAction, confirmedFraudTxnMap, nonFraudTxnMap, false);
    }
    
    
    
    /**
     * Fills the action with this alert's initial version, org node data, queue, strategy, entity
     * and entity keys, then hands the action and the alert to the alert service to save.
     */
    public void doAction(final Action userAction, 
                         final Map<String, String> confirmedFraudTxnMap, 
                         final Map<String, String> nonFraudTxnMap, 
                         final boolean keepCheckout) 
           throws ServiceException, OptimisticLockException
    {
        // Rejects an action that belongs to another alert; with an unset ID of -1, every action
        // whose alert ID is not -1 is rejected.
        if (getId() != userAction.getAlertID()) {
            throw new ServiceException(new ResourceEntry("fcm.serviceException.alert.doAction.wrongInfo.txt"));
        }
    
        // The action carries the alert's initial version, not the current _version.
        userAction.setAlertInitVersion(getInitVersion());
        userAction.setOrgNodeKey(getOrgNodeKey());
        userAction.setOrgNodeId(getOrgNodeId());
        userAction.setOrgNodeName(getOrgNodeName());
        userAction.setAlertQueue(getQueue());
        userAction.setStrategyId(getStrategyId());
        userAction.setStrategyGroupCode(getStrategyGroupCode());
        // getEntity may call the entity service here, so a ServiceException can be thrown before
        // anything is saved.
        userAction.setEntity(getEntity());
        userAction.setContactID(getContactID());
    	userAction.setContactType(getContactType());
    	userAction.setParentEntityID(getParentEntityID());
    	userAction.setParentEntityType(getParentEntityType());
    	userAction.setEntityID(getEntityID());
    	userAction.setAlertType(getAlertType());
        
                
        // Any non-empty transaction map sends the action through saveActionAndTransactions. For
        // example, an empty confirmed-fraud map with one non-fraud entry still takes that path,
        // while two null or empty maps use the plain saveAction.
        if ((confirmedFraudTxnMap != null && !confirmedFraudTxnMap.isEmpty())
                || (nonFraudTxnMap != null && !nonFraudTxnMap.isEmpty()))
        {
            alertService().saveActionAndTransactions(userAction, this, confirmedFraudTxnMap, nonFraudTxnMap, keepCheckout);
        }
        else
        {
            alertService().saveAction(userAction, this, keepCheckout);
        }
        
    }


    public Long getStrategyGridTemplateId() 
    {
        return this._strategyGridTemplateId;
    }


    public void setStrategyGridTemplateId(Long strategyGridTemplateId) 
    {
        this._strategyGridTemplateId = strategyGridTemplateId;
    }

    /**
     * Only marks the entity stale; no service call happens until the next getEntity.
     */
    public void setReloadEntity()
    {
        this._reloadEntity = true;
    }
    

    /**
     * Lists the runtime class's own declared fields, static and transient ones included, one name
     * and value per line; superclass fields are not shown.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(3000);
        Field[] fields = this.getClass().getDeclaredFields();
        sb.append("\nAlert -------------------------------------------------\r\n");
        int nFieldNotAccessible = 0;
        for (int i = 0; i < fields.length; i++)
        {
            try
            {
                // Field.get checks access against Alert as the caller: private fields of an Alert
                // instance are readable, but a subclass's private fields, such as those of a proxy
                // subclass, raise IllegalAccessException.
                sb.append(fields[i].getName()).append("=\t").append(fields[i].get(this)).append("\r\n");
            } 
            catch (IllegalArgumentException e)
            {
                // An IllegalArgumentException prints its stack trace, and that field is left out
                // of the output.
                e.printStackTrace();
            } catch (IllegalAccessException e)
            {
                sb.append("<field not accessible>\r\n");
                ++nFieldNotAccessible;
            }

        }
        // When no field could be read, the whole text is replaced by the proxy message; a class
        // with zero declared fields also matches, since 0 equals 0.
        if (nFieldNotAccessible == fields.length) {
            sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
        }
        return sb.toString();
    }


    public String getSuspendUser()
    {
        return _suspendUser;
    }


    public void setSuspendUser(final String suspendUser)
    {
        this._suspendUser = suspendUser == null ? null : suspendUser.trim();
    }


    public Integer getSuspendUserCheckouts()
    {
        return _suspendUserCheckouts;
    }


    public void setSuspendUserCheckouts(final Integer suspendUserCheckouts)
    {
        this._suspendUserCheckouts = suspendUserCheckouts;
    }


    public Long getStrategyDefaultCallScript()
    {
        return _strategyDefaultCallScript;
    }


    public void setStrategyDefaultCallScript(final Long defaultCallScript)
    {
        this._strategyDefaultCallScript = defaultCallScript;
    }


    public Integer getRuleID() 
    {
        return _ruleID;
    }


    public void setRuleID(final Integer ruleID) 
    {
        this._ruleID = ruleID;
    }


    public Integer getRuleVersion()
    {
        return _ruleVersion;
    }


    public void setRuleVersion(final Integer ruleVersion)
    {
        this._ruleVersion = ruleVersion;
    }


    public String getRuleName() 
    {
        return _ruleName;
    }


    public void setRuleName(final String ruleName) 
    {
        this._ruleName = ruleName == null ? null : ruleName.trim();
    }


    public String getWarningMessage()
    {
        return _warningMessage;
    }


    public void setWarningMessage(String warningMessage) 
    {
        this._warningMessage = warningMessage == null ? null : warningMessage.trim();
    }


    public Long getAlertTransID() 
    {
        return _alertTransID;
    }


    public void setAlertTransID(Long alertTransID) 
    {
        this._alertTransID = alertTransID;
    }


    public String getAlertTransAccountType()
    {
        return _alertTransAccountType;
    }


    public void setAlertTransAccountType(String alertTransAccountType) 
    {
        this._alertTransAccountType = alertTransAccountType == null ? null : alertTransAccountType.trim();
    }


    public String getAlertTransActivityType() 
    {
        return _alertTransActivityType;
    }



    public void setAlertTransActivityType(String alertTransActivityType)
    {
        this._alertTransActivityType = alertTransActivityType == null ? null : alertTransActivityType.trim();
    }


    /**
     * Read by doAction; set only through setInitVersion.
     */
    public int getInitVersion() 
    {
        return _initVersion;
    }



    public void setInitVersion(int initVersion)
    {
        _initVersion = initVersion;
    }


    /**
     * @return the _expirationTimestamp
     */
    public Date getExpirationTimestamp() 
    {
        return _expirationTimestamp;
    }


    /**
     * @param expirationTimestamp the _expirationTimestamp to set
     */
    public void setExpirationTimestamp(Date expirationTimestamp) 
    {
        this._expirationTimestamp = expirationTimestamp;
    }


    /**
     * @return the _lastDispositionTimestamp
     */
    public Date getLastDispositionTimestamp() 
    {
        return _lastDispositionTimestamp;
    }


    /**
     * @param _lastDispositionTimestamp the _lastDispositionTimestamp to set
     */
    public void setLastDispositionTimestamp(Date _lastDispositionTimestamp) 
    {
        this._lastDispositionTimestamp = _lastDispositionTimestamp;
    }


    /**
     * @return the _lastDispositionUser
     */
    public String getLastDispositionUser() 
    {
        return _lastDispositionUser;
    }


    /**
     * @param _lastDispositionUser the _lastDispositionUser to set
     */
    public void setLastDispositionUser(String _lastDispositionUser) 
    {
        // Unlike the other user fields, stored as given without trimming.
        this._lastDispositionUser = _lastDispositionUser;
    }

}
