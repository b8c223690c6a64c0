/*
 * Holds the settings of one fraud-case work queue: status, priority ordering, call bounds,
 * strategy link, notification template ids, call result settings and block durations. Saving,
 * deleting, copying and loading rules all go through a QueueService bean looked up by name in the
 * application registry, so they need that registry to be set up. Only the id and version are
 * serialized; every other field is transient, so a deserialized queue keeps its identity but loses
 * all other state. setStrategyId records the previous strategy id and version when a different
 * non-null id is assigned. doCopy builds a new queue through the service, fills it from this one,
 * then restores its own identity and priority and renames it before saving.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.domain.RuleItemCommon;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Queue implements Serializable
{
	private static final long serialVersionUID = -6268567234031660862L;

	private static final Log log = LogFactory.getLog(Queue.class);

    /**
     * The suspended state is stored as the string QUIESCE, so compare against SUSPENDED_STATUS
     * rather than a literal built from the constant's name.
     */
    public static final String ACTIVE_STATUS = "ACTIVE";
    public static final String CLOSED_STATUS = "CLOSED";
    public static final String INACTIVE_STATUS = "INACTIVE";
    public static final String SUSPENDED_STATUS = "QUIESCE";

    public static final String ASCENDING_ORDER = "ASC";
    public static final String DESCENDING_ORDER = "DESC";

    /**
     * These values are column-style names such as LST_TRANSACTION_AMT, not bean property names,
     * and they are the only three entries in VALID_PRIORITY_SORT_FIELDS.
     */
    public static final String FRAUD_SCORE_PRIORITY = "FRAUD_SCORE";
    public static final String DOLLAR_AMOUNT_PRIORITY = "LST_TRANSACTION_AMT";
    public static final String LAST_TRANSACTION_DATE_PRIOIRTY = "LST_TRANSACTION_TIMESTAMP";

    /**
     * Each valid-value list is wrapped as unmodifiable, so any add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> VALID_STATUS_VALUES = Collections.unmodifiableList(ListUtil.asList(
    	new String[] {ACTIVE_STATUS, CLOSED_STATUS, INACTIVE_STATUS, SUSPENDED_STATUS}));

    public static final List<String> VALID_PRIORITY_SORT_ORDERS = Collections.unmodifiableList(ListUtil.asList(
    	new String[] {ASCENDING_ORDER, DESCENDING_ORDER}));

    public static final List<String> VALID_PRIORITY_SORT_FIELDS = Collections.unmodifiableList(ListUtil.asList(
    	new String[] {FRAUD_SCORE_PRIORITY, DOLLAR_AMOUNT_PRIORITY, LAST_TRANSACTION_DATE_PRIOIRTY}));

    /**
     * _id and _version are the only instance fields not marked transient, so they are the only
     * state that survives Java serialization; -101 and -1 are their values until a setter assigns
     * real ones.
     */
    private long _id = -101L;
    private int _version = -1;
    /**
     * Every field from here on is transient and comes back as null, 0 or false after
     * deserialization, not as the defaults written below.
     */
    private transient Long _strategyId;
    private transient String _strategyName;
    private transient Integer _strategyVersion;
    private transient String _name;
    private transient String _description;
    private transient int _priority = -1;
    private transient String _status;
    /**
     * The call bounds start at 0 and 23 on a newly constructed queue.
     */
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
    private transient String _lastUpdateUser;
    /**
     * Written only by setStrategyId; nothing else in this class assigns the previous strategy id
     * or version.
     */
    private transient Long _oldStrategyId;
    private transient Integer _oldStrategyVersion;
    /**
     * Held as a Long but returned as a primitive long by getBusinessUnit, so it must be set before
     * that getter is called or the unboxing throws NullPointerException.
     */
    private transient Long _businessUnit;
    private transient String _businessUnitName;
    /**
     * Filled lazily by getRules; setting it to null forces the next getRules call to query the
     * service again.
     */
    private transient List<RuleItemCommon> _rules;
    private transient List<Long> _emails;
    private transient List<Long> _letters;
    private transient List<Long> _smss;
    private transient List<ResultSetting> _callResultSettings;
    private transient Long _defaultEmail;
    private transient Long _defaultSms;
    private transient Long _defaultLetter;
    private transient Integer _systemBlockDays;
    private transient Integer _transactionBlockDays;
    private transient String _warningMsg;
    private transient List<Map<String, String>> _warningCombos;

    /**
     * Fetches the bean from the registry on every call instead of storing it on the instance, so a
     * deserialized queue can still reach the service.
     */
    private QueueService queueService()
    {
        return (QueueService)AppRegistryFactory.getAppRegistry().getBean("queueService");
    }

    public List<Long> getEmails()
    {
        return _emails;
    }

    public void setEmails(List<Long> emails)
    {
        _emails = emails;
    }

    public List<Long> getSmss()
    {
        return _smss;
    }

    public void setSmss(List<Long> smss)
    {
        _smss = smss;
    }

    public List<Long> getLetters()
    {
        return _letters;
    }

    public void setLetters(List<Long> letters)
    {
        _letters = letters;
    }

    /**
     * Returns the cached list if present; otherwise asks the service for the rules of this queue's
     * id. On ServiceException the error is logged at debug level and null is returned, leaving
     * _rules null so the next call tries again. An empty list from the service is cached and not
     * re-fetched.
     */
    public List<RuleItemCommon> getRules()
    {
        if (_rules == null)
        {
            try
            {
                _rules = queueService().getRulesForQueue(new Long(_id));
            }
            catch (ServiceException e)
            {
                log.debug("Unable to retrieve rules:" + e);
            }
        }

        return _rules;
    }

    /**
     * This method is used to get the call results
     */
    public List<ResultSetting> getCallResultSettings()
    {
        return _callResultSettings;
    }

    public void setCallResultSettings(List<ResultSetting> callResults)
    {
        _callResultSettings = callResults;
    }

    public boolean isCallSuperseded()
    {
        return _callSuperseded;
    }

    public void setCallSuperseded(boolean callSupersededEnabled)
    {
        _callSuperseded = callSupersededEnabled;
    }

    public Integer getAutoCloseNewAlert()
	{
		return _autoCloseNewAlert;
	}

	public void setAutoCloseNewAlert(Integer noContactAutoCloseDays)
	{
		_autoCloseNewAlert = noContactAutoCloseDays;
	}

	public int getCallLowerBound()
    {
        return _callLowerBound;
    }

    public void setCallLowerBound(int queueCallLowerBound)
    {
        this._callLowerBound = queueCallLowerBound;
    }

    public int getCallUpperBound()
    {
        return _callUpperBound;
    }

    public void setCallUpperBound(int queueCallUpperBound)
    {
        _callUpperBound = queueCallUpperBound;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String queueDescription)
    {
        _description = queueDescription;
    }

    public long getId()
    {
        return _id;
    }

    public void setId(long queueId)
    {
        _id = queueId;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String queueName)
    {
        _name = queueName;
    }

    public int getPriority()
    {
        return _priority;
    }

    public void setPriority(int queuePriority)
    {
        _priority = queuePriority;
    }

    public String getSortField()
    {
        return _sortField;
    }

    public void setSortField(String queueSortField)
    {
        _sortField = queueSortField;
    }

    public String getSortOrder()
    {
        return _sortOrder;
    }

    public void setSortOrder(String queueSortOrder)
    {
        _sortOrder = queueSortOrder;
    }

    public String getStatus()
    {
        return _status;
    }

    public void setStatus(String queueStatus)
    {
        _status = queueStatus;
    }

    public int getVersion()
    {
        return _version;
    }

    public void setVersion(int queueVersion)
    {
        _version = queueVersion;
    }

    public Integer getStrategyVersion()
    {
        return _strategyVersion;
    }

    public void setStrategyVersion(Integer strategyVersion)
    {
        _strategyVersion = strategyVersion;
    }

    public boolean isRouteAlertsInboundAllowed()
    {
        return _routeAlertsInboundAllowed;
    }

    public void setInbound(boolean inboundEnabled)
    {
        _inbound = inboundEnabled;
    }

    public boolean isInbound()
    {
        return _inbound;
    }

    public void setDisableForceCheckout(boolean disableForceCheckout)
    {
        _disableForceCheckout = disableForceCheckout;
    }

    public boolean isDisableForceCheckout()
    {
        return _disableForceCheckout;
    }


    public void setRouteAlertsInboundAllowed(boolean rerouteInboundEnabled)
    {
        _routeAlertsInboundAllowed = rerouteInboundEnabled;
    }

    public boolean isStickyQueue()
    {
        return _stickyQueue;
    }

    public void setStickyQueue(boolean stickyQueueEnabled)
    {
        _stickyQueue = stickyQueueEnabled;
    }

    public Long getStrategyId()
    {
        return _strategyId;
    }

    public void setStrategyId(Long strategyId)
    {
        // The previous values are captured only when the new id is non-null and differs from the
        // current one. Example: strategy 5 at version 2, then setStrategyId(7) gives old id 5 and
        // old version 2; setting 5 again or null leaves them untouched. Call this before
        // setStrategyVersion so the version recorded is the one belonging to the old strategy.
        if (strategyId != null && !strategyId.equals(_strategyId))
        {
            _oldStrategyId = _strategyId;
            _oldStrategyVersion = _strategyVersion;
        }
        _strategyId = strategyId;
    }

    public String getStrategyName()
    {
        return _strategyName;
    }

    public long getBusinessUnit()
    {
        return _businessUnit;
    }

    public void setBusinessUnit(long businessUnit)
    {
        _businessUnit = businessUnit;
    }

    public void setStrategyName(String strategyName)
    {
        _strategyName = strategyName;
    }

    /**
     * Returns the first entry in list order that matches, so an entry whose block flag is null
     * matches both block states and hides any later entry with the same name. Returns null when
     * there are no settings or no match.
     */
    public ResultSetting getCallResultSetting(String callResult, boolean block)
    {
        if (_callResultSettings != null) {
            Iterator<ResultSetting> iter = _callResultSettings.iterator();
            ResultSetting resultSetting = null;
            while (iter.hasNext()) {
                resultSetting = iter.next();
                if (resultSetting.matches(callResult, block)) {
                    return resultSetting;
                }
            }
        }
        return null;
    }

    public Collection<String> getCallResultNames()
    {
        // A LinkedHashSet keeps names in first-seen order and merges duplicates. When there are no
        // settings it returns an empty set, never null.
        Set<String> callResultNames = new LinkedHashSet<String>();
        if (_callResultSettings != null) {
            Iterator<ResultSetting> iter = _callResultSettings.iterator();
            while (iter.hasNext()) {
                String name = iter.next().getCallResult();
                callResultNames.add(name);
            }
        }
        return callResultNames;
    }

    @Override
    public String toString()
    {
        // Lists every field declared on the runtime class, static constants and the logger
        // included, by reading the fields directly. It therefore never triggers the lazy rule
        // load. A field that cannot be read prints a stack trace, and the loop moves on to the
        // next field.
        StringBuffer sb = new StringBuffer(3000);
        Field[] fields = this.getClass().getDeclaredFields();
        sb.append("\nQueue -------------------------------------------------\r\n");
        for (int i = 0; i < fields.length; i++) {
            try {
                sb.append(fields[i].getName())
                    .append(" =\t")
                    .append(fields[i].get(this))
                    .append("\r\n");
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public void doSave() throws ServiceException, OptimisticLockException
    {
        queueService().saveQueue(this);
    }

    public void doDelete() throws ServiceException, OptimisticLockException
    {
        queueService().deleteQueue(this);
    }

    public Long getOldStrategyId()
    {
        return _oldStrategyId;
    }

    public Integer getOldStrategyVersion()
    {
        return _oldStrategyVersion;
    }

    public String getLastUpdateUser()
    {
        return _lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUdpateUser)
    {
        _lastUpdateUser = lastUdpateUser;
    }

    public Queue doCopy(Strategy strategy) throws ServiceException, OptimisticLockException
    {
        // The service creates the new queue; its id, version and priority are saved first because
        // copying this queue's properties onto it overwrites them.
        Queue copy = queueService().createQueue(strategy);
        long id = copy.getId();
        int ver = copy.getVersion();
        int priority = copy.getPriority();
        try
        {
            BeanUtils.copyProperties(copy, this);
        }
        catch (Exception e)
        {
            // Before deleting, the id and version are put back so the delete targets the newly
            // created queue rather than the values copied from this one. Errors from the delete
            // are swallowed, so the copy error is the one wrapped and thrown.
            log.debug(e.getMessage());
            copy.setId(id);
            copy.setVersion(ver);
            try
            {
                queueService().deleteQueue(copy);
            }
            catch (ServiceException e1)
            {
            }
            catch (OptimisticLockException e1)
            {
            }
            throw new ServiceException(new ResourceEntry("fcm.serviceException.queue.doCopy.failed.txt"), e);
        }

        copy.setId(id);
        copy.setVersion(ver);
        copy.setPriority(priority);
        String name = copy.getName();
        // The name is cut to at most 70 characters, prefixed with "Copy of " and given the current
        // time from DateUtil.currentTimeInMillisUTC() in brackets. Example: "High risk" with a
        // time value of 12345 becomes "Copy of High risk (12345)".
        int maxLen = name.length() < 70 ? name.length() : 70;
        copy.setName("Copy of " + name.substring(0,maxLen) + " ("+DateUtil.currentTimeInMillisUTC()+")");
        try
        {
            queueService().saveQueue(copy);
            // The local version is raised by one after the save without being re-read from the
            // service.
            copy.setVersion(ver + 1);
            return copy;
        }
        catch (Exception e)
        {
            log.debug(e.getMessage());
            // A failed save deletes the created queue, again ignoring errors from the delete, and
            // reports the save error wrapped in the same ServiceException message key.
            try
            {
                queueService().deleteQueue(copy);
            }
            catch (ServiceException e1)
            {
            }
            catch (OptimisticLockException e1)
            {
            }
            throw new ServiceException(new ResourceEntry("fcm.serviceException.queue.doCopy.failed.txt"), e);
        }
    }

    public String getBusinessUnitName()
    {
        return _businessUnitName;
    }

    public void setBusinessUnitName(String businessUnitName)
    {
        _businessUnitName = businessUnitName;
    }

    public Long getDefaultEmail()
    {
        return _defaultEmail;
    }

    public void setDefaultEmail(Long defaultEmail)
    {
        _defaultEmail = defaultEmail;
    }

    public Long getDefaultSms()
    {
        return _defaultSms;
    }

    public void setDefaultSms(Long defaultSms)
    {
        _defaultSms = defaultSms;
    }

    public Long getDefaultLetter()
    {
        return _defaultLetter;
    }

    public void setDefaultLetter(Long defaultLetter)
    {
        _defaultLetter = defaultLetter;
    }

    public Integer getSystemBlockDays()
    {
        return _systemBlockDays;
    }

    public void setSystemBlockDays(Integer systemBlockDays)
    {
        _systemBlockDays = systemBlockDays;
    }


    public Integer getTransactionBlockDays()
    {
        return _transactionBlockDays;
    }

    public void setTransactionBlockDays(Integer transactionBlockDays)
    {
        _transactionBlockDays = transactionBlockDays;
    }

	public String getWarningMsg()
	{
		return _warningMsg;
	}

	public void setWarningMsg(String warningMsg)
	{
		_warningMsg = warningMsg;
	}

	public List<Map<String, String>> getWarningCombos()
	{
		return _warningCombos;
	}

	public void setWarningCombos(List<Map<String, String>> warningCombos)
	{
		_warningCombos = warningCombos;
	}
}
