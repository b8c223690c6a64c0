/*
 * Holds one queue's settings (strategy link, status, priority, sort rules, call bounds, email,
 * letter and SMS id lists, and call-result settings) and turns them into JSON through Jackson with
 * a fixed property order and the "includeFields" filter. Persistence goes through a QueueService
 * bean fetched from the application registry on every use. Rules load lazily, and doSave and
 * doDelete hand this object straight to the service. doCopy creates a new record, copies this
 * queue's properties onto it, then puts back the new record's own identity before saving.
 * setStrategyId records the previous strategy id and version so callers can see what a queue moved
 * from.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.webapp.domain.RuleItemCommon;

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
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonFilter;

/**
 * Defines a Queue for alerts to be routed to.  
 */
@JsonAutoDetect
@JsonFilter("includeFields")
@JsonPropertyOrder({"version", "id", "name", "description", "strategyId", "status", "priority", "callResultNames", "defaultEmail", "defaultSms", "defaultLetter", "emails", "letters", "smss", "sortOrder", "sortField", 
	"inbound", "callLowerBound", "callUpperBound", "autoCloseNewAlert", "callSuperseded", "stickyQueue", "routeAlertsInboundAllowed", "disableForceCheckout", "productionRulesAccepted", "systemBlockDays", "transactionBlockDays", "lastUpdateNumber"})
public class Queue  implements Serializable 
{
	private static final long serialVersionUID = -6268567234031660862L;
	
	private static final Log log = LogFactory.getLog(Queue.class);
	
	// Serialized as "version" and describes the JSON layout rather than the record; the record's
	// own version counter, _version, goes out as "lastUpdateNumber" through getVersion.
	@JsonProperty("version")
	private int restSchemaVersion = 1;

	/* Queue status values */
	public static final String ACTIVE_STATUS = "ACTIVE";
	public static final String INACTIVE_STATUS = "INACTIVE";
	
	/* Sort order values */
	public static final String ASCENDING_ORDER = "ASC";
	public static final String DESCENDING_ORDER = "DESC";

	/* Priority sort field values */
	public static final String FRAUD_SCORE_1_PRIORITY = "FRAUD_SCORE_1";
	public static final String FRAUD_SCORE_2_PRIORITY = "FRAUD_SCORE_2";
	public static final String FRAUD_SCORE_3_PRIORITY = "FRAUD_SCORE_3";
	public static final String FRAUD_SCORE_4_PRIORITY = "FRAUD_SCORE_4";
	public static final String DOLLAR_AMOUNT_PRIORITY = "LST_TRANSACTION_AMT";
	public static final String LAST_TRANSACTION_DATE_PRIORITY = "LST_TRANSACTION_TIMESTAMP";
	public static final String EXPIRATION_TIME_PRIORITY = "EXPIRATION_TIMESTAMP";

	/* Valid values for status field */
	public static final List<String> VALID_STATUS_VALUES = Collections.unmodifiableList(ListUtil.asList(new String[]{ACTIVE_STATUS, INACTIVE_STATUS}));

	/* Valid values for priority sort order */
	public static final List<String> VALID_PRIORITY_SORT_ORDERS = Collections.unmodifiableList(ListUtil.asList(new String[]{ASCENDING_ORDER, DESCENDING_ORDER}));

	/* Valid values for priority sort field, in alphabetical order */
	public static final List<String> VALID_PRIORITY_SORT_FIELDS = 
		Collections.unmodifiableList(ListUtil.asList(new String[]{
				EXPIRATION_TIME_PRIORITY,
				FRAUD_SCORE_1_PRIORITY, FRAUD_SCORE_2_PRIORITY, FRAUD_SCORE_3_PRIORITY, FRAUD_SCORE_4_PRIORITY, DOLLAR_AMOUNT_PRIORITY, LAST_TRANSACTION_DATE_PRIORITY
				}));

	// Starting values until a setter, a service load or doCopy replaces them; doCopy gives the
	// copy the new record's id and version, not this queue's.
	private long _id = -101L;
	private int _version = -1;

	// Most instance fields are transient, so Java serialization writes only restSchemaVersion,
	// _id, _version, _rules and _callResultSettings; JSON output goes through the public getters
	// and the Jackson annotations.
	private transient Long _strategyId;
	private transient String _strategyName;
	private transient Integer _strategyVersion;
	private transient String _name;
	private transient String _description;
	private transient int _priority = -1; 
	private transient String _status;

	private transient int _callLowerBound = 0; // reasonable default
	private transient int _callUpperBound = 23; // reasonable default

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
	
	// Written only by setStrategyId when the strategy changes, holding the strategy id and version
	// the queue had just before that change.
	private transient Long _oldStrategyId;
	private transient Integer _oldStrategyVersion;
	private transient Long _businessUnit;
	private transient String _businessUnitName;
	// Cache for getRules; null means not yet loaded or the last load failed, and is the signal to
	// query the service again.
	private List<RuleItemCommon> _rules;
	private transient List<Long> _emails;
	private transient List<Long> _letters;
	private transient List<Long> _smss;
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

	// Resolved on every call; no service reference is stored on the object, so none is serialized
	// or carried over by doCopy.
	private QueueService queueService() {
		return (QueueService)AppRegistryFactory.getAppRegistry().getBean("queueService");
	}

	@JsonIgnore
	public List<RuleItemCommon> getRules() {
		// Loads the rules by this queue's id on first use and caches them. A ServiceException is
		// logged at debug level and leaves _rules null, so this call returns null and the next
		// call tries again; a successfully loaded empty list is cached and not reloaded.
		if (_rules == null)
		{
			try {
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
	
	/**
	 * Auto-Close days if no contact made with customer
	 * @return number of days to auto-close
	 */
	public Integer getAutoCloseNewAlert() {
		return _autoCloseNewAlert;
	}
	/**
	 * Auto-Close days if no contact made with customer
	 * @param noContactAutoCloseDays number of days to auto-close
	 */
	public void setAutoCloseNewAlert(Integer noContactAutoCloseDays) {
		this._autoCloseNewAlert = noContactAutoCloseDays;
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

	@JsonProperty("lastUpdateNumber")
	public int getVersion() {
		return _version;
	}

	public void setVersion(int queueVersion) {
		_version = queueVersion;
	}

	@JsonIgnore
	public Integer getStrategyVersion() {
		return _strategyVersion;
	}

	public void setStrategyVersion(Integer strategyVersion) {
		this._strategyVersion = strategyVersion;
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
		
		// Only a non-null id that differs from the current one moves the current id and version
		// into the old fields; repeating the same id or passing null keeps the old values.
		// Example: on strategy 5 version 2, setStrategyId(7) gives old 5/2, and a second
		// setStrategyId(7) still leaves 5/2. The version captured is whatever _strategyVersion
		// holds at that moment, so call this before setStrategyVersion for the new strategy.
		if (strategyId != null && !strategyId.equals(_strategyId))
		{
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
		// A business unit that was never set reads as 0.
		return _businessUnit == null ? 0L : _businessUnit.longValue();
	}

	public void setBusinessUnit(long businessUnit) {
		_businessUnit = businessUnit;
	}	
	
	public void setStrategyName(String strategyName) {
		_strategyName = strategyName;
	}

	/**
	 * Attempt to retrieve the ResultSetting for the given callResult.  If matching callResult is not 
	 * found, then null will be returned.
	 * 
	 * @param callResult call result to match
	 * @return ResultSetting or null if not found
	 */
	public ResultSetting getCallResultSetting(final String callResult) {
		// Scans in list order and returns the first setting whose matches accepts callResult, so
		// an earlier entry wins over later ones that also match; a null settings list yields null.
		if (getCallResultSettings() != null)
		{
			Iterator<ResultSetting> iter = _callResultSettings.iterator();
			ResultSetting resultSetting = null;
			while (iter.hasNext())
			{
				resultSetting = iter.next();
				if (resultSetting.matches(callResult))
				{
					return resultSetting;
				}
			}
		}
		return null;
	}
	
	/**
	 * Retrieve a unique list of results available for this queue.
	 * 
	 */
	public Collection<String> getCallResultNames() {
		// Insertion-ordered set: names keep their first-seen order and repeats drop out, so
		// settings named A, B, A give [A, B]. With no settings list the result is an empty set,
		// never null; this is what JSON carries as callResultNames, since the settings list itself
		// is @JsonIgnore.
		Set<String> callResultNames = new LinkedHashSet<String>();
		if (getCallResultSettings() != null)
		{
			Iterator<ResultSetting> iter = _callResultSettings.iterator();
			while (iter.hasNext())
			{
				String name = iter.next().getCallResult();
				callResultNames.add(name);
			}
		}
		return callResultNames;
	}
	
    public String toString() 
    {
        StringBuffer sb = new StringBuffer(3000);
        // getDeclaredFields of the runtime class lists static constants as well as instance
        // fields; for a subclass instance it lists only the subclass's own fields, and private
        // ones there cannot be read from this class and count as not accessible.
        Field fields[] = this.getClass().getDeclaredFields();
       	sb.append("\nQueue -------------------------------------------------\r\n");
        int nFieldNotAccessible = 0;
        for (int i=0; i < fields.length; i++)
        {
        	try {
					sb.append(fields[i].getName())
					.append(" =\t")
					.append( fields[i].get(this) )
					.append("\r\n");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				sb.append("<field not accessible>\r\n");
				nFieldNotAccessible++;
			}       	                                                             
        }
        // When every field failed, the whole text is replaced with the proxy message; a class with
        // no declared fields also lands here, because 0 equals 0.
        if (nFieldNotAccessible == fields.length)
        {
        	sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
        }
        return sb.toString();
    }

	// doSave and doDelete pass this object straight to the service; any ServiceException or
	// OptimisticLockException reaches the caller unchanged.
	public void doSave() throws ServiceException, OptimisticLockException {
		queueService().saveQueue(this);
	}

	public void doDelete() throws ServiceException, OptimisticLockException {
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
		this._lastUpdateUser = lastUdpateUser;
	}
	
	// This creates and saves a copy of this queue under the given strategy. The copy keeps the new
	// record's own id, version, priority and strategy, not this queue's.
	public Queue doCopy(Strategy strategy, String defaultName) throws ServiceException, OptimisticLockException {
		
		/*  1) Create a new record, named with a timestamp to keep it unique
			2) Copy all the fields from this queue
			3) Restore id, version, priority and strategy of the new record; name it from
			   defaultName (cut to 50 chars) plus a timestamp
			4) Save
			if anything fails along the way, restore id and version and delete the new record
		*/

		Queue queueCopy = queueService().createQueue(strategy, "("+DateUtil.currentTimeInMillisUTC()+")");
		// The created record's identity is read before copyProperties overwrites it with this
		// queue's values; the old-strategy fields are kept too, or the copy would take on this
		// queue's strategy history.
		long id = queueCopy.getId(); // preserve
		int ver = queueCopy.getVersion();// preserve
		int priority = queueCopy.getPriority(); // preserve
		Long strategyId = queueCopy.getStrategyId(); // preserve
		Integer strategyVersion = queueCopy.getStrategyVersion(); // preserve
		Long oldStrategyId = queueCopy.getOldStrategyId(); // preserve
		Integer oldStrategyVersion = queueCopy.getOldStrategyVersion(); // preserve
		
		// copy fields
		try 
		{
			BeanUtils.copyProperties(queueCopy, this);
		}
		catch (Exception e)
		{
			log.debug(e.getMessage());
			// Id and version are put back before the delete so it targets the record createQueue
			// made, not this queue; a failure of that delete is dropped, and the original
			// exception is the one wrapped and thrown.
			queueCopy.setId(id);
			queueCopy.setVersion(ver);
			try 
			{
				queueService().deleteQueue(queueCopy);
			} catch (ServiceException e1) {
			} catch (OptimisticLockException e2) {
			}
			throw new ServiceException(new ResourceEntry("fcm.serviceException.queue.doCopy.failed.txt"), e);
		}

		// set fields that should remain unique and otherwise correct
		queueCopy.setId(id);
		queueCopy.setVersion(ver);
		queueCopy.setPriority(priority);
		// Direct field writes rather than setStrategyId, which would shift the strategy left by
		// copyProperties into the old-strategy fields.
		queueCopy._strategyId = strategyId;
		queueCopy._strategyVersion = strategyVersion;
		queueCopy._oldStrategyId = oldStrategyId;
		queueCopy._oldStrategyVersion = oldStrategyVersion;
		// Names longer than 50 characters keep their first 50; e.g. a 60-character defaultName
		// becomes those 50 plus " (" + UTC millis + ")". The time is read again here, so it can
		// differ from the one in the temporary name given at creation.
		queueCopy.setName( 
				(defaultName.length() <= 50 ? defaultName : defaultName.substring(0,50))
				+ " ("+DateUtil.currentTimeInMillisUTC()+")" );

		try 
		{
			queueService().saveQueue(queueCopy);
			// Set only once the save has succeeded, so the returned copy carries one more than its
			// creation version, e.g. 0 becomes 1.
			queueCopy.setVersion(ver+1);
			return queueCopy;
			
		} catch (Exception e)
		{
			// Any failure here, an OptimisticLockException from the save included, deletes the new
			// record and is rethrown as a ServiceException with the same message key as the copy
			// step.
			log.debug(e.getMessage());
			try 
			{
				queueService().deleteQueue(queueCopy);
			} catch (ServiceException e1) {
			} catch (OptimisticLockException e2) {
			}
			throw new ServiceException(new ResourceEntry("fcm.serviceException.queue.doCopy.failed.txt"), e);
		}
	}
	
	@JsonIgnore
	public String getBusinessUnitName() {
		return _businessUnitName;
	}

	public void setBusinessUnitName(String businessUnitName) {
		_businessUnitName = businessUnitName;
	}

	public Long getDefaultEmail()
	{
		return _defaultEmail;
	}

	public void setDefaultEmail(Long defaultEmail)
	{
		this._defaultEmail = defaultEmail;
	}

	public Long getDefaultSms()
	{
		return _defaultSms;
	}

	public void setDefaultSms(Long defaultSms)
	{
		this._defaultSms = defaultSms;
	}

	public Long getDefaultLetter()
	{
		return _defaultLetter;
	}

	public void setDefaultLetter(Long defaultLetter)
	{
		this._defaultLetter = defaultLetter;
	}

	public Integer getSystemBlockDays()
	{
		return _systemBlockDays;
	}

	public void setSystemBlockDays(Integer systemBlockDays)
	{
		this._systemBlockDays = systemBlockDays;
	}

	public Integer getTransactionBlockDays()
	{
		return _transactionBlockDays;
	}

	public void setTransactionBlockDays(Integer transactionBlockDays)
	{
		this._transactionBlockDays = transactionBlockDays;
	}

	@JsonIgnore
	public String getWarningMsg()
	{
		return _warningMsg;
	}

	public void setWarningMsg(String warningMsg)
	{
		this._warningMsg = warningMsg;
	}

	@JsonIgnore
	public List<Map<String,String>> getWarningCombos()
	{
		return _warningCombos;
	}

	public void setWarningCombos(List<Map<String,String>> warningCombos)
	{
		this._warningCombos = warningCombos;
	}
	
}
