/*
 * Manages fraud work queues and their call result settings by running named DAO statements, with
 * the current user's id and name taken from the inherited authorization manager. Creating a queue
 * builds a timestamped name and fills defaults from system properties. It then validates, inserts
 * the row, inserts default call result settings and reads the queue back. Saving validates,
 * updates the row, stamps the queue id on each call result setting, then rewrites the lookup
 * tables through updateAssociations. Deletion is allowed only for an inactive queue with no active
 * alerts and no assigned rules. Rules come from a registry bean when one is registered, otherwise
 * from a fallback that reports none.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.domain.RuleItemCommon;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.service.RulesServiceCommon;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueServiceImpl extends BaseService implements QueueService {
	
	protected static final Log log = LogFactory.getLog(QueueServiceImpl.class);
    /**
     * These log-level flags are read once, when the instance is built, so a later change to the
     * logger's level does not change what this instance logs.
     */
    private final boolean _debugOn = log.isDebugEnabled();
    private final boolean _errorOn = log.isErrorEnabled();
    private final boolean _warnOn = log.isWarnEnabled();
    
    /** 
     * Fallback used when no rules service is registered, so the service object is never null.
     * It only implements a single method, which reports no rules by returning null.
     */
    private RulesServiceCommon _nullSafeRulesService = new RulesServiceCommon(){        
        @Override
        public Collection<RuleItemCommon> getRulesForQueueId(Integer queueId) throws ServiceException {
            if (_debugOn) log.debug("RulesService is not available.");
            return null;
        }
    };
    
    /**
     * Null until the first getRulesService call, which fills it with either the registry bean or
     * the fallback.
     */
    private RulesServiceCommon _rulesService;
    
    /** 
     * Returns the registered rules service, or the null safe fallback if none is registered.
     */
    protected RulesServiceCommon getRulesService(){
        // The registry is consulted only while the field is null, and the fallback is cached too.
        // A rules service registered after the first call is therefore never picked up by this
        // instance.
        if (_rulesService == null){
            AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
            if (appRegistry.containsBean("rulesService")){
                if (_debugOn) log.debug("RulesService does exist");
                _rulesService = (RulesServiceCommon) appRegistry.getBean("rulesService");
            }else {
                if (_debugOn) log.debug("RulesService does NOT exist");
                _rulesService = _nullSafeRulesService;
            }
        }
        
        return _rulesService;
    }

	/**
	 * The current user's id travels with the queue id into the getQueue statement. createQueue
	 * also uses this overload to read back the row it just inserted.
	 */
	@Override
    public Queue getQueue(Long queueId) throws ServiceException {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("queueId", queueId);
        params.put("userid", _authorizationManager.getUserID());
		return (Queue)_dao.retrieve("getQueue", params);
	}

	/**
	 * Unlike queueNameExists, this lookup sets checkBUAccess to true and sends the user id.
	 */
	@Override
    public Queue getQueue(String queueName) throws ServiceException {
	    Map<String,Object> params = new HashMap<String,Object>();
        params.put("queueName", queueName);
        params.put("checkBUAccess", true);
        params.put("userid", _authorizationManager.getUserID());
		return (Queue)_dao.retrieve("getQueueByName", params);
	}
	
    /**
     * Writes the priorities in two passes over the same list. The first pass negates the stored
     * priorities. As a result, while the second pass writes the new values, no queue in the list
     * still holds one of its old positive values. Only the second pass's row count is checked. For
     * example, with 3 queues and 2 rows updated, 3 != 2 raises OptimisticLockException. A null
     * list raises ServiceException. An empty list passes the final check whenever the update
     * reports 0 rows.
     */
    @Override
    public void saveQueuePriorities(List<Queue> queues) throws ServiceException, OptimisticLockException {
        if (queues == null){
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.savePriorities.arg.txt"));
        }
        
        int rowsUpdated = 0;
        Iterator<Queue> iter = queues.iterator();
        
        // The user name is stamped on every queue before either pass, so both statements see it.
        while (iter.hasNext()) {
            iter.next().setLastUpdateUser(_authorizationManager.getUsername());
        }
        
        try {
            if (_debugOn) log.debug("Updating queue priorities");
            
            // (A) First negate all the queue priorities.
            rowsUpdated = _dao.updateMultiple("adjustQueuePriorities", queues);
            
            if (_debugOn) log.debug("Negated the priority on " + rowsUpdated + " queues");
            
            // (B) Next, set the queue priorities to what is on the object.
            rowsUpdated = _dao.updateMultiple("saveQueuePriorities", queues);
            
            if (_debugOn) log.debug("Set the new priority on " + rowsUpdated + " queues");
        } catch (DataAccessRuntimeException e) {
            if (_debugOn) log.debug(e.getMessage());
            // A data access failure in either pass is reported with the same optimistic lock
            // message as a row count mismatch.
            throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveQuPriorities.notSaved.txt"));
        }
        
        // If every queue in the list was not updated, this is an optimistic lock error
        if (queues.size() != rowsUpdated){
            if (_debugOn) log.debug("Not every queue was updated.");
            throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveQuPriorities.notSaved.txt"));  
        }
    }
	
    /**
     * An ineligible queue raises a plain ServiceException, not OptimisticLockException. The
     * caller's queue object is changed here: its call result settings, emails, letters and SMS
     * lists are set to null.
     */
    @Override
    public void deleteQueue(Queue queue) throws ServiceException, OptimisticLockException {
        if (!isQueueEligibleForDeletion(queue)){
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.deleteQueue.notDeleted.txt"));
        }
        queue.setLastUpdateUser(_authorizationManager.getUsername());
        queue.setCallResultSettings(null);
        queue.setEmails(null);
        queue.setLetters(null);
        queue.setSmss(null);
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("q", queue);
        params.put("userid", _authorizationManager.getUserID());
        
        //Important to update associations.
        if (_debugOn) log.debug("Saving queue associations");
        // Runs before the row is deleted. Because the call result settings are now null,
        // updateAssociations skips every lookup-table statement and runs only the warning
        // combination and template statements.
        updateAssociations(queue);
        
        try {
            if (_debugOn) log.debug("Deleting queue");
            _dao.delete("deleteQueue",params);
        } catch (NoRecordsUpdatedException e) {
            // Zero deleted rows means another user changed or removed the queue since it was read.
            throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.deleteQueue.notDeleted2.txt"));
        }

    }

	/**
	 * Builds a queue named "New Queue (<current UTC millis>)" under the strategy's id and business
	 * unit, so each new queue starts with a distinct placeholder name. Any exception while loading
	 * defaults becomes a ServiceException. The queue is checked by validateState before it is
	 * inserted. Because a new queue's id is not yet positive, the priority and required-settings
	 * checks are skipped there.
	 */
	@Override
    public Queue createQueue(Strategy strategy) throws ServiceException {
        if (strategy == null){
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.createQueue.notCreated.txt"));
        }
        
        Queue q = new Queue();
        q.setName("New Queue (" +  DateUtil.currentTimeInMillisUTC() + ")");
        q.setStrategyId(strategy.getId());
        q.setBusinessUnit(strategy.getBusinessUnit());
        
        try {
            setDefaultProperties(q);
        } catch (Exception e) {
            if (_errorOn) log.error(e);
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.createQueue.notCreated2.txt"));
        }
        
        validateState(q);
        
        q.setLastUpdateUser(_authorizationManager.getUsername());
        
        Map<String, Object> par = new HashMap<String, Object>();
        par.put("q", q);
        par.put("userid", _authorizationManager.getUserID());
        Key key;
        try {
            if (_debugOn) log.debug("Creating new queue in database.");
            // The returned key is the new queue's id. It is used below both as the parameter for
            // the default settings inserts and to read the queue back.
            key = _dao.create("createQueue",par);
        } catch (NoRecordsUpdatedException dar) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.createQueue.notCreated3.txt"));
        }catch (DataAccessRuntimeException e) {
            if (_errorOn) log.error(e);
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.createQueue.notCreated3.txt"));
        }
        
        if (_debugOn) log.debug("Inserting the default call result settings for the new queue.");
        Map<String,String> params = new HashMap<String,String>();
        params.put("id", key.toString());
        params.put("lastUpdateUser", _authorizationManager.getUsername());
        // Both default inserts take the same id and user name, but only the first statement's row
        // count is kept for the debug log.
        int rc = _dao.updateMultiple("insertDefaultCallResultSettings", params);
        _dao.updateMultiple("insertDefaultBlockCallResultSettings", params);
        
        if (_debugOn) {
            log.debug("Number of default call result settings for the new queue:  "+rc);
            log.debug("Requesting the new queue from the database");
        }
        // The queue is read back so the caller gets the stored row, including database-assigned
        // values and the default settings just inserted, instead of the local object.
        q = getQueue(new Long(key.longValue()));
        
        return q;
    }
	
	/**
	 * Every "queue."-prefixed system property is fetched in one call, and each default is read
	 * from that map. The two block-day values sit under a different prefix and are fetched one by
	 * one. The auto-close value is read with getInt while the other numbers use getIntValue;
	 * validateState accepts a null auto-close value.
	 */
	protected void setDefaultProperties(Queue q) throws ServiceException {
	    if (_debugOn) log.debug("Setting default properties on queue");
	    
        DataTransferMap<String,String> props = 
            getConfigurationService().getSystemPropertyValuesByPrefix("queue.");

        // get default status, based on config settings
        q.setStatus(props.getString("queue.defaultStatus"));
        
        // get default priority sort, based on config settings
        q.setSortField(props.getString("queue.defaultSortField"));
        q.setSortOrder(props.getString("queue.defaultSortOrder"));
        
        // get default call on hours, based on config settings
        q.setCallLowerBound(props.getIntValue("queue.defaultCallLowerBound")); 
        // These hour defaults must pass validateState: a lower bound of at least 0, an upper bound
        // of at most 23, and a lower bound no greater than the upper. Otherwise createQueue fails
        // after the defaults are set.
        q.setCallUpperBound(props.getIntValue("queue.defaultCallUpperBound"));
        
        // get default auto close new alert, based on config settings
        q.setAutoCloseNewAlert(props.getInt("queue.defaultAutoCloseNewAlert"));
        
        // get default call superseded, based on config settings
        q.setCallSuperseded(props.getBooleanValue("queue.defaultCallSupersededEnabled"));
        
        // get default sticky queue, based on config settings
        q.setStickyQueue(props.getBooleanValue("queue.defaultStickyQueueEnabled"));
        
        // get default route alerts inbound allowed, based on config settings
        q.setRouteAlertsInboundAllowed(props.getBooleanValue("queue.defaultRouteAlertsInboundAllowed"));
        
        // get default block periods for system blocks and transaction blocks
        q.setSystemBlockDays(getConfigurationService().
                getSystemPropertyValueAsInteger("analyst.alert.defaultSystemBlockDays"));
        // The block-day defaults come from analyst.alert properties, outside the "queue." prefix,
        // so they are not in the map fetched above.
        q.setTransactionBlockDays(getConfigurationService().
                getSystemPropertyValueAsInteger("analyst.alert.defaultTransactionBlockDays"));
	}
	
    /**
     * The no-argument form always applies the business unit filter.
     */
    @Override
    public List<Queue> getQueueList() throws ServiceException {
        return getQueueList(QueueFilter.BU_FILTER);
    }
    
    /**
     * The statement's result is read as a map with an isActive entry. A null result raises
     * ServiceException. A map without that key yields null rather than an exception.
     */
    @Override
    public Boolean isQueueActive(Long queueId) throws ServiceException {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("queueId", queueId);
        params.put("userid", _authorizationManager.getUserID());
        
        @SuppressWarnings("unchecked")
        DataTransferMap<String,Boolean> map = (DataTransferMap<String,Boolean>) _dao.retrieve("isQueueActive", params);
        
        if (map == null){
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.isQueueActive.invalid.txt"));
        }
        
        return (Boolean) map.get("isActive");
    }

	/**
	 * Validation runs before any write. For an existing queue (positive id), validateState
	 * requires at least one call result setting and checks each one. A queue with a non-positive
	 * id may pass with none, in which case the setting loop below does nothing.
	 */
	@Override
    public void saveQueue(Queue queue) throws ServiceException, OptimisticLockException {
	    //Validate state for basic required fields.
	    if (_debugOn) log.debug("Checking queue state");
        validateState(queue);
        
        //Set automatic bean properties
        queue.setLastUpdateUser(_authorizationManager.getUsername());
        try {
            if (_debugOn) log.debug("Saving queue");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("q", queue);
            params.put("userid", _authorizationManager.getUserID());
            // A NoRecordsUpdatedException here, or from any statement in updateAssociations that
            // does not catch its own, is reported as an optimistic lock failure.
            _dao.update("updateQueue",params);
            
            if (_debugOn) log.debug("Adding queue id to call result settings");
            if (queue.getCallResultSettings() != null){
                Iterator<ResultSetting> iter = queue.getCallResultSettings().iterator();
                while (iter.hasNext()){
                    // Each setting must carry its queue's id before updateAssociations runs,
                    // because the per-setting statements there receive only the setting object.
                    iter.next().setQueueId(queue.getId());
                }
            }
            
            //Data Tie map
            if (_debugOn) log.debug("Saving queue associations");
            // Runs after the queue row update, so a stale queue that raises
            // NoRecordsUpdatedException stops before any association is rewritten.
            updateAssociations(queue);
            
        }catch (NoRecordsUpdatedException e) {
            throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveQueue.notSaved.txt"));
        }
    }

	@Override
    public List<ResultSetting> getCallResultSettings() throws ServiceException {
		return _dao.retrieveList("getCallResultSettings",null);
	}

	@Override
    public List<Queue> getQueueList(QueueFilter filter) throws ServiceException {
	    Map<String,Object> params = new HashMap<String,Object>();
	    // The business unit check is on only for BU_FILTER. Any other filter value, including
	    // null, turns it off, while the user id is always sent.
	    params.put("checkBUAccess", filter==QueueFilter.BU_FILTER);
        params.put("userid", _authorizationManager.getUserID());
		return _dao.retrieveList("getQueueList",params);
	}

	@Override
    public List<Map<String,Object>> getRoutingQueues() throws ServiceException {
		// Passes a null queue id to the same statement used by the single-argument form.
		return getRoutingQueues(null);
	}

	@Override
    public List<Map<String,Object>> getRoutingQueues(Long queueId) throws ServiceException {
	    Map<String,Object> params = new HashMap<String,Object>();
	    params.put("userid", _authorizationManager.getUserID());
	    params.put("queueId", queueId);
	    
		return _dao.retrieveList("getRoutingQueues",params);
	}

    /**
     * Any Throwable is logged and swallowed, so the result is null in three cases: no rules
     * service, a failed lookup, or a collection that is not a List and fails the cast. A null
     * queueId also ends here. Long.intValue keeps only the low 32 bits of the id.
     */
    @Override
	public List<RuleItemCommon> getRulesForQueue(Long queueId) throws ServiceException {
		List<RuleItemCommon> rules = null;
		
		try {
		    if (_debugOn) log.debug("Fetching rules for queue id:  " + queueId);
		    
	        Collection<RuleItemCommon> ruleCollection = getRulesService().getRulesForQueueId(queueId.intValue());
	        rules = (List<RuleItemCommon>)ruleCollection;
		}catch(Throwable e){
            if (_warnOn) log.warn("Rule service is experiencing problems");
            if (_debugOn) log.debug(e);
        }
	
		return rules;
	}
	
	@Override
	public Integer getActiveAlertCount(Long queueId) throws ServiceException {
	    // The queue id alone is the statement parameter; no user id is sent.
	    return (Integer) _dao.retrieve("getActiveAlertCount", queueId);
	}
	
	/**
	 * Applies the criteria in order and returns FALSE at the first one that fails, so later
	 * lookups are skipped. The status must equal exactly "INACTIVE"; a null status or a different
	 * case fails. Unlike getRulesForQueue, this method lets a rules service exception propagate.
	 */
	@Override
    public Boolean isQueueEligibleForDeletion(Queue queue) throws ServiceException {
        Long queueId = queue.getId();
        
        // #1 - Criteria:  Queue CANNOT be Active (Inactive only).
        boolean isInactive = "INACTIVE".equals(queue.getStatus());
        
        if (!isInactive){
            if (_debugOn) log.debug("Deletion criteria failed for " + queue.getName() + 
                    "(" + queue.getId() + "): Queue is not INACTIVE.");
            return Boolean.FALSE;
        }
        
        // #2 - Criteria:  Queue cannot have active alerts/items.
        boolean hasActiveAlerts = hasActiveAlertsInQueue(queueId);
        
        if (hasActiveAlerts){
            if (_debugOn) log.debug("Deletion criteria failed for " + queue.getName() + 
                    "(" + queue.getId() + "): Queue contains active alerts.");
            return Boolean.FALSE;
        }
        
        // #3 - Criteria:  Queue cannot have rules assigned.
        Collection<RuleItemCommon> assignedRules = getRulesService().getRulesForQueueId(queueId.intValue());
        boolean hasRulesAssigned = assignedRules != null && !assignedRules.isEmpty();
        
        // A missing rules service returns null, which this check reads as no rules, while a
        // failed lookup propagates its exception instead of allowing deletion.
        if (hasRulesAssigned){
            if (_debugOn) log.debug("Deletion criteria failed for " + queue.getName() + 
                    "(" + queue.getId() + "): Queue has rules assigned.");
            return Boolean.FALSE;
        }
       
        return Boolean.TRUE;
    }
    
	/**
	 * Checks run in a fixed order, and the first failure throws with its own resource key. The
	 * name must be non-empty and not taken by another queue. Sort order, status and sort field
	 * must each be found by ListUtil.binarySearch in the matching Queue.VALID_ array.
	 */
	private void validateState(Queue queue) throws ServiceException {
	    if (StringUtil.isEmpty(queue.getName())){
	        throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.nameMissing.txt"));
	    }else if (queueNameExists(queue.getId(), queue.getName())){
	        throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.nameExists.txt"));
	    }
	    
	    if (ListUtil.binarySearch(Queue.VALID_PRIORITY_SORT_ORDERS, queue.getSortOrder()) < 0){
	    	throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg1.txt"));
	    }
	    
	    if (ListUtil.binarySearch(Queue.VALID_STATUS_VALUES, queue.getStatus()) < 0){
	    	throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg2.txt"));
	    }
	    
	    if (ListUtil.binarySearch(Queue.VALID_PRIORITY_SORT_FIELDS, queue.getSortField()) < 0){
	    	throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg3.txt"));
	    }
	    
	    // Together with the ordering check below, this keeps both hours in 0..23. For example,
	    // 8..20 passes, 0..24 fails here, and 21..20 fails below. An upper bound of -1 with a
	    // lower bound of 0 is caught by the ordering check.
	    if (queue.getCallLowerBound() < 0 || queue.getCallUpperBound() > 23){
	    	throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg4.txt"));
	    }
	    
	    if (queue.getCallLowerBound() > queue.getCallUpperBound()){
	    	throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg5.txt"));
	    }
	    
	    // The priority check applies only to a stored queue with a positive id.
	    if (queue.getId() > 0 && queue.getPriority() < 0){
	    	throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg6.txt"));
	    }
	    
	    // A null auto-close value is allowed; otherwise it must be in 0..360 inclusive.
	    if (queue.getAutoCloseNewAlert() != null 
	    		&& (queue.getAutoCloseNewAlert().intValue() < 0 
	    				|| queue.getAutoCloseNewAlert().intValue() > 360)){
	    	throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg7.txt"));
	    }

	    // Each setting goes through the ResultSetting overload, and the first invalid one ends
	    // validation.
	    if (!ListUtil.isEmpty(queue.getCallResultSettings())){
            Iterator<ResultSetting> iter = queue.getCallResultSettings().iterator();
            while (iter.hasNext()){
                validateState(iter.next());
            }
		} else if (queue.getId() > 0) {
			// results settings required only on update
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg8.txt"));
		}
	}
	
	/**
	 * Performs very simple validation of input
	 * @param rs
	 * @throws ServiceException
	 */
	private void validateState(ResultSetting rs) throws ServiceException {
		
		// Fills one message template from the first rule that fails. The branches are tested in
		// order, so at most one problem is reported for each setting. Minutes must be in 1..600;
		// for example, minutes enabled with 0 gives "Invalid minutes for X.  Valid values are
		// between 1 minutes and 10 hours". The amount, score, score increase and merchant
		// countries only need to be non-null when their flag is enabled. Settings whose call
		// result is CONFIRMED FRAUD or REROUTE skip the auto-close range. Every other call result
		// needs auto-close in 0..360. The call result must be non-null when that final branch is
		// reached.
		String msg = "Invalid #property#.  Valid values are #values#";

		if (rs.isMinutesEnabled() && (rs.getMinutes() == null || rs.getMinutes() < 1 || rs.getMinutes() > 600)) {
			msg = msg.replaceFirst("#property#", "minutes for " + rs.getCallResult()).replaceFirst("#values#", "between 1 minutes and 10 hours");
		} else if (rs.isAmountEnabled() && rs.getAmount() == null) {
			msg = msg.replaceFirst("#property#", "amount for " + rs.getCallResult()).replaceFirst("#values#", "integers and doubles.");
		} else if (rs.isScoreEnabled() && rs.getScore() == null) {
			msg = msg.replaceFirst("#property#", "score for " + rs.getCallResult()).replaceFirst("#values#", "integers");
		} else if (rs.isScoreIncreaseEnabled() && rs.getScoreIncrease() == null) {
			msg = msg.replaceFirst("#property#", "score increase for " + rs.getCallResult()).replaceFirst("#values#", "integers");
		} else if (rs.isMerchantCountryEnabled() && rs.getMerchantCountryCodes() == null) {
			msg = msg.replaceFirst("#property#", "merchant country for " + rs.getCallResult()).replaceFirst("#values#", "are not null");
		} else if (((rs.getCallResult().equals("CONFIRMED FRAUD")) 
				|| (rs.getCallResult().equals("REROUTE")))
				||
			(rs.getAutoClose() != null && rs.getAutoClose() >= 0 && rs.getAutoClose() <= 360)) {
			//is valid
			return;
		} else {
			msg = msg.replaceFirst("#property#", "auto close for " + rs.getCallResult()).replaceFirst("#values#", "between 0 and 360 days");
		}	

		throw new ServiceException(msg);
	}
	
	/**
	 * Rewrites a queue's associated rows. Warning combinations are written first and templates
	 * last, on every call. When call result settings are present, the seven lookup-table deletes
	 * for this queue and these setting ids run first. Then the queue's call results are written in
	 * bulk, then ten lookup statements per setting, then one call result statement per setting.
	 * Deleting before reinserting keeps rows that were removed from the settings from surviving.
	 * When the settings are null, as in deleteQueue, none of the lookup tables are touched.
	 */
	private void updateAssociations(Queue queue) throws ServiceException {
	    
	    if (_debugOn) log.debug("Inserting/deleting warning combinations");
	    int rc = _dao.updateMultiple("updateWarningCombo",queue);
	    
	    if (_debugOn) log.debug("Inserting/deleting call results");
        if (queue.getCallResultSettings() != null){
            if (_debugOn) log.debug("Inserting call result values");

            //Delete all existing Data Tie Settings from the Lookup Tables
            List<String> callResultIds = new ArrayList<String>();
            Iterator<ResultSetting> iter = queue.getCallResultSettings().iterator();
            while (iter.hasNext()) {
                ResultSetting obj = iter.next();
                // Setting ids are passed as strings to the delete statements, as is the queue id
                // below.
                callResultIds.add(Integer.toString(obj.getId()));
            }
            
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("queueId", Long.toString(queue.getId()));
            params.put("callResultIds", callResultIds);
            
            try {
                _dao.delete("deleteMerchantCountry", params);
            }catch (NoRecordsUpdatedException e) {
                // A delete that removes nothing is normal for a setting with no rows in that
                // table, so the method continues.
                log.debug("0 records deleted.");
            }
            
            try {
                _dao.delete("deleteSic", params);
            }catch (NoRecordsUpdatedException e) {
                log.debug("0 records deleted.");
            }
            
            try {
                _dao.delete("deleteArd", params);
            }catch (NoRecordsUpdatedException e) {
                log.debug("0 records deleted.");
            }
            
            try {
                _dao.delete("deletePos", params);
            }catch (NoRecordsUpdatedException e) {
                log.debug("0 records deleted.");
            }
            
            try {
                _dao.delete("deleteBlockCodes", params);
            }catch (NoRecordsUpdatedException e) {
                log.debug("0 records deleted.");
            }
            
            try {
                _dao.delete("deleteRerouteToQueues", params);
            }catch (NoRecordsUpdatedException e) {
                log.debug("0 records deleted.");
            }
            
            try {
                _dao.delete("deleteFraudTypes", params);
            }catch (NoRecordsUpdatedException e) {
                log.debug("0 records deleted.");
            }
            
            // The bulk call result update runs only after all seven deletes have finished.
            rc = _dao.updateMultiple("updateQueueCallResults",queue);
            if (_debugOn) log.debug("Call results affected: " + rc);

            iter = queue.getCallResultSettings().iterator();
            while (iter.hasNext()){
                ResultSetting obj = iter.next();
                // The user name is set before the statements run, because each statement receives
                // only the setting object.
                obj.setLastUpdateUser(_authorizationManager.getUsername());
                try {
                    if (_debugOn) log.debug("Creating new records in BBW.");
                        try {
                            // Each lookup statement tolerates matching no rows, so the remaining
                            // statements still run for the setting.
                            _dao.updateMultiple("updateMerchantCountry", obj);
                        }catch (NoRecordsUpdatedException e) {
                            log.debug("0 records deleted.");
                        }
                        
                        try {
                            _dao.updateMultiple("updateNotMerchantCountry", obj);
                        }catch (NoRecordsUpdatedException e) {
                            log.debug("0 records deleted.");
                        }
                        
                        try {
                            _dao.updateMultiple("updateSic", obj);
                        }catch (NoRecordsUpdatedException e) {
                            log.debug("0 records deleted.");
                        }
                        
                        try {
                            _dao.updateMultiple("updateNotSic", obj);
                        }catch (NoRecordsUpdatedException e) {
                            log.debug("0 records deleted.");
                        }
                        
                        try {
                            _dao.updateMultiple("updateArd", obj);
                        }catch (NoRecordsUpdatedException e) {
                            log.debug("0 records deleted.");
                        }
                        
                        try {
                            _dao.updateMultiple("updatePos", obj);
                        }catch (NoRecordsUpdatedException e) {
                            log.debug("0 records deleted.");
                        }
                        
                        try {
                            _dao.updateMultiple("updateSystemBlocks", obj);
                        }catch (NoRecordsUpdatedException e) {
                            log.debug("0 records deleted.");
                        }
                        
                        try {
                            _dao.updateMultiple("updateTransactionBlocks", obj);
                        }catch (NoRecordsUpdatedException e) {
                            log.debug("0 records deleted.");
                        }
                        
                        try {
                            _dao.updateMultiple("updateRerouteTo", obj);
                        }catch (NoRecordsUpdatedException e) {
                            log.debug("0 records deleted.");
                        }
                        
                        try {
                            _dao.updateMultiple("updateFraudTypes", obj);
                        }catch (NoRecordsUpdatedException e) {
                            log.debug("0 records deleted.");
                        }
                    
                }catch (DataAccessRuntimeException e) {
                    if (_debugOn) log.debug(e);
                    throw new ServiceException(new ResourceEntry("fcm.sq.qService.updateAssociations.bbw.txt"), e);
                }
            }
            
            // A second pass writes each setting's own call result row, but only after the lookup
            // rows for every setting have been written.
            iter = queue.getCallResultSettings().iterator();
            while (iter.hasNext()){
                ResultSetting obj = iter.next();
                obj.setLastUpdateUser(_authorizationManager.getUsername());
                try {
                    if (_debugOn) log.debug("Creating new records in BBW.");
                    rc = _dao.updateMultiple("updateQueueCallResult",obj);
                    if (_debugOn) log.debug("Call results set: " + rc);
                }catch (DataAccessRuntimeException e) {
                    if (_debugOn) log.debug(e);
                    // This failure carries a different message from the lookup loop, so the two
                    // stages can be told apart.
                    throw new ServiceException(new ResourceEntry("fcm.sq.qService.updateAssociations.callResults.txt"), e);
                }
            }
        }
        
        if (_debugOn) log.debug("Inserting/deleting templates");
        // Runs on every call, whether or not call result settings were present.
        rc = _dao.updateMultiple("updateQueueTemplates",queue);
        if (_debugOn) log.debug("templates affected: " + rc);
        
	}
	
	/**
	 * Checks whether a queue name is already used by another queue.
	 * @param id id of the queue being checked
	 * @param name queue name
	 * @return true if another queue uses the name, false otherwise
	 */
	private boolean queueNameExists(long id, String name) throws ServiceException {
        // Business unit access is switched off and no user id is sent, so a name used in any
        // business unit counts. A match on the queue's own id is not a conflict. For example, when
        // queue 12 saves the name "A" and the lookup returns queue 12, the result is false; if it
        // returns queue 7, the result is true.
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("queueName", name);
        params.put("checkBUAccess", false);
		Queue q = (Queue)_dao.retrieve("getQueueByName", params);
		
		return q != null && q.getId() != id;
	}
	
	private boolean hasActiveAlertsInQueue(Long queueId) throws ServiceException {
        // The count goes through getActiveAlertCount, so it uses the same statement and parameter
        // as that public method.
        Integer count = getActiveAlertCount(queueId); 

        return count > 0;
    }

	@Override
    public List<Map<String,String>> getCountries() throws ServiceException {
        return _dao.retrieveList("getCountries",null);
    }
	
	@Override
    public List<Map<String,String>> getBlocks(String blockType) throws ServiceException {
		Map<String, String> params = new HashMap<String, String>();
		// With a null block type the map stays empty, so the statement runs with no blockType
		// entry.
		if (blockType != null) {
			params.put("blockType", blockType);
		}
		return _dao.retrieveList("getBlock", params);
 	}
	
	@Override
    public List<Map<String,String>> getPOSCodes() throws ServiceException {
		return _dao.retrieveList("getPOSCodes",null);
	}
	
	@Override
    public List<Map<String,String>> getARDCodes() throws ServiceException {
		return _dao.retrieveList("getARDCodes",null);
	}
	
	@Override
    public List<Map<String,Object>> getDefaultAutoClose() throws ServiceException {
		return _dao.retrieveList("getDefaultAutoClose",null);
	}

	@Override
    public List<Map<String,String>> getFraudTypeList() throws ServiceException {
		return _dao.retrieveList("getListOfFraudTypes",null);
	}

	@Override
    public List<Map<String,String>> getFraudTypeList(Long queueId, Locale locale) throws ServiceException {
		// Only the queue id reaches the statement; the no-argument form passes null to the same
		// statement.
		return _dao.retrieveList("getListOfFraudTypes",queueId);
	}

	@Override
    public List<Map<String,Object>> getInboundQueues() throws ServiceException {
		// The current user's id is the sole parameter.
		return _dao.retrieveList("getInboundQueues",_authorizationManager.getUserID());
	}

	@Override
    public List<Map<String,Object>> getQueueBlockCodesForGroup(Long queueId, String groupCode) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		// Both keys are always put into the map, even when their values are null.
		params.put("queueId", queueId);
		params.put("groupCode", groupCode);
		
		return _dao.retrieveList("getBlockCodesForGroup", params);
	}
}
