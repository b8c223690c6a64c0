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
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service for managing Strategy information.
 * 
 */
public class StrategyServiceImpl extends BaseService implements StrategyService {

	/**
	 * This class's logger object
	 */
	protected final static Log log = LogFactory.getLog(StrategyServiceImpl.class);
  
  /**
   * Log levels are read once in the constructor, so a level changed at runtime does not affect an
   * existing instance.
   */
  private final boolean _debugOn;
  private final boolean _errorOn;
  private final boolean _warnOn;
  
  /**
   * Default constructor.  Initialize logging variables
   */
  public StrategyServiceImpl() {
    _debugOn = log.isDebugEnabled();
    _errorOn = log.isErrorEnabled();
    _warnOn = log.isWarnEnabled();
  }
  
  @Override
  public List<Map<String, Object>> getAlertServicingStrategyList() throws ServiceException {
    ConfigurationService config = (ConfigurationService) AppRegistryFactory.
    		getAppRegistry().getBean("configurationService");
    Map<String, Object> params = new HashMap<String, Object>();
    
    params.put("username", _authorizationManager.getUsername());
    params.put("userid", _authorizationManager.getUserID());
    
    return _dao.getAll("getAlertServicingStrategyList", params, ITypeLiteral.MAP_SO.refClass());
  }

  @Override
  public Long getAlertServicingPriorityCount() throws ServiceException {
    ConfigurationService config = (ConfigurationService) AppRegistryFactory.
    		getAppRegistry().getBean("configurationService");
    Map<String, Object> params = new HashMap<String, Object>();
    
    params.put("username", _authorizationManager.getUsername());
    params.put("userid", _authorizationManager.getUserID());
    
    return _dao.get("getAlertServicingPriorityCount", params, Long.class);
  }
  
  @Override
	public List<Strategy> getStrategyList(StrategyFilter filter) throws ServiceException {
    Map<String, Object> params = new HashMap<String, Object>();
    // Business unit access is checked only for BU_FILTER. Any other filter, including null, passes
    // false.
    params.put("checkBUAccess", filter == StrategyFilter.BU_FILTER);
    params.put("userid", _authorizationManager.getUserID());
    return _dao.getAll("getStrategyList", params, Strategy.class);
	}

  @Override
  public List<Strategy> getStrategyList() throws ServiceException {
    // The no-argument form always applies the business unit filter.
    return getStrategyList(StrategyFilter.BU_FILTER);
  }

	@Override
	public void saveStrategyPriorities(List<Strategy> list) throws ServiceException, OptimisticLockException {
		
		// A null list is rejected, but an empty list goes on to both updates.
		if (list == null) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.savePriorities.arg.txt")); 
		}
		
		int rowsUpdated = 0;
		
		// Set user in case there is an update made
		Iterator<Strategy> iter = list.iterator();
		while (iter.hasNext()) {
		  // Every strategy gets the current user before either update, because both statements
		  // receive these same objects.
		  iter.next().setLastUpdateUser(_authorizationManager.getUsername());
		}
		
		try {
		  if (_debugOn) log.debug("Updating strategy priorities");
		  
			// 1) adjust priority
			// 2) save fixed priority
			rowsUpdated = _dao.updateMultiple("adjustStrategyPriorities", list);
			if (_debugOn) log.debug("Negated the priority on " + rowsUpdated + " strategies");
			// The first pass is logged as negating the current priorities and must run before the
			// final values are written. Only the count from this second pass is checked against
			// the list size below. The first pass's count is only logged.
			rowsUpdated = _dao.updateMultiple("saveStrategyPriorities", list);
			if (_debugOn) log.debug("Set the new priority on " + rowsUpdated + " strategies");
		} catch (DataAccessRuntimeException e) {
	    if (_debugOn) log.debug(e.getMessage());
		  // A data access failure in either pass gets the same message as a count mismatch, so
		  // callers see both as a concurrent change.
		  throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStPriorities.notSaved.txt"));
		}
		
		// When saving priorities it was found that a strategy did not exist in the database
		if (list.size() != rowsUpdated) {
			if (_debugOn) log.debug("Not every strategy was updated.");
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStPriorities.notSaved.txt"));
		}
	}

  @Override
  public List<Map<String, Object>> getStrategyMaps() throws ServiceException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("userid", _authorizationManager.getUserID());
    return _dao.getAll("getStrategyMaps", params, ITypeLiteral.MAP_SO.refClass());
  }

  @Override
  public List<String> getBlockCodes() throws ServiceException {
    // This statement gets no parameters, not even the user id.
    return _dao.getAll("getBlockCodes", null, String.class);
  }
  
  @Override
  public Strategy getStrategy(Long strategyId) throws ServiceException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("strategyId", strategyId);
    params.put("userid", _authorizationManager.getUserID());
    return _dao.get("getStrategy", params, Strategy.class);
  }

  @Override
  public Strategy getStrategy(String strategyName) throws ServiceException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("strategyName", strategyName);
    params.put("checkBUAccess", true);
    params.put("userid", _authorizationManager.getUserID());
    return _dao.get("getStrategyByName", params, Strategy.class);
  }
  
  @Override
  public void deleteStrategy(Strategy strategy) throws ServiceException, OptimisticLockException {
    
    // A strategy that still lists queues is refused; a null queue list counts as empty.
    if (!ListUtil.isEmpty(strategy.getQueues())) {
      throw new ServiceException(new ResourceEntry("fcm.sq.sService.deleteStrategy.notDeleted2.txt"));
    }
    
    // Set the username before associations are cleared
    strategy.setLastUpdateUser(_authorizationManager.getUsername());
    
    // Clear property values before deleting strategy
    strategy.setQueues(null);
    // With these set to null, updateAssociations skips the queue version update and the analyst
    // insert. The analyst delete still runs.
    strategy.setUsers(null);
    strategy.setPredefinedMemos(null);
    strategy.setCallScripts(null);
    strategy.setAnalystListIds(null);
    strategy.setLookupLists(null);
    
    // Prepare the params
    Map<String,Object> params = new HashMap<String,Object>();
    // The statement reads the strategy under the key "s" and the caller's id under "userid".
    params.put("s", strategy);
    params.put("userid", _authorizationManager.getUserID());
    
    // Remove the strategy's associations before the strategy itself
    if (_debugOn) log.debug("Saving strategy associations");
    // This call is outside the try below, so its exceptions are not turned into
    // OptimisticLockException.
    updateAssociations(strategy);
    
    try {
      if (_debugOn) log.debug("Deleting strategy");
      // Deleting no row means the strategy was already removed or was changed by another user.
      _dao.delete("deleteStrategy", params);
    } catch (NoRecordsUpdatedException e) {
      throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.deleteStrategy.notDeleted3.txt"));
    }
  }
  
  @Override
  public void saveStrategy(Strategy strategy) throws ServiceException, OptimisticLockException {
    // Validation runs before any write. It also sorts this strategy's own queue list by id, so the
    // queues are in id order from here on.
    validateState(strategy);
    String name = _authorizationManager.getUsername();
    strategy.setLastUpdateUser(name);
    
    try {
      if (_debugOn) log.debug("Saving strategy");
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("s", strategy);
      params.put("userid", _authorizationManager.getUserID());
      _dao.update("updateStrategy",	params);
      
      // Assign this strategy and the current user to its queues
      Long strategyId = new Long(strategy.getId());
      // Queues get this strategy's id and the user before updateAssociations runs, because it
      // passes these same queue objects to updateStrategyVersion.
      if (strategy.getQueues() != null) {
        Iterator<Queue> iter = strategy.getQueues().iterator();
        while (iter.hasNext()) {
          Queue q = iter.next();
          q.setStrategyId(strategyId);
          q.setLastUpdateUser(name);
        }        
      }
      
      if (_debugOn) log.debug("Saving strategy associations");
      updateAssociations(strategy);
    } catch (NoRecordsUpdatedException e) {
      if (_warnOn) log.warn(e);
      // Indication that another user may have updated the strategy
      throw new OptimisticLockException(
          new ResourceEntry("fcm.sq.sService.saveStrategy.notSaved.txt"));
    }
    
  }
  
  @Override
  public Strategy createStrategy(Long businessUnit, String strategyName) throws ServiceException {
    Strategy s = new Strategy();
    s.setBusinessUnit(businessUnit);
		// The current UTC milliseconds are appended so generated names do not collide, e.g.
		// "Review" becomes "Review (1700000000000)", and the name check normally passes.
		s.setName(strategyName + " (" + DateUtil.currentTimeInMillisUTC() + ")");
		
    // Defaults must be set before validation, which rejects a status, type or service mode outside
    // the valid lists.
    setDefaultProperties(s);
		
		if (_debugOn) log.debug("Validating the state of the strategy");
    validateState(s);
    s.setLastUpdateUser(_authorizationManager.getUsername());    
    
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("s", s);
    params.put("userid", _authorizationManager.getUserID());
    
    try {
      if (_debugOn) log.debug("Creating new strategy in database");
      _dao.create("createStrategy", params);
    } catch (NoRecordsInsertedException e) {
      // An empty insert and a data access failure give the same message, but only the failure is
      // logged.
      throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notCreated.txt"));
    } catch (DataAccessRuntimeException e) {
      if (_errorOn) log.error(e);
      throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notCreated.txt"));
    }
    
    // Reload the new strategy from the database
    if (_debugOn) log.debug("Requesting the new strategy from the database");
    // Reloading relies on create having set the generated id on s. A null result means the row was
    // inserted but could not be read back, and that still raises an error.
    s = getStrategy(new Long(s.getId()));
    
    if (s != null) {
			return s;
		}
    
    if (_debugOn) log.debug("Strategy was created successfully but could not be retrieved.  Check for data issues.");
    throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notRetrieved.txt"));
  }
  
  protected void setDefaultProperties(Strategy s) throws ServiceException {
    if (_debugOn) log.debug("Setting default properties on strategy");
    // Keys are looked up with the prefix included, e.g. "strategy.defaultStatus".
    DataTransferMap<String, String> props = getConfigurationService().getSystemPropertyValuesByPrefix("strategy.");
    s.setStatus(props.get("strategy.defaultStatus"));
    s.setType(props.get("strategy.defaultType"));
    s.setServiceMode(props.get("strategy.defaultServiceMode"));
  }
  
  /**
   * Writes queues, queue strategy versions, templates, users and analyst lists, in that order.
   * Queue versions are written only when queues exist. Analyst lists are replaced wholesale: all
   * rows are deleted, then the current lookup lists are inserted.
   */
  protected void updateAssociations(Strategy s) throws ServiceException {
    int rc = 0;
    
    // Next, insert/delete associated queues
    if (_debugOn) log.debug("Inserting/deleting queues");
    rc = _dao.updateMultiple("updateStrategyQueues", s);
    if (_debugOn) log.debug("Queues affected: " + rc);
		
		// Update strategies of reassigned queues
    if (_debugOn) log.debug("Updating strategies of reassigned queues");
		List<Queue> queues = s.getQueues();
		if (queues != null && !queues.isEmpty()) {
			rc = _dao.updateMultiple("updateStrategyVersion", s.getQueues());
  		if (_debugOn) log.debug("Strategies affected by reassigned queues: " + rc);
  		if (_debugOn) log.debug("Inserting/deleting templates");
		}
    
    // Next, insert/delete the templates for this strategy
    rc = _dao.updateMultiple("updateStrategyTemplates", s);
    if (_debugOn) log.debug("Templates affected: " + rc);
    
    // Update Strategy Users
    rc = _dao.updateMultiple("updateStrategyUsers", s);
    if (_debugOn) log.debug("Strategy users affected: " + rc);
    
    if (_debugOn) log.debug("Inserting/deleting block codes");
    
    // Save the analyst content lists
    int deletedRC = _dao.updateMultiple("deleteStrategyAnalysts", s);
    int insertRC = 0;
    List<LookupListImpl> selectedAnalysts = s.getLookupLists();
    // With no lookup lists, the delete above leaves the strategy with no analyst rows.
    if (selectedAnalysts != null && !selectedAnalysts.isEmpty()) {
      List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(selectedAnalysts.size());
      for (int i = 0; i < selectedAnalysts.size(); i++) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("username", s.getLastUpdateUser());
        param.put("strategyId", s.getId());
        param.put("analystId", selectedAnalysts.get(i).getId());
        // Each lookup list must have an analyst column, or this throws NullPointerException.
        param.put("keyFieldId",selectedAnalysts.get(i).getAnalystColumn().getFieldId());
        params.add(param);
      }
      // Only a failure of the analyst insert becomes a ServiceException, and by then the delete
      // above has already run. Other statements' exceptions propagate as thrown.
      try {
         insertRC = _dao.updateMultiple("insertStrategyAnalysts", params);
      } catch (DataAccessRuntimeException d) {
        if (_debugOn) log.debug("Inserting/deleting Strategy analysts");
        throw new ServiceException(new ResourceEntry("fcm.sq.qService.updateAssociations.analysts.txt"));
      }
    }
    if (_debugOn) {
      log.debug("Strategy analysts updated: " + deletedRC);
      log.debug("Strategy analysts inserted: " + insertRC);
    }
  }
  
  /**
	 * Validates that the name, service mode, status and type given are valid for a strategy and
	 * also validates that the new name does not conflict with an existing
	 * strategy's name.
	 * 
   * @param strategy 
	 * 						Information about the strategy; contains the name of the strategy
	 * 						being updated/created as well as its type
	 * @throws ServiceException
	 *						Thrown if:
	 * 						<ul>
	 * 						<li>The strategy name is null, empty, or contains only spaces</li>
	 * 						<li>The strategy's name is duplicated in an existing strategy</li>
	 * 						<li>The service mode, status or type is not valid</li>
	 * 						<li>The strategy is an outbound strategy in interactive service mode</li>
	 * 						<li>The strategy is not outbound and is not in interactive service mode
	 * 						or has users</li>
	 * 						<li>The strategy has id -2 and does not have the
	 * 						XAMS system queue assigned to it</li>
	 * 						<li>The strategy has the XAMS system queue assigned to it but its
	 * 						id is not -2</li>
	 * 						</ul>
	 * 					
	 */
		private void validateState(Strategy strategy) throws ServiceException {
		
		// Check that strategy name is valid
		if (StringUtil.isEmpty(strategy.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.nameMissing.txt"));
		}
		// Names are checked across all business units. A match on the strategy's own id is not a
		// conflict.
		if (strategyNameExists(strategy.getId(), strategy.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.nameExists.txt"));
		}
		
		// Verify the service mode
		if (ListUtil.binarySearch(Strategy.VALID_SERVICE_MODES, strategy.getServiceMode()) < 0) {
			// A negative result means not found. The valid value lists must stay sorted for the
			// binary search to find anything.
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg1.txt"));
		}
		
		// Verify the status
		if (ListUtil.binarySearch(Strategy.VALID_STATUS_VALUES, strategy.getStatus()) < 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg2.txt"));
		}
		
		// Verify the type
		if (ListUtil.binarySearch(Strategy.VALID_TYPE_CODES, strategy.getType()) < 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg3.txt"));
		}
		
		// Verify type and service mode constraint
		// Service Mode must not be Interactive if type = out
		if ("OUT".equals(strategy.getType()) &&
			"I".equals(strategy.getServiceMode())) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg4.txt"));
		}
		
		// Service Mode must be interactive and there must be no users if type is not out
		if (!"OUT".equals(strategy.getType()) && (!"I".equals(strategy.getServiceMode()) ||
    	!ListUtil.isEmpty(strategy.getUsers()))) {
    	// Together with the check above, a valid strategy is either OUT and not interactive, or
    	// not OUT, interactive and without users.
    	throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg5.txt"));
		}
		
		// Ensure that strategy does not violate rules imposed by XAMS system
		validateXAMSSystemQueue(strategy);
  }
	
	/**
	 * Enforces specific rules imposed by the XAMS module on the Fraud Center application
	 * regarding the use of a system only queue for a specific exception queue within a specific strategy.
	 * 
	 * @param strategy
	 * 						The strategy that is being validated
	 * @throws ServiceException
	 * 						<ul>
	 * 						<li>If the strategy has id -2 and does not have the
	 * 						XAMS system queue assigned to it</li>
	 * 						<li>If the strategy has the XAMS system queue assigned to it but its
	 * 						id is not -2</li>
	 * 						</ul>
	 */
	private void validateXAMSSystemQueue(Strategy strategy) throws ServiceException {
		// Ensure that the XAMS system queue (id -2) belongs to the strategy
		// with id -2 and to no other strategy
		
		// Queue object used in binary searches
		Queue q = new Queue();
		// Only the id is set because the comparator compares queues by id.
		q.setId(-2L);
		
		// Binary search needs the list sorted with this same comparator. This sorts the strategy's
		// own list, so callers see the new order.
		ListUtil.sort(strategy.getQueues(), QueueService.queueIdComparator);
		
		// Strategy -2 must hold queue -2, and no other strategy may hold it.
		if (strategy.getId() == -2L && ListUtil.binarySearch(strategy.getQueues(), q, QueueService.queueIdComparator) < 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateXAMSStrategy.msg.txt"));
		}
		
		if (strategy.getId() != -2L && ListUtil.binarySearch(strategy.getQueues(), q, QueueService.queueIdComparator) >= 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateXAMSStrategy.msg.txt"));
		}
  }
	
	/**
	 * Utility method that checks for an existing strategy other than the given
	 * one whose name matches the one provided as an argument.
	 * 
	 * @param id
	 * 						long, id of the strategy being checked
	 * @param name
	 * 						String, strategy name to check against the strategies in the database
	 * @return
	 * 						boolean, true if a strategy with that name and a different id
	 * 						exists in the database, false otherwise
	 * @throws ServiceException
	 */
	private boolean strategyNameExists(long id, String name) throws ServiceException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("strategyName", name);
    params.put("checkBUAccess", false);
	  Strategy s = _dao.get("getStrategyByName", params, Strategy.class);
	  // The same id is the strategy itself, for example when it is saved without a rename, so it
	  // is not a duplicate.
	  return s != null && s.getId() != id;
  }

	@Override
	public List<GridTemplate> getGridTemplates() throws ServiceException {
	  Map<String, Object> params = new HashMap<String, Object>();
	  // Only ANALYST grid templates are returned.
	  params.put("gridTemplateType", "ANALYST");
		return _dao.getAll("getGridTemplateList", params, GridTemplate.class);
	}
	
	@Override
	public List<LookupListImpl> getAnalystLists(Long strategyId) throws ServiceException {
	  Map<String, Object> params = new HashMap<String, Object>();
	  params.put("userid", _authorizationManager.getUserID());
		params.put("strategyId", strategyId);		
		return _dao.getAll("getAnalystLists", params, LookupListImpl.class);
	}
	
	@Override
  public Integer getKeyFieldIdForAnalyst(String fieldName) throws ServiceException {
    Map<String, Object> params = new HashMap<String, Object>();
    // The name is trimmed before lookup, so a null name throws NullPointerException.
    params.put("fieldName", fieldName.trim());
    return _dao.get("getKeyFieldIdForAnalyst", params, Integer.class);
  }
	
	@Override
	public List<Map<String, Object>> getGridTemplatesForAnalyst(List<LookupListImpl> analystLists)
		throws ServiceException {
		// Get unique fieldIds
		List<Integer> fieldIds = new ArrayList<Integer>();
		for (int i = 0; i < analystLists.size(); i++) {
			Integer fieldId = analystLists.get(i).getAnalystColumn().getFieldId();
			// Each field id is kept once, in first-seen order, and a null id is skipped. An
			// analyst list without an analyst column throws NullPointerException.
			if (fieldId != null && !fieldId.toString().isEmpty()&& !fieldIds.contains(fieldId)) {
				fieldIds.add(fieldId);
			}
		}

	  Map<String, Object> params = new HashMap<String, Object>();		
		params.put("keyFieldIds", fieldIds);
		return _dao.getAll("getGridTemplatesForAnalyst", params, ITypeLiteral.MAP_SO.refClass());
	}  
}
