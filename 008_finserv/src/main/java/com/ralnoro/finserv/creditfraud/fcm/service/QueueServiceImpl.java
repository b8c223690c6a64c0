package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.CaseMgtEvent;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.webapp.domain.RuleItemCommon;
import com.ralnoro.finserv.creditfraud.webapp.service.RulesServiceCommon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a service object to be used by the UI for CRUD operations
 * for work manager Queues.
 */
public class QueueServiceImpl extends BaseService implements QueueService {

    //////////////////////////// STATIC//////////////////////////////////
    /** Common logger */
    protected static final Log log = LogFactory.getLog(QueueServiceImpl.class);

    //////////////////////////// INSTANCE ///////////////////////////////

    /** debug logging flag */
    private final boolean _debugOn = log.isDebugEnabled();

    /** error logging flag */
    private final boolean _errorOn = log.isErrorEnabled();

    /** warning logging flag */
    private final boolean _warnOn = log.isWarnEnabled();

    /**
     * Fallback used when no rulesService bean is registered. It always returns null, and
     * getRulesForQueue passes that on unchanged.
     */
    private RulesServiceCommon _nullSafeRulesService = new RulesServiceCommon()
    {
        public Collection<RuleItemCommon> getRulesForQueueId(Integer id)
        throws ServiceException
        {
            // The _debugOn flag is read once when this object is built, so changing the log level
            // later does not change these guards. The unguarded log.debug calls further down still
            // follow the current level.
            if( _debugOn )
            {
                log.debug( "RulesService is not available." );
            }

            return null;
        }
    };

    private RulesServiceCommon _rulesService;

    /** Rules Service for getting rules */
    protected RulesServiceCommon getRulesService()
    {
        // The lookup runs only once. Whichever service is found, the registered bean or the
        // fallback, is cached for the life of this object, so a rulesService bean registered later
        // is never picked up.
        if( _rulesService == null )
        {
            AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();

            if( appRegistry.containsBean( "rulesService" ) )
            {
                if( _debugOn )
                {
                    log.debug( "RulesService does exist" );
                }

                _rulesService = (RulesServiceCommon) appRegistry.getBean( "rulesService" );
            }
            else
            {
                if( _debugOn )
                {
                    log.debug( "RulesService does NOT exist" );
                }

                _rulesService = _nullSafeRulesService;
            }
        }

        return _rulesService;
    }

    /**
     * Return the queue object for the specified queue ID.
     *
     * @param queueId The queue unique identifier.
     * @return
     * @throws ServiceException
     */
    public Queue getQueue(Long queueId) throws ServiceException {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("queueId", queueId);
        params.put("userid", _authorizationManager.getUserID());

        Queue q = (Queue) _dao.retrieve("getQueue", params);

        return q;
    }

    /**
     * Return the queue object for the specified queue name.
     *
     * @param queueName The queue name.
     * @return
     * @throws ServiceException
     */
    public Queue getQueue(String queueName) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("queueName", queueName);
        // This limits the lookup to queues within the user's business unit access. queueNameExists
        // uses the same statement without this limit.
        params.put("checkBUAccess", true);
        params.put("userid", _authorizationManager.getUserID());

        Queue q = (Queue) _dao.retrieve("getQueueByName", params);
        return q;
    }

    /**
     * Saves priorities on the queue, which is used when sorting queues.
     * Assumes all queues are already sorted.  Assumes the priority on the
     * queue has already been set.  Sets the last update user.
     *
     * @param queues The entire list of queues, sorted by priority.
     * @throws ServiceException
     */
    public void saveQueuePriorities(List<Queue> queues)
    throws ServiceException, OptimisticLockException {
        if( queues == null ) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.savePriorities.arg.txt"));
        }

        int rowsUpdated = 0;

        // set the username
        Iterator<Queue>q = queues.iterator();
        while (q.hasNext()) {
            q.next().setLastUpdateUser(_authorizationManager.getUsername());
        }

        try {
            if( _debugOn ) log.debug("Updating queue priorities");

            //  Save the updated queue priorities.
            rowsUpdated = _dao.updateMultiple("adjustQueuePriorities", queues);
            if( _debugOn ) log.debug("Negated the priority on " + rowsUpdated + " queues");

            // rowsUpdated is reassigned here, so only this second pass's count reaches the size
            // check below. adjustQueuePriorities must still run first, since both passes work on
            // the same rows.
            rowsUpdated = _dao.updateMultiple("saveQueuePriorities", queues);
            if( _debugOn ) log.debug("Set the new priority on " + rowsUpdated + " queues");
        } catch (DataAccessRuntimeException e) {
            if( _debugOn ) log.debug(e.getMessage());
            throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveQuPriorities.notSaved.txt"));
        }
        // Every queue in the list must match exactly one updated row. For 5 queues and 4 updated
        // rows, the whole save is reported as an optimistic lock failure, as if another user had
        // changed a queue.
        if( queues.size() != rowsUpdated )
        {
            if( _debugOn ) log.debug("Not every queue was updated.");
            throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveQuPriorities.notSaved.txt"));
        }
    }

    /**
     * Performs a physical delete using the specified queue if
     * the following criteria are met.
     * 1. The status of the queue is "INACTIVE"
     * 2. The queue contains no active alerts
     * 3. The queue is not assigned to any rules
     *
     * After the physical delete, the specified queue object is
     * no longer usable.
     *
     * @param queue The queue to delete
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void deleteQueue(Queue queue)
    throws ServiceException, OptimisticLockException
    {
        // Ineligibility is a plain ServiceException, not an optimistic lock failure. The status
        // check reads the in-memory queue, not the stored row.
        if( !isQueueEligibleForDeletion(queue) ) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.deleteQueue.notDeleted.txt"));
        }

        queue.setLastUpdateUser( _authorizationManager.getUsername() );

        // clear the associated lists before the associations are saved
        queue.setCallResultSettings( null );
        queue.setEmails( null );
        queue.setLetters( null );
        queue.setSmss( null );

        Map<String,Object> params = new HashMap<String, Object>();
        params.put("q", queue);
        params.put("userid", _authorizationManager.getUserID());

        // Call result settings were set to null above, so updateAssociations skips its whole
        // call-result section (child deletes and inserts). It runs only the warning-combination
        // and template statements.
        if( _debugOn ) log.debug("Saving queue associations");
        updateAssociations( queue );

        try {
            if( _debugOn ) log.debug("Deleting queue");
            _dao.delete("deleteQueue", params);
        } catch (NoRecordsUpdatedException e) {
            // Zero deleted rows means the queue row no longer matches and is reported as an
            // optimistic lock failure. By then the associations above have already been sent.
            throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.deleteQueue.notDeleted2.txt"));
        }
    }

    /**
     * Satisfies a UI request to create a queue. This method does not
     * bind any UI objects, i.e. nothing get rendered.
     * All the default values used when creating queues are located in the
     * system properties.
     * Creates any default call result settings associated with the new queue.
     *
     * @param strategy An existing strategy.
     * @param queueName The name of the new queue.
     * @return
     * @throws ServiceException
     */
    public Queue createQueue( Strategy strategy, String queueName ) throws ServiceException {

        if (strategy == null)
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.createQueue.notCreated.txt"));

        Queue q = new Queue();
        // The current UTC time in milliseconds is appended to the name; with millis 12345, "Fraud"
        // becomes "Fraud (12345)". A null queueName becomes "null (12345)", so the empty-name
        // check in validateState cannot fail here.
        q.setName(queueName + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        q.setStrategyId(strategy.getId());
        q.setBusinessUnit(strategy.getBusinessUnit());

        try {
            // Any failure while reading defaults, including runtime exceptions, becomes the same
            // notCreated2 error. The cause reaches only the error log.
            setDefaultProperties(q);
        } catch (Exception e) {
            if (_errorOn) log.error(e);
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.createQueue.notCreated2.txt"));
        }

        // The checks gated on getId() > 0 (priority, and at least one call result setting) do not
        // apply to a queue whose id is zero or negative.
        validateState(q);

        q.setLastUpdateUser(_authorizationManager.getUsername());

        Map<String,Object> par = new HashMap<String, Object>();
        par.put("q", q);
        par.put("userid", _authorizationManager.getUserID());

        try {
            if( _debugOn ) log.debug("Creating new queue in database.");
            _dao.create("createQueue", par);
        } catch (NoRecordsUpdatedException dar) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.createQueue.notCreated3.txt"));
        } catch (DataAccessRuntimeException e) {
            if (_errorOn) log.error(e);
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.createQueue.notCreated3.txt"));
        }

        // If return code was ok, proceed to adding call results.
        if( _debugOn ) log.debug("Inserting the default call result settings for the new queue.");
        Map<String,Object> params = new HashMap<String,Object>();
        // q.getId() is read after createQueue, so the default settings attach to whatever id the
        // create left on the queue object.
        params.put("id", q.getId());
        params.put("lastUpdateUser", _authorizationManager.getUsername() );

        // Both default inserts use the same map. Only the first insert's count is kept and logged;
        // the block insert's result is ignored.
        int rc = _dao.updateMultiple("insertDefaultCallResultSettings", params);
        _dao.updateMultiple("insertDefaultBlockCallResultSettings", params);
        if( _debugOn )
        {
            log.debug( "Number of default call result settings for the new queue:  " + rc );
            log.debug( "Requesting the new queue from the database" );
        }
        // The queue is read back so the caller gets stored values. This lookup applies the current
        // user id, which the name check in validateState does not.
        q = getQueue( Long.valueOf( q.getId() ) );

        return q;
    }

    /**
     * Sets the default attributes of the specified queue and System Blocks.
     *
     * @param q The queue to assign the default properties to.
     * @throws ServiceException
     */
    protected void setDefaultProperties(Queue q) throws ServiceException {

        if( _debugOn ) log.debug("Setting default properties on queue");

        // Only properties under the "queue." prefix are fetched here. The two block-day defaults
        // come from separate analyst.alert properties below.
        DataTransferMap<String, String> props = getConfigurationService().getSystemPropertyValuesByPrefix("queue.");
        q.setStatus(props.getString("queue.defaultStatus"));
        q.setSortField(props.getString("queue.defaultSortField"));
        q.setSortOrder(props.getString("queue.defaultSortOrder"));
        q.setCallLowerBound(props.getIntValue("queue.defaultCallLowerBound"));
        q.setCallUpperBound(props.getIntValue("queue.defaultCallUpperBound"));
        q.setAutoCloseNewAlert(props.getInt("queue.defaultAutoCloseNewAlert"));
        q.setCallSuperseded(props.getBooleanValue("queue.defaultCallSupersededEnabled"));
        q.setStickyQueue(props.getBooleanValue("queue.defaultStickyQueueEnabled"));
        q.setRouteAlertsInboundAllowed(props.getBooleanValue("queue.defaultRouteAlertsInboundAllowed"));

        q.setSystemBlockDays(getConfigurationService().getSystemPropertyValueAsInteger(
                "analyst.alert.defaultSystemBlockDays"));
        q.setTransactionBlockDays(getConfigurationService().getSystemPropertyValueAsInteger(
                "analyst.alert.defaultTransactionBlockDays"));
    }

    /**
     * Gets a list of queues, limited to those the user has business unit
     * access to.
     * @return
     * @throws ServiceException
     */
    public List<Queue> getQueueList() throws ServiceException {

        return getQueueList( QueueFilter.BU_FILTER );
    }

    /**
     * Returns true if the specified queue is ACTIVE.  Return false
     * otherwise.
     * @param queueId
     * @return
     * @throws ServiceException
     */
    public Boolean isQueueActive( Long queueId ) throws ServiceException
    {
        Map<String,Object> params = new HashMap<String, Object>();
        params.put( "queueId", queueId );
        params.put( "userid", _authorizationManager.getUserID() );

        DataTransferMap<String,Boolean> map =
            (DataTransferMap<String,Boolean>) _dao.retrieve( "isQueueActive", params );

        // A missing row is an error, while a row without an isActive entry returns null.
        if( map == null )
        {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.isQueueActive.invalid.txt"));
        } else {
            return (Boolean) map.get( "isActive" );
        }
    }

    /**
     * Saves changes to a queue.
     *
     * @param queue The queue object to be saved.
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void saveQueue( Queue queue ) throws ServiceException, OptimisticLockException {
        if( _debugOn ) log.debug("Checking queue state");
        validateState(queue);

        // set the username
        queue.setLastUpdateUser(_authorizationManager.getUsername());
        try {
            // save queue
            if( _debugOn ) log.debug("Saving queue");
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("q", queue);
            params.put("userid", _authorizationManager.getUserID());
            // Only a zero-row update becomes an optimistic lock failure. Other data access errors
            // propagate as they are.
            _dao.update("updateQueue", params);
            // set the queue id on the call result objects, so they can be used later

            if( _debugOn ) log.debug("Adding queue id to call result settings");
            // Each setting gets the queue id before updateAssociations, because its per-setting
            // statements receive only the setting object.
            if (queue.getCallResultSettings() != null)
            {
                Iterator<ResultSetting> iter = queue.getCallResultSettings().iterator();
                while (iter.hasNext()) {
                    ResultSetting obj = iter.next();
                    obj.setQueueId(queue.getId());
                }
            }

            // save call result associations
            if( _debugOn ) log.debug("Saving queue associations");
            updateAssociations(queue);

        } catch (NoRecordsUpdatedException e) {
            throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveQueue.notSaved.txt"));
        }
    }

    /**
     * Return a list of ResultSetting objects that represent the configured set
     * of Queue Call Results.
     * @return
     * @throws ServiceException
     */
    public List<ResultSetting> getCallResultSettings() throws ServiceException {
        return _dao.retrieveList("getCallResultSettings", null);
    }

    /**
     * Return a ResultSetting object that represents the specified call
     * result code
     * @param resultName The call result code
     * @return
     * @throws ServiceException
     */
    public ResultSetting getCallResultSetting(String resultName) throws ServiceException {
        Map<String,String> params = new HashMap<String,String>();
        params.put("resultName", resultName);
        // Both overloads use the same statement and differ only in the key, resultName or
        // resultId.
        DataTransferMap dtm = (DataTransferMap) _dao.retrieve("getCallResultSetting", params);
        if (dtm != null) {
            try {
                ResultSetting rs = new ResultSetting();
                BeanUtils.populate(rs, dtm);
                return rs;
            } catch (Exception e) {
                // A population failure is logged and null is returned, the same result as an
                // unknown call result.
                log.error(e);
            }
        }
        return null;
    }

    /**
     * Return a ResultSetting object that represents the specified call
     * result id
     * @param resultId The call result id
     * @return
     * @throws ServiceException
     */
    public ResultSetting getCallResultSetting(Integer resultId) throws ServiceException {
        Map<String,Integer> params = new HashMap<String,Integer>();
        params.put("resultId", resultId);
        DataTransferMap dtm = (DataTransferMap) _dao.retrieve("getCallResultSetting", params);
        if (dtm != null) {
            try {
                ResultSetting rs = new ResultSetting();
                BeanUtils.populate(rs, dtm);
                return rs;
            } catch (Exception e) {
                log.error(e);
            }
        }
        return null;
    }

    /**
     * Returns a list of ResultSetting objects that represent the call result
     * settings associated with a specific queue.
     * @param queueId Queue id
     * @return
     * @throws ServiceException
     */
    public List<ResultSetting> getInitCallResultSettings(Long queueId) throws ServiceException {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("queueId", queueId);
        return _dao.retrieveList("getInitCallResultSettingsForQueue", params);
    }
    
    /**
     * Return the configurations for all existing call results.
     * @return
     * @throws ServiceException
     */
    public List<ResultSetting> getCallResultConfigs() throws ServiceException {
		return _dao.retrieveList("getCallResultConfigs", null);
	}
    
    /**
     * Returns a list of CaseMgtEvent
     * @return
     * @throws ServiceException
     */
    public List<CaseMgtEvent> getCaseMgtEventConfigs() throws ServiceException {
    	return _dao.retrieveList("getCaseMgtEventConfigs", null);
    }

	public void saveCallResults(List<ResultSetting> resultSettings,
			List<Integer> deletions) throws ServiceException,
			OptimisticLockException {
	
		// Both lists must be non-null because isEmpty is called on each. All validation runs
		// before any write in this method, so a rejected batch reaches no write statement.
		String username= _authorizationManager.getUsername();
		
		try {
			//validate changes
			
			//only allow delete a call result which is not in use
			if(!deletions.isEmpty()){
				Map<String,Object> params = new HashMap<String,Object>();
				params.put("callResultIds", deletions);
				// A null count throws NullPointerException on unboxing. Any positive count rejects
				// the whole batch, and the count is shown in the message.
				int count = (Integer)_dao.retrieve("getCallResultInvalidDeleteCount", params);
				if(count > 0 ) { 
					throw new ServiceException(new ResourceEntry(
							"fcm.sq.qService.saveCallResults.validateDeleteCallResults.fmt.txt",
							new String[] {String.valueOf(count)}));
				}
			}
	
			//only allow update to a call result which is not in use
			if(!resultSettings.isEmpty()){
				Map<String,Object> params = new HashMap<String,Object>();
				params.put("settings", resultSettings);
				int count = (Integer)_dao.retrieve("getCallResultInvalidChangeCount", params);
				if(count > 0 ) { 
					throw new ServiceException(new ResourceEntry(
							"fcm.sq.qService.saveCallResults.validateUpdateCallResults.fmt.txt",
							new String[] {String.valueOf(count)}));
				}
			}
			
			log.debug("Validated changes of call results.");
			
		} catch (DataAccessRuntimeException dae) {
			log.error("Error when validatting changes of call results.", dae);
			// Data access errors during validation are reported as an optimistic lock failure,
			// with the cause kept.
			throw new OptimisticLockException(
					new ResourceEntry("fcm.sq.qService.saveCallResults.callResults.txt"),dae);
		}
	
		//delete call results
		if(!deletions.isEmpty()){
			try {
				
				//delete call results
	            Map<String,Object> params = new HashMap<String,Object>();
	            params.put("username", username);
	            params.put("callResultIds", deletions);
	            
	            _dao.updateMultiple("deleteCallResults", params);
	            log.debug("Deleted call results set: "+ deletions.toString());
	            
	        } catch (DataAccessRuntimeException dae) {
	        	log.error("Delete call results error.", dae);
	            throw new OptimisticLockException(
	                    new ResourceEntry("fcm.sq.qService.saveCallResults.callResults.txt"),dae);
	        }
		}
		
		//save changes into BBW
		for(ResultSetting  resultSetting: resultSettings){
			// The first failing setting stops the loop, so later settings are not attempted.
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("username", username);
			params.put("setting", resultSetting);
			try{
				// An id of -1 marks a new call result; any other id is updated in place.
				if(resultSetting.getId()==-1){
					
					//save new call result
					log.debug("Creating new call result: "+ resultSetting.getCallResult());
					_dao.create("insertCallResult", params);
					log.debug("Created new call result id: "+ resultSetting.getId());
										
					//save new call result setting
					log.debug("Creating new call result init setting.");
					// The follow-up inserts reuse the same params map, so they see the setting as
					// insertCallResult left it, including the id logged above.
					_dao.update("insertInitCallResultSetting", params);
					
					//create new ecm event
					log.debug("Creating new ECM event.");
					_dao.update("insertEcmEvent", params);
					
					
				}else{
					
					//save updated call result
					log.debug("Updating call result: "+ resultSetting.getCallResult());
					_dao.update("updateCallResult", params);
					
					//save updated call result setting
					log.debug("Updating call result init setting.");
					_dao.update("updateInitCallResultSetting", params);
				}
				
				log.debug("Saved call result: "+ resultSetting.getCallResult());
	
			} catch (NoRecordsUpdatedException e) {
				
				log.error("Save call result error: "+ resultSetting.getCallResult(), e);
				throw new OptimisticLockException(
						new ResourceEntry("fcm.sq.qService.saveCallResults.callResults.txt"),e);
				
			} catch (DataAccessRuntimeException dae){
				
				log.error("Save call result error: "+ resultSetting.getCallResult(), dae);
				throw new OptimisticLockException(
						new ResourceEntry("fcm.sq.qService.saveCallResults.callResults.txt"),dae);
				
			}
	
			//save block codes
			try{

				//create new block codes relationship
				log.debug("Creating new init block codes.");
	            // Block codes are written for new and existing settings alike, after the setting
	            // itself.
	            int rowsUpdated = _dao.updateMultiple("updateInitBlockCodes", params);
	            log.debug("Init block codes affected: "+ rowsUpdated);
	            
			} catch (DataAccessRuntimeException dae) {
					
				log.error("Error when creating new init block codes.", dae);
				throw new OptimisticLockException(
						new ResourceEntry("fcm.sq.qService.saveCallResults.callResults.txt"),dae);

			}
			
		}
	}

	
	public void saveCaseMgtEvents(List<CaseMgtEvent> caseMgtEvents) throws ServiceException, OptimisticLockException{
		
		String username= _authorizationManager.getUsername();
		
		// A null list throws NullPointerException. The events are updated in turn, and the first
		// zero-row update or data access error stops the loop as an optimistic lock failure.
		for(CaseMgtEvent caseMgtEvent: caseMgtEvents){
			
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("username", username);
			params.put("cmEvent", caseMgtEvent);
			
			try{
				
				_dao.update("updateCaseMgtEvent", params);
				
				log.debug("Saved case management event: "+ caseMgtEvent.getEventName());
	
			} catch (NoRecordsUpdatedException e) {
				
				log.error("Save case management event error: "+ caseMgtEvent.getEventName(), e);
				throw new OptimisticLockException(
						new ResourceEntry("fcm.sq.qService.saveCaseMgtEvents.txt"),e);
				
			} catch (DataAccessRuntimeException dae){
				
				log.error("Save case management event error: "+ caseMgtEvent.getEventName(), dae);
				throw new OptimisticLockException(
						new ResourceEntry("fcm.sq.qService.saveCaseMgtEvents.txt"),dae);
			}
		}
	}
    
    /**
     * Gets a list of queues as specified by the filter.
     * @param filter QueueFilter The filter to be applied on the results.
     * @return
     * @throws ServiceException
     */
    public List<Queue> getQueueList(QueueFilter filter) throws ServiceException {
        Map<String,Object> params = new HashMap<String,Object>();
        // Only BU_FILTER limits the results to the user's business units. Any other filter,
        // including null, returns queues across all units.
        params.put("checkBUAccess", (filter == QueueFilter.BU_FILTER ? true : false));
        params.put("userid", _authorizationManager.getUserID());

        return _dao.retrieveList("getQueueList", params);
    }

    /**
     * Returns a list of queues that can be used as a target
     * for an alert transfer.
     * @return
     * @throws ServiceException
     */
    public List<Map<String,Object>> getRoutingQueues() throws ServiceException {
        // A null queueId names no queue to exclude.
        return getRoutingQueues(null);
    }

    /**
     * Returns a list of queues that can be used as a target
     * for an alert transfer.
     * @param queueId Queue id to exclude from list.
     * @return
     * @throws ServiceException
     */
    public List<Map<String,Object>> getRoutingQueues(Long queueId) throws ServiceException {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("userid", _authorizationManager.getUserID());
        params.put("queueId", queueId);
        return _dao.retrieveList("getRoutingQueues", params);
    }

    /**
     * Returns a list of rules that use the specified queue.
     * @param queueId ID of the queue
     * @return
     * @throws ServiceException
     */
    public List<RuleItemCommon> getRulesForQueue(Long queueId)
    throws ServiceException
    {
        List<RuleItemCommon> rules = null;

        try
        {
            if( _debugOn ) log.debug("Fetching rules for queue id:  " + queueId );

            Collection<RuleItemCommon> ruleCollection =
                getRulesService().getRulesForQueueId(queueId.intValue());

            // A List is used as it is; any other Collection is copied into a new List.
            rules = ( ruleCollection == null || ruleCollection instanceof List )
                ? (List<RuleItemCommon>) ruleCollection
                : new ArrayList<RuleItemCommon>( ruleCollection );
        }
        catch (Throwable e)
        {
            // Every failure is logged and passed on to the caller, so a failed lookup is never
            // mistaken for "no rules".
            if( _warnOn )
            {
                log.warn("Rule service is experiencing problems");
            }

            if (_debugOn)
            {
                log.debug(e);
            }

            if( e instanceof ServiceException ) throw (ServiceException) e;
            if( e instanceof RuntimeException ) throw (RuntimeException) e;
            if( e instanceof Error ) throw (Error) e;
        }
        return rules;
    }

    /**
     * Returns the number of active alerts in a queue.
     * @param queueId The unique ID of the queue.
     * @return
     * @throws ServiceException
     */
    public Integer getActiveAlertCount(Long queueId) throws ServiceException
    {
        // The id is passed directly rather than in a map, and no user id is applied.
        return (Integer) _dao.retrieve("getActiveAlertCount", queueId);
    }

    public Boolean isQueueEligibleForDeletion( Queue queue ) throws ServiceException
    {
        // queue.getId() is read first, so a null queue throws NullPointerException before any
        // check.
        Long queueId = new Long( queue.getId() );
        // The status must equal "INACTIVE" exactly, case included. Each check returns at its first
        // failure, so the later database and rules lookups are skipped.
        boolean isInactive = "INACTIVE".equals( queue.getStatus() );

        if( !isInactive )
        {
            if( _debugOn )
            {
                log.debug( "Deletion criteria failed for " + queue.getName() + "(" + queue.getId() + "): Queue is not INACTIVE." );
            }

            return Boolean.FALSE;
        }

        boolean hasActiveAlerts = hasActiveAlertsInQueue( queueId );

        if( hasActiveAlerts )
        {
            if( _debugOn )
            {
                log.debug( "Deletion criteria failed for " + queue.getName() + "(" + queue.getId() + "): Queue contains active alerts." );
            }

            return Boolean.FALSE;
        }

        // This runs only after the status and alert checks pass. getRulesForQueue returns null
        // when no service is registered, so the outcome then rests on how ListUtil.isEmpty treats
        // null.
        boolean hasRulesAssigned = !ListUtil.isEmpty( getRulesForQueue( queueId ) );

        if( hasRulesAssigned )
        {
            if( _debugOn )
            {
                log.debug( "Deletion criteria failed for " + queue.getName() + "(" + queue.getId() + "): Queue has rules assigned." );
            }

            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Verify that the specified queue is valid.
     *
     * @param queue The queue to be checked.
     * @exception ServiceException If data validation fails.
     */
    private void validateState(Queue queue) throws ServiceException {
        // validate queue name
        if (StringUtil.isEmpty(queue.getName())) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.nameMissing.txt"));
        }
        // check duplicate queue name
        if (queueNameExists(queue.getId(), queue.getName())) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.nameExists.txt"));
        }
        // validate list-type values
        if (ListUtil.binarySearch(Queue.VALID_PRIORITY_SORT_ORDERS, queue.getSortOrder()) < 0) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg1.txt"));
        }
        if (ListUtil.binarySearch(Queue.VALID_STATUS_VALUES, queue.getStatus()) < 0) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg2.txt"));
        }
        if (ListUtil.binarySearch(Queue.VALID_PRIORITY_SORT_FIELDS, queue.getSortField()) < 0) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg3.txt"));
        }
        // validate auto call config
        if (queue.getCallLowerBound() < 0 || queue.getCallUpperBound() > 23) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg4.txt"));
        }
        if (queue.getCallLowerBound() > queue.getCallUpperBound()) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg5.txt"));
        }

        // validate priority order
        if (queue.getId() > 0 && queue.getPriority() < 0) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg6.txt"));
        }
        // validate autoclose
        if (queue.getAutoCloseNewAlert() != null && (queue.getAutoCloseNewAlert().intValue() < 0 || queue.getAutoCloseNewAlert().intValue() > 360)) {
            throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg7.txt"));
        }

        // validate list of call result settings objects;
        // an existing queue must have at least one
        if( !ListUtil.isEmpty( queue.getCallResultSettings() ) ) {
            Iterator<ResultSetting> iter = queue.getCallResultSettings().iterator();
            while (iter.hasNext()) {
                ResultSetting s = iter.next();
                validateState(s);
            }
        } else {
            // A stored queue must keep at least one call result setting; a new queue may have
            // none.
            if( queue.getId() > 0 )
            {
                throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg8.txt"));
            }
        }
    }

    /**
     * Validates all attributes for the specified call result
     * @param rs The call result to validate.
     * @exception ServiceException If data validation fails.
     */
    private void validateState(ResultSetting rs) throws ServiceException {
        // Every path that reaches the throw replaces this initial text, so it never appears in the
        // exception.
        String msg = "Invalid #property#.  Valid values are #values#";
        // The rules are checked in this order and only the first failure is reported. When minutes
        // are enabled they must be 1 to 600 inclusive, so 0 or 601 fails.
        if (rs.isMinutesEnabled() && (rs.getMinutes() == null || rs.getMinutes().intValue() < 1 || rs.getMinutes().intValue() > 600)) {
            msg = "fcm.sq.qService.validateState.resultSetting1.fmt.txt";
        } else if (rs.isAmountEnabled() && rs.getAmount() == null) {
            msg = "fcm.sq.qService.validateState.resultSetting2.fmt.txt";
        } else if (rs.isAnyScoreEnabled() && rs.getScore1() == null && rs.getScore2() == null && rs.getScore3() == null && rs.getScore4() == null) {
            // When scores or score increases are enabled, at least one of the four values must be
            // set; all four null fails.
            msg = "fcm.sq.qService.validateState.resultSetting3.fmt.txt";
        } else if (rs.isAnyScoreIncreaseEnabled() && rs.getScore1Increase() == null && rs.getScore2Increase() == null && rs.getScore3Increase() == null && rs.getScore4Increase() == null) {
            msg = "fcm.sq.qService.validateState.resultSetting4.fmt.txt";
        } else if (rs.isMerchantCountryEnabled() && rs.getMerchantCountryCodes() == null) {
            msg = "fcm.sq.qService.validateState.resultSetting5.fmt.txt";
        } else if (rs.getAutoClose() == null || rs.getAutoClose().intValue() < 0 || rs.getAutoClose().intValue() > 360) {
            // Auto-close is checked for every setting, whatever the enabled flags: null, or a
            // value outside 0 to 360, fails.
            msg = "fcm.sq.qService.validateState.resultSetting6.fmt.txt";
        } else {
            return;
        }
        throw new ServiceException(new ResourceEntry(msg, new String[] {rs.getCallResult()}));
    }

    /**
     * Funnel all manipulation of the associations between queues and call
     * results through the same code.
     *
     * @param queue The queue to be assigned the call results.
     * @throws ServiceException
     */
    private void updateAssociations(Queue queue) throws ServiceException {
        if( _debugOn ) log.debug("Inserting/deleting warning combinations");
        // This runs first and outside any try, so its errors propagate unwrapped.
        _dao.updateMultiple("updateWarningCombo", queue);

        if( _debugOn ) log.debug("Inserting/deleting call results");
        // Null settings skip the whole call-result section. An empty list still runs the deletes,
        // with an empty id list.
        if (queue.getCallResultSettings() != null)
        {
            if( _debugOn ) log.debug("Inserting call result values");

            List<String> callResultIds = new ArrayList<String>();

            Iterator<ResultSetting> iter = queue.getCallResultSettings().iterator();
            while (iter.hasNext()) {
                ResultSetting obj = iter.next();
                callResultIds.add(Integer.toString(obj.getId()));
            }

            Map<String,Object> params = new HashMap<String,Object>();
            params.put("queueId", Long.toString(queue.getId()));
            params.put("callResultIds", callResultIds);

            // The queue's child rows are deleted before the per-setting statements below write
            // them again. Zero rows deleted is normal for a queue with none and is only logged.
            try {
                _dao.delete("deleteMerchantCountry", params);
            } catch (NoRecordsUpdatedException e) {
                log.debug("deleteMerchantCountry: 0 records affected.");
            }
            try {
                _dao.delete("deleteSic", params);
            } catch (NoRecordsUpdatedException e) {
                log.debug("deleteSic: 0 records affected.");
            }
            try {
                _dao.delete("deleteArd", params);
            } catch (NoRecordsUpdatedException e) {
                log.debug("deleteArd: 0 records affected.");
            }
            try {
                _dao.delete("deletePos", params);
            } catch (NoRecordsUpdatedException e) {
                log.debug("deletePos: 0 records affected.");
            }
            try {
                _dao.delete("deleteBlockCodes", params);
            } catch (NoRecordsUpdatedException e) {
                log.debug("deleteBlockCodes: 0 records affected.");
            }
            try {
                _dao.delete("deleteRerouteToQueues", params);
            } catch (NoRecordsUpdatedException e) {
                log.debug("deleteRerouteToQueues: 0 records affected.");
            }
            try {
                _dao.delete("deleteFraudTypes", params);
            } catch (NoRecordsUpdatedException e) {
                log.debug("deleteFraudTypes: 0 records affected.");
            }

            // This runs once for the whole queue, after the child deletes and before the
            // per-setting writes.
            int rc = _dao.updateMultiple("updateQueueCallResults", queue);
            if( _debugOn ) log.debug("Call results affected: " + rc);

            iter = queue.getCallResultSettings().iterator();
            while (iter.hasNext()) {
                ResultSetting obj = iter.next();
                obj.setLastUpdateUser(_authorizationManager.getUsername());
                try {
                    if( _debugOn ) log.debug("Creating new records in BBW.");

                    // Each statement tolerates zero affected rows. Any other data access error
                    // stops the loop and becomes an updateAssociations.bbw ServiceException.
                    try{
                        _dao.updateMultiple("updateMerchantCountry", obj);
                    } catch (NoRecordsUpdatedException e) {
                        log.debug("updateMerchantCountry: 0 records affected.");
                    }
                    try{
                        _dao.updateMultiple("updateNotMerchantCountry", obj);
                    } catch (NoRecordsUpdatedException e) {
                        log.debug("updateNotMerchantCountry: 0 records affected.");
                    }
                    try {
                        _dao.updateMultiple("updateSic", obj);
                    } catch (NoRecordsUpdatedException e) {
                        log.debug("updateSic: 0 records affected.");
                    }
                    try {
                        _dao.updateMultiple("updateNotSic", obj);
                    } catch (NoRecordsUpdatedException e) {
                        log.debug("updateNotSic: 0 records affected.");
                    }
                    try {
                        _dao.updateMultiple("updateArd", obj);
                    } catch (NoRecordsUpdatedException e) {
                        log.debug("updateArd: 0 records affected.");
                    }
                    try {
                        _dao.updateMultiple("updatePos", obj);
                    } catch (NoRecordsUpdatedException e) {
                        log.debug("updatePos: 0 records affected.");
                    }
                    try {
                        _dao.updateMultiple("updateSystemBlocks", obj);
                    } catch (NoRecordsUpdatedException e) {
                        log.debug("updateSystemBlocks: 0 records affected.");
                    }
                    try {
                        _dao.updateMultiple("updateTransactionBlocks", obj);
                    } catch (NoRecordsUpdatedException e) {
                        log.debug("updateTransactionBlocks: 0 records affected.");
                    }
                    try {
                        _dao.updateMultiple("updateRerouteTo", obj);
                    } catch (NoRecordsUpdatedException e) {
                        log.debug("updateRerouteTo: 0 records affected.");
                    }
                    try {
                        _dao.updateMultiple("updateFraudTypes", obj);
                    } catch (NoRecordsUpdatedException e) {
                        log.debug("updateFraudTypes: 0 records affected.");
                    }
                } catch (DataAccessRuntimeException e) {
                    if( _debugOn ) log.debug(e);
                    throw new ServiceException(new ResourceEntry("fcm.sq.qService.updateAssociations.bbw.txt"), e);
                }
            }

            // now save the actual call result settings
            iter = queue.getCallResultSettings().iterator();
            // The settings themselves are written in a second pass, after all their child rows.
            while (iter.hasNext()) {
                ResultSetting obj = iter.next();
                obj.setLastUpdateUser(_authorizationManager.getUsername());
                try {
                    if( _debugOn ) log.debug("Creating new records in BBW.");
                    rc = _dao.updateMultiple("updateQueueCallResult", obj);
                    if( _debugOn ) log.debug("Call results set: " + rc);
                } catch (DataAccessRuntimeException e) {
                    if( _debugOn ) log.debug(e);
                    throw new ServiceException(new ResourceEntry("fcm.sq.qService.updateAssociations.callResults.txt"), e);
                }
            }
        }

        if( _debugOn ) log.debug("Inserting/deleting templates");

        // save templates
        int rc = _dao.updateMultiple("updateQueueTemplates", queue);
        if( _debugOn ) log.debug("templates affected: " + rc);
    }

    /**
     * Verify a queue name is unique or not.
     *
     * @param id The ID of the queue.
     * @param name The name of the queue.
     * @return
     * @exception ServiceException If a service exception occurs.
     */
    private boolean queueNameExists(long id, String name) throws ServiceException {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("queueName", name);
        params.put("checkBUAccess", false);

        Queue q = (Queue) _dao.retrieve("getQueueByName", params);

        // A match with the same id is the queue itself, so saving a queue under its own name
        // passes. For example, with "A" stored as queue 7, saving queue 7 as "A" gives false,
        // while a new queue named "A" gives true. checkBUAccess false makes the check span all
        // business units.
        return (q != null && q.getId() != id);
    }

    /**
     * Return TRUE if queue specified queue has active alerts,
     * FALSE otherwise.
     * @param queueId Unique Queue id
     * @return Boolean
     * @throws ServiceException
     */
    private boolean hasActiveAlertsInQueue( Long queueId ) throws ServiceException
    {
        Integer count =
            getActiveAlertCount( queueId );

        // A null count from getActiveAlertCount throws NullPointerException on unboxing.
        return ( count.intValue() > 0 );
    }

    /**
     * Gets a list of all countries from BBW
     * @return
     * @throws ServiceException
     */
    public List<Map<String,String>> getCountries() throws ServiceException {
        return _dao.retrieveList("getCountries", null);
    }

    /**
     * Gets a list of system or transaction blocks from BBW
     * @param blockType The type of block to return.
     * @return
     * @throws ServiceException
     */
    public List<Map<String,String>> getBlocks(String blockType) throws ServiceException {
        Map<String,String> params = new HashMap<String,String>();
        // A null blockType leaves the key out of the map rather than mapping it to null.
        if (blockType != null)
            params.put("blockType", blockType);

        return _dao.retrieveList("getBlock", params);
    }

    /**
     * Gets a list of all available POS codes from BBW
     * @return
     * @throws ServiceException
     */
    public List<Map<String,String>> getPOSCodes() throws ServiceException {
        return _dao.retrieveList("getPOSCodes", null);
    }

    /**
     * Gets a list of all ARD codes from BBW
     * @return
     * @throws ServiceException
     */
    public List<Map<String,String>> getARDCodes() throws ServiceException {
        return _dao.retrieveList("getARDCodes", null);
    }

    /**
     * Retrieves a list of all types of autoclose configurations.
     *
     * @return
     * @throws ServiceException
     */
    public List<Map<String,Object>> getDefaultAutoClose() throws ServiceException {
        return _dao.retrieveList("getDefaultAutoClose", null);
    }

    /**
     * Retrieves a list of all available fraud types.
     *
     * @return
     * @throws ServiceException
     */
    public List<Map<String,String>> getFraudTypeList() throws ServiceException {
        return _dao.retrieveList("getListOfFraudTypes", null);
    }

    /**
     * Retrieves a list of fraud types based on associations.
     * @param queueId The ID of the queue.
     * @param resultId The ID of the call result.
     * @return
     * @throws ServiceException
     */
    public List<Map<String,String>> getFraudTypeList(Long queueId, Long resultId)
    throws ServiceException {
        Map<String,Long> params = new HashMap<String,Long>();
        // Both ids are needed to filter. If either is null an empty map is passed, whereas the
        // no-argument version passes null.
        if (queueId != null && resultId != null) {
            params.put("queueId", queueId);
            params.put("resultId", resultId);
        }

        return _dao.retrieveList("getListOfFraudTypes", params);
    }

    /**
     * Returns all the called queues that have queue inbound allowed
     * @return
     * @throws ServiceException
     */
    public List<Map<String,Object>> getInboundQueues() throws ServiceException
    {
        // The user id alone is the statement's parameter.
        return _dao.retrieveList("getInboundQueues", _authorizationManager.getUserID());
    }

    /**
     * Used to update query filter based on selected block codes
     * @param queueId
     * @param groupCode
     * @return
     * @throws ServiceException
     */
    public List<Map<String,Object>> getQueueBlockCodesForGroup(Long queueId, String groupCode)
    throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("queueId", queueId);
        params.put("groupCode", groupCode);
        return _dao.retrieveList("getBlockCodesForGroup", params);
    }

    /*
     * Get the count of all call result used in all queues
     * @return
     * @throws ServiceException
     */
    public List<Map<String,Object>> getCallResultUsageCounts() throws ServiceException {
        return _dao.retrieveList("getCallResultUsageCounts", null);
    }

    /*
     * Get detail of the specified call result usage
     * @param resultId Int call result id
     * @throws ServiceException
     */
    public List<Map<String,Object>> getCallResultUsage(Integer resultId) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        // A null resultId leaves the key out, so an empty map is passed.
        if( resultId != null ) {
            params.put("callResultId", resultId);
        }
        return _dao.retrieveList("getCallResultUsage", params);
    }
}
