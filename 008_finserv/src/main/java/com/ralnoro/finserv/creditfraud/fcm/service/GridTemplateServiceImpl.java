/*
 * Service layer for grid templates and their account types, transaction activity types and field
 * configurations, running every read and write as a named statement on the inherited _dao, mostly
 * with a parameter map whose keys the statement expects. Writes stamp the current username from
 * _authorizationManager on the template or type and on every configuration row passed in before
 * touching the database. Saving, copying and deleting convert data access failures into
 * OptimisticLockException, and creating converts them into ServiceException, each with a resource
 * key for the message. After a template, account type or activity type is saved,
 * updateAllTabEnabledInd recomputes the template's tab flags, and the save then compares updated
 * row counts with the list sizes.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.AccountType;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of grid template service interface.
 */
public class GridTemplateServiceImpl extends BaseService implements GridTemplateService {
	
	private static final Log log = LogFactory.getLog(GridTemplateServiceImpl.class);

	/**
	 * Get the Grid Template definition
	 * @param gridTemplateId the id of grid template to retrieve
	 * @return grid template definition
	 * @throws ServiceException the CM Service Layer Exception
	 */
	@Override
	public GridTemplate getGridTemplateByID(Long gridTemplateId) throws ServiceException {
		// The map key must match the parameter name used by the statement; callers in this class
		// treat a null result as "not found".
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateId", gridTemplateId);
		GridTemplate gridTemplate = (GridTemplate) _dao.retrieve("getGridTemplateByID", params);
		return gridTemplate;
	}
	
	/** 
	 * gets a list of all grid templates
	 * 
	 * @return list of all GridTemplates
	 * @throws ServiceException check message for details.
	 */
	@Override
	public List<GridTemplate> getGridTemplateList() throws ServiceException  {
		Map<String, Object> params = new HashMap<String, Object>();
		// The type parameter is filled with a fixed value here, so callers cannot narrow the list.
		params.put("gridTemplateType", "");
		List<GridTemplate> list = _dao.retrieveList("getGridTemplateList", params);
		return list;
	}
	
	/**
	 * Gets the Account Type definition
	 * @param gridTemplateId the id of grid template to retrieve
	 * @param accountTypeId the id of account type to retrieve
	 * @return account type definition
	 * @throws ServiceException the CM Service Layer Exception
	 */
	@Override
	public AccountType getAccountTypeByID(Long gridTemplateId, Long accountTypeId) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateId", gridTemplateId);
		params.put("accountTypeId", accountTypeId);
		// Both ids are sent, so the lookup is tied to the given template as well as the account
		// type id.
		AccountType accountType = (AccountType) _dao.retrieve("getAccountTypeByID", params);
		return accountType;
	}
	
	/**
	 * Get the list of account types for this grid template
	 * @param gridTemplateId the id of grid template to retrieve account types
	 * @return list of account type definitions
	 * @throws ServiceException the CM Service Layer Exception
	 */
	@Override
	public List<AccountType> getAccountTypeList(Long gridTemplateId) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateId", gridTemplateId);
		List<AccountType> list = _dao.retrieveList("getAccountTypeList", params);
		return list;
	}
	
	/**
	 * Gets the Activity Type definition
	 * @param gridTemplateId the id of grid template to retrieve
	 * @param accountTypeId the id of account type to retrieve
	 * @param transActivityId the id of transaction activity type to retrieve
	 * @return transaction activity type definition
	 * @throws ServiceException the CM Service Layer Exception
	 */
	@Override
	public TransactionActivityType getActivityTypeByID(Long gridTemplateId, Long accountTypeId, Long transActivityId) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateId", gridTemplateId);
		params.put("accountTypeId", accountTypeId);
		params.put("transActivityId", transActivityId);
		// The statement id is looked up by exact string, so its spelling must match the mapped
		// statement even where it differs from the method name.
		TransactionActivityType activityType = (TransactionActivityType) _dao.retrieve("getActivityTypeById", params);
		return activityType;
	}
	
	/**
	 * Get the list of transaction activity types for this account type
	 * @param gridTemplateId the id of grid template to retrieve account types
	 * @param accountTypeId the id of account type to retrieve transaction activity types
	 * @return list of transaction activity type definitions
	 * @throws ServiceException the CM Service Layer Exception
	 */
	@Override
	public List<TransactionActivityType> getActivityTypeList(Long gridTemplateId, Long accountTypeId) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateId", gridTemplateId);
		params.put("accountTypeId", accountTypeId);
		List<TransactionActivityType> list = _dao.retrieveList("getActivityTypes", params);
		return list;
	}

	@Override
	public List<FieldDefinition> getFieldDefinitionList(Long gridTemplateId, Long accountTypeId, Long transActivityId) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateId", gridTemplateId);
		params.put("accountTypeId", accountTypeId);
		params.put("transActivityId", transActivityId);
		// The three ids together identify one activity type within one account type within one
		// template.
		List<FieldDefinition> list = _dao.retrieveList("getFieldList", params);
		return list;
	}
	
	@Override
	public GridTemplate createGridTemplate(String newGTName) throws ServiceException {
		// The name is set first so the emptiness check below reads it back through the same getter
		// the database insert uses.
		GridTemplate gridTemplate = new GridTemplate();
		gridTemplate.setName(newGTName);
		
		// Cannot be Null NAME
		if (StringUtil.isEmpty(gridTemplate.getName())) {
			// Rejected before any database write, so an empty or null name leaves nothing behind.
			throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameMissing.txt"));
		}
			
		gridTemplate.setLastUpdateUser(_authorizationManager.getUsername());
		// Create Grid Template
		try {
			log.debug("Creating new grid template in database");
			// The create statement must fill the generated id into gridTemplate, because the
			// seeding statements below read it through getId().
			_dao.create("createGridTemplate", gridTemplate);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("gridTemplateId", gridTemplate.getId());
			params.put("lastUpdateUser", _authorizationManager.getUsername());
			// The Specified Grid Template Configurations
			_dao.updateMultiple("createGridTempFieldConfig1", params);
			_dao.updateMultiple("createGridTempFieldConfig2", params);
			_dao.updateMultiple("createGridTempAccountConfig", params);
			_dao.updateMultiple("createGridTempActivityConfig", params);
			_dao.updateMultiple("setRqoDateConfigs", params);
			_dao.updateMultiple("setRqoTimeConfigs", params);
			_dao.updateMultiple("setLastRuleFiredConfigs", params);
		} catch (DataAccessRuntimeException dae) {
			log.error(dae);
			// A failure in the create call or in any seeding statement ends up here and is
			// reported with the same "not created" message.
			throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notCreated.txt"));
		}
		// Retrieve Grid Template to Return
		gridTemplate = getGridTemplateByID(gridTemplate.getId());
		if (gridTemplate == null) {
			log.error("Grid Template was created successfully but could not be retrieved.  Check for data issues.");
			throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notRetrieved.txt"));
		}
		
		return gridTemplate;
	}
	
	@Override
	public GridTemplate createGridTemplateWithNoConfig() throws ServiceException {

		GridTemplate gridTemplate = new GridTemplate();
		// The current UTC time in milliseconds keeps default names distinct; for example, a value
		// of 12345 gives "New Grid Template (12345)".
		gridTemplate.setName("New Grid Template (" + DateUtil.currentTimeInMillisUTC() + ")");
		
		// Cannot be Null NAME
		if (StringUtil.isEmpty(gridTemplate.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameMissing.txt"));
		}
			
		gridTemplate.setLastUpdateUser(_authorizationManager.getUsername());
		// Create Grid Template
		try {
			log.debug("Creating new grid template in database");
			// Only the template row is inserted; none of the configuration seeding done by
			// createGridTemplate happens here.
			_dao.create("createGridTemplate", gridTemplate);
		} catch (DataAccessRuntimeException dae) {
			log.error(dae);
			throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notCreated.txt"));
		}
		// Retrieve Grid Template to Return
		gridTemplate = getGridTemplateByID(gridTemplate.getId());
		if (gridTemplate == null) {
			log.error("Grid Template was created successfully but could not be retrieved. Check for data issues.");
			throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notRetrieved.txt"));
		}

		return gridTemplate;
	}
	
	@Override
	public void deleteGridTemplate(GridTemplate gt) throws ServiceException, OptimisticLockException {
		// Deletion is allowed only for a template whose id is not -1 and whose type is exactly
		// "ANALYST"; a null type fails the equals test and is rejected too.
		if ((gt.getId() == -1) || !("ANALYST".equals((gt.getType())))) {
			throw new ServiceException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted.txt"));
		}

		// A template still referenced by at least one strategy cannot be deleted.
		if (this.hasAssignedStrategy(gt.getId())) { 
			throw new ServiceException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted2.txt"));
		} 
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateId", gt.getId());

		// Delete the template's field, account and activity configurations before the template itself
		try {
			// Child configuration rows are removed before the template row so that the template
			// delete runs last.
			log.debug("Deleting grid template");
			try {
				// Each child delete sits in its own try block, so a missing or failed child delete
				// does not stop the remaining deletes or the template delete.
				_dao.delete("deleteGridTempFieldConfig", gt);
			} catch (NoRecordsUpdatedException e1) {
				// Record not found actually okay.  Forget about it.
			} catch (DataAccessRuntimeException dae) {
				// Failures here are ignored.
			}
			try {
				_dao.delete("deleteGridTempAccounttConfig", gt);
			} catch (NoRecordsUpdatedException e1) {
				// Record not found actually okay.  Forget about it.
			} catch (DataAccessRuntimeException dae) {
				// Failures here are ignored.
			}
			try {
				_dao.delete("deleteGridTempActivityConfig", gt);
			} catch (NoRecordsUpdatedException e1) {
				// Record not found actually okay.  Forget about it.
			} catch (DataAccessRuntimeException dae) {
				// Failures here are ignored.
			}
			// Only a failure of this final delete, including zero rows deleted, is reported to the
			// caller, as an OptimisticLockException.
			_dao.delete("deleteGridTemplate", gt);
		} catch (NoRecordsUpdatedException e) {
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted3.txt"));
		} catch (DataAccessRuntimeException dae) {
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted3.txt"));
		}
	}
	
	@Override
	public boolean hasAssignedStrategy(Long gridTemplateId) throws ServiceException {
			// The raw id is passed as the parameter object rather than a map, and the statement
			// returns a count.
			Integer count = (Integer) _dao.retrieve("getAssignedStrategyCount", gridTemplateId);

			// For example, a count of 2 returns true and a count of 0 returns false.
			if (count.intValue() > 0) {
					return true;
			} 
			
			return false;
	}
	
	/**
	 * Checks run in order: an empty name fails first, and only then is the database queried for a
	 * duplicate.
	 */
	private void validateState(GridTemplate gTemplate) throws ServiceException {
		// Cannot be Null NAME
		if (StringUtil.isEmpty(gTemplate.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameMissing.txt"));
		}

		// Cannot be non-unique NAME
		if (gridTemplateNameExists(gTemplate.getId(), gTemplate.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameExists.txt"));
		}
	}
	
	/**
	 * A name clashes only when another template holds it; for example, when editing template 7
	 * named "A", a lookup returning template 7 is no clash, while one returning template 9 is.
	 */
	private boolean gridTemplateNameExists(long id, String name) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateName", name);
		GridTemplate gt = (GridTemplate) _dao.retrieve("getGridTemplateByName", params);
		if (gt == null) {
			return false;
		} else {
			if (gt.getId() == id){
				return false;
			} else {
				return true;
			}
		}
	}
	
	@Override
	public void saveGridTemplate(GridTemplate gridTemplate, List<GridTemplateConfig> accountConfigs, List<GridTemplateConfig> activityConfigs) throws ServiceException, OptimisticLockException {
		// Validation runs before any write, so a bad name leaves the database unchanged.
		validateState(gridTemplate);
		String name = _authorizationManager.getUsername();
		gridTemplate.setLastUpdateUser(name);
		// The username is stamped on every account and activity configuration so that each updated
		// row records who changed it.
		Iterator<GridTemplateConfig> accountIter = accountConfigs.iterator();
		Iterator<GridTemplateConfig> activityIter = activityConfigs.iterator();
		while(accountIter.hasNext()){
			GridTemplateConfig gtf = accountIter.next();
			gtf.setLastUpdateUser(name);
		}
		while(activityIter.hasNext()){
			GridTemplateConfig gtf = activityIter.next();
			gtf.setLastUpdateUser(name);
		}
		int rowsUpdated1 = 0, rowsUpdated2 = 0;
		try {
			log.debug("Saving grid template.");
			// The template row is written first, then the two configuration lists, each as one
			// batch whose updated row count is kept for the checks below.
			_dao.update("updateGridTemplate", gridTemplate);
			log.debug("Saving grid template configuration.");
			rowsUpdated1 = _dao.updateMultiple("updateAccountConfigs", accountConfigs);
			rowsUpdated2 = _dao.updateMultiple("updateActivityConfigs", activityConfigs);
			if (log.isDebugEnabled()) {
				log.debug("Saving the grid account configuration on " + rowsUpdated1 + " rows");
				log.debug("Saving the grid activity configuration on " + rowsUpdated2 + " rows");
			}
			// Tab flags are recomputed from the configuration just written, so this call must
			// follow the configuration updates.
			updateAllTabEnabledInd(gridTemplate.getId());
		} catch (NoRecordsUpdatedException e) {
			log.error(e);
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt"));
		} catch (DataAccessRuntimeException dae) {
			log.error(dae);
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt"));
		}
		// Make sure all configurations were updated
		if (accountConfigs.size() != rowsUpdated1) {
			log.error("Not every row of grid account configuration was updated.");
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt"));
		}
		if (activityConfigs.size() != rowsUpdated2) {
			log.error("Not every row of grid activity configuration was updated.");
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt"));
		}
	}
	
	@Override
	public void copyGridTemplate(GridTemplate result, long originalGridTemplateId)
			throws ServiceException, OptimisticLockException {
		// The target template must already have a row, since it is updated rather than created
		// here.
		validateState(result);
		String name = _authorizationManager.getUsername();
		result.setLastUpdateUser(name);
		int rowsUpdated1 = 0, rowsUpdated2 = 0, rowsUpdated3 = 0;
		try {
			log.debug("Saving grid template.");
			_dao.update("updateGridTemplate", result);
			log.debug("Saving grid template configuration.");
			Map<String, Object> params = new HashMap<String, Object>();
			// The keys carry opposite meanings from their names' reading order:
			// "copyGridTemplateId" holds the target (new) template id, while "gridTemplateId"
			// holds the source template id as a String.
			params.put("copyGridTemplateId", result.getId());
			params.put("gridTemplateId", String.valueOf(originalGridTemplateId));
			params.put("lastUpdateUser", _authorizationManager.getUsername());
			// Field, account and activity configurations are copied from the source template to
			// the target in that order.
			rowsUpdated1 = _dao.updateMultiple("copyGridTempFieldConfigs",
					params);
			rowsUpdated2 = _dao.updateMultiple("copyGridTempAccountConfigs",
					params);
			rowsUpdated3 = _dao.updateMultiple("copyGridTempActivityConfigs",
					params);

			// Unlike the save methods, the copy counts are only logged and not compared, and the
			// tab flags are not recomputed.
			if (log.isDebugEnabled()) {
				log.debug("Saving the grid template field configuration on "
						+ rowsUpdated1 + " rows");
				log.debug("Saving the grid template account configuration on "
						+ rowsUpdated2 + " rows");
				log.debug("Saving the grid template activity configuration on "
						+ rowsUpdated3 + " rows");
			}
		} catch (NoRecordsUpdatedException e) {
			log.error(e);
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.copyGridTemplate.notCopied.txt"));
		} catch (DataAccessRuntimeException dae) {
			log.error(dae);
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.copyGridTemplate.notCopied.txt"));
		}
	}

	/**
	 * Same two-step check as validateState, but the duplicate search is limited to the account
	 * type's own grid template.
	 */
	private void validateAccountState(AccountType accountType) throws ServiceException {
		// Cannot be Null NAME
		if (StringUtil.isEmpty(accountType.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameMissing.txt"));
		}

		// Cannot be non-unique NAME
		if (accountTypeNameExists(accountType.getId(), accountType.getGridTemplateId(), accountType.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameExists.txt"));
		} 
		
	}
	
	/**
	 * A clash means another account type in the same template has the name; a match on the same id
	 * is the record being edited.
	 */
	private boolean accountTypeNameExists(long id, long gridTemplateId, String name) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateId", gridTemplateId);
		params.put("accountTypeName", name);
		AccountType at = (AccountType) _dao.retrieve("getAccountTypeByName", params);
		if (at == null) {
			return false;
		} else {
			if (at.getId() == id){
				return false;
			} else {
				return true;
			}
		}
	}

	@Override
	public void saveAccountType(AccountType accountType, List<GridTemplateConfig> activityConfigs) throws ServiceException, OptimisticLockException {
		validateAccountState(accountType);
		String name = _authorizationManager.getUsername();
		accountType.setLastUpdateUser(name);
		Iterator<GridTemplateConfig> iter = activityConfigs.iterator();
		// The template id is read before the writes because updateAllTabEnabledInd needs it after
		// the account type is saved.
		long gridTemplateId = accountType.getGridTemplateId();
		while(iter.hasNext()){
			GridTemplateConfig gtf = iter.next();
			gtf.setLastUpdateUser(name);
		}
		int rowsUpdated = 0;
		try {
			log.debug("Saving account type.");
			_dao.update("updateAccountType", accountType);
			log.debug("Saving account type configuration.");
			// Uses the same activity configuration statement as saveGridTemplate, covering only
			// the activity configurations passed in for this account type.
			rowsUpdated = _dao.updateMultiple("updateActivityConfigs", activityConfigs);
			if (log.isDebugEnabled()) {
				log.debug("Saving the account type configuration on " + rowsUpdated + " rows");
			}
			updateAllTabEnabledInd(gridTemplateId);
		} catch (NoRecordsUpdatedException e) {
			log.error(e);
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAccountType.notSaved.txt"));
		} catch (DataAccessRuntimeException e) {
			log.error(e);
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAccountType.notSaved.txt"));
		}
		// Make sure all configurations for this account type were made
		if (activityConfigs.size() != rowsUpdated) {
			log.error("Not every row of grid account configuration was updated.");
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAccountType.notSaved.txt"));
		}
	}

	@Override
	public void saveActivityType(TransactionActivityType activityType, List<GridTemplateConfig> gridTemplateConfigs) throws ServiceException, OptimisticLockException {
		validateActivityState(activityType);
		String name = _authorizationManager.getUsername();
		activityType.setLastUpdateUser(name);
		Iterator<GridTemplateConfig> iter = gridTemplateConfigs.iterator();
		long gridTemplateId = activityType.getGridTemplateId();
		while(iter.hasNext()){
			GridTemplateConfig gtf = iter.next();
			gtf.setLastUpdateUser(name);
		}
		int rowsUpdated = 0;
		int relatedRowsUpdated = 0;
		try {
			log.debug("Saving activity type.");
			_dao.update("updateActivityType", activityType);
			log.debug("Saving activity configuration.");
			// The activity type's own field configurations are written first; only this count is
			// checked after the try block.
			rowsUpdated = _dao.updateMultiple("updateGridTempFieldConfigs", gridTemplateConfigs);

			// also update all related activity types
			boolean propagateFieldEdits = activityType.isPropagateFieldEdits();
			boolean propagateFieldSelections = activityType.isPropagateFieldSelections();
			boolean propagateFieldDeselections = activityType.isPropagateFieldDeselections();
			// Propagation happens only when the policy is something other than "TXN_ACTIVITY" and
			// at least one propagate flag is set.
			if (!"TXN_ACTIVITY".equals(activityType.getFieldPropagationPolicy()) &&
				(propagateFieldEdits || propagateFieldSelections || propagateFieldDeselections) ) {
				List<Map<String, Object>> fieldParams = new ArrayList<Map<String, Object>>();
				// Each field configuration gets its own parameter map carrying the field and all
				// three flags, so the batch statement decides per field which parts to copy.
				for ( GridTemplateConfig field : gridTemplateConfigs ) {
					Map<String, Object> fieldParam = new HashMap<String, Object>();
					fieldParam.put("field", field);
					fieldParam.put("updateEdits", propagateFieldEdits);
					fieldParam.put("updateSelections", propagateFieldSelections);
					fieldParam.put("updateDeselections", propagateFieldDeselections);
					fieldParams.add(fieldParam);
				}

				// other activity types related within a different account
				if ("GRID".equals(activityType.getFieldPropagationPolicy())) {
					relatedRowsUpdated = _dao.updateMultiple("updateAllRelatedFieldConfigs", fieldParams);

					// Field orders are realigned only when selections are propagated, keyed by the
					// template and this activity type.
					if ( propagateFieldSelections ) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("gridTemplateId", activityType.getGridTemplateId());
						params.put("transActivityId", activityType.getId());
						_dao.updateMultiple("updateAllRelatedFieldOrders", params);
					}
				}
				// other activity types related within the same account
				else if ("ACCT_TYPE".equals(activityType.getFieldPropagationPolicy())) {
					relatedRowsUpdated = _dao.updateMultiple("updateAccountRelatedFieldConfigs", fieldParams);

					if ( propagateFieldSelections ) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("gridTemplateId", activityType.getGridTemplateId());
						params.put("transActivityId", activityType.getId());
						_dao.updateMultiple("updateAccountRelatedFieldOrders", params);
					}
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("Saving the activity configuration on " + rowsUpdated + " rows");
			}

			// Runs after propagation so the tab flags reflect changes made to related activity
			// types as well.
			updateAllTabEnabledInd(gridTemplateId);
		} catch (NoRecordsUpdatedException e) {
			log.error(e);
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveActivityType.notSaved.txt"));
		} catch (DataAccessRuntimeException dae) {
			log.error(dae);
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveActivityType.notSaved.txt"));
		}
		// Make sure all configurations for this activity type were made
		if (gridTemplateConfigs.size() != rowsUpdated) {
			log.error("Not every row of grid activity configuration was updated.");
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveActivityType.notSaved.txt"));
		}
	}

	/**
	 * Name uniqueness is checked within one account type of one grid template.
	 */
	private void validateActivityState(TransactionActivityType activityType) throws ServiceException {
		// Cannot be Null NAME
		if (StringUtil.isEmpty(activityType.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameMissing.txt"));
		}

		// Cannot be non-unique NAME
		if (activityTypeNameExists(activityType.getId(), activityType.getGridTemplateId(), activityType.getAccountTypeId(), activityType.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameExists.txt"));
		} 
	}

	/**
	 * Returns true only when a different activity type in the same template and account type
	 * already uses the name.
	 */
	private boolean activityTypeNameExists(long activityTypeId, long gridTemplateId, long accountTypeId, String activityTypeName) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateId", gridTemplateId);
		params.put("accountTypeId", accountTypeId);
		params.put("activityTypeName", activityTypeName);
		TransactionActivityType tat = (TransactionActivityType) _dao.retrieve("getActivityTypeByName", params);
		if (tat == null) {
			return false;
		} else {
			if (tat.getId() == activityTypeId) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Recomputes the template's tab flags in three steps, all stamped with the current user;
	 * errors raise OptimisticLockException with this method's own message key.
	 */
	private void updateAllTabEnabledInd(long gridTemplateId) throws ServiceException, OptimisticLockException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateId", gridTemplateId);
		params.put("lastUpdateUser", _authorizationManager.getUsername());
		try {
			_dao.updateMultiple("updateAllTabEnabledInd", params);
			// The activity selection update runs only when the account selection update changed at
			// least one row; a count of 0 skips it.
			int count = _dao.updateMultiple("updateAllTabAccountSelected", params);
			if (count > 0) {
				_dao.updateMultiple("updateAllTabActivitySelected", params);
			}
		} catch (NoRecordsUpdatedException e) {
			log.error(e);
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.updateAllTabEnabledInd.notUpdated.txt"));
		} catch (DataAccessRuntimeException dae) {
			log.error(dae);
			throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.updateAllTabEnabledInd.notUpdated.txt"));
		}
	}

	/**
	 * Gets a key-to-value map of all the labels used for acronyms in generating transaction types.
	 */
	@Override
	public Map<String, String> getTransactionTypeLabels()  {
		// The capacity of 75 only sizes the map up front and does not limit it.
		Map<String, String> mapOfLabels = new HashMap<String, String>(75);
		
		// The statement takes no parameters, so null is passed.
		List<Map<String, String>> list = _dao.retrieveList("getTransactionTypeLabels", null);
		Iterator<Map<String, String>> iterator = list.iterator();
		
		// Map each row's acronym to its label.
		while(iterator.hasNext())   {
			Map map = (Map) iterator.next();
			// Each row supplies ACRONYM as the key and ACRO_LABEL as the value; if an acronym
			// appears twice, the later row overwrites the earlier one, and no rows give an empty
			// map.
			mapOfLabels.put((String) map.get("ACRONYM"), (String) map.get("ACRO_LABEL"));
		}
		
		return mapOfLabels;
			
	} 
	
	@Override
	public String getGridTemplateType(Long gridTemplateId) {
		String gridTemplateType = "";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateId", gridTemplateId);
		// The initial value is always replaced by the lookup result, which is returned unchanged,
		// including null.
		gridTemplateType = (String) _dao.retrieve("getGridTemplateType", params);		
		return gridTemplateType;
	}
	
	@Override
	public List<String> getAlertTypeFieldNamesFor(AlertTypeField alertTypeField) {
		// Only the pattern from the argument is passed to the statement, so the result depends on
		// nothing else in alertTypeField.
		return _dao.retrieveList("getAlertTypeFieldNamesFor", alertTypeField.getPattern());
	}

}
