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
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Informational class which contains the basic informational attributes for a queue.
 */
public class Queue implements Serializable {

	private static final long serialVersionUID = -6268567234031660862L;
	private static final Log log = LogFactory.getLog(Queue.class);
	
	public static final String ACTIVE_STATUS     ="ACTIVE";
	public static final String CLOSED_STATUS     ="CLOSED";
	public static final String INACTIVE_STATUS   ="INACTIVE";
	/**
	 * The stored value is QUIESCE, not SUSPENDED; persisted data and validation compare against
	 * this string.
	 */
	public static final String SUSPENDED_STATUS  ="QUIESCE";
	public static final String ASCENDING_ORDER   ="ASC";
	public static final String DESCENDING_ORDER  ="DESC";
	
	public static final String FRAUD_SCORE_1_PRIORITY = "FRAUD_SCORE_1";
	public static final String FRAUD_SCORE_2_PRIORITY = "FRAUD_SCORE_2";
	public static final String FRAUD_SCORE_3_PRIORITY = "FRAUD_SCORE_3";
	public static final String FRAUD_SCORE_4_PRIORITY = "FRAUD_SCORE_4";
	/**
	 * Values of the priority sort field name columns, and the sort order is validated against ASC
	 * and DESC.
	 */
	public static final String DOLLAR_AMOUNT_PRIORITY = "LST_TRANSACTION_AMT";
	public static final String LAST_TRANSACTION_DATE_PRIOIRTY = "LST_TRANSACTION_TIMESTAMP";

	/**
	 * Unmodifiable, so validation callers cannot change the accepted values.
	 */
	public static final List<String> VALID_STATUS_VALUES =
		Collections.unmodifiableList(ListUtil.asList(new String[] { ACTIVE_STATUS, CLOSED_STATUS, INACTIVE_STATUS, SUSPENDED_STATUS }));
	public static final List<String> VALID_PRIORITY_SORT_ORDERS =
		Collections.unmodifiableList(ListUtil.asList(new String[] { ASCENDING_ORDER, DESCENDING_ORDER }));
	public static final List<String> VALID_PRIORITY_SORT_FIELDS =
		Collections.unmodifiableList(ListUtil.asList(new String[] { FRAUD_SCORE_1_PRIORITY, FRAUD_SCORE_2_PRIORITY, FRAUD_SCORE_3_PRIORITY, FRAUD_SCORE_4_PRIORITY, DOLLAR_AMOUNT_PRIORITY, LAST_TRANSACTION_DATE_PRIOIRTY }));


	/**
	 * The queue service instance.
	 *
	 * @return The queue service.
	 */
	private QueueService queueService() {
		// Looked up by bean name on every call rather than held in a field.
		return (QueueService)AppRegistryFactory.getAppRegistry().getBean("queueService");
	}

	private long _id = -101;
	private int _version = -1;

	/**
	 * Every transient field is dropped by Java serialization and comes back as the type default
	 * (null, false or 0, so priority and call upper bound read 0), not the initializer shown. Only
	 * id and version survive.
	 */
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
	private transient String _lastUpdateUser;
	private transient Long _oldStrategyId;
	private transient Integer _oldStrategyVersion;
	private transient Long _businessUnit;
	private transient String _businessUnitName;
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

	/**
	 * Retrieve the rules, if any, for a queue.  If the rules haven't been
	 * retrieved yet (lazily initialized) it queries the QueueService.
	 * If the rules cannot be retrieved, null is returned.
	 *
	 * @return The rules.
	 */
	public List<RuleItemCommon> getRules() {
		// A failed or null lookup leaves the field null, so each later call queries the service
		// again.
		if ( _rules == null )
		{
			try
		    {
		    	// Queries with whatever id is set, including the initial default for a queue that
		    	// was never assigned one.
		    	_rules = queueService().getRulesForQueue( new Long( _id ) );
            }
		    catch ( ServiceException e )
            {
				// The failure is only logged at debug level, and the caller receives null.
				log.debug( "Unable to retrieve rules:" + e );
            }
		}
		return _rules;
	}

	/**
	 * The list of ResultSetting mapping each call result to its settings for this queue.
	 *
	 * @return The CallResultSettings relation from the queue to CallResultSettings.
	 */
	public List<ResultSetting> getCallResultSettings() {
		return _callResultSettings;
	}

	/**
	 * Set the CallResultSettings relation from the queue to CallResultSettings.
	 * @param callResults The CallResultSettings relation to be set to this queue.
	 */
	public void setCallResultSettings( List<ResultSetting> callResults ) {
		_callResultSettings = callResults;
	}

	public boolean isCallSuperseded() {
		return _callSuperseded;
	}

	public void setCallSuperseded( boolean callSupersededEnabled ) {
		_callSuperseded = callSupersededEnabled;
	}

	public Integer getAutoCloseNewAlert() {
		return _autoCloseNewAlert;
	}

	public void setAutoCloseNewAlert( Integer autoCloseNewAlert ) {
		_autoCloseNewAlert = autoCloseNewAlert;
	}

	public int getCallLowerBound() {
		return _callLowerBound;
	}

	public void setCallLowerBound( int queueCallLowerBound ) {
		_callLowerBound = queueCallLowerBound;
	}

	public int getCallUpperBound() {
		return _callUpperBound;
	}

	public void setCallUpperBound( int queueCallUpperBound ) {
		_callUpperBound = queueCallUpperBound;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription( String queueDescription ) {
		_description = queueDescription;
	}

	public long getId() {
		return _id;
	}

	public void setId( long queueId ) {
		_id = queueId;
	}

	public String getName() {
		return _name;
	}

	public void setName( String queueName ) {
		_name = queueName;
	}

	public int getPriority() {
		return _priority;
	}

	public void setPriority( int queuePriority ) {
		_priority = queuePriority;
	}

	public String getSortField() {
		return _sortField;
	}

	public void setSortField( String queueSortField ) {
		_sortField = queueSortField;
	}

	public String getSortOrder() {
		return _sortOrder;
	}

	public void setSortOrder( String queueSortOrder ) {
		_sortOrder = queueSortOrder;
	}

	public String getStatus() {
		return _status;
	}

	public void setStatus( String queueStatus ) {
		_status = queueStatus;
	}

	public int getVersion() {
		return _version;
	}

	public void setVersion( int queueVersion ) {
		_version = queueVersion;
	}

	public Integer getStrategyVersion() {
	    return _strategyVersion;
	}

	public void setStrategyVersion( Integer strategyVersion ) {
	    _strategyVersion = strategyVersion;
	}

	public boolean isRouteAlertsInboundAllowed() {
		return _routeAlertsInboundAllowed;
	}

	public void setInbound( boolean inboundEnabled ) {
		_inbound = inboundEnabled;
	}

	public boolean isInbound() {
		return _inbound;
	}

	public void setDisableForceCheckout( boolean disableForceCheckout ) {
		_disableForceCheckout = disableForceCheckout;
	}

	public boolean isDisableForceCheckout() {
		return _disableForceCheckout;
	}

	public void setRouteAlertsInboundAllowed( boolean rerouteInboundEnabled ) {
		_routeAlertsInboundAllowed = rerouteInboundEnabled;
	}

	public boolean isStickyQueue() {
		return _stickyQueue;
	}

	public void setStickyQueue( boolean stickyQueueEnabled ) {
		_stickyQueue = stickyQueueEnabled;
	}

	/**
	 * Set the strategy for a queue.  If the specified, incoming strategy is	
	 * different from the current strategy for this queue, the old strategy id
	 * and version are retained.
	 *
	 * @param strategyId 	The strategy to which the queue is being assigned.
	 */
	public void setStrategyId( Long strategyId ) {
		// Old values are recorded only when the id changes to a different non-null id. Setting the
		// same id again, or null, leaves them unchanged. For example, strategy 5 version 2
		// followed by setStrategyId(7) leaves old id 5 and old version 2.
		if ( strategyId != null && ! strategyId.equals( _strategyId ) ) {
			_oldStrategyId = _strategyId;
			// Reads the current strategy version, so setStrategyVersion must be called after
			// setStrategyId, or the new version is recorded as the old one.
			_oldStrategyVersion = _strategyVersion;
		}
		_strategyId = strategyId;
	}

	public Long getStrategyId() {
		return _strategyId;
	}

	public String getStrategyName() {
		return _strategyName;
	}

	/**
	 * Unboxes the stored Long, so this throws NullPointerException until setBusinessUnit has been
	 * called.
	 */
	public long getBusinessUnit() {
		return _businessUnit;
	}

	public void setBusinessUnit(long businessUnitId) {
		_businessUnit= businessUnitId;
	}
	public void setStrategyName(String strategyName) {
		_strategyName = strategyName;
	}

	/**
	 * Find the result setting matching the given call result.
	 *
	 * @param callResult The call result to look up.
	 * @return The matching result setting, or null if none matches.
	 */
	public ResultSetting getCallResultSetting( String callResult ) {
		if ( getCallResultSettings() != null ) {
			Iterator<ResultSetting> iter = _callResultSettings.iterator();
			ResultSetting resultSetting = null;
			while( iter.hasNext() ) {
				resultSetting = iter.next();
				// Returns the first match in list order, so earlier settings take precedence over
				// later ones.
				if ( resultSetting.matches(callResult) ) { 
					return resultSetting;
				}
			}
		}
		return null;
	}
	
	/**
	 * @return The call result names of the result settings, in their order.
	 */
	public Collection<String> getCallResultNames() {
		// Keeps first-occurrence order and drops duplicate names. Never returns null; the result
		// is empty when no settings are set.
		Set<String> callResultNames = new LinkedHashSet<String>();
		if ( getCallResultSettings() != null ) {
			Iterator<ResultSetting> iter = _callResultSettings.iterator();
			while( iter.hasNext() ) {
				String name = iter.next().getCallResult();
				callResultNames.add(name);
			}
		}
		return callResultNames;
	}
		
	/**
	 * 	Debugging tool for seeing entire contents of queue object,
	 *  good for seeing what is/is not being set when serializing.
	 *  
	 *  @return a string containing contents of queue object 
	 */
	public String toString() 
	{
		 StringBuffer sb = new StringBuffer(3000);
			// The declared fields of the runtime class, so a subclass lists only its own fields.
			// Static constants are included.
			Field[] fields = this.getClass().getDeclaredFields();
			sb.append( "\nQueue -------------------------------------------------\r\n" );
			int nFieldNotAccessible = 0;
			for ( int i = 0; i < fields.length; i++ ) {
				try {
					sb
					.append( fields[i].getName() )
					.append( " =\t" )
					.append( fields[i].get( this ) )
					.append( "\r\n" )
					;
				} catch ( IllegalArgumentException e ) {
					// shouldn't happen
					e.printStackTrace();
				} catch ( IllegalAccessException e ) {
					// make the output pretty, so things don't shift
					sb.append("<field not accessible>\r\n");
					nFieldNotAccessible += 1;
				}
			}
			// All fields inaccessible, including a class that declares no fields at all, replaces
			// the whole output with the proxy message.
			if ( nFieldNotAccessible == fields.length ) {
				sb.replace( 0, sb.length(), "Appears to be a proxy object.. no accessible fields" );
			}
			return sb.toString();
	}
	
	/**
	 * Save the queue associated with this instance.
	 *
	 * @throws com.ralnoro.finserv.common.service.ServiceException
	 */
	public void doSave() throws ServiceException, OptimisticLockException {
		queueService().saveQueue(this);
	}

	public void doDelete() throws ServiceException, OptimisticLockException {
		queueService().deleteQueue(this);
	}

	public Long getOldStrategyId() {
		return _oldStrategyId;
	}

	public Integer getOldStrategyVersion() {
		return _oldStrategyVersion;
	}

	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}

	public void setLastUpdateUser(String lastUpdateUser) {
		_lastUpdateUser = lastUpdateUser;
	}
	
	/**
	 * Make a copy of the current queue. The copy is named as "copyOf xxxx (timestamp)",
	 * where xxxx is the name of the current queue, cut to at most 70 characters.
	 * 
	 * @param strategy The strategy for which the copy is created.
	 * @param copyOf The prefix for the copy's name.
	 * @return The saved copy.
	 * @throws com.ralnoro.finserv.common.service.ServiceException
	 * @throws com.ralnoro.finserv.common.service.OptimisticLockException
	 */
	public Queue doCopy(Strategy strategy, String copyOf) throws ServiceException, OptimisticLockException {

		// The service creates and persists the new queue before any property is copied, so every
		// failure below deletes it again before rethrowing.
		Queue copy = queueService().createQueue(strategy);
		
		// Copy all the properties. Keep the following properties and adjust the name.
		//   - copy._id
		//   - copy._version
		//   - copy._priority
		long id = copy.getId();
		int ver = copy.getVersion();
		int priority = copy.getPriority();
		try {
			// Overwrites the id, version and priority that the service assigned, which is why they
			// are read first and restored afterwards.
			BeanUtils.copyProperties(copy, this);
		}
		catch ( Exception e ) {
			log.debug( e.getMessage() );
			// Id and version are put back before the delete so it targets the newly created queue
			// rather than the source queue.
			copy.setId( id );
			copy.setVersion( ver );
			// Delete failures are swallowed so that the copy failure, not the cleanup failure,
			// reaches the caller.
			try { queueService().deleteQueue( copy ); } catch ( ServiceException se ) { /* do nothing */ } catch ( OptimisticLockException ole ) { /* do nothing */ }
			throw new ServiceException( new ResourceEntry("fcm.serviceException.queue.doCopy.failed.txt"), e );
		}

		copy.setId( id );
		copy.setVersion( ver );
		copy.setPriority( priority );
		// After the copy this is the source queue's name, so the source must have a non-null name.
		String name = copy.getName();
		// Keeps at most 70 characters: a 100-character name contributes its first 70, and a
		// 12-character name is used whole.
		int maxLen = name.length() < 70 ? name.length() : 70;
		copy.setName( copyOf + " " + name.substring(0, maxLen ) + " (" + DateUtil.currentTimeInMillisUTC() + ")" );
		
		try {
			queueService().saveQueue(copy);
			// The returned copy carries the created version plus one, for example 0 becomes 1,
			// matching the single save just made.
			copy.setVersion(ver+1);
		}
		catch ( Exception e ) {
			log.debug( e.getMessage() );
			try { queueService().deleteQueue( copy ); } catch ( ServiceException se ) { /* do nothing */ } catch ( OptimisticLockException ole ) { /* do nothing */ }
			throw new ServiceException( new ResourceEntry("fcm.serviceException.queue.doCopy.failed.txt"), e );
		}
				
		return copy;
	}
	
	/* @return the businessUnitName */
	public String getBusinessUnitName() {
		return _businessUnitName;
	}

	/* @param businessUnitName the businessUnitName to set */
	public void setBusinessUnitName(String businessUnitName) {
		_businessUnitName = businessUnitName;
	}

	/* @return the defaultEmail */
	public Long getDefaultEmail() {
		return _defaultEmail;
	}

	/* @param defaultEmail the defaultEmail to set */
	public void setDefaultEmail(Long defaultEmail) {
		_defaultEmail = defaultEmail;
	}

	/* @return the defaultSms */
	public Long getDefaultSms() {
		return _defaultSms;
	}

	/* @param defaultSms the defaultSms to set */
	public void setDefaultSms(Long defaultSms) {
		_defaultSms = defaultSms;
	}

	/* @return the defaultLetter */
	public Long getDefaultLetter() {
		return _defaultLetter;
	}

	/* @param defaultLetter the defaultLetter to set */
	public void setDefaultLetter(Long defaultLetter) {
		_defaultLetter = defaultLetter;
	}

	/* @return the systemBlockDays */
	public Integer getSystemBlockDays() {
		return _systemBlockDays;
	}

	/* @param systemBlockDays the systemBlockDays to set */
	public void setSystemBlockDays(Integer systemBlockDays) {
		_systemBlockDays = systemBlockDays;
	}

	/* @return the transactionBlockDays */
	public Integer getTransactionBlockDays() {
		return _transactionBlockDays;
	}

	/* @param transactionBlockDays the transactionBlockDays to set */
	public void setTransactionBlockDays(Integer transactionBlockDays) {
		_transactionBlockDays = transactionBlockDays;
	}

	/* @return the warningMsg */
	public String getWarningMsg() {
		return _warningMsg;
	}

	/* @param warningMsg the warningMsg to set */
	public void setWarningMsg(String warningMsg) {
		_warningMsg = warningMsg;
	}

	/* @return the warningCombos */
	public List<Map<String, String>> getWarningCombos() {
		return _warningCombos;
	}

	/* @param warningCombos the warningCombos to set */
	public void setWarningCombos(List<Map<String, String>> warningCombos) {
		_warningCombos = warningCombos;
	}

	/* JiBX marshaller writing the queue id and name as elements */
	public static void JiBX_sendAlertToECM_marshal_1_0(Queue queue, MarshallingContext context) throws JiBXException {
		// pushObject and popObject must stay paired around the element writes.
		context.pushObject(queue);
		// Writes the id as a serialized long followed by the name, in that order.
		context.element(3, "queueID", Utility.serializeLong(queue.getId())).element(3, "queueName", queue.getName());
		context.popObject();
	}
}
