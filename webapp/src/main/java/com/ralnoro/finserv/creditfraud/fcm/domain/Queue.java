/*
 * Queue is a serializable domain bean for an alert work queue tied to a strategy, written to JSON
 * by Jackson through the "enableFields" filter in a fixed property order. Most fields are
 * transient, so Java serialization keeps only the schema version, id, version, rules and call
 * result settings. A QueueService is fetched from the application registry whenever it is needed:
 * to lazily load rules, and for save, delete and copy. setStrategyId records the previous strategy
 * id and version when the id changes, and it reads the current _strategyVersion, so it must be
 * called before setStrategyVersion is given the new version.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@JsonAutoDetect
@JsonFilter("enableFields")
@JsonPropertyOrder({ "version", "id", "name", "description",
		"strategyId", "status", "priority",
		"callResultNames", "defaultEmail", "defaultSms", "defaultLetter", "emails", "letters", "smss", "sortOrder", "sortField",
		"inbound", "callLowerBound", "callUpperBound", "autoCloseNewAlert",
		"callSuperseded", "stickyQueue", "routeAlertsInboundAllowed", "disableForceCheckout",
		"productionRulesAccepted", "systemBlockDays",
		"transactionBlockDays", "lastUpdateNumber"
})
@SuppressWarnings("serial")
public class Queue implements Serializable {

    // Used only for debug messages when a rule load or a copy fails.
    private final static Logger log = LogManager.getLogger(Queue.class);

    /**
     * Rest schema version
     */
    @JsonProperty("version")
    private int restSchemaVersion = 1;


    //---------- Conveniences ---------------------------------------
    public static final String ACTIVE_STATUS = "ACTIVE";    // queue can have this status
    public static final String INACTIVE_STATUS = "INACTIVE";    // queue can have this status
    public static final String ASCENDING_ORDER = "ASC";
    public static final String DESCENDING_ORDER = "DESC";
    private static final long serialVersionUID = -6268567234031660862L;

    // Holds the same literals as the status constants above; as an unmodifiable view, any add or
    // remove throws UnsupportedOperationException.
    public static final List<String> VALID_STATUS_VALUES = Collections.unmodifiableList(ListUtil.asList(new String[]{"ACTIVE", "INACTIVE"}));
    // Same literals as ASCENDING_ORDER and DESCENDING_ORDER, also wrapped read-only.
    public static final List<String> VALID_PRIORITY_SORT_ORDERS = Collections.unmodifiableList(ListUtil.asList(new String[]{"ASC", "DESC"}));

    //---------- Members -----------------------------------------

    private long _id = -101L;
    // Starts at -1 until set. getVersion publishes it to JSON as lastUpdateNumber, and doCopy sets
    // it to one past the value read at creation once a save succeeds.
    private int _version = -1;
    // On Java deserialization this and every other transient field comes back as null, 0 or false,
    // not its initializer: for example _callUpperBound reads 0 and _productionRulesAccepted reads
    // false, because field initializers do not run for a Serializable class.
    private transient Long _strategyId;
    private transient String _strategyName;
    private transient Integer _strategyVersion;
    private transient String _name;
    private transient String _description;
    // Default -1 until set. doCopy keeps the priority the service gave the new queue rather than
    // this queue's value.
    private transient int _priority = -1;
    private transient String _status;
    // Defaults are 0 and 23; both setters store any int without a range or ordering check.
    private transient int _callLowerBound = 0;
    private transient int _callUpperBound = 23;
    private transient boolean _callSuperseded = false;
    private transient String _sortField;
    private transient String _sortOrder;
    private transient Integer _autoCloseNewAlert;
    private transient boolean _stickyQueue = false;
    private transient boolean _routeAlertsInboundAllowed = false;
    private transient boolean _inbound = false;
    private transient boolean _disableForceCheckout = false;
    // Unlike the other flags this one defaults to true.
    private transient boolean _productionRulesAccepted = true;
    private transient String _lastUpdateUser;
    // Written only by setStrategyId and never cleared; both are null until the strategy id first
    // changes.
    private transient Long _oldStrategyId;
    private transient Integer _oldStrategyVersion;
    // Boxed so that "never set" is visible as null, which getBusinessUnit reports as 0.
    private transient Long _businessUnit;
    private transient String _businessUnitName;
    // Not transient and loaded lazily: null means not loaded yet, or that the last load failed.
    private List<IRule> _rules;
    private transient List<Long> _emails;
    private transient List<Long> _letters;
    private transient List<Long> _smss;
    // Searched in list order by getCallResultSetting and getCallResultNames.
    private List<ResultSetting> _callResultSettings;
    private transient Long _defaultEmail;
    private transient Long _defaultSms;
    private transient Long _defaultLetter;
    private transient Integer _systemBlockDays;
    private transient Integer _transactionBlockDays;
    @JsonIgnore
	private transient String _warningMsg;
    @JsonIgnore
	private transient List<Map<String,String>> _warningCombos;

    //---------------------------------------------------------------

    // Looks the queue service up from the application registry
    private QueueService queueService(){
        // Fetched anew on every call and never stored, so no service reference becomes part of the
        // serialized state. A bean of another type under this name fails with ClassCastException.
        return (QueueService) AppRegistryFactory.getAppRegistry().getBean("queueService");
    }

    //---------------------------------------------------------------

    public List<Long> getEmails() {
        return _emails;
    }

	public void setEmails(List<Long> emails) {
        _emails = emails;
    }

	public List<Long> getSmss() {
        return _smss;
    }

	public void setSmss(List<Long> smss) {
        _smss = smss;
    }

	public List<Long> getLetters() {
        return _letters;
    }

	public void setLetters(List<Long> letters) {
        _letters = letters;
    }

    // Marked ignored so JSON writing never triggers the service lookup below.
    @JsonIgnore
    public List<IRule> getRules() {
        // Loads once per object: on a ServiceException the failure is logged at debug, null is
        // returned, and the next call tries again because the field is still null.
        if( _rules == null ) {
            try {
                // Looked up by the current _id, which is -101 if setId has never been called.
                _rules = queueService().getRulesForQueue(new Long(_id));
            } catch (ServiceException e) {
                log.debug("Unable to retrieve rules:" + e);
            }
        }
        return _rules;
    }

    @JsonIgnore
    public List<ResultSetting> getCallResultSettings() {
        return _callResultSettings;
    }

    @JsonIgnore
    public void setCallResultSettings(List<ResultSetting> callResults) {
        _callResultSettings = callResults;
    }

    public boolean isCallSuperseded() {
        return _callSuperseded;
    }

    public void setCallSuperseded(boolean callSupersededEnabled) {
        _callSuperseded = callSupersededEnabled;
    }

    public Integer getAutoCloseNewAlert() {
        return _autoCloseNewAlert;
    }

    public void setAutoCloseNewAlert(Integer noContactAutoCloseDays) {
        _autoCloseNewAlert = noContactAutoCloseDays;
    }

    public int getCallLowerBound() {
        return _callLowerBound;
    }
    
    public void setCallLowerBound(int queueCallLowerBound) {
        _callLowerBound = queueCallLowerBound;
    }

    public int getCallUpperBound() {
        return _callUpperBound;
    }

    public void setCallUpperBound(int queueCallUpperBound) {
        _callUpperBound = queueCallUpperBound;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String queueDescription) {
        _description = queueDescription;
    }

    public long getId() {
        return _id;
    }

    public void setId(long queueId) {
        _id = queueId;
    }

    public String getName() {
        return _name;
    }

    public void setName(String queueName) {
        _name = queueName;
    }

    public int getPriority() {
        return _priority;
    }

    public void setPriority(int queuePriority) {
        _priority = queuePriority;
    }

    public String getSortField() {
        return _sortField;
    }

    public void setSortField(String queueSortField) {
        _sortField = queueSortField;
    }

    public String getSortOrder() {
        return _sortOrder;
    }

    public void setSortOrder(String queueSortOrder) {
        _sortOrder = queueSortOrder;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String queueStatus) {
        _status = queueStatus;
    }

    // Renamed because the "version" key already belongs to restSchemaVersion, the schema number.
    @JsonProperty("lastUpdateNumber")
	public int getVersion(){
        return _version;
    }

    public void setVersion(int queueVersion){
        _version = queueVersion;
    }

    @JsonIgnore
    public Integer getStrategyVersion(){
        return _strategyVersion;
    }
    
    public void setStrategyVersion(Integer strategyVersion){
        _strategyVersion = strategyVersion;
    }

    public boolean isRouteAlertsInboundAllowed() {
        return _routeAlertsInboundAllowed;
    }

    public void setInbound(boolean inboundEnabled) {
        _inbound = inboundEnabled;
    }

    public boolean isInbound() {
        return _inbound;
    }
    
    public void setDisableForceCheckout(boolean disableForceCheckout) {
        _disableForceCheckout = disableForceCheckout;
    }

    public boolean isDisableForceCheckout() {
        return _disableForceCheckout;
    }
    
    public void setRouteAlertsInboundAllowed(boolean rerouteInboundEnabled) {
        _routeAlertsInboundAllowed = rerouteInboundEnabled;
    }

    public boolean isStickyQueue() {
        return _stickyQueue;
    }

    public void setStickyQueue(boolean stickyQueueEnabled) {
        _stickyQueue = stickyQueueEnabled;
    }
    
    public void setProductionRulesAccepted( boolean productionRulesAccepted ) {
        _productionRulesAccepted = productionRulesAccepted;
    }

    public boolean isProductionRulesAccepted() {
        return _productionRulesAccepted;
    }

    public Long getStrategyId() {
        return _strategyId;
    }

    public void setStrategyId(Long strategyId) {
        // Example: strategy 5 at version 2, then setStrategyId(7), leaves old id 5 and old version
        // 2. Calling setStrategyId(7) again changes nothing old, and setStrategyId(null) clears
        // the id but keeps the old pair.
        if( strategyId != null && !strategyId.equals(_strategyId) ) {
            _oldStrategyId = _strategyId;
            _oldStrategyVersion = _strategyVersion;
        }
        _strategyId = strategyId;
    }

    @JsonIgnore
    public String getStrategyName() {
        return _strategyName;
    }

    @JsonIgnore
    public long getBusinessUnit() {
        // Maps an unset business unit to 0 so callers always get a primitive.
        return _businessUnit == null ? 0L : _businessUnit.longValue();
    }

    // Takes a primitive and autoboxes it, so after any call the field can no longer be null.
    public void setBusinessUnit(long businessUnit) {
        _businessUnit = businessUnit;
    }

    public void setStrategyName(String strategyName) {
        _strategyName = strategyName;
    }

    /**
     * Find the ResultSetting object defined for the queue given the
     * name for the callResult.
     *
     * @param callResult
     * @return
     */
    public ResultSetting getCallResultSetting(String callResult) {

        // Returns the first setting, in list order, whose matches accepts the name. It returns
        // null when there are no settings or none match; the field read below is the same list the
        // getter returned.
        if (getCallResultSettings() != null) {
            Iterator<ResultSetting> iter = _callResultSettings.iterator();
            ResultSetting resultSetting = null;

            while (iter.hasNext()){
                resultSetting = iter.next();

                if(resultSetting.matches(callResult)) {
                    return resultSetting;
                }
            }
        }
        return null;
    }

    /**
     * Returns the call result names of the queue's call result settings,
     * in their order and without duplicates.
     *
     * @return
     */
    public Collection<String> getCallResultNames() {
    	// LinkedHashSet keeps first-seen order and drops repeats: settings with results A, B, A
    	// give [A, B]. A null result name would be kept once.
    	Set<String> callResultNames = new LinkedHashSet<String>();
    	String name;

        if (getCallResultSettings() != null) {
            Iterator<ResultSetting> iter = _callResultSettings.iterator();
            while(iter.hasNext()) {
                name = iter.next().getCallResult();
                callResultNames.add(name);
            }
        }
        // A new set on each call, empty but never null when there are no settings.
        return callResultNames;
    }

    public String toString(){
        StringBuffer sb = new StringBuffer(3000);
        // Includes the static fields (logger, constants, serialVersionUID), since
        // getDeclaredFields returns them and get ignores the instance for statics. _rules is read
        // directly, so printing never triggers the lazy load.
        Field[] fields = this.getClass().getDeclaredFields();
        sb.append("\nQueue -------------------------------------------------\r\n");

        int nFieldNotAccessible = 0;
        for( int i = 0; i < fields.length; i++ ) {
            try{
                sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }catch(IllegalAccessException e){
                sb.append("<field not accessible>\r\n");
                nFieldNotAccessible++;
            }
        }
        if( nFieldNotAccessible == fields.length ) {
            // No field could be read, e.g. when this is a proxy object
            sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields" );
        }
        return sb.toString();
    }

    public void doSave() throws ServiceException, OptimisticLockException{
        // Delegates to the service; exceptions propagate, and _version is not changed here.
        queueService().saveQueue(this);
    }

    public void doDelete() throws ServiceException, OptimisticLockException{
        // Delegates to the service; exceptions propagate unchanged.
        queueService().deleteQueue(this);
    }

    @JsonIgnore
    public Long getOldStrategyId() {
        return _oldStrategyId;
    }

    @JsonIgnore
    public Integer getOldStrategyVersion() {
        return _oldStrategyVersion;
    }

    @JsonIgnore
    public String getLastUpdateUser() {
        return _lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUdpateUser) {
        _lastUpdateUser = lastUdpateUser;
    }

    /**
     * Creates a new queue for the given strategy and copies this queue's properties into it.
     * @return The saved copy
     * @throws ServiceException
     * @throws OptimisticLockException
     */
	public Queue doCopy(Strategy strategy, String defaultName) throws ServiceException, OptimisticLockException {
		// Queue name will be re-set with a new name
		Queue copy = queueService().createQueue(strategy, "(" + DateUtil.currentTimeInMillisUTC() + ")");
		// The service creates a placeholder queue named by the current UTC millis in parentheses.
		// Its id, version and priority are read first because the property copy below overwrites
		// the copy's fields with this queue's values.
		long id = copy.getId();
		int ver = copy.getVersion();
		int priority = copy.getPriority();

		try {
			BeanUtils.copyProperties(copy, this);
		} catch (Exception e) {
			log.debug(e.getMessage());

			// Undo changes by reverting back to previously read values
			copy.setId(id);
			// Restoring id and version makes deleteQueue target the newly created entry and not
			// the source queue.
			copy.setVersion(ver);

			// Remove the newly created queue entry
			try {
				// Delete failures are swallowed so that the copy error is the cause of the
				// exception thrown.
				queueService().deleteQueue(copy);
			}
			catch (ServiceException | OptimisticLockException e1) {
				;//ignore
			}

			// Queue.doCopy() operation failed.
			throw new ServiceException(new ResourceEntry("fcm.serviceException.queue.doCopy.failed.txt"), e);
		}

		// Undo some of the copy to defaults
		copy.setId(id);
		copy.setVersion(ver);
		// Puts the service's priority back so the copy does not take the source's priority.
		copy.setPriority(priority);
		
		// Use at most 50 characters of defaultName
		copy.setName((defaultName.length() <= 50 ? defaultName: defaultName.substring(0, 50)) + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        // By now the name is at most the first 50 characters of defaultName, then a space and the
        // UTC millis in parentheses; a 60-character name keeps only its first 50.
        try {
            queueService().saveQueue(copy);
            // Moves the in-memory version one step past the value read at creation, without
            // rereading it from the service.
            copy.setVersion(ver + 1);
             return copy;
        } catch(Exception e){
            // A failed save also deletes the placeholder and is wrapped with the same resource key
            // as a failed property copy, so the message alone does not tell the two cases apart.
            log.debug(e.getMessage());
             // Remove the newly created queue entry
            try {
                 queueService().deleteQueue(copy);
             } catch (ServiceException | OptimisticLockException e1) {
                 ;//ignore
             }
             // Can't save the new queue. Queue.doCopy() operation failed.
            throw new ServiceException(new ResourceEntry("fcm.serviceException.queue.doCopy.failed.txt"),e);
        }
    }

    @JsonIgnore
	public String getBusinessUnitName(){
		return _businessUnitName;
	}
	
	public void setBusinessUnitName(String businessUnitName){
		_businessUnitName = businessUnitName;
	}

 	public Long getDefaultEmail() {
		return _defaultEmail;
	}

	public void setDefaultEmail(Long defaultEmail) {
	    _defaultEmail = defaultEmail;
	}
	
	public Long getDefaultSms() {
		return _defaultSms;
	}

	public void setDefaultSms(Long defaultSms) {
	    _defaultSms = defaultSms;
	}

	public Long getDefaultLetter() {
		return _defaultLetter;
	}

	public void setDefaultLetter(Long defaultLetter) {
	    _defaultLetter = defaultLetter;
	}

	public Integer getSystemBlockDays() {
		// May be null; no default is applied here or in the setter.
		return _systemBlockDays;
	}

	public void setSystemBlockDays(Integer systemBlockDays) {
	    _systemBlockDays = systemBlockDays;
	}

	public Integer getTransactionBlockDays() {
		return _transactionBlockDays;
	}

	public void setTransactionBlockDays(Integer transactionBlockDays) {
	    _transactionBlockDays = transactionBlockDays;
	}

	// The warning text and combos are kept out of JSON by both field and getter annotations; the
	// plain setters let callers fill them in memory only.
	@JsonIgnore
    public String getWarningMsg() {
        return _warningMsg;
    }

    public void setWarningMsg(String warningMsg) {
        _warningMsg = warningMsg;
    }

    @JsonIgnore
    public List<Map<String,String>> getWarningCombos() {
        return _warningCombos;
    }

    public void setWarningCombos(List<Map<String,String>> warningCombos) {
        _warningCombos = warningCombos;
    }
}
