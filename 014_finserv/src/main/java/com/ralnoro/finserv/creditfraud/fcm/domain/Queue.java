/*
 * Represents a work queue with its strategy link, status, priority, sorting, contact lists, call
 * result settings and several flags. Jackson writes it through the "enableFields" filter in a
 * fixed property order, and JAXB maps it through its getters. Rules load lazily from the queue
 * service on first access. Changing the strategy id records the previous strategy id and version.
 * doSave and doDelete hand this object to the service. doCopy creates a new queue, copies this
 * one's properties onto it, restores the new queue's identity and priority, renames it and saves
 * it, and deletes the new queue again if copying or saving fails.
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

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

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

/**
 * Represents a queue
 */
@JsonAutoDetect
@JsonFilter("enableFields") // enable field-level filtering on the properties of this
// class
// set property order for JSON output
@JsonPropertyOrder({"version", "id", "name", "description", "strategyId",
        "status", "priority", "callResultNames", "defaultEmail",
        "defaultSms", "defaultLetter", "emails", "letters", "smss",
        "sortOrder", "sortField", "inbound", "callLowerBound",
        "callUpperBound", "autoCloseNewAlert", "callSuperseded",
        "stickyQueue", "routeAlertsInboundAllowed", "disableForceCheckout",
        "productionRulesAccepted", "systemBlockDays", "transactionBlockDays",
        "lastUpdateNumber"})
@XmlRootElement(name = "Queue")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Queue implements Serializable {
    private static final long serialVersionUID = -6268567234031660862L;
    private static final Logger log = LogManager.getLogger(Queue.class);

    // Appears in JSON as "version" and is a schema number, not the lock version. The lock version
    // comes from getVersion and is written as "lastUpdateNumber".
    @JsonProperty("version")
    private int restSchemaVersion = 1;

    public static final String ACTIVE_STATUS = "ACTIVE";
    public static final String INACTIVE_STATUS = "INACTIVE";
    public static final String ASCENDING_ORDER = "ASC";
    public static final String DESCENDING_ORDER = "DESC";
    // Wrapped unmodifiable, so callers can read these shared lists but cannot change them.
    public static final List<String> VALID_STATUS_VALUES = Collections.unmodifiableList(
            ListUtil.asList(new String[]{ACTIVE_STATUS, INACTIVE_STATUS})
    );
    public static final List<String> VALID_PRIORITY_SORT_ORDERS = Collections.unmodifiableList(
            ListUtil.asList(new String[]{ASCENDING_ORDER, DESCENDING_ORDER})
    );

    // With Java serialization, only this id, _version, restSchemaVersion, _rules and
    // _callResultSettings are written; every field below marked transient comes back with its Java
    // default.
    private long _id = -101;
    private int _version = -1;
    private transient Long _strategyId;
    private transient String _strategyName;
    private transient Integer _strategyVersion;
    private transient String _name;
    private transient String _description;
    private transient int _priority = -1;
    private transient String _status;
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
    private transient boolean _productionRulesAccepted = true;
    private transient String _lastUpdateUser;

    // Written only by setStrategyId, and read back through the getters below.
    private transient Long _oldStrategyId;
    private transient Integer _oldStrategyVersion;

    private transient Long _businessUnit;

    // The business unit name that this record is associated with.
    private transient String _businessUnitName;

    // Null means the rules have not been loaded yet; getRules fills it on demand.
    @XmlTransient
    private List<IRule> _rules;
    private transient List<Long> _emails;
    private transient List<Long> _letters;
    private transient List<Long> _smss;

    @XmlTransient
    private List<ResultSetting> _callResultSettings;
    private transient Long _defaultEmail;
    private transient Long _defaultSms;
    private transient Long _defaultLetter;
    private transient Integer _systemBlockDays;
    private transient Integer _transactionBlockDays;

    /**
     * The warning message (if any) that the queue must return
     */
    @JsonIgnore
    private transient String _warningMsg;

    /**
     * List of combos that have also been warned
     */
    @JsonIgnore
    private transient List<Map<String, String>> _warningCombos;

    private QueueService queueService() {
        return (QueueService) AppRegistryFactory.getAppRegistry().getBean("queueService");
    }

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

    @JsonIgnore
    @XmlTransient
    public List<IRule> getRules() {
        if (_rules == null) {
            try {
                // On a ServiceException the failure is logged at debug level and null is returned.
                // Because _rules stays null, the next call tries the service again, while a list
                // that loaded, even an empty one, is cached.
                _rules = queueService().getRulesForQueue(new Long(_id));
            } catch (ServiceException e) {
                log.debug("Unable to retrieve rules:" + e);
            }
        }
        return _rules;
    }

    @JsonIgnore
    @XmlTransient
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

    // The lock version is exposed in JSON under this name, since "version" is already taken by
    // restSchemaVersion.
    @JsonProperty("lastUpdateNumber")
    public int getVersion() {
        return _version;
    }

    public void setVersion(int queueVersion) {
        _version = queueVersion;
    }

    @JsonIgnore
    @XmlTransient
    public Integer getStrategyVersion() {
        return _strategyVersion;
    }

    public void setStrategyVersion(Integer strategyVersion) {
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

    public void setProductionRulesAccepted(boolean productionRulesAccepted) {
        _productionRulesAccepted = productionRulesAccepted;
    }

    public boolean isProductionRulesAccepted() {
        return _productionRulesAccepted;
    }

    public Long getStrategyId() {
        return _strategyId;
    }

    public void setStrategyId(Long strategyId) {
        // The old values are recorded only when the new id is non-null and differs from the
        // current one. Example: strategy 5 at version 2 changed to 7 records 5 and 2. Setting 7
        // again, or setting null, leaves them as they were.
        if (strategyId != null && !strategyId.equals(_strategyId)) {
            _oldStrategyId = _strategyId;
            // Captures _strategyVersion as it stands now, so the new strategy's version must be
            // set after setStrategyId or the recorded old version will be the new one.
            _oldStrategyVersion = _strategyVersion;
        }
        _strategyId = strategyId;
    }

    @JsonIgnore
    @XmlTransient
    public String getStrategyName() {
        return _strategyName;
    }

    @JsonIgnore
    @XmlTransient
    public long getBusinessUnit() {
        return _businessUnit;
    }

    public void setBusinessUnit(long businessUnit) {
        _businessUnit = businessUnit;
    }

    public void setStrategyName(String strategyName) {
        _strategyName = strategyName;
    }

    // Returns the first setting in list order whose matches accepts callResult, or null when none
    // matches or no settings are set.
    public ResultSetting getCallResultSetting(String callResult) {
        if (getCallResultSettings() != null) {
            Iterator<ResultSetting> iter = _callResultSettings.iterator();
            ResultSetting resultSetting = null;
            while (iter.hasNext()) {
                resultSetting = iter.next();
                if (resultSetting.matches(callResult)) {
                    return resultSetting;
                }
            }
        }
        return null;
    }

    public Collection<String> getCallResultNames() {
        // A LinkedHashSet drops repeated call result names but keeps the order of first
        // appearance. Without settings the result is an empty set, never null.
        Set<String> callResultNames = new LinkedHashSet<String>();
        if (getCallResultSettings() != null) {
            Iterator<ResultSetting> iter = _callResultSettings.iterator();
            while (iter.hasNext()) {
                String name = iter.next().getCallResult();
                callResultNames.add(name);
            }
        }
        return callResultNames;
    }

    @Override
    public String toString() {
        // Lists each field declared on the runtime class, static ones included, one per line with
        // its value.
        StringBuffer sb = new StringBuffer(3000);
        Field[] fields;
        fields = this.getClass().getDeclaredFields();
        sb.append("\nQueue -------------------------------------------------\r\n");
        int nFieldNotAccessible = 0;
        for (int i = 0; i < fields.length; i++) {
            try {
                // The name and separator are appended before get runs, so a failed read leaves
                // "name =" followed by the placeholder text or by nothing.
                sb.append(fields[i].getName()).append(" =\t")
                        .append(fields[i].get(this)).append("\r\n");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                // Private fields of Queue can be read from here for a Queue instance, but a
                // subclass's own private fields cannot, which puts them on this path.
                sb.append("<field not accessible>\r\n");
                nFieldNotAccessible++;
            }
        }
        // True when every field failed, and also when the runtime class declares no fields (zero
        // equals zero); either way the whole text is replaced.
        if (nFieldNotAccessible == fields.length) {
            sb.replace(0, sb.length(),
                    "Appears to be a proxy object.. no accessible fields");
        }
        return sb.toString();
    }

    /**
     * The save operation for the queue.
     *
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void doSave() throws ServiceException, OptimisticLockException {
        // Passes the whole object to the service; any checks and the lock handling take place
        // there.
        queueService().saveQueue(this);
    }

    public void doDelete() throws ServiceException, OptimisticLockException {
        queueService().deleteQueue(this);
    }

    @JsonIgnore
    @XmlTransient
    public Long getOldStrategyId() {
        return _oldStrategyId;
    }

    @JsonIgnore
    @XmlTransient
    public Integer getOldStrategyVersion() {
        return _oldStrategyVersion;
    }

    @JsonIgnore
    @XmlTransient
    public String getLastUpdateUser() {
        return _lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUdpateUser) {
        _lastUpdateUser = lastUdpateUser;
    }


    public Queue doCopy(Strategy strategy, String defaultName)
            throws ServiceException, OptimisticLockException {
        // The new queue is created first, under the given strategy with a millisecond suffix, so
        // it exists before any properties are copied.
        Queue copy = queueService().createQueue(strategy, "(" + DateUtil.currentTimeInMillisUTC() + ")");
        long id = copy.getId();
        int ver = copy.getVersion();
        // The id, version and priority from createQueue are kept because copyProperties overwrites
        // all three with this queue's values.
        int priority = copy.getPriority();
        try {
            BeanUtils.copyProperties(copy, this);
        } catch (Exception e) {
            log.debug(e.getMessage());
            // Restored so the cleanup delete removes the new queue, not the source.
            copy.setId(id);
            copy.setVersion(ver);
            try {
                queueService().deleteQueue(copy);
            } catch (ServiceException | OptimisticLockException e1) {
                // Do nothing
            }
            throw new ServiceException(
                    new ResourceEntry("fcm.serviceException.queue.doCopy.failed.txt"), e);
        }
        copy.setId(id);
        copy.setVersion(ver);
        // The copy keeps the priority the service gave it instead of the source queue's priority.
        copy.setPriority(priority);
        // defaultName is cut to 50 characters and then given " (millis)". Example: a 64-character
        // name keeps its first 50, while a 12-character name is used whole.
        copy.setName((defaultName.length() <= 50 ? defaultName : defaultName.substring(0, 50)) + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        try {
            queueService().saveQueue(copy);
            // The local version is set to ver + 1 rather than being read back after the save.
            copy.setVersion(ver + 1);
            return copy;
        } catch (Exception e) {
            log.debug(e.getMessage());
            try {
                queueService().deleteQueue(copy);
            } catch (ServiceException | OptimisticLockException e1) {
                // Do nothing
            }
            throw new ServiceException(
                    new ResourceEntry("fcm.serviceException.queue.doCopy.failed.txt"), e);
        }

    }

    /**
     * @return the businessUnitName
     */
    @JsonIgnore
    @XmlTransient
    public String getBusinessUnitName() {
        return _businessUnitName;
    }

    /**
     * @param businessUnitName the businessUnitName to set
     */
    public void setBusinessUnitName(String businessUnitName) {
        _businessUnitName = businessUnitName;
    }

    /**
     * @return the _defaultEmail
     */
    public Long getDefaultEmail() {
        return _defaultEmail;
    }

    /**
     * @param _defaultEmail the _defaultEmail to set
     */
    public void setDefaultEmail(Long _defaultEmail) {
        this._defaultEmail = _defaultEmail;
    }

    /**
     * @return the defaultSms
     */
    public Long getDefaultSms() {
        return _defaultSms;
    }

    /**
     * @param defaultSms the defaultSms to set
     */
    public void setDefaultSms(Long defaultSms) {
        _defaultSms = defaultSms;
    }

    /**
     * @return the _defaultLetter
     */
    public Long getDefaultLetter() {
        return _defaultLetter;
    }

    /**
     * @param _defaultLetter the _defaultLetter to set
     */
    public void setDefaultLetter(Long _defaultLetter) {
        this._defaultLetter = _defaultLetter;
    }

    /**
     * @return the _systemBlockDays
     */
    public Integer getSystemBlockDays() {
        return _systemBlockDays;
    }

    /**
     * @param _systemBlockDays the _systemBlockDays to set
     */
    public void setSystemBlockDays(Integer _systemBlockDays) {
        this._systemBlockDays = _systemBlockDays;
    }

    /**
     * @return the _transactionBlockDays
     */
    public Integer getTransactionBlockDays() {
        return _transactionBlockDays;
    }

    /**
     * @param _transactionBlockDays the _transactionBlockDays to set
     */
    public void setTransactionBlockDays(Integer _transactionBlockDays) {
        this._transactionBlockDays = _transactionBlockDays;
    }

    /**
     * @return the _warningMsg
     */
    @JsonIgnore
    @XmlTransient
    public String getWarningMsg() {
        return _warningMsg;
    }

    /**
     * @param _warningMsg the _warningMsg to set
     */
    public void setWarningMsg(String _warningMsg) {
        this._warningMsg = _warningMsg;
    }

    /**
     * @return the _warningCombos
     */
    @JsonIgnore
    @XmlTransient
    public List<Map<String, String>> getWarningCombos() {
        return _warningCombos;
    }

    /**
     * @param _warningCombos the _warningCombos to set
     */
    public void setWarningCombos(List<Map<String, String>> _warningCombos) {
        this._warningCombos = _warningCombos;
    }
}
