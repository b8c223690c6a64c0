/*
 * Reads and writes strategies through a shared DAO, calling named statements. Reads pass the
 * current user's ID, and sometimes a business-unit check flag, as query parameters. Writes stamp
 * the last-update user first. Save and create run validateState; save and delete then push queue,
 * template and user links through updateAssociations. Persistence failures become
 * OptimisticLockException or ServiceException with a resource key. createStrategy re-reads the
 * inserted row by the id set on it, so callers get the stored version.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsInsertedException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StrategyServiceImpl extends BaseService implements
		StrategyService {

	/** log */
	protected static final Log log = LogFactory.getLog(StrategyServiceImpl.class);
	/**
	 * Log levels are captured once per instance, so later runtime changes to the logger level do
	 * not change these debug, error and warn guards.
	 */
	private final boolean _debugOn = log.isDebugEnabled();
	private final boolean _errorOn = log.isErrorEnabled();
	private final boolean _warnOn = log.isWarnEnabled();
	/**
	 * Default constructor
	 */
	public StrategyServiceImpl() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.StrategyService#getAlertServicingStrategyList()
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getAlertServicingStrategyList() throws ServiceException {

        // The configuration bean is fetched from the application registry on every call rather
        // than held in a field.
        final ConfigurationService config =
            (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");

		Map<String,Object> params = new HashMap<String,Object>();
		params.put("username", _authorizationManager.getUsername());
        params.put("userid", _authorizationManager.getUserID());
        // Passes the suspend-enabled system property to the query as countSuspendedAlerts; it
        // defaults to false when the property is unset.
        params.put("countSuspendedAlerts", config.getSystemPropertyValueAsBoolean("analyst.alert.suspend.enabled", false));
		return (List<Map<String, Object>>)_dao.retrieveList("getAlertServicingStrategyList", params);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.StrategyService#getStrategyList(com.ralnoro.finserv.creditfraud.fcm.service.StrategyService.StrategyFilter)
	 */
	@SuppressWarnings("unchecked")
	public List<Strategy> getStrategyList(StrategyFilter filter) throws ServiceException{
		Map<String,Object> params = new HashMap<String,Object>();
		// Only BU_FILTER turns business-unit access checking on; any other value, including null,
		// passes false.
		boolean buFilter = filter == StrategyFilter.BU_FILTER;
		params.put("checkBUAccess", buFilter);
		params.put("userid", _authorizationManager.getUserID());
		return (List<Strategy>) _dao.retrieveList("getStrategyList", params);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.StrategyService#getStrategyList()
	 */
	public List<Strategy> getStrategyList() throws ServiceException{
		// The no-argument form always applies the business-unit filter.
		return getStrategyList(StrategyFilter.BU_FILTER);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.StrategyService#saveStrategyPriorities(java.util.List)
	 */
	public void saveStrategyPriorities(List<Strategy> strategies) throws ServiceException, OptimisticLockException {
		// A null list is rejected before any strategy is stamped or any DAO call is made.
		if(strategies == null)
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.savePriorities.arg.txt"));
		
		int rowsUpdated = 0;
		// set the last update user for each record
		for(Iterator<Strategy> iter = strategies.iterator(); iter.hasNext();)
			(iter.next()).setLastUpdateUser(_authorizationManager.getUsername());
		try{
			if(_debugOn)
				log.debug("Updating strategy priorities");
			// The adjust pass runs over every strategy before the save pass. Its log message says
			// it negates the existing priorities first, so the two calls must stay in this order.
			rowsUpdated = _dao.updateMultiple("adjustStrategyPriorities", strategies);
			if(_debugOn)
				log.debug("Negated the priority on " + rowsUpdated + " strategies");
			rowsUpdated = _dao.updateMultiple("saveStrategyPriorities", strategies);
			if(_debugOn)
				log.debug("Set the new priority on " + rowsUpdated + " strategies");
		}catch(DataAccessRuntimeException dare){
			if(_debugOn)
				log.debug(dare.getMessage());
			// A data access failure in either pass is reported as the same not-saved optimistic
			// lock failure.
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStPriorities.notSaved.txt"));
		}
		// Only the save pass's count is checked. For example, 4 strategies with 3 rows updated
		// means at least one row did not match, and the call fails.
		if(strategies.size() != rowsUpdated){
			if(_debugOn)
				log.debug("Not every strategy was updated.");
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStPriorities.notSaved.txt"));
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.StrategyService#getStrategyMaps()
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getStrategyMaps() throws ServiceException {
		// call the dao to retrieve the strategy maps for the current user
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("userid", _authorizationManager.getUserID());
		return (List<Map<String, Object>>)_dao.retrieveList("getStrategyMaps", params);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.StrategyService#getBlockCodes()
	 */
	@SuppressWarnings("unchecked")
	public List<String> getBlockCodes() throws ServiceException {
		// This statement takes no parameters, so null is passed.
		return (List<String>)_dao.retrieveList("getBlockCodes", null);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.StrategyService#getStrategy(java.lang.Long)
	 */
	public Strategy getStrategy(Long strategyId) throws ServiceException {
		// call the dao to retrieve the data
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("strategyId", strategyId);
		params.put("userid", _authorizationManager.getUserID());
		// Returns whatever the DAO retrieves; createStrategy treats a null result here as a failed
		// read-back.
		return (Strategy) _dao.retrieve("getStrategy", params);
	}

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.fcm.service.StrategyService#getStrategy(java.lang.String)
     */
    public Strategy getStrategy(String strategyName) throws ServiceException {
        // call the dao to retrieve the data
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("strategyName", strategyName);
        // Lookup by name always applies the user's business-unit access. strategyNameExists
        // queries the same statement without it.
        params.put("checkBUAccess", true);
        params.put("userid", _authorizationManager.getUserID());
        return (Strategy) _dao.retrieve("getStrategyByName", params);
    }

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.StrategyService#deleteStrategy(com.ralnoro.finserv.creditfraud.fcm.domain.Strategy)
	 */
	public void deleteStrategy(Strategy strategy) throws ServiceException, OptimisticLockException {
		// Deletion is refused while ListUtil reports queues on the strategy, before anything is
		// stamped or cleared.
		if(!ListUtil.isEmpty(strategy.getQueues()))
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.deleteStrategy.notDeleted2.txt"));
		
		strategy.setLastUpdateUser(_authorizationManager.getUsername());
		// empty the associations and collections
		strategy.setQueues(null);
		strategy.setUsers(null);
		strategy.setPredefinedMemos(null);
		strategy.setCallScripts(null);

		// call the dao to delete the data
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("s", strategy);
		params.put("userid", _authorizationManager.getUserID());
		
		// update the associations (queues, templates, users)
		if(_debugOn)log.debug("Saving strategy associations");
		// Links are updated before the row is deleted. Because queues were nulled above,
		// updateAssociations skips its queue-version pass here.
		updateAssociations(strategy);
		// delete the strategy
		try{
			if(_debugOn)log.debug("Deleting strategy");
			// NoRecordsUpdatedException means no row matched, so it is reported as an optimistic
			// lock failure.
			_dao.delete("deleteStrategy", params);
		}catch(NoRecordsUpdatedException e){
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.deleteStrategy.notDeleted3.txt"));
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.StrategyService#saveStrategy(com.ralnoro.finserv.creditfraud.fcm.domain.Strategy)
	 */
	public void saveStrategy(Strategy strategy) throws ServiceException, OptimisticLockException {
		// validate the state of the object
		validateState(strategy);
		String name = _authorizationManager.getUsername();
		strategy.setLastUpdateUser(name);
		
		try{
			// save the state of the strategy
			if(_debugOn)log.debug("Saving strategy");
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("s", strategy);
			params.put("userid", _authorizationManager.getUserID());
			// The strategy row is updated first. If no row matches, the exception skips the link
			// updates below and surfaces as an OptimisticLockException.
			_dao.update("updateStrategy", params);
			// Set the strategy ID and updated by name on queues to support the insertion/deletion
			Long strategyId = new Long(strategy.getId());
			if(strategy.getQueues() != null)
				for(Iterator<Queue> iter = strategy.getQueues().iterator(); iter.hasNext();){
					Queue q = iter.next();
					q.setStrategyId(strategyId);
					q.setLastUpdateUser(name);
				}
			// update the associations (queues, templates, users)
			if(_debugOn)log.debug("Saving strategy associations");
			updateAssociations(strategy);	
		}
		catch(NoRecordsUpdatedException nrue){
			if(_warnOn)log.warn(nrue);
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStrategy.notSaved.txt"));
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.StrategyService#createStrategy(java.lang.Long)
	 */
	public Strategy createStrategy(Long businessUnit) throws ServiceException {
		// create the default system strategy which will be saved in db, update it with default vals
		Strategy s = new Strategy();
		s.setBusinessUnit(businessUnit);
		// The current UTC milliseconds are appended so default names made in different
		// milliseconds differ. The name must still pass the uniqueness check in validateState.
		s.setName("New Strategy (" + DateUtil.currentTimeInMillisUTC() + ")");
		setDefaultProperties(s);
		
		// validate the state of the object
		if(_debugOn)log.debug("Validating the state of the strategy");
		// Validation applies to the defaulted status, type and service mode as well as the
		// generated name.
		validateState(s);
		s.setLastUpdateUser(_authorizationManager.getUsername());
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("s", s);
		params.put("userid", _authorizationManager.getUserID());
		// call the dao to create the strategy record
		try{
			if(_debugOn)log.debug("Creating new strategy in database");
			_dao.create("createStrategy", params);
		}catch(NoRecordsInsertedException nrie){
			// A zero-row insert and any other data access error map to the same not-created
			// message; only the latter is logged.
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notCreated.txt"));
		} catch(DataAccessRuntimeException dare){
			if(_errorOn)log.error(dare);
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notCreated.txt"));
		}
		
		// get the new strategy from the db 
		if(_debugOn)log.debug("Requesting the new strategy from the database");
		// The id is read from s after create, so the DAO's create must have set it. The re-read
		// applies the current user's ID.
		s = getStrategy(Long.valueOf(s.getId()));
		if(s == null){
			if(_debugOn)log.debug("Strategy was created successfully but could not be retrieved.  Check for data issues.");
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notRetrieved.txt"));
		}
		return s;
	}

	/**
	 * Sets the default status, type and service mode on the strategy.
	 * @param s the strategy to initialize
	 */
	@SuppressWarnings("unchecked")
	protected void setDefaultProperties(Strategy s) throws ServiceException{
		if(_debugOn)log.debug("Setting default properties on strategy");

		// All "strategy."-prefixed properties come back in one call. Keys keep the full prefix, so
		// lookups use names such as "strategy.defaultStatus".
		DataTransferMap<String, String> props = (DataTransferMap<String, String>)getConfigurationService().getSystemPropertyValuesByPrefix("strategy.");
		s.setStatus(props.get("strategy.defaultStatus"));
		s.setType(props.get("strategy.defaultType"));
		s.setServiceMode(props.get("strategy.defaultServiceMode"));
	}

	/**
	 * Method to update the strategy associations (queues, templates, users)
	 * @param s the strategy whose associations are updated
	 */
	protected void updateAssociations(Strategy s){
		if(_debugOn)log.debug("Inserting/deleting queues");
		// Queue associations
		int rc = _dao.updateMultiple("updateStrategyQueues", s);
		if(_debugOn)log.debug("Queues affected: " + rc);
		// queue/strategy records
		if(_debugOn)log.debug("Updating strategies of reassigned queues");
		List<Queue> queues = s.getQueues();
		// The queue-version statement is given the queue list and is skipped when that list is
		// null or empty.
		if(queues != null && !queues.isEmpty()){
			rc = _dao.updateMultiple("updateStrategyVersion", s.getQueues());
			if(_debugOn)log.debug("Strategies affected by reassigned queues: " + rc);
			if(_debugOn)log.debug("Inserting/deleting templates");
		}

		// Template associations
		rc = _dao.updateMultiple("updateStrategyTemplates", s);
		if(_debugOn)log.debug("Templates affected: " + rc);

		// User associations
		rc = _dao.updateMultiple("updateStrategyUsers", s);
		if(_debugOn)log.debug("Strategy users affected: " + rc);
		if(_debugOn)log.debug("Inserting/deleting block codes");
	}
	
	/**
	 * Checks run in order and stop at the first failure: a non-empty name, a name not held by
	 * another strategy, each code in its valid list, type and mode consistency, then the
	 * system-queue rule.
	 */
	private void validateState(Strategy strategy) throws ServiceException {
		// check state of name
		if(StringUtil.isEmpty(strategy.getName()))
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.nameMissing.txt"));
		// make sure name is unique		
		else if(strategyNameExists(strategy.getId(), strategy.getName()))
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.nameExists.txt"));
		// ListUtil.binarySearch is used on each VALID_* list, so each list must be sorted in the
		// order that search expects. A negative result means the value is absent.
		if(ListUtil.binarySearch(Strategy.VALID_SERVICE_MODES, strategy.getServiceMode()) < 0)
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg1.txt"));
		if(ListUtil.binarySearch(Strategy.VALID_STATUS_VALUES, strategy.getStatus()) < 0)
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg2.txt"));
		if(ListUtil.binarySearch(Strategy.VALID_TYPE_CODES, strategy.getType()) < 0)
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg3.txt"));
		// service modes must coincide with type
		if("OUT".equals(strategy.getType()) 
				&& "I".equals(strategy.getServiceMode()))
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg4.txt"));
		else if(!"OUT".equals(strategy.getType()) 
				&& (!"I".equals(strategy.getServiceMode()) || !ListUtil.isEmpty(strategy.getUsers())))
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg5.txt"));
		
		validateXAMSSystemQueue(strategy);
	}
	
	private void validateXAMSSystemQueue(Strategy strategy)throws ServiceException{
		
		// Sorts the caller's queue list in place by id, so both binary searches below can find the
		// probe.
		ListUtil.sort(strategy.getQueues(), QueueService.queueIdComparator);
		Queue q = new Queue();
		// The probe is matched by id alone. Strategy -2 must hold queue -2 and no other strategy
		// may; e.g. strategy 7 holding queue -2 fails, and so does strategy -2 without it.
		q.setId(-2L);
		// If the XAMS system strategy doesn't have its required queue
		if(strategy.getId() == -2L 
				&& ListUtil.binarySearch(strategy.getQueues(), q, QueueService.queueIdComparator) < 0)
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateXAMSStrategy.msg.txt"));
		// If any other strategy has the XAMS system queue
		if(strategy.getId() != -2L 
				&& ListUtil.binarySearch(strategy.getQueues(), q, QueueService.queueIdComparator) >= 0)
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateXAMSStrategy.msg.txt"));
	}
	
	/**
	 * The uniqueness check ignores business units. A match counts as a clash only when its id
	 * differs, so re-saving a strategy under its own name passes.
	 */
	private boolean strategyNameExists(long id, String name) throws ServiceException{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("strategyName", name);
		params.put("checkBUAccess", false);
		Strategy s;
		s = (Strategy) _dao.retrieve("getStrategyByName", params);
		// No match by name returns false, meaning the name is free.
		return (s == null) ? false : s.getId() != id;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<GridTemplate> getGridTemplates() throws ServiceException 
	{
		// call the dao to retrieve the analyst type grid templates and their config records
		Map<String,Object> params = new HashMap<String,Object>();
		// Only grid templates of type ANALYST are listed.
		params.put("gridTemplateType", "ANALYST");
		return (List<GridTemplate>)_dao.retrieveList("getGridTemplateList", params);
	}
}
