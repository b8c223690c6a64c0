package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Strategy entity.
 * 
 */
public class Strategy implements Serializable {
	
	private static final long serialVersionUID = 1716772695573371956L;

	/**
	 * Only _id and _version are non-transient. After Java deserialization every other field is
	 * null, and _priority is 0 rather than -1.
	 */
	private static final Log log = LogFactory.getLog(Strategy.class);

	/** Strategy type codes: **/
	public static final String EMAIL_TYPE = "EML";
	public static final String LETTER_TYPE = "LTR";
	public static final String OUTBOUND_TYPE = "OUT";
	public static final String SMS_TYPE = "SMS";

	/** Strategy status constants: **/
	public static final String ACTIVE_STATUS = "ACTIVE";
	public static final String INACTIVE_STATUS = "INACTIVE";

	/** Strategy service mode constants: **/
	public static final String PRIORITY_DIRECT_SERVICING   = "A";
	public static final String DIRECT_SERVICING = "D";
	public static final String NO_SERVICING = "I";
	public static final String PRIORITY_SERVICING = "P";

    /** Valid strategy type codes: **/
    public static final List<String> VALID_TYPE_CODES = Collections.unmodifiableList(
        ListUtil.asList(new String[] {EMAIL_TYPE, LETTER_TYPE, OUTBOUND_TYPE, SMS_TYPE}));

    /** Valid strategy status values: **/
    public static final List<String> VALID_STATUS_VALUES = Collections.unmodifiableList(
        ListUtil.asList(new String[] {ACTIVE_STATUS, INACTIVE_STATUS}));

    /** Valid strategy service modes: **/
    public static final List<String> VALID_SERVICE_MODES = Collections.unmodifiableList(
        ListUtil.asList(new String[] {PRIORITY_DIRECT_SERVICING, DIRECT_SERVICING, NO_SERVICING, PRIORITY_SERVICING}));

    /**
     * -101 stays until setId is called.
     */
    private long _id = -101;
	private int _version = -1;
	private transient int _priority = -1;
	private transient String _name, _description, _status, _type, _serviceMode;
	private transient Long _groupId;
	private transient String _groupCode;
	private transient String _lastUpdateUser;
	private transient Long _gridTemplate; //gridtemplateId
	private transient Long _businessUnit;
	private transient Long _oldBusinessUnit;
	private transient String _businessUnitName;
	private transient List<Queue> _queues;
	private transient List<LookupListImpl> _lookupLists;
	private transient List<Long> _predefinedMemos;
	private transient List<Long> _callScripts;
	private transient List<Long> _users;
	private transient List<Long> _analystListIds;
	private transient Long _defaultPredefinedMemo;
	private transient Long _defaultCallScript;

	private StrategyService strategyService() {
		// The bean is looked up by name from the registry on every call rather than held in a
		// field.
		return (StrategyService) AppRegistryFactory.getAppRegistry()
				.getBean("strategyService");
	}

	/**
	 * Creates a new strategy, copies this one's properties onto it, then renames and saves it. Any
	 * failure after creation deletes the new strategy and throws ServiceException with the
	 * original cause. strategyCopyTxt must be non-null.
	 */
	public Strategy doCopy(long businessUnitID, String strategyCopyTxt)
			throws ServiceException, OptimisticLockException {
		// Always rename the name of the copied strategy:
		Strategy copiedStrat = strategyService().createStrategy(businessUnitID,
				"(" + DateUtil.currentTimeInMillisUTC() + ")");

		// save new id and version of copied Strategy
		long newStratId = copiedStrat.getId();
		// Kept because the property copy below replaces the new strategy's id and version with the
		// source's.
		int newStratVer = copiedStrat.getVersion();

		// Try to copy the source Strategy to the New-created Strategy:
		try {
			// The new strategy is the destination and this strategy is the source.
			BeanUtils.copyProperties(copiedStrat, this);
		} catch (Exception e) {
			log.debug(e.getMessage());

			// ERROR occurred when copying SRC STRATEGY to NEW STRATEGY:
			// 1. Reset new Strategy ID and version to delete
			copiedStrat.setId(newStratId);
			// Without restoring these, the delete below would target the source strategy's id
			// instead of the new row.
			copiedStrat.setVersion(newStratVer);

			try {
				// A failed cleanup delete is swallowed, so the copy error below is the one the
				// caller sees.
				strategyService().deleteStrategy(copiedStrat);
			} catch (ServiceException e1) {
				// TODO Log failure to delete strategy attempted to be copied.
			} catch (OptimisticLockException e2) {
				// TODO Log failure to delete strategy attempted to be copied.
			}

			// Then build a user-friendly error message:
			throw new ServiceException(new ResourceEntry(
					"fcm.serviceException.strategy.doCopy.failed.txt"), e);
		}

		// Copied without any errors, now save the new Strategy:
		copiedStrat.setId(newStratId);
		// Restores the new row's identity after the copy brought over the source's id and version.
		copiedStrat.setVersion(newStratVer);
		// The copy also brought over the source's business unit, so the requested unit is set again.
		copiedStrat.setBusinessUnit(businessUnitID);

		// Set a new strategy copy name and clear the queues
		String strategyCopyName = strategyCopyTxt.length()<=50? strategyCopyTxt : strategyCopyTxt.substring(0,50);
		// The text is cut to 50 characters before the suffix is added. For example, 60 characters
		// of text plus a 13-digit millisecond value gives 50 + 2 + 13 + 1 = 66 characters.
		copiedStrat.setName(strategyCopyName+" ("+DateUtil.currentTimeInMillisUTC()+")");
		// The copy is saved without queues, so the new strategy does not share the source's
		// queues.
		copiedStrat.setQueues(null);

		try {
			strategyService().saveStrategy(copiedStrat);

			// the save increments the version
			copiedStrat.setVersion(newStratVer+1);
			// Returning the incremented version lets a later save of this object match the stored
			// version.
			return copiedStrat;
		} catch (Exception e) {
			log.debug(e.getMessage());

			try {
				// The new strategy already exists, so it is deleted before the exception is
				// thrown. A failed delete is ignored.
				strategyService().deleteStrategy(copiedStrat);
			} catch (ServiceException e1) {
				// TODO Log failure to delete strategy attempted to be copied.
			} catch (OptimisticLockException e2) {
				// TODO Log failure to delete strategy attempted to be copied.
			}
			throw new ServiceException(new ResourceEntry(
					"fcm.serviceException.strategy.doCopy.failed.txt"), e);
		}
	}

	/**
	 * Gets the users associated with this strategy.
	 * @return the users.
	 */
	public List<Long> getUsers() {
        return _users;
    }

	/**
	 * Sets the users associated with this strategy.
	 * @param assignedReps the repIDs to associate.
	 */
	public void setUsers(List<Long> assignedReps) {
        _users = assignedReps;
    }

	/**
	 * Gets the analyst list IDs associated with this strategy.
	 * @return the analyst list IDs.
	 */
	public List<Long> getAnalystListIds() {
		return _analystListIds;
	}

	/**
	 * Sets the analyst list IDs associated with this strategy.
	 * @param analystListIds the analyst list IDs to associate.
	 */
	public void setAnalystListIds(List<Long> analystListIds) {
		_analystListIds = analystListIds;
	}

	/**
     * Gets the callScripts associated with this strategy.
     * @return the callScripts.
     */
    public List<Long> getCallScripts() {
        return _callScripts;
    }

    /**
     * Sets the callScripts associated with this strategy.
     * @param callScripts the callScriptIDs to associate.
     */
    public void setCallScripts(List<Long> callScripts) {
      _callScripts = callScripts;
    }

    /**
     * Sets the ACTIVE callScripts association with this strategy.
     * @param callScripts a List of ACTIVE callScriptIDs to associate.
     */
    public void setActiveCallScripts(List<Long> callScripts) {
      // Stores into the same field as setCallScripts. No ACTIVE check happens here, so the caller
      // must pass only active IDs.
      _callScripts = callScripts;
    }

    /**
     * Uniquely identifies my current strategy version.
     * @return the strategy version
     */
    public int getVersion() {
        return _version;
    }

    /**
     * Uniquely identifies my current strategy version.
     * @param strategyVersion the strategy version
     */
    public void setVersion(int strategyVersion) {
        _version = strategyVersion;
    }

    /**
     * Gets the predefinedMemos associated with this strategy.
     * @return the predefinedMemos.
     */
    public List<Long> getPredefinedMemos() {
        return _predefinedMemos;
    }

    /**
     * Sets the predefinedMemos associated with this strategy.
     * @param predefinedMemos the predefinedMemos IDs to associate.
     */
    public void setPredefinedMemos(List<Long> predefinedMemos) {
      _predefinedMemos = predefinedMemos;
    }

    /**
     * Sets the ACTIVE predefinedMemos association with this strategy.
     * @param predefinedMemos a List of ACTIVE predefinedMemos IDs to associate.
     */
    public void setActivePredefinedMemos(List<Long> predefinedMemos) {
      // Stores into the same field as setPredefinedMemos. No ACTIVE check happens here, so the
      // caller must pass only active IDs.
      _predefinedMemos = predefinedMemos;
    }

	/**
	 * Gets the queues associated with this strategy.
	 * @return the queues.
	 */
	public List<Queue> getQueues() {
		return _queues;
	}

	/**
	 * Sets the queues associated with this strategy.
	 * @param queues the queues to associate.
	 */
	public void setQueues(List<Queue> queues) {
		_queues = queues;
	}

	/**
	 * Gets the lookupLists associated with this strategy.
	 * @return the lookupLists.
	 */
	public List<LookupListImpl> getLookupLists() {
		return _lookupLists;
	}

	/**
	 * Sets the lookupLists associated with this strategy.
	 * @param lookupLists the lookupLists to associate.
	 */
	public void setLookupLists(List<LookupListImpl> lookupLists) {
		_lookupLists = lookupLists;
	}

	/**
	 * Gets my description.
	 * @return the strategy description
	 */
	public String getDescription() {
		return _description;
	}

	public void setGridTemplate(Long gridTemplate) {
		this._gridTemplate = gridTemplate;
	}

	public Long getGridTemplate() {
		return _gridTemplate;
	}

	/**
	 * Sets my description.
	 * @param strategyDescription the strategy description
	 */
	public void setDescription(String strategyDescription) {
		_description = strategyDescription;
	}

	/**
	 * Uniquely identifies me within the strategy name space.
	 * @return the strategy id
	 */
	public long getId() {
		return _id;
	}

	/**
	 * Uniquely identifies me within the strategy name space.
	 * @param strategyID the strategy id
	 */
	public void setId(long strategyID) {
		_id = strategyID;
	}

	/**
	 * Gets my name.
	 * @return the strategy name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Sets my name.
	 * @param strategyName the strategy name
	 */
	public void setName(String strategyName) {
		_name = strategyName;
	}

	/**
	 * Gets my service mode.
	 * @return the strategy service mode
	 */
	public String getServiceMode() {
		return _serviceMode;
	}

	/**
	 * Sets my service mode.
	 * @param strategyServiceMode the strategy service mode.
	 */
	public void setServiceMode(String strategyServiceMode) {
		_serviceMode = strategyServiceMode;
	}

	/**
	 * Get strategy status.
	 * @return the strategy status code.
	 */
	 public String getStatus() {
	 	return _status;
	 }

	/**
	 * Sets the strategy status.
	 * @param strategyStatus the strategy status code.
	 */
	 public void setStatus(String strategyStatus) {
	 	_status = strategyStatus;
	 }

	/**
	 * Gets this strategy's type.
	 * @return the strategy type code.
	 */
	public String getType() {
		return _type;
	}

	/**
	 * Sets this strategy's type.
	 * @param strategyTypeCode the strategy type code.
	 */
	public void setType(String strategyTypeCode) {
		_type = strategyTypeCode;
	}

	/**
	 * Tells whether this strategy is an email, letter or SMS strategy.
	 * @return true for an auto-action strategy type.
	 */
	public boolean isAutoActionStrategy() {
		// Requires a non-null type, since a null _type throws NullPointerException. OUTBOUND_TYPE
		// and unknown codes give false.
		return _type.equals(EMAIL_TYPE) || _type.equals(LETTER_TYPE) || _type.equals(SMS_TYPE);
	}

	/**
	 * Gets the group id this strategy is associated with.
	 * @return the groupId.
	 */
	public Long getGroupId() {
		return _groupId;
	}

	/**
	 * Sets the group id this strategy is associated with.
	 * @param groupId the groupId.
	 */
	public void setGroupId(Long groupId) {
		_groupId = groupId;
	}

	/**
	 * Gets the group code this strategy is associated with.
	 * @return the group code.
	 */
	public String getGroupCode() {
		return _groupCode;
	}

	/**
	 * Sets the group code this strategy is associated with.
	 * @param strategyGroupTypeCode the group code.
	 */
	public void setGroupCode(String strategyGroupTypeCode) {
		_groupCode = strategyGroupTypeCode;
	}

    /**
	 * Save this strategy to persistence.
	 * @exception ServiceException if an error occurs persisting my state.
	 */
	public void doSave() throws ServiceException, OptimisticLockException {
		strategyService().saveStrategy(this);
	}

	/**
	 * Delete this strategy from persistence.
	 * @exception ServiceException if an error occurs deleting my state.
	 */
	public void doDelete() throws ServiceException, OptimisticLockException {
		strategyService().deleteStrategy(this);
	}

	/**
	 * Gets the last update user.
	 * @return the last update username.
	 */
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}

	/**
	 * Sets the last update user.
	 * @param lastUpdateUser the last update username.
	 */
	public void setLastUpdateUser(String lastUpdateUser) {
		_lastUpdateUser = lastUpdateUser;
	}

	/**
	 * Gets my dispositioning priority.
	 * @return the strategy priority.
	 */
	public int getPriority() {
		return _priority;
	}

	/**
	 * Sets my dispositioning priority.
	 * @param strategyPriority the strategy priority.
	 */
	public void setPriority(int strategyPriority) {
		_priority = strategyPriority;
	}

    public Long getBusinessUnit() {
  return _businessUnit;
    }

    public void setBusinessUnit(Long businessUnit) {
     _businessUnit = businessUnit;
    }

    public String getbusinessUnitName() {
  return _businessUnitName;
    }

    public void setbusinessUnitName(String unitName) {
     _businessUnitName = unitName;
    }

    public Long getoldBusinessUnit() {
  return _oldBusinessUnit;
    }

    public void setoldBusinessUnit(Long businessUnit) {
     _oldBusinessUnit = businessUnit;
    }

    /**
     * Gets my defaultPredefinedMemo ID, or null if not set.
     * @return my defaultPredefinedMemo ID. Null if not set.
     */
	public Long getDefaultPredefinedMemo() {
		return _defaultPredefinedMemo;
	}

	/**
     * Sets my defaultPredefinedMemo ID. Ensure that this is an ACTIVE PredefinedMemo
     * for any Strategy that can be set as default.
     * @param defaultPredefinedMemo a defaultPredefinedMemo ID. null if not to be set.
     */
	public void setDefaultPredefinedMemo(Long defaultPredefinedMemo) {
		// The value is stored as given. Whether the memo is ACTIVE is the caller's responsibility.
		_defaultPredefinedMemo = defaultPredefinedMemo;
	}

	  /**
     * Gets my defaultCallScript ID, or null if not set.
     * @return my defaultCallScript ID. Null if not set.
     */
	public Long getDefaultCallScript() {
		return _defaultCallScript;
	}

	/**
     * Sets my defaultCallScript ID. Ensure that this is an ACTIVE CallScript
     * for any Strategy that can be set as default.
     * @param defaultCallScript a defaultCallScript ID. null if not to be set.
     */
	public void setDefaultCallScript(Long defaultCallScript) {
		// The value is stored as given. Whether the script is ACTIVE is the caller's
		// responsibility.
		_defaultCallScript = defaultCallScript;
	}

}
