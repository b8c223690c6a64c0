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
 * Strategy definition persisted through the strategyService bean. Only _id and _version are
 * non-transient, so Java serialization carries just the identity and version. Every other field
 * comes back null, or 0 for _priority.
 */
public class Strategy implements Serializable 
{
	private static final long serialVersionUID = 1716772695573371956L;

	private static final Log log = LogFactory.getLog( Strategy.class );
	
	public static final String EMAIL_TYPE 	= "EML";
	public static final String LETTER_TYPE 	= "LTR";
	public static final String OUTBOUND_TYPE = "OUT";
	public static final String SMS_TYPE 	= "SMS";
    
    public static final String ACTIVE_STATUS = "ACTIVE";
    public static final String INACTIVE_STATUS = "INACTIVE";
    
    public static final String PRIORITY_DIRECT_SERVICING = "A";
    public static final String DIRECT_SERVICING = "D";
    public static final String NO_SERVICING = "I";
    public static final String PRIORITY_SERVICING = "P";
	
    public static final List<String> VALID_TYPE_CODES = Collections.unmodifiableList( 
        ListUtil.asList(new String [] { EMAIL_TYPE, LETTER_TYPE, OUTBOUND_TYPE, SMS_TYPE } )
    );
	public static final List<String> VALID_STATUS_VALUES = Collections.unmodifiableList( 
        ListUtil.asList(new String [] {ACTIVE_STATUS, INACTIVE_STATUS } )
    );
	public static final List<String> VALID_SERVICE_MODES = Collections.unmodifiableList( 
        ListUtil.asList(new String [] {PRIORITY_DIRECT_SERVICING, DIRECT_SERVICING, NO_SERVICING, PRIORITY_SERVICING } )
    );
	
	/**
	 * -101 marks a strategy that has not been persisted yet.
	 */
	private long _id = -101l; // initialize new object to sentinel value
	private int _version = -1; // initialize as invalid value
	/**
	 * Field initializers do not run on deserialization, so this is 0 rather than -1 after a round
	 * trip.
	 */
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
	private transient List<Long> _predefinedMemos;
	private transient List<Long> _callScripts;
	private transient List<Long> _users;
	private transient Long _defaultPredefinedMemo;
	private transient Long _defaultCallScript;
	
    /**
     * Creates a persisted copy of this strategy in the given business unit; the new
     * strategy is deleted again if copying or saving fails.
     */
    public Strategy doCopy(long businessUnit, String copyOf) throws ServiceException, OptimisticLockException {
    	// The service creates and stores the new strategy first. Everything after this works on
    	// that row, so each failure path deletes it.
    	Strategy copy = this.strategyService().createStrategy(businessUnit);
    	// The new row's id and version are captured before the property copy and written back
    	// afterwards, so the copy keeps referring to the newly created row.
    	long id = copy.getId();
    	int ver = copy.getVersion();
    	try {
			BeanUtils.copyProperties(copy, this);
		} catch (Exception e) {
			log.debug( e.getMessage() );
			// Restored before the delete so the delete targets the new row and not this strategy.
			copy.setId( id );
			copy.setVersion( ver );
			// Delete failures are ignored so the caller sees the original copy failure.
			try {
				strategyService().deleteStrategy( copy );
			} catch (ServiceException e2) {
			} catch (OptimisticLockException e2) {
			}
			throw new ServiceException( new ResourceEntry("fcm.serviceException.strategy.doCopy.failed.txt"), e );
		}
		copy.setId( id );
		copy.setVersion( ver );
		copy.setBusinessUnit( businessUnit );
		String name = copy.getName();

		// Keeps at most the first 70 characters of the name, e.g. a 100-character name is cut to
		// 70. The name must be non-null here.
		int maxLen = (name.length() < 70)? name.length(): 70;

		// Result is copyOf, a space, the truncated name, then the UTC milliseconds in parentheses,
		// e.g. "Copy Rules (1234567890)".
		copy.setName( copyOf + " " + name.substring( 0, maxLen ) + " (" + DateUtil.currentTimeInMillisUTC() + ")" );
		// Queues are not carried over to the copy.
		copy.setQueues(null);

                try {
					strategyService().saveStrategy( copy );
					// The in-memory version is set to one past the created version. The next save
					// of this object must present that value.
					copy.setVersion( ver+1 );
    				return copy;
                } catch (Exception e) {
        			log.debug( e.getMessage() );
        			try {
						// Removes the created row when the save fails; the version is still the
						// created one here.
						strategyService().deleteStrategy( copy );
					} catch (ServiceException e2) {
					} catch (OptimisticLockException e2) {
					}
        			throw new ServiceException( new ResourceEntry("fcm.serviceException.strategy.doCopy.failed.txt"), e );
        		}
    }

	public List<Long> getUsers() {
		return _users;
	}

	public void setUsers( List<Long> assignedReps ) {
		_users = assignedReps;
	}

	public List<Long> getCallScripts() {
		return _callScripts;
	}

	public void setCallScripts( List<Long> callScripts ) {
		_callScripts = callScripts;
	}
	
	/**
	 * Writes the same field as setCallScripts.
	 */
	public void setActiveCallScripts( List<Long> callScripts ) {
		_callScripts = callScripts;
	}
	
	public int getVersion() {
		return _version;
	}

	public void setVersion( int strategyVersion ) {
		_version = strategyVersion;
	}

	public List<Long> getPredefinedMemos() {
		return _predefinedMemos;
	}

	public void setPredefinedMemos(List<Long> predefinedMemos) {
		_predefinedMemos = predefinedMemos;
	}
	
	/**
	 * Writes the same field as setPredefinedMemos.
	 */
	public void setActivePredefinedMemos(List<Long> predefinedMemos) {
		_predefinedMemos = predefinedMemos;
	}

	public List<Queue> getQueues() {
		return _queues;
	}

	public void setQueues( List<Queue> queues ) {
		_queues = queues;
	}

	public String getDescription() {
		return _description;
	}

    public void setGridTemplate( Long gridTemplate ) {
		_gridTemplate = gridTemplate;
	}

	public Long getGridTemplate() {
		return _gridTemplate;
	}

	public void setDescription(String strategyDescription) {
		_description = strategyDescription;
	}

	public long getId() {
		return _id;
	}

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

	public String getType() {
		return _type;
	}

	public void setType(String strategyTypeCode) {
		_type = strategyTypeCode;
	}

	public boolean isAutoActionStrategy() {
		// Throws NullPointerException when the type is unset. OUTBOUND_TYPE is not an auto-action
		// type.
		return _type.equals( Strategy.EMAIL_TYPE ) || _type.equals( Strategy.LETTER_TYPE) || _type.equals( Strategy.SMS_TYPE);
	}

	public Long getGroupId() {
		return _groupId;
	}

	public void setGroupId(Long groupId) {
		_groupId = groupId;
	}

	public String getGroupCode() {
		return _groupCode;
	}

	public void setGroupCode(String strategyGroupTypeCode) {
		_groupCode = strategyGroupTypeCode;
	}

	public void doSave() throws ServiceException, OptimisticLockException {
		strategyService().saveStrategy( this );
	}

	public void doDelete() throws ServiceException, OptimisticLockException {
		strategyService().deleteStrategy( this );
	}
	
	/**
	 * The service is looked up from the registry on every call rather than held in a field.
	 */
	private StrategyService strategyService() {
		return (StrategyService) AppRegistryFactory.getAppRegistry().getBean("strategyService");
	}

	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}

	public void setLastUpdateUser( String lastUpdateUser ) {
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

	public void setBusinessUnit( Long businessUnit ) {
		_businessUnit = businessUnit;
	}
	
	public String getbusinessUnitName() {
		return _businessUnitName;
	}


	public void setbusinessUnitName( String unitName ) { 
		_businessUnitName = unitName;
	}
	
	public Long getoldBusinessUnit() {
		return _oldBusinessUnit;
	}

	public void setoldBusinessUnit( Long businessUnit ) {
		_oldBusinessUnit = businessUnit;
	}
	
	public Long getDefaultPredefinedMemo() {
		return _defaultPredefinedMemo;
	}

	public void setDefaultPredefinedMemo(Long defaultPredefinedMemo) {
		this._defaultPredefinedMemo = defaultPredefinedMemo;
	}

	public Long getDefaultCallScript() {
		return _defaultCallScript;
	}
	
	public void setDefaultCallScript(Long defaultCallScript) {
		this._defaultCallScript = defaultCallScript;
	}

}
