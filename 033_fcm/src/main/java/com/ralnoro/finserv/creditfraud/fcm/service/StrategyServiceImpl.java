/*
 * Implements the strategy service on top of an inherited DAO and authorization manager: reads
 * strategies and related lists, creates, saves, deletes and re-prioritizes strategies. Writes
 * share one sequence: stamp the current username, check business rules in validateState, run the
 * main statement, then rewrite associations through updateAssociations. Missing or changed rows
 * from the DAO become OptimisticLockException, and other failures become ServiceException with a
 * resource key. Reads scope most queries by the current user ID, and some also by business unit.
 * Validation sorts the strategy's queue list in place before any write.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsInsertedException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Relies on _dao, _authorizationManager and getConfigurationService() from BaseService; every call
 * reads the current user from the authorization manager.
 */
public class StrategyServiceImpl extends BaseService implements StrategyService {

	protected final static Log log = LogFactory.getLog(StrategyServiceImpl.class);

	/**
	 * These flags are read once per instance, so changing the logger level at runtime does not
	 * change what this object logs.
	 */
	private final boolean _debugOn = log.isDebugEnabled();
	private final boolean _errorOn = log.isErrorEnabled();
	private final boolean _warnOn = log.isWarnEnabled();

	/**
	 * {@inheritDoc}
	 */
	public List<Map<String, Object>> getAlertServicingStrategyList() throws ServiceException {
		// The configuration service is looked up from the registry on each call rather than
		// through getConfigurationService().
		ConfigurationService config = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", _authorizationManager.getUsername());
		params.put("userid", _authorizationManager.getUserID());
		// Passes false when the property is absent, so suspended alerts are only counted when the
		// property is explicitly enabled.
		params.put("countSuspendedAlerts", config.getSystemPropertyValueAsBoolean("analyst.alert.suspend.enabled", false));
		return _dao.retrieveList("getAlertServicingStrategyList", params);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Strategy> getStrategyList(StrategyFilter filter) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		// Business-unit access is checked only for BU_FILTER; any other filter value, including
		// null, sends false.
		params.put("checkBUAccess", Boolean.valueOf(filter == StrategyFilter.BU_FILTER));
		params.put("userid", _authorizationManager.getUserID());
		return _dao.retrieveList("getStrategyList", params);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Strategy> getStrategyList() throws ServiceException {
		// The no-argument form always applies the business-unit filter.
		return getStrategyList(StrategyFilter.BU_FILTER);
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveStrategyPriorities(List<Strategy> strategies) throws ServiceException, OptimisticLockException {
		// A null list is rejected with ServiceException, not OptimisticLockException, so callers
		// can tell bad input from a concurrent change.
		if (strategies == null) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.savePriorities.arg.txt"));
		}
		int rowsUpdated = 0;
		Iterator<Strategy> iter = strategies.iterator();
		while (iter.hasNext()) {
			Strategy s = iter.next();
			s.setLastUpdateUser(_authorizationManager.getUsername());
		}
		try {
			if (_debugOn) {
				log.debug("Updating strategy priorities");
			}
			// Both statements run over the same list in this order; by its log text the first pass
			// negates the current priorities before the second writes the new ones.
			rowsUpdated = _dao.updateMultiple("adjustStrategyPriorities", strategies);
			if (_debugOn) {
				log.debug("Negated the priority on " + rowsUpdated + " strategies");
			}
			// rowsUpdated is overwritten here, so only the second statement's count is checked
			// below.
			rowsUpdated = _dao.updateMultiple("saveStrategyPriorities", strategies);
			if (_debugOn) {
				log.debug("Set the new priority on " + rowsUpdated + " strategies");
			}
		}
		catch (DataAccessRuntimeException e) {
			if (_debugOn) {
				log.debug(e.getMessage());
			}
			// Any data-access failure in either pass is reported to the caller as a concurrent
			// change.
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStPriorities.notSaved.txt"));
		}
		// For example, saving five strategies when another user changed one of them returns four
		// and fails; an empty list returns zero and passes.
		if (strategies.size() != rowsUpdated) {
			// Not every strategy was updated.
			if (_debugOn) {
				log.debug("Not every strategy was updated.");
			}
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStPriorities.notSaved.txt"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Map<String, Object>> getStrategyMaps() throws ServiceException {
		// Unlike the other reads, the user ID is passed directly as the parameter object instead
		// of in a map.
		return _dao.retrieveList("getStrategyMaps", _authorizationManager.getUserID());
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> getBlockCodes() throws ServiceException {
		// The query takes no parameters and is not scoped to the user.
		return _dao.retrieveList("getBlockCodes", null);
	}

	/**
	 * {@inheritDoc}
	 */
	public Strategy getStrategy(Long strategyId) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("strategyId", strategyId);
		params.put("userid", _authorizationManager.getUserID());
		// Returns null when no row matches; createStrategy depends on this to detect a strategy it
		// cannot read back.
		return (Strategy) _dao.retrieve("getStrategy", params);
	}

	/**
	 * {@inheritDoc}
	 */
	public Strategy getStrategy(String strategyName) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("strategyName", strategyName);
		params.put("checkBUAccess", true);
		params.put("userid", _authorizationManager.getUserID());
		// Name lookups here respect business-unit access, while strategyNameExists uses the same
		// query without it.
		return (Strategy) _dao.retrieve("getStrategyByName", params);
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteStrategy(Strategy strategy) throws ServiceException, OptimisticLockException {
		// A strategy that still has queues cannot be deleted; callers must reassign or remove the
		// queues first.
		if (!ListUtil.isEmpty(strategy.getQueues())) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.deleteStrategy.notDeleted2.txt"));
		}
		strategy.setLastUpdateUser(_authorizationManager.getUsername());
		// Clearing these collections before updateAssociations makes the association statements
		// run with empty sets for this strategy.
		strategy.setQueues(null);
		strategy.setUsers(null);
		strategy.setPredefinedMemos(null);
		strategy.setCallScripts(null);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("s", strategy);
		params.put("userid", _authorizationManager.getUserID());

		if (_debugOn) {
			log.debug("Saving strategy associations");
		}
		// Associations are rewritten before the delete, so they are written even if the delete
		// later fails with a concurrent-change error.
		updateAssociations(strategy);

		try {
			if (_debugOn) {
				log.debug("Deleting strategy");
			}
			// A delete that matches no row means the version changed since the strategy was read.
			_dao.delete("deleteStrategy", params);
		}
		catch (NoRecordsUpdatedException e) {
			// The strategy has been updated by another user.
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.deleteStrategy.notDeleted3.txt"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveStrategy(Strategy strategy) throws ServiceException, OptimisticLockException {
		// Validation runs before the update and sorts strategy.getQueues() by queue ID as a side
		// effect.
		validateState(strategy);
		String name = _authorizationManager.getUsername();
		strategy.setLastUpdateUser(name);

		try {
			if (_debugOn) {
				log.debug("Saving strategy");
			}

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("s", strategy);
			params.put("userid", _authorizationManager.getUserID());
			// If this throws NoRecordsUpdatedException, the queue stamping and association updates
			// below are skipped.
			_dao.update("updateStrategy", params);
			Long strategyId = new Long(strategy.getId());
			// Each queue is tagged with this strategy's ID and the current user, so reassigned
			// queues carry the new owner into updateAssociations.
			if (strategy.getQueues() != null) {
				Iterator<Queue> iter = strategy.getQueues().iterator();
				while (iter.hasNext()) {
					Queue q = iter.next();
					q.setStrategyId(strategyId);
					q.setLastUpdateUser(name);
				}
			}

			// process associations only after successful update
			if (_debugOn) {
				log.debug("Saving strategy associations");
			}
			updateAssociations(strategy);

		}
		catch (NoRecordsUpdatedException e) {
			// The strategy has been updated by another user.
			if (_warnOn) {
				log.warn(e);
			}
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStrategy.notSaved.txt"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Strategy createStrategy(Long businessUnit) throws ServiceException {

		Strategy s = new Strategy();
		s.setBusinessUnit(businessUnit);
		// The millisecond timestamp makes the default name unique in practice, so the name-exists
		// check normally passes.
		s.setName("New Strategy (" + DateUtil.currentTimeInMillisUTC() + ")");
		setDefaultProperties(s);

		if (_debugOn) {
			log.debug("Validating the state of the strategy");
		}
		// The defaults from configuration must satisfy validateState, or every create fails here.
		validateState(s);
		s.setLastUpdateUser(_authorizationManager.getUsername());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("s", s);
		params.put("userid", _authorizationManager.getUserID());

		Key key;
		try {
			if (_debugOn) {
				log.debug("Creating new strategy in database");
			}
			// Zero inserted rows and other data-access errors both produce the same not-created
			// message.
			key = _dao.create("createStrategy", params);
		}
		catch (NoRecordsInsertedException e) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notCreated.txt"));
		}
		catch (DataAccessRuntimeException e) {
			if (_errorOn) {
				log.error(e);
			}
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notCreated.txt"));
		}
		if (_debugOn) {
			log.debug("Requesting the new strategy from the database");
		}
		// Reading the strategy back by key returns the database's view of the new row, including
		// generated values, instead of the local object.
		s = getStrategy(new Long(key.longValue()));
		if (s == null) {
			if (_debugOn) {
				log.debug("Strategy was created successfully but could not be retrieved.  Check for data issues.");
			}
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notRetrieved.txt"));
		}
		return s;
	}

	/**
	 * Set the default values for the new strategy to be created.<br>
	 * 
	 * @param s
	 *                Strategy object to be created
	 * @throws ServiceException
	 *                 if there is an error extracting the default values
	 */
	protected void setDefaultProperties(Strategy s) throws ServiceException {
		if (_debugOn) {
			log.debug("Setting default properties on strategy");
		}
		// Keys in the returned map keep the prefix, so lookups use the full property names; a
		// missing property yields a null field.
		DataTransferMap<String, String> props = getConfigurationService().getSystemPropertyValuesByPrefix("strategy.");
		s.setStatus(props.get("strategy.defaultStatus"));
		s.setType(props.get("strategy.defaultType"));
		s.setServiceMode(props.get("strategy.defaultServiceMode"));
	}

	/**
	 * Save the queues, versions of strategies of reassigned queues, templates and users for the specified strategy.
	 */
	protected void updateAssociations(Strategy s) {
		int rc;
		if (_debugOn) {
			log.debug("Inserting/deleting queues");
		}
		// Order matters: queue rows change first, so the next statement can update the strategies
		// that the reassigned queues came from.
		rc = _dao.updateMultiple("updateStrategyQueues", s);
		if (_debugOn) {
			log.debug("Queues affected: " + rc);
			log.debug("Updating strategies of reassigned queues");
		}
		// Unlike its neighbours, this statement receives the queue list rather than the strategy.
		rc = _dao.updateMultiple("updateStrategyVersion", s.getQueues());
		if (_debugOn) {
			log.debug("Strategies affected by reassigned queues: " + rc);
			log.debug("Inserting/deleting templates");
		}
		rc = _dao.updateMultiple("updateStrategyTemplates", s);
		if (_debugOn) {
			log.debug("Templates affected: " + rc);
		}
		// The counts returned here and above are only logged; no mismatch is treated as an error.
		rc = _dao.updateMultiple("updateStrategyUsers", s);
		if (_debugOn) {
			log.debug("Strategy users affected: " + rc);
			log.debug("Inserting/deleting block codes");
		}
	}

	/**
	 * Method to validate the given state of the strategy.
	 * <p>
	 * All business rules for the state of the strategy, per some combination of those values, should be implemented in this method. <br>
	 * </p>
	 * 
	 * @param strategy
	 *                The strategy object to be validated
	 * 
	 * @throws ServiceException
	 *                 when one of the business rules has been violated or it failed to validate the state.
	 */
	private void validateState(Strategy strategy) throws ServiceException {
		if (StringUtil.isEmpty(strategy.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.nameMissing.txt"));
		}
		if (strategyNameExists(strategy.getId(), strategy.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.nameExists.txt"));
		}
		// Binary search assumes each VALID_ list is sorted; a negative result means the value is
		// not in the list.
		if (ListUtil.binarySearch(Strategy.VALID_SERVICE_MODES, strategy.getServiceMode()) < 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg1.txt"));
		}
		if (ListUtil.binarySearch(Strategy.VALID_STATUS_VALUES, strategy.getStatus()) < 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg2.txt"));
		}
		if (ListUtil.binarySearch(Strategy.VALID_TYPE_CODES, strategy.getType()) < 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg3.txt"));
		}
		// Outbound type is incompatible with service mode I.
		if ("OUT".equals(strategy.getType()) && "I".equals(strategy.getServiceMode())) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg4.txt"));
		}
		if (!"OUT".equals(strategy.getType())
				&& (!"I".equals(strategy.getServiceMode()) || !ListUtil.isEmpty(strategy.getUsers()))) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg5.txt"));
		}
		// Runs last, after all field checks have passed.
		validateXAMSSystemQueue(strategy);
	}

	/**
	 * Validate that the XAMS strategy must have the system queue (-2) and that all other strategies may not have the system queue.
	 * 
	 * @param strategy
	 * @throws ServiceException
	 *                 if the system queue is missing or associated with another strategy
	 */
	private void validateXAMSSystemQueue(Strategy strategy) throws ServiceException {
		// Sorting by ID is required for the binary searches below, and it reorders the caller's
		// list.
		ListUtil.sort(strategy.getQueues(), QueueService.queueIdComparator);
		Queue q = new Queue();
		// A probe queue carrying only the ID, since the comparator compares IDs alone.
		q.setId(-2L);
		// Strategy -2 must contain queue -2, and any other strategy must not; for example,
		// strategy 5 holding queue -2 fails in the else branch.
		if (strategy.getId() == -2L && ListUtil.binarySearch(strategy.getQueues(), q, QueueService.queueIdComparator) < 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateXAMSStrategy.msg.txt"));
		}
		else if (strategy.getId() != -2L && ListUtil.binarySearch(strategy.getQueues(), q, QueueService.queueIdComparator) >= 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateXAMSStrategy.msg.txt"));
		}
	}

	private boolean strategyNameExists(long id, String name) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("strategyName", name);
		params.put("checkBUAccess", false);
		// Searches across all business units and without a user ID, so names are unique
		// system-wide.
		Strategy s = (Strategy) _dao.retrieve("getStrategyByName", params);
		// Finding the strategy's own record is not a conflict; for example, saving strategy 7
		// under its current name finds ID 7 and returns false.
		if (s != null && s.getId() != id) {
			return true;
		}
		return false;
	}

	public List<GridTemplate> getGridTemplates() throws ServiceException {
		// Always requests the ANALYST templates; the result is cast without a type check.
		return (List<GridTemplate>) _dao.retrieveList("getGridTemplateList", "ANALYST");
	}
}
