/*
 * Manages fraud-work strategies: listing them, creating, saving, deleting and reprioritizing them,
 * along with their queue, template and user associations. Every method builds a parameter map for
 * a named data-access statement and adds the current user's id or name from the authorization
 * manager. Writes follow one order: validate the strategy, stamp the last-update user, write the
 * strategy row, then call updateAssociations. Failed writes become OptimisticLockException or
 * ServiceException, each carrying a resource-key message.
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

/**
 * Implementation of the StrategyService interface.
 */
public class StrategyServiceImpl extends BaseService implements StrategyService {

	protected static final Log log = LogFactory.getLog(StrategyServiceImpl.class);
	/**
	 * These log-level flags are read once when the instance is built, so later changes to the
	 * logger's level are not seen by this instance.
	 */
	private final boolean _debugOn = log.isDebugEnabled();
	private final boolean _errorOn = log.isErrorEnabled();
	private final boolean _warnOn = log.isWarnEnabled();

	@Override
	public List<Map<String, Object>> getAlertServicingStrategyList() throws ServiceException {
		// The configuration bean is looked up by name from the application registry on every call.
		ConfigurationService config = (ConfigurationService)AppRegistryFactory.getAppRegistry().getBean(
				"configurationService");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", _authorizationManager.getUsername());
		params.put("userid", _authorizationManager.getUserID());
		// If the property is not set, suspended alerts are not counted.
		params.put("countSuspendedAlerts", config.getSystemPropertyValueAsBoolean(
				"analyst.alert.suspend.enabled", false));
		return _dao.retrieveList("getAlertServicingStrategyList", params);
	}

	@Override
	public List<Strategy> getStrategyList(StrategyFilter filter) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		// Business-unit access is checked only for BU_FILTER; any other filter, or null, lists
		// strategies without that check.
		params.put("checkBUAccess", (filter == StrategyFilter.BU_FILTER));
		params.put("userid", _authorizationManager.getUserID());
		return _dao.retrieveList("getStrategyList", params);
	}

	@Override
	public List<Strategy> getStrategyList() throws ServiceException {
		return getStrategyList(StrategyFilter.BU_FILTER);
	}

	@Override
	public void saveStrategyPriorities(List<Strategy> strategies) throws ServiceException,
			OptimisticLockException {

		// A null list is rejected; an empty list passes and runs both statements with nothing to
		// update.
		if (strategies == null) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.savePriorities.arg.txt"));
		}
		int rowsUpdated = 0;

		// set the lastUpdateUser on the strategies
		for (Strategy s : strategies) {
			s.setLastUpdateUser(_authorizationManager.getUsername());
		}

		try {

			// first negate all priorities, then set the new priority values

			if (_debugOn) {
				log.debug("Updating strategy priorities");
			}

			// Both statements run over the same list, and rowsUpdated keeps only the count from
			// the second pass.
			rowsUpdated = _dao.updateMultiple("adjustStrategyPriorities", strategies);

			if (_debugOn) {
				log.debug("Negated the priority on " + rowsUpdated + " strategies");
			}

			rowsUpdated = _dao.updateMultiple("saveStrategyPriorities", strategies);

			if (_debugOn) {
				log.debug("Set the new priority on " + rowsUpdated + " strategies");
			}

		} catch (DataAccessRuntimeException e) {
			if (_debugOn) {
				log.debug(e.getMessage());
			}
			// A data-access failure in either pass is reported as an optimistic-lock conflict,
			// with the same message as a short update count.
			throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStPriorities.notSaved.txt"));
		}

		// Every strategy must be matched by the second statement. For example, 5 strategies and 4
		// rows updated means one was changed or removed meanwhile, and the call fails.
		if (strategies.size() != rowsUpdated) {
			if (_debugOn) {
				log.debug("Not every strategy was updated.");
			}
			throw new OptimisticLockException(new ResourceEntry(
					"fcm.sq.sService.saveStPriorities.notSaved.txt"));
		}

	}

	@Override
	public List<Map<String, Object>> getStrategyMaps() throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", _authorizationManager.getUserID());
		return _dao.retrieveList("getStrategyMaps", params);
	}

	@Override
	public List<String> getBlockCodes() throws ServiceException {
		// No parameters are passed, so the list does not depend on the current user.
		return _dao.retrieveList("getBlockCodes", null);
	}

	@Override
	public Strategy getStrategy(Long strategyId) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("strategyId", strategyId);
		params.put("userid", _authorizationManager.getUserID());
		return (Strategy)_dao.retrieve("getStrategy", params);
	}

	@Override
	public Strategy getStrategy(String strategyName) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("strategyName", strategyName);
		// Unlike strategyNameExists, this lookup applies the caller's business-unit access.
		params.put("checkBUAccess", true);
		params.put("userid", _authorizationManager.getUserID());
		return (Strategy)_dao.retrieve("getStrategyByName", params);
	}

	@Override
	public void deleteStrategy(Strategy strategy) throws ServiceException, OptimisticLockException {
		// A strategy that still owns queues cannot be deleted; its queues must be moved off first.
		if (!ListUtil.isEmpty(strategy.getQueues())) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.deleteStrategy.notDeleted2.txt"));
		}

		strategy.setLastUpdateUser(_authorizationManager.getUsername());
		// The strategy's queues, users, memos and call scripts are cleared, so updateAssociations
		// runs with empty associations. Its queue-version step is skipped because the queue list
		// is null.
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
		updateAssociations(strategy);

		try {
			if (_debugOn) {
				log.debug("Deleting strategy");
			}

			// Associations are updated before this delete. An exception here therefore arrives
			// after those association statements have already run.
			_dao.delete("deleteStrategy", params);
		} catch (NoRecordsUpdatedException e) {
			throw new OptimisticLockException(new ResourceEntry(
					"fcm.sq.sService.deleteStrategy.notDeleted3.txt"));
		}
	}

	@Override
	public void saveStrategy(Strategy strategy) throws ServiceException, OptimisticLockException {

		// validateState can throw before anything is written. It also sorts the strategy's queue
		// list in place.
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

			// saving strategy after setting LastUpdateUser
			_dao.update("updateStrategy", params);

			Long strategyId = new Long(strategy.getId());
			Iterator<Queue> iter = null;
			Queue q = null;

			// Each queue gets this strategy's id and the current user before updateAssociations,
			// which passes these queue objects to the version statement.
			if (strategy.getQueues() != null) {

				iter = strategy.getQueues().iterator();

				while (iter.hasNext()) {
					q = iter.next();
					q.setStrategyId(strategyId);
					q.setLastUpdateUser(name);
				}

			}

			if (_debugOn) {
				log.debug("Saving strategy associations");
			}

			updateAssociations(strategy);

		} catch (NoRecordsUpdatedException e) {
			if (_warnOn) {
				log.warn(e);
			}

			throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStrategy.notSaved.txt"));
		}
	}

	@Override
	public Strategy createStrategy(Long businessUnit, String strategyName) throws ServiceException {

		Strategy s = new Strategy();
		s.setBusinessUnit(businessUnit);
		// The current UTC milliseconds are added to the requested name so the name check in
		// validateState is unlikely to match. For example, "Fraud" becomes "Fraud (123456789)".
		s.setName(strategyName + " (" + DateUtil.currentTimeInMillisUTC() + ")");
		// Status, type and service mode must be set before validation, because each is checked
		// against its list of valid values.
		setDefaultProperties(s);

		if (_debugOn) {
			log.debug("Validating the state of the strategy");
		}

		validateState(s);

		s.setLastUpdateUser(_authorizationManager.getUsername());
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("s", s);
		params.put("userid", _authorizationManager.getUserID());

		try {
			if (_debugOn) {
				log.debug("Creating new strategy in database");
			}

			_dao.create("createStrategy", params);

		} catch (NoRecordsInsertedException e) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notCreated.txt"));

		} catch (DataAccessRuntimeException e) {
			if (_errorOn) {
				log.error(e);
			}

			throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notCreated.txt"));
		}

		if (_debugOn) {
			log.debug("Requesting the new strategy from the database");
		}

		// The read-back uses the id held on s after the insert, and it returns the strategy as
		// stored, with the user's access applied.
		s = getStrategy(Long.valueOf(s.getId()));

		if (s == null) {
			if (_debugOn) {
				log.debug("Strategy was created successfully but could not be retrieved.  Check for data issues.");
			}

			throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notRetrieved.txt"));
		}

		return s;
	}

	protected void setDefaultProperties(Strategy s) throws ServiceException {
		if (_debugOn) {
			log.debug("Setting default properties on strategy");
		}

		// The keys in the returned map keep the full "strategy." prefix. A missing property leaves
		// the matching field null.
		DataTransferMap<String, String> props = getConfigurationService().getSystemPropertyValuesByPrefix(
				"strategy.");
		s.setStatus(props.get("strategy.defaultStatus"));
		s.setType(props.get("strategy.defaultType"));
		s.setServiceMode(props.get("strategy.defaultServiceMode"));
	}

	protected void updateAssociations(Strategy s) {
		if (_debugOn) {
			log.debug("Inserting/deleting queues");
		}

		// Associations are written in a fixed order: queues, then the versions of reassigned
		// queues' strategies, then templates, then users. The row counts are used only for
		// logging.
		int rc = _dao.updateMultiple("updateStrategyQueues", s);

		if (_debugOn) {
			log.debug("Queues affected: " + rc);
			log.debug("Updating strategies of reassigned queues");
		}

		List<Queue> queues = s.getQueues();

		// The version update is skipped for a null or empty queue list. In that case
		// updateMultiple is not called with an empty collection.
		if (queues != null && !queues.isEmpty()) {
			rc = _dao.updateMultiple("updateStrategyVersion", s.getQueues());

			if (_debugOn) {
				log.debug("Strategies affected by reassigned queues: " + rc);
				log.debug("Inserting/deleting templates");
			}
		}

		rc = _dao.updateMultiple("updateStrategyTemplates", s);

		if (_debugOn) {
			log.debug("Templates affected: " + rc);
		}

		rc = _dao.updateMultiple("updateStrategyUsers", s);

		if (_debugOn) {
			log.debug("Strategy users affected: " + rc);
			log.debug("Inserting/deleting block codes");
		}
	}

	private void validateState(Strategy strategy) throws ServiceException {

		if (StringUtil.isEmpty(strategy.getName())) {
			throw new ServiceException(
					new ResourceEntry("fcm.sq.sService.validateState.nameMissing.txt"));
		}

		if (strategyNameExists(strategy.getId(), strategy.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.nameExists.txt"));
		}

		// ListUtil.binarySearch gives a negative result when the value is not found. Its answer
		// holds only if the valid-value lists are sorted.
		if (ListUtil.binarySearch(Strategy.VALID_SERVICE_MODES, strategy.getServiceMode()) < 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg1.txt"));
		}

		if (ListUtil.binarySearch(Strategy.VALID_STATUS_VALUES, strategy.getStatus()) < 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg2.txt"));
		}

		if (ListUtil.binarySearch(Strategy.VALID_TYPE_CODES, strategy.getType()) < 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg3.txt"));
		}

		// An OUT strategy cannot use service mode I.
		if ("OUT".equals(strategy.getType()) && "I".equals(strategy.getServiceMode())) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg4.txt"));
		}

		if ("OUT".equals(strategy.getType()) || "I".equals(strategy.getServiceMode())
				&& ListUtil.isEmpty(strategy.getUsers())) {
			validateXAMSSystemQueue(strategy);
		} else {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg5.txt"));
		}
	}

	/**
	 * Make sure queue with id -2 is assigned only to the strategy
	 * with id -2. If a strategy other than strategy with id -2 contains this
	 * queue connection, throw error.
	 * 
	 * @param strategy the strategy to check
	 * @throws ServiceException if the queue assignment is invalid
	 */
	private void validateXAMSSystemQueue(Strategy strategy) throws ServiceException {
		// Sort the queues for the binary search
		ListUtil.sort(strategy.getQueues(), QueueService.queueIdComparator);
		// This queue exists only as a search key; the comparator looks at its id of -2.
		Queue q = new Queue();
		q.setId(-2L);
		// Strategy -2 must include queue -2. Without a match the search returns a negative index
		// and the save is refused.
		if (strategy.getId() == -2L
				&& ListUtil.binarySearch(strategy.getQueues(), q, QueueService.queueIdComparator) < 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateXAMSStrategy.msg.txt"));
		}
		// If Strategy is not XAMS system strategy(id=-2) and includes XAMS
		// system queue(id= -2), throw error
		if (strategy.getId() != -2L
				&& ListUtil.binarySearch(strategy.getQueues(), q, QueueService.queueIdComparator) >= 0) {
			throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateXAMSStrategy.msg.txt"));
		}
	}

	private boolean strategyNameExists(long id, String name) throws ServiceException {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("strategyName", name);
		// Access is not checked here, so names are compared across all business units.
		params.put("checkBUAccess", false);
		Strategy s = (Strategy)_dao.retrieve("getStrategyByName", params);

		// A match that has the same id is the strategy itself. For example, saving strategy 10
		// under its current name finds row 10 and returns false.
		return (s != null && s.getId() != id);
	}

	@Override
	public List<GridTemplate> getGridTemplates() throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		// Only analyst grid templates are listed; the template type is fixed here and cannot be
		// changed by the caller.
		params.put("gridTemplateType", "ANALYST");
		return _dao.retrieveList("getGridTemplateList", params);
	}

}
