package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Object for Strategy bean.
 */
public class Strategy implements Serializable {

    private static final long serialVersionUID = 1716772695573371956L;
    private static final Log log = LogFactory.getLog(Strategy.class);
    
    // Strategy Type
    public static final String EMAIL_TYPE = "EML";
    public static final String LETTER_TYPE = "LTR";
    public static final String OUTBOUND_TYPE = "OUT";
    public static final String SMS_TYPE = "SMS";
    
    // Strategy Status
    public static final String ACTIVE_STATUS = "ACTIVE";
    public static final String INACTIVE_STATUS = "INACTIVE";
    
    
    // Service Mode
    public static final String PRIORITY_DIRECT_SERVICING = "A";
    public static final String DIRECT_SERVICING = "D";
    public static final String NO_SERVICING = "I";
    public static final String PRIORITY_SERVICING = "P";

    /**
     * These lists cannot be modified, so callers cannot add codes at run time.
     */
    public static final List<String> VALID_TYPE_CODES = Collections.unmodifiableList(ListUtil.asList(new String[]{
        EMAIL_TYPE, LETTER_TYPE, OUTBOUND_TYPE, SMS_TYPE
    }));

    public static final List<String> VALID_STATUS_VALUES = Collections.unmodifiableList(ListUtil.asList(new String[]{
            ACTIVE_STATUS, INACTIVE_STATUS
        }));
    
    public static final List<String> VALID_SERVICE_MODES = Collections.unmodifiableList(ListUtil.asList(new String[]{
            PRIORITY_DIRECT_SERVICING, DIRECT_SERVICING, NO_SERVICING, PRIORITY_SERVICING
        }));

    /**
     * Only the ID and version are serialized. Every other field is transient and comes back as
     * null, or -1 for the priority, after deserialization.
     */
    private long _id = -101L;

    private int _version = -1;

    private transient int _priority = -1;

    private transient String _name;

    private transient String _description;

    private transient String _status;

    private transient String _type;

    private transient String _serviceMode;

    private transient Long _groupId;

    private transient String _groupCode;

    private transient String _lastUpdateUser;

    private transient Long _gridTemplate;
    
    private transient Long _businessUnit;
    private transient Long _oldBusinessUnit;
    private transient String _businessUnitName;
    
    private transient List<Queue> _queues;

    // Predefined Memos
    private transient List<Long> _predefinedMemos;

    // Call Scripts
    private transient List<Long> _callScripts;

    // Assigned users
    private transient List<Long> _users;

    
    //default predefined memo and default call script
    private transient Long _defaultPredefinedMemo;
    private transient Long _defaultCallScript;
    
    /**
     * The service is looked up on every call rather than kept in a field, so no service reference
     * is part of this Serializable object.
     */
    private StrategyService strategyService() {
            return (StrategyService) AppRegistryFactory.getAppRegistry().getBean("strategyService");
    }
    
    /**
     * Create a copy of this strategy and save it to the database.  This method
     * creates a new shell of a strategy, saves it to the database, and then
     * copies all the values from this strategy to the new strategy.
     * @param businessUnit
     * @param defaultName
     * @return  Strategy with ID and version
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public Strategy doCopy( long businessUnit, String defaultName ) throws ServiceException, OptimisticLockException {
        // Create empty strategy and save to database.
        Strategy strategyClone = strategyService().createStrategy(businessUnit, "(" + DateUtil.currentTimeInMillisUTC() + ")");
        
        // save Id and version to reset it before save
        long id = strategyClone.getId();
        // The clone's ID and version are saved here because copyProperties copies this strategy's
        // ID and version over them. Both are restored before any delete or save, so those calls
        // act on the newly created row and not on this one.
        int ver = strategyClone.getVersion();
        
        // Copy all properties
        try {
            BeanUtils.copyProperties(strategyClone, this);
        } catch (Exception e) {
            log.debug(e.getMessage());
            // delete strategy
            strategyClone.setId(id);
            strategyClone.setVersion(ver);
            // Errors from this delete are ignored so that the ServiceException thrown below
            // carries the copy failure as its cause.
            try {
                strategyService().deleteStrategy(strategyClone);
            } catch (ServiceException ie) {
                // Do nothing.
            } catch (OptimisticLockException ie) {
                // Do nothing.
            }
            // Throw wrapping the original exception.
            throw new ServiceException(new ResourceEntry("fcm.serviceException.strategy.doCopy.failed.txt"), e);
        }
        // reset id, version and business unit
        strategyClone.setId(id);
        strategyClone.setVersion(ver);
        strategyClone.setBusinessUnit(Long.valueOf(businessUnit));
        
        String newName = defaultName;
        
        // Only the first 50 characters of the requested name are kept, and a space with the
        // parenthesised UTC milliseconds is appended. A 60-character name becomes its first 50
        // characters followed by " (<millis>)". A null defaultName fails here with a
        // NullPointerException, after the placeholder row already exists.
        if (defaultName.length() > 50) {
            newName = defaultName.substring(0, 50);
        }
        
        // Change name from temporary value to actual name.
        strategyClone.setName(newName + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        // Queues copied from the source are dropped, so the copy is saved without them.
        strategyClone.setQueues(null);
        
        try {
            // Save changes.
            strategyService().saveStrategy(strategyClone);
            // The in-memory version is set one ahead of the version createStrategy returned, to
            // match the single save just made.
            strategyClone.setVersion(ver + 1);
            
            return strategyClone;
        } catch (Exception e) {
            log.debug(e.getMessage());
            // The ID and version were already restored above, so this delete targets the newly
            // created row.
            try {
                // Delete strategy.
                strategyService().deleteStrategy(strategyClone);
            } catch (ServiceException ie) {
                // Do nothing.
            } catch (OptimisticLockException ie) {
                // Do nothing.
            }
            // Throw wrapping the original exception.
            throw new ServiceException(new ResourceEntry("fcm.serviceException.strategy.doCopy.failed.txt"), e);
        }
    }

    /**
     * @return the _users
     */
    public List<Long> getUsers() {
            return _users;
    }

    /**
     * @param assignedReps the _users to set
     */
    public void setUsers(List<Long> assignedReps) {
            _users = assignedReps;
    }

    public List<Long> getCallScripts() {
        return _callScripts;
    }

    public void setCallScripts(List<Long> callScripts) {
        _callScripts = callScripts;
    }    

    /**
     * This method is used to wrap the value of the call scripts attached
     * to this object.
     * 
     * @param callScripts list to be assigned to data field
     */
    public void setActiveCallScripts(List<Long> callScripts) {
        // This writes the same field as setCallScripts, so whichever of the two is called last
        // wins.
        _callScripts = callScripts;
    }

    public int getVersion() {
        return _version;
    }

    public void setVersion(int strategyVersion) {
        _version = strategyVersion;
    }

    public List<Long> getPredefinedMemos() {
        return _predefinedMemos;
    }

    public void setPredefinedMemos(List<Long> predefinedMemos) {
        _predefinedMemos = predefinedMemos;
    }

    /**
     * This shares the field with setPredefinedMemos, so whichever is called last wins.
     */
    public void setActivePredefinedMemos(List<Long> predefinedMemos) {
        _predefinedMemos = predefinedMemos;
    }
    
    public List<Queue> getQueues() {
        return _queues;
    }

    public void setQueues(List<Queue> queues) {
        _queues = queues;
    }

    /**
     * Get this strategy's description.
     * 
     * @return Strategy description
     */
    public String getDescription() {
        return _description;
    }
    
    public void setGridTemplate(Long gridTemplate){
    	_gridTemplate=gridTemplate;
    }
    
    public Long getGridTemplate(){
    return _gridTemplate;
    }
    /**
     * Sets this strategy's description.
     * 
     * @param strategyDescription Strategy description
     */
    public void setDescription(String strategyDescription) {
        _description = strategyDescription;
    }

    /**
     * Get this strategy's ID.
     * 
     * @return Strategy ID
     */
    public long getId() {
        return _id;
    }

    /**
     * Sets this strategy's ID.
     * 
     * @param strategyID Strategy ID
     */
    public void setId(long strategyID) {
        _id = strategyID;
    }

    public String getName() {
        return _name;
    }

    public void setName(String strategyName) {
        _name = strategyName;
    }

    public String getServiceMode() {
        return _serviceMode;
    }

    public void setServiceMode(String strategyServiceMode) {
        _serviceMode = strategyServiceMode;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String strategyStatus) {
        _status = strategyStatus;
    }

    /**
     * Get the strategy type code.
     * 
     * @return String
     */
    public String getType() {
        return _type;
    }

    /**
     * Sets this strategy's type code.
     * 
     * @param strategyTypeCode Strategy type code.
     */
    public void setType(String strategyTypeCode) {
        _type = strategyTypeCode;
    }
    
    /**
     * Whether this is an e-mail, letter or SMS strategy.
     */
    public boolean isAutoActionStrategy() {
    	// _type must be set before this is called. OUTBOUND_TYPE is the only valid type code that
    	// returns false.
    	return _type.equals(EMAIL_TYPE) || _type.equals(LETTER_TYPE) || _type.equals(SMS_TYPE);
    }

    /**
     * Get the strategy group id.
     * 
     * @return Long
     */
    public Long getGroupId() {
        return _groupId;
    }

    /**
     * Sets this strategy's group id.
     * 
     * @param groupId strategy group id
     */
    public void setGroupId(Long groupId) {
        _groupId = groupId;
    }

    /**
     * Get the strategy group code.
     * 
     * @return String
     */
    public String getGroupCode() {
        return _groupCode;
    }


    /**
     * Sets this strategy's group code.
     * 
     * @param strategyGroupTypeCode Strategy group code
     */
    public void setGroupCode(String strategyGroupTypeCode) {
        _groupCode = strategyGroupTypeCode;
    }


    /**
     * Save this strategy.
     * 
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void doSave() throws ServiceException, OptimisticLockException {
        strategyService().saveStrategy(this);
    }

    /**
     * Deletes this Strategy from the database.
     * 
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void doDelete() throws ServiceException, OptimisticLockException {
        strategyService().deleteStrategy(this);
    }

    public String getLastUpdateUser() {
        return _lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUpdateUser) {
        _lastUpdateUser = lastUpdateUser;
    }

    public int getPriority() {
        return _priority;
    }

    public void setPriority(int strategyPriority) {
        _priority = strategyPriority;
    }

    public Long getBusinessUnit() {
        return _businessUnit;
    }
   
    public void setBusinessUnit(Long businessUnit) {
        _businessUnit = businessUnit;
    }
    
    /**
     * The lowercase "b" is part of the method name that callers use, and so is the lowercase "o"
     * in the oldBusinessUnit accessors.
     */
    public String getbusinessUnitName() {
        return _businessUnitName;
    }
    public void setbusinessUnitName(String unitName) {
        _businessUnitName = unitName;
    }
    public  Long getoldBusinessUnit() {
        return _oldBusinessUnit;
    }
    public void setoldBusinessUnit(Long businessUnit) {
        _oldBusinessUnit = businessUnit;
    }
	public Long getDefaultPredefinedMemo() {
		return _defaultPredefinedMemo;
	}

	public void setDefaultPredefinedMemo(Long defaultPredefinedMemo) {
		_defaultPredefinedMemo = defaultPredefinedMemo;
	}

	public Long getDefaultCallScript() {
		return _defaultCallScript;
	}

	public void setDefaultCallScript(Long defaultCallScript) {
		_defaultCallScript = defaultCallScript;
	}
}
