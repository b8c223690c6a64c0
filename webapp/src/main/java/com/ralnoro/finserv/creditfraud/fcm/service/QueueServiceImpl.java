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
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;
import com.ralnoro.finserv.creditfraud.webapp.service.RulesServiceCommon;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a <code>QueueService</code> implementation.
 * 
 * 
 */
public class QueueServiceImpl extends BaseService implements QueueService {
	// log
	protected static final Log log = LogFactory.getLog(QueueServiceImpl.class);

	// logging properties
	private final boolean _debugOn = log.isDebugEnabled();
	/**
	 * These flags are read once when each instance is built, so a log level changed later is not
	 * seen by that instance.
	 */
	private final boolean _errorOn = log.isErrorEnabled();
	private final boolean _warnOn = log.isWarnEnabled();


	// RulesServiceCommon
	private RulesServiceCommon _rulesService;
	/**
	 * The service is looked up on first use rather than at construction. There is no locking, so
	 * concurrent first calls may each perform the lookup.
	 */
	protected RulesServiceCommon getRulesService()
	{
		if (_rulesService == null)
		{
			AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
			_rulesService = (RulesServiceCommon)appRegistry.getBean("rulesService");
		}
		return _rulesService;
	}

	
	/**
	 * Loads a queue by a queue id
	 * 
	 * @param queueId an identifier of a queue to retrieve.
	 * @return a Queue object that contains a complete queue information if the queue is found, or <code>null</code> 
	 * if the queue with the provided queue id cannot be found.
	 * @throws ServiceException
	 */
	public Queue getQueue(Long queueId)
		throws ServiceException
	{
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("queueId", queueId);
		params.put("userid", _authorizationManager.getUserID());
		
		return _dao.get("getQueue", params, Queue.class);
		
	}

	
	/**
	 * Gets a queue by a queue name.
	 * 
	 * @param queueName a name of a queue to retrieve.
	 * @return a <code>Queue</code> if the queue is found, or <code>null</code> if not.
	 * @throws ServiceException
	 */
	public Queue getQueue(String queueName)
		throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("queueName", queueName);
		// check BU Access
		params.put("checkBUAccess", true);
		params.put("userid", _authorizationManager.getUserID());

		return _dao.get("getQueueByName", params, Queue.class);
	}

	
	/**
	 * Saves priorities on all queues.
	 * 
	 * @param queues a list of queues to save.
	 * 
	 * @throws OptimisticLockException
	 * @throws ServiceException
	 */
	public void saveQueuePriorities(List<Queue> queues)
		throws ServiceException, OptimisticLockException
	{
	    // make sure the params are not null
	    if (queues == null)
	    {
	        throw new ServiceException(new ResourceEntry("fcm.sq.qService.savePriorities.arg.txt"));
	    }

	    // set the last update user for each queue
	    Iterator<Queue> iter = queues.iterator();
	    while(iter.hasNext()){
	    	iter.next().setLastUpdateUser(_authorizationManager.getUsername());
	    }
	    int rowsUpdated = 0;
		try
		{
			if (_debugOn)
				log.debug("Updating queue priorities");
			
			// The first pass moves every queue's priority out of the way, which the log calls
			// negating, before the second pass writes the new values. validateState keeps saved
			// priorities at zero or above, so no new value can meet an old one still held by
			// another queue partway through.
			rowsUpdated = _dao.updateMultiple("adjustQueuePriorities", queues);
			if (_debugOn)
				log.debug("Negated the priority on " + rowsUpdated + " queues");

			// Set the new priority on each
			rowsUpdated = _dao.updateMultiple("saveQueuePriorities", queues);
			// rowsUpdated now holds only the second pass's count. The first pass's count is
			// overwritten and never compared with the list size.
			if (_debugOn)
				log.debug("Set the new priority on " + rowsUpdated + " queues");
			
		}
		catch (DataAccessRuntimeException e)
		{
			if (_debugOn)
				log.debug(e.getMessage());
			// Any data access error during either pass is reported as an optimistic lock failure,
			// not as a general service error.
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveQuPriorities.notSaved.txt"));
		}
		
		// Check to see if every queue was actually updated
		if (queues.size() != rowsUpdated)
		{
			// Reached when, for example, 5 queues were sent but only 4 rows matched. A mismatch is
			// treated as a concurrent change and reported as an optimistic lock failure, after
			// both passes have already been issued.
			if (_debugOn)
				log.debug("Not every queue was updated.");
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveQuPriorities.notSaved.txt"));
		}
		
	}
	
	/**
	 * Deletes a queue.
	 * 
	 * @param queue a queue to delete.
	 * 
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public void deleteQueue(Queue queue)
		throws ServiceException, OptimisticLockException
	{
		// verify that the queue may be deleted
		if (!isQueueEligibleForDeletion(queue)) 
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.deleteQueue.notDeleted.txt"));
		
		// queue must not be null; isQueueEligibleForDeletion reads it before this point.
		queue.setLastUpdateUser(_authorizationManager.getUsername());
		
		// Remove associated objects
		queue.setCallResultSettings(null);
		// Because call result settings are null here, updateAssociations skips its whole call
		// result section. It runs only the warning combination and template statements.
		queue.setEmails(null);
		queue.setLetters(null);
		queue.setSmss(null);
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("q", queue);
		params.put("userid", _authorizationManager.getUserID());

		if (_debugOn)
			log.debug("Saving queue associations");
		// save associations
		updateAssociations(queue);
			
		// Associations are written before the queue row is deleted. If the delete then matches no
		// row, those association statements have already been issued.
		try
		{
			if (_debugOn)
				log.debug("Deleting queue");
			// Delete the queue
			_dao.delete("deleteQueue", params);
		}
		catch (NoRecordsUpdatedException e)
		{
			// No deleted row means the queue was removed or changed by someone else since it was
			// read.
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.deleteQueue.notDeleted2.txt"));
		}

	}
	
	
	/**
	 * Creates a new queue for a given strategy.
	 * 
	 * @param strategy a parent strategy for a given queue.
	 * @param queueName a queue name for a new queue.
	 * @return a <code>Queue</code> object with a generated queue id.
	 * @throws ServiceException
	 */
	public Queue createQueue(Strategy strategy, String queueName)
		throws ServiceException
	{
		if (strategy == null)
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.createQueue.notCreated.txt"));

		
		Queue q = new Queue();
		// The current UTC time in milliseconds is appended, so "High risk" becomes something like
		// "High risk (1234567890123)". This makes a clash with an existing name in validateState
		// unlikely. A null queueName still yields a non-empty name, so the name-missing check
		// cannot fire here.
		q.setName(queueName + " (" + DateUtil.currentTimeInMillisUTC() + ")");
		q.setStrategyId(strategy.getId());
		q.setBusinessUnit(strategy.getBusinessUnit());

		// Set the defaults
		try
		{
			// Any failure while reading the defaults, including a missing or malformed property,
			// becomes a single "not created" service error.
			setDefaultProperties(q);
		}
		catch (Exception e)
		{
			if (_errorOn) 
				log.error(e);
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.createQueue.notCreated2.txt"));
		}

		// Validate the queue
		validateState(q);
		// validateState skips its priority and call result settings checks for a queue whose id is
		// not positive. A queue not yet created therefore passes without any call result settings.
		q.setLastUpdateUser(_authorizationManager.getUsername());
		
		Map<String, Object> par = new HashMap<String, Object>();
		
		par.put("q", q);
		par.put("userid", _authorizationManager.getUserID());
		
		try
		{
			if (_debugOn)
				log.debug("Creating new queue in database.");
			_dao.create("createQueue", par);
		}
		catch (NoRecordsUpdatedException dar)
		{
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.createQueue.notCreated3.txt"));
		}
		catch (DataAccessRuntimeException e)
		{
			if (_errorOn)
				log.error(e);
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.createQueue.notCreated3.txt"));
		}
		
		if (_debugOn)
			log.debug("Inserting the default call result settings for the new queue.");
		Map<String, Object> params = new HashMap<String, Object>();
		// The id comes from the create call above, so the default settings can only be inserted
		// after that call returns.
		params.put("id", q.getId());
		params.put("lastUpdateUser", _authorizationManager.getUsername());
		
		// Set default call result settings
		int rc = _dao.updateMultiple("insertDefaultCallResultSettings", params);
		// rc keeps only the first insert's row count. The count from the block settings insert is
		// discarded.
		_dao.updateMultiple("insertDefaultBlockCallResultSettings", params);		
		if (_debugOn)
		{
			log.debug("Number of default call result settings for the new queue:  " + rc);
			log.debug("Requesting the new queue from the database");
		}
		// The queue is read back so the caller gets the stored row with its default settings, not
		// the object built above. Because the read passes the user id, it can return null if that
		// lookup does not match.
		q = getQueue(Long.valueOf(q.getId()));

		// Return the new queue
		return q;
	}
	
	/**
	 * Sets the default properties for a given queue
	 * @param q
	 * @throws ServiceException
	 */
	protected void setDefaultProperties(Queue q) throws ServiceException
	{
		if (_debugOn)
			log.debug("Setting default properties on queue");
        // Keys keep their "queue." prefix in the returned map, which is why each lookup below
        // spells it out.
        DataTransferMap<String, String> props = getConfigurationService().getSystemPropertyValuesByPrefix("queue.");

		// Set attributes
		q.setStatus(props.getString("queue.defaultStatus"));
		q.setSortField(props.getString("queue.defaultSortField"));
		q.setSortOrder(props.getString("queue.defaultSortOrder"));
		q.setCallLowerBound(props.getIntValue("queue.defaultCallLowerBound"));
		q.setCallUpperBound(props.getIntValue("queue.defaultCallUpperBound"));
		// Auto-close for new alerts may be left unset; validateState range-checks it only when it
		// is present.
		q.setAutoCloseNewAlert(props.getInt("queue.defaultAutoCloseNewAlert"));
		q.setCallSuperseded(props.getBooleanValue("queue.defaultCallSupersededEnabled"));
		q.setStickyQueue(props.getBooleanValue("queue.defaultStickyQueueEnabled"));
		q.setRouteAlertsInboundAllowed(props.getBooleanValue("queue.defaultRouteAlertsInboundAllowed"));
		
		// The block day defaults live outside the "queue." prefix, so they are read one by one
		// rather than from props.
		q.setSystemBlockDays(getConfigurationService().getSystemPropertyValueAsInteger("analyst.alert.defaultSystemBlockDays"));
		q.setTransactionBlockDays(getConfigurationService().getSystemPropertyValueAsInteger("analyst.alert.defaultTransactionBlockDays"));
	}
	
	/**
	 * Gets a list of queues.
	 * 
	 * @return a list of queues.
	 * @throws ServiceException
	 */
	public List<Queue> getQueueList()
		throws ServiceException
	{
		// The no-argument form always applies the business unit access check.
		return getQueueList(QueueFilter.BU_FILTER);
	}
	
	/**
	 * Verifies if a queue is currently active, or not
	 * 
	 * @param queueId an identifier of a queue to verify for its activity.
	 * @return <code>true</code> if a queue is active, or <code>false</code> if not.
	 * @throws ServiceException
	 */
	public Boolean isQueueActive(Long queueId)
		throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("queueId", queueId);
		params.put("userid", _authorizationManager.getUserID());
		
		DataTransferMap<String, Boolean> map = _dao.get("isQueueActive", params, ITypeLiteral.DTMSB.refClass());
		// A null result means no row came back for this queue and user, and is reported as an
		// invalid queue. A row without "isActive" returns null.
		if(map == null)
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.isQueueActive.invalid.txt"));
			
		return map.get("isActive");
	}

	/**
	 * Saves a queue.
	 *  
	 * @param queue a queue to save.
	 * 
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public void saveQueue(Queue queue)
		throws ServiceException, OptimisticLockException
	{
		// For an existing queue, validateState also requires at least one call result setting and
		// a priority of zero or more.
		if (_debugOn)
			log.debug("Checking queue state");
		// Validate queue
		validateState(queue);

		queue.setLastUpdateUser(_authorizationManager.getUsername());
		
		// Persist the changes of the queue
		try
		{
			if (_debugOn)
				log.debug("Saving queue");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("q", queue);
			params.put("userid", _authorizationManager.getUserID());
			// save the queue
			_dao.update("updateQueue", params);

			if (_debugOn)
				log.debug("Adding queue id to call result settings");
			// Set the queue id
			if (queue.getCallResultSettings() != null)
			{
				// The per-setting statements in updateAssociations receive only the setting, so
				// each one needs the queue id copied onto it first.
				Iterator<ResultSetting> iter = queue.getCallResultSettings().iterator();
				while (iter.hasNext())
					iter.next().setQueueId(queue.getId());
			}
			
			if (_debugOn)
				log.debug("Saving queue associations");
			// Save the associations
			updateAssociations(queue);
		}
		catch (NoRecordsUpdatedException e)
		{
			// This catch also covers association statements that do not handle a zero-row result
			// themselves, so those report an optimistic lock failure too.
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveQueue.notSaved.txt"));
		} 
	}

	/**
	 * Gets a list of call results.
	 * 
	 * @return a list of call results.
	 * @throws ServiceException
	 */
	public List<ResultSetting> getCallResultSettings()
		throws ServiceException
	{
		return _dao.getAll("getCallResultSettings", null, ResultSetting.class);
	}

	@Override
	public ResultSetting getCallResultSetting(String resultName)
		throws ServiceException
	{
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("resultName", resultName);	
		DataTransferMap dtm = (DataTransferMap)_dao.get("getCallResultSetting", params, ITypeLiteral.DTMOO.refClass());
	
		// A row that cannot be copied into a ResultSetting is only logged. The caller gets null,
		// the same as when no row is found.
		if(dtm != null){
			try
			{
				ResultSetting rs = new ResultSetting();
				BeanUtils.populate(rs, dtm);
				return rs;
			}
			catch (Exception e)
			{
				log.error(e);
			}
		}
		return null;
	}
	
	
	@Override
	public ResultSetting getCallResultSetting(Integer resultId)
		throws ServiceException
	{
		Map<String, Integer> params = new HashMap<String, Integer>();
		
		params.put("resultId", resultId);	
		DataTransferMap dtm = (DataTransferMap)_dao.get("getCallResultSetting", params, ITypeLiteral.DTMOO.refClass());
	
		if(dtm != null){
			try
			{
				ResultSetting rs = new ResultSetting();
				BeanUtils.populate(rs, dtm);
				return rs;
			}
			catch (Exception e)
			{
				log.error(e);
			}
		}
		return null;
	}

	/**
	 * Gets a list of initial call result settings for a given queue.
	 *
	 * @param queueId an identifier of a queue for which to retrieve the initial 
	 * call result settings.
	 * 
	 * @return a list of initial call result settings.
	 * @throws ServiceException
	 */
	public List<ResultSetting> getInitCallResultSettings(Long queueId)
		throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("queueId", queueId);	
		return _dao.getAll("getInitCallResultSettingsForQueue", params, ResultSetting.class);
	}

	/**
	 * Gets a list of call result configs.
	 * 
	 * @return a list of call result configs.
	 * @throws ServiceException
	 */
	public List<ResultSetting> getCallResultConfigs()
		throws ServiceException
	{
		return _dao.getAll("getCallResultConfigs", null, ResultSetting.class);
	}

	/**
	 * Gets a list of case management event configs.
	 * 
	 * @return a list of case management event configs
	 * @throws ServiceException
	 */
	public List<CaseMgtEvent> getCaseMgtEventConfigs()
		throws ServiceException
	{
		return _dao.getAll("getCaseMgtEventConfigs", null, CaseMgtEvent.class);
	}

	/**
	 * Saves call results.
	 * 
	 * @param resultSettings a list of call result settings to save.
	 * @param deletions a list of identifiers of result settings to delete.
	 * 
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public void saveCallResults(List<ResultSetting> resultSettings, List<Integer> deletions)
		throws ServiceException, OptimisticLockException
	{
		String username = _authorizationManager.getUsername();
		
		// first validate changings and deletions
		try
		{
			// Both lists must be non-null; pass empty lists when there is nothing to delete or
			// change.
			if (!deletions.isEmpty())
			{
				// validate deletions
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("callResultIds", deletions);	
				// Every check runs before any write. A count above zero rejects the whole request
				// and puts the count in the message, for example "3".
				int count = _dao.get("getCallResultInvalidDeleteCount", params, Integer.class).intValue();
				if(count > 0)
					throw new ServiceException(new ResourceEntry("fcm.sq.qService.saveCallResults.validateDeleteCallResults.fmt.txt", new String[] {String.valueOf(count)}));
			}

			if (!resultSettings.isEmpty())
			{
				// validate changes
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("settings", resultSettings);	
				int count = _dao.get("getCallResultInvalidChangeCount", params, Integer.class).intValue();
				if(count > 0)
					throw new ServiceException(new ResourceEntry("fcm.sq.qService.saveCallResults.validateUpdateCallResults.fmt.txt", new String[] {String.valueOf(count)}));
			}			
			log.debug("Validated changes of call results.");
		}
		catch (DataAccessRuntimeException dae)
		{
			log.error("Error when validatting changes of call results.", dae);
			// Only database errors are mapped here. The validation ServiceExceptions thrown above
			// propagate unchanged.
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveCallResults.callResults.txt"), dae);
		}

		// Deletions run before inserts and updates, so changed settings are written after the
		// removed ones are gone.
		if (!deletions.isEmpty())
		{
			// then delete call results
			try
			{
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("username", username);
				params.put("callResultIds", deletions);	
				_dao.updateMultiple("deleteCallResults", params);  
				log.debug("Deleted call results set: " + deletions.toString());
			}
			catch (DataAccessRuntimeException dae)
			{
				log.error("Delete call results error.", dae);
				throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveCallResults.callResults.txt"), dae);
			}
		}
		

		//
		// then update call results
		//
		for (ResultSetting resultSetting : resultSettings)
		{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("username", username);
			params.put("setting", resultSetting);
			try
			{
				// handle new call result
				// database constraints check call result name uniqueness
				if (resultSetting.getId() == -1)
				{
					// An id of -1 marks a call result that does not exist yet; any other id is
					// treated as an update.
					log.debug("Creating new call result: " + resultSetting.getCallResult());
					// Create a new call result
					_dao.create("insertCallResult", params);
					// The create call fills in the new id on the same setting object. The init
					// setting and event inserts below read it from params, so they must stay after
					// it.
					log.debug("Created new call result id: " + resultSetting.getId());
					log.debug("Creating new call result init setting.");
					_dao.update("insertInitCallResultSetting", params);
					log.debug("Creating new ECM event.");
					_dao.update("insertEcmEvent", params);
				}
				else	// handle changes
				{
					log.debug("Updating call result: " + resultSetting.getCallResult());
					// Save changes on a call result
					_dao.update("updateCallResult", params);
					log.debug("Updating call result init setting.");
					// Save changes on a call result init settings
					_dao.update("updateInitCallResultSetting", params);
				}
				log.debug("Saved call result: " + resultSetting.getCallResult());
			}
			catch (NoRecordsUpdatedException e)
			{
				log.error("Save call result error: " + resultSetting.getCallResult(), e);
				// A duplicate call result name rejected by the database constraint also ends up
				// here as an optimistic lock failure. Settings earlier in the loop have already
				// been issued by then.
				throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveCallResults.callResults.txt"), e);
			}
			catch (DataAccessRuntimeException dae)
			{
				log.error("Save call result error: " + resultSetting.getCallResult(), dae);
				throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveCallResults.callResults.txt"), dae);
			}
			try
			{
				// This runs for new and changed call results alike, after the create or update
				// above has succeeded.
				log.debug("Creating new init block codes.");
				// create new init block codes (if applicable) for the call result 
				int rowsUpdated = _dao.updateMultiple("updateInitBlockCodes", params);
				log.debug("Init block codes affected: " + rowsUpdated);
			}
			catch (DataAccessRuntimeException dae)
			{
				log.error("Error when creating new init block codes.", dae);
				throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveCallResults.callResults.txt"), dae);
			}
		}
	}

	/**
	 * Saves case management events.
	 * 
	 * @param caseMgtEvents a list of case management events to save.
	 * 
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public void saveCaseMgtEvents(List<CaseMgtEvent> caseMgtEvents)
		throws ServiceException, OptimisticLockException
	{
		String username = _authorizationManager.getUsername();

		//
		// update CM Event Configuration
		//
		for (CaseMgtEvent caseMgtEvent : caseMgtEvents)
		{
			// caseMgtEvents must not be null. Each event is saved separately, and the first one
			// that matches no row stops the loop, leaving the earlier ones already issued.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("username", username);
			params.put("cmEvent", caseMgtEvent);
			try
			{
				// Save the cm event
				_dao.update("updateCaseMgtEvent", params);
				log.debug("Saved case management event: " + caseMgtEvent.getEventName());
			}
			catch (NoRecordsUpdatedException e)
			{
				log.error("Save case management event error: " + caseMgtEvent.getEventName(), e);
				throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveCaseMgtEvents.txt"), e);
			}
			catch (DataAccessRuntimeException dae)
			{
				log.error("Save case management event error: " + caseMgtEvent.getEventName(), dae);
				throw new OptimisticLockException(new ResourceEntry("fcm.sq.qService.saveCaseMgtEvents.txt"), dae);
			}
		}
	}

	/**
	 * Gets a list of queues based on a queue filter.
	 * 
	 * @param filter a queue filter to be used while getting a filtered queue list.
	 * @return a list of queues, or an empty list if queues are not found.
	 * @throws ServiceException
	 */
	public List<Queue> getQueueList(QueueFilter filter)
		throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		// The access check is on only for BU_FILTER; any other value, including null, turns it
		// off.
		params.put("checkBUAccess", (filter == QueueFilter.BU_FILTER));
		params.put("userid", _authorizationManager.getUserID());
		return _dao.getAll("getQueueList", params, Queue.class);
	}

	/**
	 * Gets a list of routing queues.
	 * 
	 * @return a list of routing queues.
	 * @throws ServiceException
	 */
	public List<Map<String, Object>> getRoutingQueues()
		throws ServiceException
	{
		// A null queue id asks for routing queues without limiting them to one queue.
		return getRoutingQueues(null);
	}


	/**
	 * Gets a list of valid routing queues for a given queue
	 * @param queueId
	 * @return a list of valid routing queues for a given queue
	 * @throws ServiceException
	 */
	public List<Map<String, Object>> getRoutingQueues(Long queueId)
		throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("userid", _authorizationManager.getUserID());
		params.put("queueId", queueId);
		
		return _dao.getAll("getRoutingQueues", params, ITypeLiteral.MAP_SO.refClass());
	}

	/**
	 * Get a list of rules assigned to a given queue
	 * @param queueId
	 * @return a list of rules assigned to a given queue
	 * @throws ServiceException
	 */
	public List<IRule> getRulesForQueue(Long queueId)
		throws ServiceException
	{
		List<IRule> rules = null;
		try
		{
			if (_debugOn)
				log.debug("Fetching rules for queue id:  " + queueId);
            
            // A null queueId fails here and is swallowed by the catch below like any other
            // failure.
            Collection<IRule> ruleCollection = getRulesService().getRulesForQueueId(queueId.intValue());
            // If the service returns a collection that is not a List, the cast fails and is also
            // swallowed.
            rules = (List<IRule>)ruleCollection;
		}
		catch (Throwable e)
		{
			if (_warnOn) 
				log.warn("Rule service is experiencing problems");
			if (_debugOn) 
				log.debug(e);
		}
		// null, not an empty list, means the rules service failed for any reason, including
		// Errors. The failure is only logged as a warning.
		return rules;
	}

	/**
	 * Gets the number of active alerts (non-finalized) for a given queue.
	 * 
	 * @param queueId an identifier of a queue for which to get the active alert
	 * count.
	 * 
	 * @return a number of active (non-finalized) alerts for a given queue.
	 * @throws ServiceException
	 */
	public Integer getActiveAlertCount(Long queueId)
		throws ServiceException
	{
		// queueId is passed as the whole parameter object, not in a map.
		return _dao.get("getActiveAlertCount", queueId, Integer.class);
	}

	/**
	 * Determines if a queue passes all of the criteria for deletion
	 * 
	 * @param queue a queue to determine if it is eligible for deletion.
	 * @return <code>true</code> if a queue is eligible for deletion, or 
	 * <code>false</code> otherwise.
	 * @throws ServiceException
	 */
	public Boolean isQueueEligibleForDeletion(Queue queue)
		throws ServiceException
	{
		
		// Cheapest check first: status needs no query, the alert count needs one, and the rules
		// check calls another service.
		Long queueId = Long.valueOf(queue.getId());
		// The status must equal "INACTIVE" exactly; the match is case-sensitive.
		boolean isInactive = "INACTIVE".equals(queue.getStatus());
		if (!isInactive)
		{
			if (_debugOn)
				log.debug("Deletion criteria failed for " + queue.getName() + "(" + queue.getId() + "): Queue is not INACTIVE.");
			return Boolean.FALSE;
		}
		boolean hasActiveAlerts = hasActiveAlertsInQueue(queueId);
		if (hasActiveAlerts)
		{
			if (_debugOn)
				log.debug("Deletion criteria failed for " + queue.getName() + "(" + queue.getId() + "): Queue contains active alerts.");
			return Boolean.FALSE;
		}
		// A null list means the rules service could not answer, so the queue is kept.
		List<IRule> rules = getRulesForQueue(queueId);
		boolean hasRulesAssigned = (rules == null) || !ListUtil.isEmpty(rules);
		if (hasRulesAssigned)
		{
			if (_debugOn)
				log.debug("Deletion criteria failed for " + queue.getName() + "(" + queue.getId() + "): Queue has rules assigned.");
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	
	private boolean isAlertTableField(String sortField)
	{
		Boolean ret = _dao.get("isAlertTableField", sortField, Boolean.class);
		
		// A missing result counts as "not an alert table field".
		return ret != null && ret.booleanValue() == true;
	}
	
	// Performs checks for a queue state
	private void validateState(Queue queue)
		throws ServiceException
	{
		// Check the queue name
		if (StringUtil.isEmpty(queue.getName()))
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.nameMissing.txt"));
		else if (queueNameExists(queue.getId(), queue.getName()))
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.nameExists.txt"));
		else if (ListUtil.binarySearch(Queue.VALID_PRIORITY_SORT_ORDERS, queue.getSortOrder()) < 0)
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg1.txt"));
		else if (ListUtil.binarySearch(Queue.VALID_STATUS_VALUES, queue.getStatus()) < 0)
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg2.txt"));
		else if (!isAlertTableField(queue.getSortField()))
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg3.txt"));
		else if ((queue.getCallLowerBound() < 0) || (queue.getCallUpperBound() > 23))
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg4.txt"));
		else if (queue.getCallLowerBound() > queue.getCallUpperBound())
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg5.txt"));
		else if ((queue.getId() > 0) && (queue.getPriority() < 0))
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg6.txt"));
		else if (queue.getAutoCloseNewAlert() != null && (queue.getAutoCloseNewAlert().intValue() < 0 || queue.getAutoCloseNewAlert().intValue() > 360))
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg7.txt"));
		else if (!ListUtil.isEmpty(queue.getCallResultSettings()))
		{
			// The chain stops at the first failed rule, so settings are checked only if every
			// queue rule passed. Call hours must fall within 0 to 23 with lower not above upper.
			// For example, 8 to 20 passes, but 22 to 6 fails, so a window cannot wrap past
			// midnight.
			Iterator<ResultSetting> iter = queue.getCallResultSettings().iterator();
			while (iter.hasNext())
			{
				validateState(iter.next());
			}
		}
		else if (queue.getId() > 0)	// if we not creating a new one then
			throw new ServiceException(new ResourceEntry("fcm.sq.qService.validateState.msg8.txt"));
	} // validateState(Queue queue)

	/**
	 * Validates the queue result setting
	 * 
	 * @param rs
	 * @throws ServiceException
	 */
	private void validateState(ResultSetting rs)
		throws ServiceException
	{
		// This literal is never used in a message; every failing branch replaces it with a
		// resource key, and the passing branch returns.
		String msg = "Invalid #property#.  Valid values are #values#";
		// Minutes, when enabled, must be 1 to 600. Auto-close is required for every setting and
		// must be 0 to 360, unlike the queue-level value, which may be null.
		if (rs.isMinutesEnabled() && (rs.getMinutes() == null || rs.getMinutes().intValue() < 1 || rs.getMinutes().intValue() > 600))
			msg = "fcm.sq.qService.validateState.resultSetting1.fmt.txt" ;
		else if (rs.isAmountEnabled() && rs.getAmount() == null)
			msg = "fcm.sq.qService.validateState.resultSetting2.fmt.txt";
		else if (rs.isAnyScoreEnabled() && (rs.getScore1() == null) && (rs.getScore2() == null) && (rs.getScore3() == null) && (rs.getScore4() == null))
			msg =  "fcm.sq.qService.validateState.resultSetting3.fmt.txt";
		else if (rs.isAnyScoreIncreaseEnabled() && (rs.getScore1Increase() == null) && (rs.getScore2Increase() == null) && (rs.getScore3Increase() == null) && (rs.getScore4Increase() == null))
			msg =  "fcm.sq.qService.validateState.resultSetting4.fmt.txt";
		else if (rs.isMerchantCountryEnabled() && rs.getMerchantCountryCodes() == null)
			msg =  "fcm.sq.qService.validateState.resultSetting5.fmt.txt";
		else if (rs.getAutoClose() == null || rs.getAutoClose().intValue() < 0 || rs.getAutoClose().intValue() > 360)
			msg =  "fcm.sq.qService.validateState.resultSetting6.fmt.txt";
		else
			return;
		// The call result's name is passed as the message argument so the user can see which
		// setting failed.
		throw new ServiceException(new ResourceEntry(msg, new String[] {rs.getCallResult()}));
	}

	// Updates the associations for a given queue
	private void updateAssociations(Queue queue)
		throws ServiceException
	{
		// Update Warning Combos

		if (_debugOn)
			log.debug("Inserting/deleting warning combinations");

		// Add any new items in the temporary warning combos list, and delete any 
		// items that are no longer needed.
		_dao.updateMultiple("updateWarningCombo", queue);
		
		if (_debugOn)
			log.debug("Inserting/deleting call results");
		// Update Call Results
		if (queue.getCallResultSettings() != null)
		{
			if (_debugOn)
				log.debug("Inserting call result values");
			// Setting ids and the queue id are passed as strings, for example queue 42 and ids
			// ["7", "9"].
			List<String> callResultIds = new ArrayList<String>();
			Iterator<ResultSetting> iter = queue.getCallResultSettings().iterator();
			while (iter.hasNext())
			{
				ResultSetting obj = iter.next();
				callResultIds.add(Integer.toString(obj.getId()));
			}
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("queueId", Long.toString(queue.getId()));
			params.put("callResultIds", callResultIds);
			
			

			// zero the merchant_country.fraud flag for call results 
			try
			{
				// The queue-wide clearing statements must run before the per-setting statements
				// below, or they would undo what those statements write. A zero-row result here is
				// normal and only logged.
				_dao.delete("deleteMerchantCountry", params);
			}
			catch (NoRecordsUpdatedException e)
			{
				log.debug("deleteMerchantCountry: 0 records affected.");
			}
			// zero the sic.fraud flag for all call results
			try
			{
				_dao.delete("deleteSic", params);
			}
			catch (NoRecordsUpdatedException e)
			{
				log.debug("deleteSic: 0 records affected.");
			}
			// zero the ard.fraud flag for all call results
			try
			{
				_dao.delete("deleteArd", params);
			}
			catch (NoRecordsUpdatedException e)
			{
				log.debug("deleteArd: 0 records affected.");
			}
			// zero the pos.fraud flag for all call results
			try
			{
				_dao.delete("deletePos", params);
			}
			catch (NoRecordsUpdatedException e)
			{
				log.debug("deletePos: 0 records affected.");
			}
			// delete block codes that are no longer needed  
			try
			{
				_dao.delete("deleteBlockCodes", params);
			}
			catch (NoRecordsUpdatedException e)
			{
				log.debug("deleteBlockCodes: 0 records affected.");
			}
			// delete reroute-to queues that are no longer needed  
			try
			{
				_dao.delete("deleteRerouteToQueues", params);
			}
			catch (NoRecordsUpdatedException e)
			{
				log.debug("deleteRerouteToQueues: 0 records affected.");
			}
			// zero the fraud_type_code.fraud flag for all call results  
			try
			{
				_dao.delete("deleteFraudTypes", params);
			}
			catch (NoRecordsUpdatedException e)
			{
				log.debug("deleteFraudTypes: 0 records affected.");
			}
			// update the queue_call_result flag.  
			int rc = _dao.updateMultiple("updateQueueCallResults", queue);
			// The per-setting statements below read the queue id that saveQueue copied onto each
			// setting.
			if (_debugOn)
				log.debug("Call results affected: " + rc);
			// Update the associated records of each call result setting.  
			iter = queue.getCallResultSettings().iterator();
			while (iter.hasNext())
			{
				ResultSetting obj = iter.next();
				// Each setting carries the current user so the rows it writes record who changed
				// them.
				obj.setLastUpdateUser(_authorizationManager.getUsername());
		
				try
				{
					if (_debugOn)
						log.debug("Creating new records in BBW.");
					// first insert any new rows from the previous list 
					try
					{
						_dao.updateMultiple("updateMerchantCountry", obj);
					}
					catch (NoRecordsUpdatedException e)
					{
						log.debug("updateMerchantCountry: 0 records affected.");
					}
					// next insert any new rows from the negative list
					try
					{
						_dao.updateMultiple("updateNotMerchantCountry", obj);
					}
					catch (NoRecordsUpdatedException e)
					{
						log.debug("updateNotMerchantCountry: 0 records affected.");
					}
					// next flag any existing rows from the previous list
					try
					{
						_dao.updateMultiple("updateSic", obj);
					}
					catch (NoRecordsUpdatedException e)
					{
						log.debug("updateSic: 0 records affected.");
					}
					// next insert any new rows from the negative list
					try
					{
						_dao.updateMultiple("updateNotSic", obj);
					}
					catch (NoRecordsUpdatedException e)
					{
						log.debug("updateNotSic: 0 records affected.");
					}
					// next flag any existing rows from the previous list
					try
					{
						_dao.updateMultiple("updateArd", obj);
					}	
					catch (NoRecordsUpdatedException e)
					{
						log.debug("updateArd: 0 records affected.");
					}
					// next flag any existing rows from the previous list
					try
					{
						_dao.updateMultiple("updatePos", obj);
					}
					catch (NoRecordsUpdatedException e)
					{
						log.debug("updatePos: 0 records affected.");
					}
					// saving system block setting 
					try
					{
						_dao.updateMultiple("updateSystemBlocks", obj);
					}
					catch (NoRecordsUpdatedException e)
					{
						log.debug("updateSystemBlocks: 0 records affected.");
					}
					// saving transaction block setting 
					try
					{
						_dao.updateMultiple("updateTransactionBlocks", obj);
					}
					catch (NoRecordsUpdatedException e)
					{
						log.debug("updateTransactionBlocks: 0 records affected.");
					}
					
					// saving reroute-to setting 
					try
					{
						_dao.updateMultiple("updateRerouteTo", obj);
					}
					catch (NoRecordsUpdatedException e)
					{
						log.debug("updateRerouteTo: 0 records affected.");
					}
					// next flag any existing rows from the previous list
					try
					{
						_dao.updateMultiple("updateFraudTypes", obj);
					}
					catch (NoRecordsUpdatedException e)
					{
						log.debug("updateFraudTypes: 0 records affected.");
					}
				}
				catch (DataAccessRuntimeException e)
				{
					if (_debugOn)
						log.debug(e);
					// Only zero-row results are tolerated inside this block. Any other data access
					// error stops the whole update with a service error.
					throw new ServiceException(new ResourceEntry("fcm.sq.qService.updateAssociations.bbw.txt"), e);
				}
			}
			
			// Add any new items in the current list.
			iter = queue.getCallResultSettings().iterator();
			while (iter.hasNext())
			{
				ResultSetting obj = iter.next();
				obj.setLastUpdateUser(_authorizationManager.getUsername());
				
				try
				{
					if (_debugOn)
						log.debug("Creating new records in BBW.");
					// Runs in its own loop after every setting's associated records have been
					// written.
					rc = _dao.updateMultiple("updateQueueCallResult", obj);
					if (_debugOn)
						log.debug("Call results set: " + rc);
				}
				catch (DataAccessRuntimeException e)
				{
					if (_debugOn)
						log.debug(e);
					throw new ServiceException(new ResourceEntry("fcm.sq.qService.updateAssociations.callResults.txt"), e);
				}
			}
		}

		// Update Queue Templates
		if (_debugOn)
			log.debug("Inserting/deleting templates");

		// Add any new items in the temporary list, and delete any items that are no longer needed.
		int rc = _dao.updateMultiple("updateQueueTemplates", queue);
		if (_debugOn)
			log.debug("templates affected: " + rc);

	} // updateAssociations(Queue queue)
	

	// Verify if a queue with the provided name already exists
	private boolean queueNameExists(long id, String name)
		throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();		
		params.put("queueName", name);
		// Access checking is off and no user id is passed, so the name check is not limited to
		// queues the current user can see.
		params.put("checkBUAccess", false);
		
		Queue q = _dao.get("getQueueByName", params, Queue.class);
		return (q != null) && (q.getId() != id);
	}

	// Verify if a queue has active (non-finalized) alerts
	private boolean hasActiveAlertsInQueue(Long queueId)
		throws ServiceException
	{
		Integer count = getActiveAlertCount(queueId);
		// A null count from the query would throw here, so the query must always return a number.
		return (count.intValue() > 0);
	}

	/**
	 * Get a list of valid merchant country codes
	 * @return a list of valid merchant country codes
	 * @throws ServiceException
	 */
	public List<Map<String, String>> getCountries()
		throws ServiceException
	{
		return _dao.getAll("getCountries", null, ITypeLiteral.MAP_SS.refClass());
	}
	
	/**
	 * get a list of block descriptions for a block type
	 * @param blockType a block type to filter by, or <code>null</code> for no filter
	 * @return a list of block descriptions
	 * @throws ServiceException
	 */
	public List<Map<String, String>> getBlocks(String blockType)
		throws ServiceException
	{
		Map<String, String> params = new HashMap<String, String>();
		// A null type leaves the key out entirely rather than mapping it to null.
		if(blockType != null)
			params.put("blockType", blockType);
		return _dao.getAll("getBlock", params, ITypeLiteral.MAP_SS.refClass());
	}
	
	/**
	 * get a list of alert fields that are allowed to be used for ordering a queue
	 * @return a list of alert fields that are allowed to be used for ordering a queue
	 * @throws ServiceException
	 */
	public List<Map<String, String>> getAlertSortFields()
		throws ServiceException
	{
		return _dao.getAll("getAlertSortFields", null, ITypeLiteral.MAP_SS.refClass());
	}
	
	/**
	 * Get a list of valid SIC codes
	 * @return a list of valid SIC codes
	 * @throws ServiceException
	 */
	public List<Map<String, String>> getSICCodes()
		throws ServiceException
	{
		return _dao.getAll("getSICCodes", null, ITypeLiteral.MAP_SS.refClass());
	}
	
	/**
	 * Get a list of valid Point Of Sale codes
	 * @return a list of valid Point Of Sale codes
	 * @throws ServiceException
	 */
	public List<Map<String, String>> getPOSCodes()
		throws ServiceException
	{
		return _dao.getAll("getPOSCodes", null, ITypeLiteral.MAP_SS.refClass());
	}

	/**
	 * Get a list of valid ARD codes
	 * @return a list of valid ARD codes
	 * @throws ServiceException
	 */
	public List<Map<String, String>> getARDCodes()
		throws ServiceException
	{
		return _dao.getAll("getARDCodes", null, ITypeLiteral.MAP_SS.refClass());
	}

	/**
	 * Get the default auto close time list
	 * @return the default auto close time list
	 * @throws ServiceException
	 */
	public List<Map<String, Object>> getDefaultAutoClose()
		throws ServiceException
	{
		return _dao.getAll("getDefaultAutoClose", null, ITypeLiteral.MAP_SO.refClass());
	}

	/**
	 * find and return a list of valid Fraud Type codes 
	 * @return a list of valid fraud codes
	 * @throws ServiceException
	 */
	public List<Map<String, String>> getFraudTypeList()
		throws ServiceException
	{
		return _dao.getAll("getListOfFraudTypes", null, ITypeLiteral.MAP_SS.refClass());
	}
	
	/**
	 * Get a list of type codes for a result group 
	 * @return a list of valid fraud codes
	 * @throws ServiceException
	 */
	public List<Map<String, String>> getFraudTypeList(Long queueId, Long resultId)
			throws ServiceException
	{
		Map<String, Long> params = new HashMap<String, Long>();
		
		// Filtering applies only when both ids are given; if either is null, neither is passed and
		// the full list is returned.
		if(!(queueId == null || resultId == null))
		{
			params.put("queueId", queueId);
			params.put("resultId", resultId);
		}
		return _dao.getAll("getListOfFraudTypes", params, ITypeLiteral.MAP_SS.refClass());
	}
	
	
	/**
	 * Get a list inbound queues
	 * @return a list valid inbound queues
	 * @throws ServiceException
	 */
	public List<Map<String, Object>> getInboundQueues()
			throws ServiceException
	{
		return _dao.getAll("getInboundQueues", _authorizationManager.getUserID(), ITypeLiteral.MAP_SO.refClass());
	}

	/**
	 * Get a list valid block codes
	 * @return a list valid block codes
	 * @throws ServiceException
	 */
	public List<Map<String, Object>> getQueueBlockCodesForGroup(Long queueId, String groupCode) throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("queueId",queueId);
		params.put("groupCode", groupCode);
		return _dao.getAll("getBlockCodesForGroup", params, ITypeLiteral.MAP_SO.refClass());
	}
	
	/**
	 * Gets call result Usage counts grouped by queues 
	 * @return List<Map<String, Object>> call result usage counts by queues.
	 * @throws ServiceException
	 */
	public List<Map<String, Object>> getCallResultUsageCounts() throws ServiceException
	{
		return _dao.getAll("getCallResultUsageCounts", null, ITypeLiteral.MAP_SO.refClass());
	}
	
	/**
	 * Gets a list of queue Ids that are associated with a call result. 
	 * @param resultId a call result id
	 * @return List<Map<String, Object>> queues associated with 'ID' parameter. 
	 * @throws ServiceException
	 */
	public List<Map<String, Object>> getCallResultUsage(Integer resultId) throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		// A null id leaves the key out, so usage for all call results is returned.
		if(resultId != null)
			params.put("callResultId", resultId);
		return _dao.getAll("getCallResultUsage", params, ITypeLiteral.MAP_SO.refClass());
		
	}
}
