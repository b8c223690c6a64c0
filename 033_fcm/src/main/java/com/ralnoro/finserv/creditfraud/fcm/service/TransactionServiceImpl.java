/*
 * Manages grid templates and their account-type and activity-type configuration, and loads the
 * transaction data those grids display, by passing named statements and parameter maps to the
 * inherited _dao and stamping rows with the user from _authorizationManager. Save methods validate
 * names, stamp the user, and update the parent row and then its configuration rows. They check the
 * updated row counts and refresh the ALL tab indicators through updateAllTabEnabledInd.
 * Transaction reads resolve the grid, pick the selected activity types and get per-activity row
 * counts from a presence matrix. They then load data only for activities with rows, and build the
 * 'ALL' activity from the activities that have data. Data-access failures surface as
 * ServiceException or OptimisticLockException carrying a resource key.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.AccountType;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.util.ExistingTransactionsIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Concrete TransactionService built on BaseService, whose _dao and _authorizationManager members
 * are used throughout without being declared here.
 */
public class TransactionServiceImpl extends BaseService implements TransactionService {

    private static final Log log = LogFactory.getLog(TransactionServiceImpl.class);
    /**
     * The three level flags are read once when the class loads, so a later change to the logger's
     * level does not change which guarded log calls run.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    private static final boolean ERROR = log.isErrorEnabled();
    private static final boolean WARN = log.isWarnEnabled();

    /**
     * Prefix joined with an entity type code to form the encoded entity ID field name passed to
     * the transaction queries; for a type code "X" the name is "CQF_ENTITY_VALUE_X".
     */
    public static final String SASFCM_CQF_ENTITY_VALUE = "CQF_ENTITY_VALUE_"; //$NON-NLS-1$

    @Override
    public GridTemplate getGridTemplateByID(Long gridTemplateId) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId); //$NON-NLS-1$

        // retrieve returns a single object that is cast to the caller's expected type; the caller
        // in createGridTemplate treats a null result as "created but not readable".
        GridTemplate gridTemplate = (GridTemplate) _dao.retrieve("getGridTemplateByID", params);

        return gridTemplate;
    }

    @Override
    public List<GridTemplate> getGridTemplateList() throws ServiceException {
        // A null parameter object is passed because this statement lists every grid template
        // without a filter.
        return _dao.retrieveList("getGridTemplateList", null);
    }

    @Override
    public AccountType getAccountTypeByID(Long gridTemplateId, Long accountTypeId) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId); //$NON-NLS-1$
        params.put("accountTypeId", accountTypeId);   //$NON-NLS-1$

        // Account types are looked up by the pair of grid template and account type ids, so the
        // same account type id can differ between templates.
        AccountType accountType = (AccountType) _dao.retrieve("getAccountTypeByID", params);
        return accountType;
    }

    @Override
    public List<AccountType> getAccountTypeList(Long gridTemplateId) throws ServiceException {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);   //$NON-NLS-1$
        return _dao.retrieveList("getAccountTypeList", params);
    }

    @Override
    public TransactionActivityType getActivityTypeByID(Long gridTemplateId, Long accountTypeId, Long transActivityId) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);    //$NON-NLS-1$
        params.put("accountTypeId", accountTypeId);      //$NON-NLS-1$
        params.put("transActivityId", transActivityId);  //$NON-NLS-1$

        // The statement name here is "getActivityTypeById", with a lower-case "d", unlike the
        // method name.
        TransactionActivityType activityType = (TransactionActivityType) _dao.retrieve("getActivityTypeById", params);

        return activityType;
    }

    @Override
    public List<TransactionActivityType> getActivityTypeList(Long gridTemplateId, Long accountTypeId) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId); //$NON-NLS-1$
        params.put("accountTypeId", accountTypeId);  //$NON-NLS-1$

        return _dao.retrieveList("getActivityTypes", params);
    }

    @Override
    public List<FieldDefinition> getFieldDefinitionList(Long gridTemplateId, Long accountTypeId, Long transActivityId) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId); //$NON-NLS-1$
        params.put("accountTypeId", accountTypeId);  //$NON-NLS-1$
        params.put("transActivityId", transActivityId); //$NON-NLS-1$

        // Field definitions are scoped by all three ids: grid template, account type and activity.
        return _dao.retrieveList("getFieldList", params);
    }

    @Override
    public GridTemplate createGridTemplate() throws ServiceException {
        GridTemplate gridTemplate = new GridTemplate();
        // The name carries the current UTC time in milliseconds, for example "New Grid Template
        // (1000)", so templates created one after another get different names.
        gridTemplate.setName("New Grid Template" + " (" + DateUtil.currentTimeInMillisUTC() + ")");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        if (StringUtil.isEmpty(gridTemplate.getName())) {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameMissing.txt")); //$NON-NLS-1$
        }
        // The user is stamped before the insert so the new template row records who created it.
        gridTemplate.setLastUpdateUser(_authorizationManager.getUsername());

        Key key;
        try {
            if (DEBUG) log.debug("Creating new grid template in database"); //$NON-NLS-1$
            // The template row is inserted first because the configuration statements below take
            // its generated key as their gridTemplateId.
            key = _dao.create("createGridTemplate", gridTemplate); //$NON-NLS-1$

            Map<String, String> params = new HashMap<String, String>();
            // The key is passed as a String in a String-to-String map, unlike the Long or long id
            // used in the other parameter maps of this class.
            params.put("gridTemplateId", key.toString()); //$NON-NLS-1$
            params.put("lastUpdateUser", _authorizationManager.getUsername()); //$NON-NLS-1$
            // Seeds the field configuration in two statements, then the account and activity
            // configuration, all keyed by the new template id and stamped with the current user.
            _dao.updateMultiple("createGridTempFieldConfig1", params); //$NON-NLS-1$
            _dao.updateMultiple("createGridTempFieldConfig2", params); //$NON-NLS-1$

            _dao.updateMultiple("createGridTempAccountConfig", params); //$NON-NLS-1$
            _dao.updateMultiple("createGridTempActivityConfig", params); //$NON-NLS-1$

            // Initialize RQO date and time specific fields' conditions:
            _dao.updateMultiple("setRqoDateConfigs", params); //$NON-NLS-1$
            _dao.updateMultiple("setRqoTimeConfigs", params); //$NON-NLS-1$

            // Initialize LAST_RULE_FIRED specific fields' conditions:
            _dao.updateMultiple("setLastRuleFiredConfigs", params); //$NON-NLS-1$
        } catch (DataAccessRuntimeException dae) {
            // The underlying cause is only logged; callers see a ServiceException carrying the
            // resource key and not the database error.
            if (ERROR) log.error(dae);
            throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notCreated.txt")); //$NON-NLS-1$
        }
        
        // The template is read back so the caller gets the stored state, including values filled
        // in by the database, instead of the object built above.
        gridTemplate = getGridTemplateByID(new Long(key.longValue()));
        if (gridTemplate == null) {
            if (DEBUG) log.debug("Grid Template was created successfully but could not be retrieved.  Check for data issues."); //$NON-NLS-1$
            throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notRetrieved.txt")); //$NON-NLS-1$
        }
        
        return gridTemplate;
    }

    @Override
    public GridTemplate createGridTemplateWithNoConfig() throws ServiceException {
        GridTemplate gridTemplate = new GridTemplate();
        // Same naming and insert as createGridTemplate, but no configuration rows are seeded, so
        // the template starts with no field, account or activity configuration.
        gridTemplate.setName("New Grid Template (" + DateUtil.currentTimeInMillisUTC() + ")");  //$NON-NLS-1$//$NON-NLS-2$
        if (StringUtil.isEmpty(gridTemplate.getName())) {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameMissing.txt")); //$NON-NLS-1$
        }
        gridTemplate.setLastUpdateUser(_authorizationManager.getUsername());

        Key key;
        try {
            if (DEBUG) log.debug("Creating new grid template in database"); //$NON-NLS-1$
            key = _dao.create("createGridTemplate", gridTemplate); //$NON-NLS-1$
        } catch (DataAccessRuntimeException dae) {
            if (ERROR) log.error(dae);
            throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notCreated.txt")); //$NON-NLS-1$
        }

        // A template that was inserted but cannot be read back raises a ServiceException instead
        // of returning null.
        gridTemplate = getGridTemplateByID(new Long(key.longValue()));
        if (gridTemplate == null) {
            if (DEBUG) log.debug("Grid Template was created successfully but could not be retrieved. Check for data issues."); //$NON-NLS-1$
            throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notRetrieved.txt")); //$NON-NLS-1$
        }

        return gridTemplate;
    }

    @Override
    public void deleteGridTemplate(GridTemplate gt) throws ServiceException, OptimisticLockException {
        // Only an 'ANALYST' template whose id is not -1 can be deleted; any other type or the -1
        // id goes to the else branch and raises a ServiceException.
        if (gt.getId() != -1 && "ANALYST".equals(gt.getType())) { //$NON-NLS-1$
            // A template still assigned to a strategy is refused before any row is removed.
            if (hasAssignedStrategy(gt.getId())) {
                throw new ServiceException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted2.txt")); //$NON-NLS-1$
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("gridTemplateId", gt.getId()); //$NON-NLS-1$
            try {
                if (DEBUG) log.debug("Deleting grid template"); //$NON-NLS-1$
                try {          
                    // Configuration rows are deleted before the template row. Each delete has its
                    // own try, so a failure or an empty delete on one configuration table still
                    // lets the next delete run.
                    _dao.delete("deleteGridTempFieldConfig", gt); //$NON-NLS-1$
                } catch (NoRecordsUpdatedException ignore) {
                    // Failures deleting the configuration rows are ignored.
                } catch (DataAccessRuntimeException dae) {
                    // Failures deleting the configuration rows are ignored.
                }
                try {
                    _dao.delete("deleteGridTempAccounttConfig", gt); //$NON-NLS-1$
                } catch (NoRecordsUpdatedException ignore) {
                    // Failures deleting the configuration rows are ignored.
                } catch (DataAccessRuntimeException dae) {
                    // Failures deleting the configuration rows are ignored.
                }
                try {
                    _dao.delete("deleteGridTempActivityConfig", gt); //$NON-NLS-1$
                } catch (NoRecordsUpdatedException ignore) {
                    // Failures deleting the configuration rows are ignored.
                } catch (DataAccessRuntimeException dae) {
                    // Failures deleting the configuration rows are ignored.
                }

                // Only a failure on the template row itself is reported, as an
                // OptimisticLockException; an empty delete here means the template row was not
                // removed.
                _dao.delete("deleteGridTemplate", gt); //$NON-NLS-1$
            } catch (NoRecordsUpdatedException e) {
                throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted3.txt")); //$NON-NLS-1$
            } catch (DataAccessRuntimeException dae) {
                throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted3.txt")); //$NON-NLS-1$
            }
        } else {
            throw new ServiceException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted.txt")); //$NON-NLS-1$
        }
    }
    
    @Override
    public boolean hasAssignedStrategy(Long gridTemplateId) throws ServiceException {
        // The template id is passed as the bare parameter object, not in a map; a count of 0 means
        // no strategy uses the template.
        Integer count = (Integer) _dao.retrieve("getAssignedStrategyCount", gridTemplateId); //$NON-NLS-1$
        return (count.intValue() > 0);
    }    

    /**
     * Requires a non-empty name that no other grid template uses; the template's own current name
     * passes.
     */
    private void validateState(GridTemplate gTemplate) throws ServiceException {
        if (StringUtil.isEmpty(gTemplate.getName())) {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameMissing.txt")); //$NON-NLS-1$
        }
        if (gridTemplateNameExists(gTemplate.getId(), gTemplate.getName())) {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameExists.txt")); //$NON-NLS-1$
        }

    }
    private boolean gridTemplateNameExists(long id, String name) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateName", name); //$NON-NLS-1$
        GridTemplate gt = (GridTemplate) _dao.retrieve("getGridTemplateByName", params); //$NON-NLS-1$
        // The name counts as taken only when another template holds it. For id 5 and name "X", a
        // lookup returning template 5 gives false, a lookup returning template 7 gives true, and
        // no match gives false.
        return (gt == null || gt.getId() == id) ? false : true;
    }
    
    @Override
    public void saveGridTemplate(GridTemplate gridTemplate, List<GridTemplateConfig> accountConfigs, List<GridTemplateConfig> activityConfigs) throws ServiceException, OptimisticLockException {
        // Validation runs before anything is written, so a missing or duplicate name leaves the
        // database untouched.
        validateState(gridTemplate);

        String name = _authorizationManager.getUsername();
        gridTemplate.setLastUpdateUser(name);

        Iterator<GridTemplateConfig> accountIter = accountConfigs.iterator();
        Iterator<GridTemplateConfig> activityIter = activityConfigs.iterator();
        // Every account and activity configuration is stamped with the current user before the
        // batch updates.
        while (accountIter.hasNext()) {
            GridTemplateConfig gtf = accountIter.next();
            gtf.setLastUpdateUser(name);
        }
        while (activityIter.hasNext()) {
            GridTemplateConfig gtf = activityIter.next();
            gtf.setLastUpdateUser(name);
        }
        int rowsUpdated1 = 0;
        int rowsUpdated2 = 0;

        try {
            if (DEBUG) log.debug("Saving grid template."); //$NON-NLS-1$

            _dao.update("updateGridTemplate", gridTemplate); //$NON-NLS-1$

            if (DEBUG) log.debug("Saving grid template configuration."); //$NON-NLS-1$
            // updateMultiple returns the number of rows it changed; the counts are compared with
            // the list sizes after the try block.
            rowsUpdated1 = _dao.updateMultiple("updateAccountConfigs", accountConfigs); //$NON-NLS-1$
            rowsUpdated2 = _dao.updateMultiple("updateActivityConfigs", activityConfigs); //$NON-NLS-1$
            if (DEBUG) {
                log.debug("Saving the grid account configuration on " + rowsUpdated1 + " rows"); //$NON-NLS-1$ //$NON-NLS-2$
                log.debug("Saving the grid activity configuration on " + rowsUpdated2 + " rows"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // The ALL tab indicators are recomputed from the just-saved account and activity
            // configuration, so this call has to follow both batch updates.
            updateAllTabEnabledInd(gridTemplate.getId());
        } catch (NoRecordsUpdatedException e) {
            e.printStackTrace();
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt")); //$NON-NLS-1$
        } catch (DataAccessRuntimeException dae) {
            dae.printStackTrace();
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt")); //$NON-NLS-1$
        }
        // A count below the list size means some configuration rows did not match; for example, 4
        // account configurations with 3 rows updated raise an OptimisticLockException. By then the
        // template update, the batch updates and the ALL tab refresh have already been issued.
        if (accountConfigs.size() != rowsUpdated1) {
            if (DEBUG) log.debug("Not every row of grid account configuration was updated."); //$NON-NLS-1$
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt")); //$NON-NLS-1$
        }
        if (activityConfigs.size() != rowsUpdated2) {
            if (DEBUG) log.debug("Not every row of grid activity configuration was updated."); //$NON-NLS-1$
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt")); //$NON-NLS-1$
        }

    }

    @Override
    public void copyGridTemplate(GridTemplate result, long originalGridTemplateId) throws ServiceException, OptimisticLockException {
        validateState(result);

        String name = _authorizationManager.getUsername();
        result.setLastUpdateUser(name);

        int rowsUpdated1 = 0;
        int rowsUpdated2 = 0;
        int rowsUpdated3 = 0;

        try {
            if (DEBUG) log.debug("Saving grid template."); //$NON-NLS-1$
            _dao.update("updateGridTemplate", result); //$NON-NLS-1$

            if (DEBUG) log.debug("Saving grid template configuration."); //$NON-NLS-1$
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("copyGridTemplateId", result.getId()); //$NON-NLS-1$
            // The source template id is passed as a String, while the target id in
            // copyGridTempFieldConfigs goes in as the long from result.getId().
            params.put("gridTemplateId", String.valueOf(originalGridTemplateId)); //$NON-NLS-1$
            params.put("lastUpdateUser", _authorizationManager.getUsername()); //$NON-NLS-1$
            
            // Field, account and activity configuration rows are copied from the source template
            // to the target. The row counts are only logged, and the method returns normally
            // whatever they are.
            rowsUpdated1 = _dao.updateMultiple("copyGridTempFieldConfigs",   params); //$NON-NLS-1$
            rowsUpdated2 = _dao.updateMultiple("copyGridTempAccountConfigs", params); //$NON-NLS-1$
            rowsUpdated3 = _dao.updateMultiple("copyGridTempActivityConfigs",params); //$NON-NLS-1$
            if (DEBUG) {
                log.debug("Saving the grid template field configuration on " + rowsUpdated1 + " rows"); //$NON-NLS-1$ //$NON-NLS-2$
                log.debug("Saving the grid template account configuration on " + rowsUpdated2 + " rows"); //$NON-NLS-1$ //$NON-NLS-2$
                log.debug("Saving the grid template activity configuration on " + rowsUpdated3 + " rows"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Returning from inside the try leaves the two catch blocks as the only other exits.
            return;   // Normal exit from method.
        } catch (NoRecordsUpdatedException e) {
            if (WARN) log.warn(e);
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.copyGridTemplate.notCopied.txt")); //$NON-NLS-1$
        } catch (DataAccessRuntimeException dae) {
            if (DEBUG) log.debug(dae.getMessage());
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.copyGridTemplate.notCopied.txt")); //$NON-NLS-1$
        }
    }

    private void validateAccountState(AccountType accountType) throws ServiceException {
        if (StringUtil.isEmpty(accountType.getName())) {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameMissing.txt")); //$NON-NLS-1$
        }
        // Account type names need only be unique within one grid template; the account type's own
        // current name passes.
        if (accountTypeNameExists(accountType.getId(), accountType.getGridTemplateId(), accountType.getName())) {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameExists.txt")); //$NON-NLS-1$
        }
    }

    private boolean accountTypeNameExists(long id, long gridTemplateId, String name) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId); //$NON-NLS-1$
        params.put("accountTypeName", name); //$NON-NLS-1$
        AccountType at = (AccountType) _dao.retrieve("getAccountTypeByName", params); //$NON-NLS-1$
        // Same rule as gridTemplateNameExists: the name counts as taken only when the match has a
        // different id.
        return (at == null || at.getId() == id) ? false : true;
    }

    @Override
    public void saveAccountType(AccountType accountType, List<GridTemplateConfig> activityConfigs) throws ServiceException, OptimisticLockException {
        validateAccountState(accountType);

        String name = _authorizationManager.getUsername();
        accountType.setLastUpdateUser(name);
        Iterator<GridTemplateConfig> iter = activityConfigs.iterator();
        // The grid template id is read before the updates because updateAllTabEnabledInd needs it
        // after the configuration is saved.
        long gridTemplateId = accountType.getGridTemplateId();
        while (iter.hasNext()) {
            GridTemplateConfig gtf = iter.next();
            gtf.setLastUpdateUser(name);
        }
        int rowsUpdated = 0;

        try {
            if (DEBUG) log.debug("Saving account type."); //$NON-NLS-1$

            _dao.update("updateAccountType", accountType); //$NON-NLS-1$

            if (DEBUG) log.debug("Saving account type configuration."); //$NON-NLS-1$
            // Only the activity configuration rows under this account type are updated; the row
            // count is checked against the list size after the try.
            rowsUpdated = _dao.updateMultiple("updateActivityConfigs", activityConfigs); //$NON-NLS-1$
            if (DEBUG) log.debug("Saving the account type configuration on " + rowsUpdated + " rows"); //$NON-NLS-1$ //$NON-NLS-2$

            updateAllTabEnabledInd(gridTemplateId);
        } catch (NoRecordsUpdatedException e) {
            if (WARN) log.warn(e);
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAccountType.notSaved.txt")); //$NON-NLS-1$
        } catch (DataAccessRuntimeException e) {
            if (DEBUG) log.debug(e.getMessage());
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAccountType.notSaved.txt")); //$NON-NLS-1$
        }
        // A mismatch raises OptimisticLockException, although the account type row and the ALL tab
        // refresh have already been written.
        if (activityConfigs.size() != rowsUpdated) {
            if (DEBUG) log.debug("Not every row of grid account configuration was updated."); //$NON-NLS-1$
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAccountType.notSaved.txt")); //$NON-NLS-1$
        }
    }

    @Override
    public void saveActivityType(TransactionActivityType activityType, List<GridTemplateConfig> gridTemplateConfigs) throws ServiceException, OptimisticLockException {
        // Activity names must be unique within one grid template and account type; the activity's
        // own current name passes.
        validateActivityState(activityType);

        String name = _authorizationManager.getUsername();
        activityType.setLastUpdateUser(name);
        Iterator<GridTemplateConfig> iter = gridTemplateConfigs.iterator();
        long gridTemplateId = activityType.getGridTemplateId();
        while (iter.hasNext()) {
            GridTemplateConfig gtf = iter.next();
            gtf.setLastUpdateUser(name);
        }

        int rowsUpdated = 0;
        int relatedRowsUpdated = 0;
        try {
            if (DEBUG) log.debug("Saving activity type."); //$NON-NLS-1$

            _dao.update("updateActivityType", activityType); //$NON-NLS-1$

            if (DEBUG) log.debug("Saving activity configuration."); //$NON-NLS-1$
            // These rows go through updateGridTempFieldConfigs, the statement for the activity's
            // field configuration, rather than updateActivityConfigs.
            rowsUpdated = _dao.updateMultiple("updateGridTempFieldConfigs", gridTemplateConfigs); //$NON-NLS-1$

            boolean propagateFieldEdits = activityType.isPropagateFieldEdits();
            boolean propagateFieldSelections = activityType.isPropagateFieldSelections();
            boolean propagateFieldDeselections = activityType.isPropagateFieldDeselections();
            // Propagation runs only when the policy is something other than 'TXN_ACTIVITY' and at
            // least one of the edit, selection or deselection flags is set.
            if (!"TXN_ACTIVITY".equals(activityType.getFieldPropagationPolicy()) && //$NON-NLS-1$
                (propagateFieldEdits || propagateFieldSelections || propagateFieldDeselections)) {
                // Each field gets its own parameter map that pairs the field with all three flags,
                // so the statement can tell which kinds of change to copy onto related field
                // configurations.
                List<Map<String, Object>> fieldParams = new ArrayList<Map<String, Object>>();
                for (GridTemplateConfig field : gridTemplateConfigs) {
                    Map<String, Object> fieldParam = new HashMap<String, Object>();
                    fieldParam.put("field", field); //$NON-NLS-1$
                    fieldParam.put("updateEdits", propagateFieldEdits); //$NON-NLS-1$
                    fieldParam.put("updateSelections", propagateFieldSelections); //$NON-NLS-1$
                    fieldParam.put("updateDeselections", propagateFieldDeselections); //$NON-NLS-1$
                    fieldParams.add(fieldParam);
                }
                // 'GRID' copies the changes to related fields across the whole grid template, and
                // 'ACCT_TYPE' only within the account type. Any other policy value builds the maps
                // but runs neither update.
                if ("GRID".equals(activityType.getFieldPropagationPolicy())) { //$NON-NLS-1$
                    relatedRowsUpdated = _dao.updateMultiple("updateAllRelatedFieldConfigs", fieldParams); //$NON-NLS-1$
                    // Field orders are realigned only when selections are propagated, keyed by
                    // this grid template and activity.
                    if (propagateFieldSelections) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("gridTemplateId", activityType.getGridTemplateId()); //$NON-NLS-1$
                        params.put("transActivityId", activityType.getId()); //$NON-NLS-1$
                        _dao.updateMultiple("updateAllRelatedFieldOrders", params); //$NON-NLS-1$
                    }
                } else if ("ACCT_TYPE".equals(activityType.getFieldPropagationPolicy())) { //$NON-NLS-1$
                    relatedRowsUpdated = _dao.updateMultiple("updateAccountRelatedFieldConfigs", fieldParams); //$NON-NLS-1$
                    if (propagateFieldSelections) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("gridTemplateId", activityType.getGridTemplateId()); //$NON-NLS-1$
                        params.put("transActivityId", activityType.getId()); //$NON-NLS-1$
                        _dao.updateMultiple("updateAccountRelatedFieldOrders", params); //$NON-NLS-1$
                    }
                }
            }

            if (DEBUG) log.debug("Saving the activity configuration on " + rowsUpdated + " rows"); //$NON-NLS-1$ //$NON-NLS-2$
            
            updateAllTabEnabledInd(gridTemplateId);
        } catch (NoRecordsUpdatedException e) {
            e.printStackTrace();
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveActivityType.notSaved.txt")); //$NON-NLS-1$
        } catch (DataAccessRuntimeException dae) {
            dae.printStackTrace();
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveActivityType.notSaved.txt")); //$NON-NLS-1$
        }
        // Only the direct field configuration updates are checked against the list size; the
        // propagated row count is not compared with anything.
        if (gridTemplateConfigs.size() != rowsUpdated) {
            if (DEBUG) log.debug("Not every row of grid activity configuration was updated."); //$NON-NLS-1$
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveActivityType.notSaved.txt"));  //$NON-NLS-1$
        }
    }

    private void validateActivityState(TransactionActivityType activityType) throws ServiceException {
        if (StringUtil.isEmpty(activityType.getName())) {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameMissing.txt")); //$NON-NLS-1$
        }
        if (activityTypeNameExists(activityType.getId(), activityType.getGridTemplateId(), activityType.getAccountTypeId(), activityType.getName())) {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameExists.txt")); //$NON-NLS-1$
        }
    }

    private boolean activityTypeNameExists(long activityTypeId, long gridTemplateId, long accountTypeId, String activityTypeName) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId); //$NON-NLS-1$
        params.put("accountTypeId", accountTypeId); //$NON-NLS-1$
        params.put("activityTypeName", activityTypeName); //$NON-NLS-1$
        TransactionActivityType tat = (TransactionActivityType) _dao.retrieve("getActivityTypeByName", params); //$NON-NLS-1$
        return (tat == null || tat.getId() == activityTypeId) ? false : true;
    }

    /**
     * Recomputes the ALL tab flags for a grid template. It runs in three steps: the enabled
     * indicator, then the account selection, then the activity selection.
     */
    private void updateAllTabEnabledInd(long gridTemplateId) throws ServiceException, OptimisticLockException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId); //$NON-NLS-1$
        params.put("lastUpdateUser", _authorizationManager.getUsername()); //$NON-NLS-1$
        try {
            _dao.updateMultiple("updateAllTabEnabledInd", params); //$NON-NLS-1$

            // Only update the ALL tab activity selection when the account selection updated rows
            int count = _dao.updateMultiple("updateAllTabAccountSelected", params); //$NON-NLS-1$
            if (count > 0) {
                _dao.updateMultiple("updateAllTabActivitySelected", params); //$NON-NLS-1$
            }
        } catch (NoRecordsUpdatedException e) {
            if (WARN) log.warn(e);
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.updateAllTabEnabledInd.notUpdated.txt")); //$NON-NLS-1$
        } catch (DataAccessRuntimeException dae) {
            if (DEBUG) log.debug(dae.getMessage());
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.updateAllTabEnabledInd.notUpdated.txt")); //$NON-NLS-1$
        }
    }

    /**
     * Retrieve a list of selected transaction types (ie, transaction activities) for a given
     * grid.
     *
     * This method is used by getTransactionData() and getTransactionActivityData().
     *
     * PARMS:
     *    transactionParams
     *        'TransactionParams' object defining all the parameters for the query.
     *    
     * RETURNS:
     *    List of TransactionActivityType objects
     */
    private List<TransactionActivityType> getSelectedTransactionTypes(TransactionParams transactionParams)
            throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridID", transactionParams.gridTemplateID); //$NON-NLS-1$
        params.put("entityType", transactionParams.entityType.getType());  //$NON-NLS-1$

        // With no acronym or with 'ALL', no acronym filter is applied, so every selected activity
        // type of the grid comes back, including the 'ALL' type.
        if (transactionParams.activityAcronym != null && !"ALL".equals(transactionParams.activityAcronym))  //$NON-NLS-1$
            params.put("acronym", transactionParams.activityAcronym); //$NON-NLS-1$

        return _dao.retrieveList("getSelectedGrids", params); //$NON-NLS-1$
    }
    
    /**
     * Convenience method.
     * 
     * Retrieve the selected transaction activity types (via getSelectedTransactionTypes) and
     * return the first one, if any.
     * 
     * PARMS:
     *    transactionParams
     *        'TransactionParams' object defining all the parameters for the query
     *    
     * RETURNS:
     *    A transaction activity type, if any; else null.
     */
    private TransactionActivityType getSelectedTransactionType(TransactionParams transactionParams) throws ServiceException {
        
        List<TransactionActivityType> activityType = getSelectedTransactionTypes(transactionParams);
        // Only the first match is used; when the acronym filter leaves several types, the rest are
        // ignored.
        if (ListUtil.isNotEmpty(activityType)) return activityType.get(0);
        
        return null;
    }

    @Override
    public List<TransactionData> getTransactionData(TransactionParams params) throws ServiceException {
 
        // An unknown grid template id gives an empty list instead of an error.
        GridTemplate grid = getGridTemplateByID(params.gridTemplateID);
        if (grid == null)  {
            return Collections.emptyList();
        }
        
        String gridType = grid.getType();
 
        // Get a list of the selected grid (txn) Activity types:
        List<TransactionActivityType> txnTypes = getSelectedTransactionTypes(params);

        // A grid whose only selected type is the 'ALL' type has nothing to combine, so it is
        // treated like no selection at all.
        if (ListUtil.isEmpty(txnTypes) || (txnTypes.size() == 1 && txnTypes.get(0).isAllTransactionActivityType())) {
            // No activity to show
            return Collections.emptyList();
        }

        // One presence query returns row counts for every selected type, which decides below which
        // activities are loaded.
        ExistingTransactionsIndicator txnsIndicator = getExistingTransactionsIndicator(params, txnTypes);

        List<TransactionData> txnsData = new ArrayList<TransactionData>(txnTypes.size());
        // The alert id and version are looked up once and stored on params, so every later load in
        // this call sees the same values.
        addAlertIdParams(params);
        TransactionData allActivity = null;
        for (TransactionActivityType txnType : txnTypes) {
            TransactionData txnData = new TransactionData(gridType, txnType);
            txnData.setRowCount(txnsIndicator.getRowCount(txnData.getAcronym()));
            // Every activity gets the same paging start and page size from the request.
            txnData.setStartRow(params.startRow);
            txnData.setMaxRows(params.maxRows);

            if (txnData.isAllData()) {
                // The 'ALL' activity is remembered so it can be filled after every other activity
                // has its row count.
                allActivity = txnData;
            }
            if (txnData.getRowCount() > 0) {
                // Only activities with at least one row are queried; the others are still added to
                // the result, with their row count and no loaded data.
                loadTransactionData(gridType, params, txnData);
            }
            
            txnsData.add(txnData);
        }
        
        if (allActivity != null) {
            // Runs after the loop because the 'ALL' activity's contents depend on the row counts
            // of all the other activities.
            addAllData(allActivity, txnsData, params);
        }
        return txnsData;
    }

    /**
     * This method fills the 'All' transaction activity with the data of the other
     * activities that have rows.
     *
     * PARMS:
     *    allData
     *        'ALL' type TransactionData object to have the transactions data added
     *    txnsData
     *        List of 'TransactionData' objects retrieved; the 'All' activity itself is skipped.
     *    transactionParams
     *        'TransactionParams' object defining all the parameters for the query
     */
    private void addAllData(TransactionData allData, List<TransactionData> txnsData, TransactionParams transactionParams) throws ServiceException {
        // The 'ALL' row count is the sum of the counts of the other activities that have rows. For
        // example, activities with 3, 0 and 5 rows give 8, and only the first and third are
        // included.
        int rowCount = 0;
        List<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();
        for (TransactionData thisTxnData : txnsData) {
            // Add in all of the transactions and fields except the all tab
            if (allData != thisTxnData && thisTxnData.getRowCount() > 0) {
                activities.add(createActivity(allData, thisTxnData));
                rowCount += thisTxnData.getRowCount();
            }
        }
        
        allData.setRowCount(rowCount);
        if (rowCount > 0) {
            // Load the transactions
            loadAllTransactionData("ANALYST", transactionParams, allData, activities); //$NON-NLS-1$
        }
    }

    private void loadTransactionData(String gridType, TransactionParams transactionParams, TransactionData txnData) throws ServiceException {
        // Passing null activities marks a single-activity load; only the 'ALL' load supplies an
        // activity list.
        doLoadTransactionData(gridType, transactionParams, txnData, null);
    }

    private void loadAllTransactionData(String gridType, TransactionParams transactionParams, TransactionData txnData, List<Map<String, Object>> activities) throws ServiceException {
        doLoadTransactionData(gridType, transactionParams, txnData, activities);
    }

    /**
     * Loads the transaction data into the 'txnData' transaction activity object.
     * Used by loadTransactionData (single activity) and loadAllTransactionData ('All' activity).
     * 
     * PARMS:
     *    gridType
     *        type of the grid template
     *    transactionParams
     *        'TransactionParams' object defining all the parameters for the query
     *    txnData
     *        'TransactionData' object in which to store the resulting data
     *    activities
     *        activities shown in the 'All' activity, or null for a single activity
     */
    private void doLoadTransactionData(String gridType, TransactionParams transactionParams, TransactionData txnData, List<Map<String, Object>> activities) throws ServiceException {
        // When the activity has no field definitions, no query runs and the data values are left
        // as they were.
        List<FieldDefinition> fields = txnData.getFieldDefinitions();
        // Don't even query transaction data from the database if no fields are selected.
        if (ListUtil.isNotEmpty(fields)) {
            String entityTypeCode = transactionParams.entityType.getType();
            
            // Build data retrieval parameters map
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("entityID", transactionParams.entityID);   //$NON-NLS-1$
            params.put("entityType", entityTypeCode);             //$NON-NLS-1$
            params.put("multiOrgName", transactionParams.orgNodeName);  //$NON-NLS-1$
            params.put("txnType", txnData);                       //$NON-NLS-1$
            // activities is null for a single-activity load and holds one map per contributing
            // activity for the 'ALL' load, each built by createActivity.
            params.put("activities", activities);                 //$NON-NLS-1$
            params.put("fieldDefns", fields);                     //$NON-NLS-1$
        
            // The current user's id and alert types go into every query, so results are scoped to
            // that user.
            params.put("userid", _authorizationManager.getUserID()); //$NON-NLS-1$
            params.put("userAlertTypes", _authorizationManager.getAlertTypes()); //$NON-NLS-1$
        
            params.put("sortColumns", transactionParams.getSortColumns()); //$NON-NLS-1$

            params.put("txnConstraint", transactionParams.transactionConstraint); //$NON-NLS-1$
            params.put("alertTransID", transactionParams.alertTransID); //$NON-NLS-1$
            
            // alertID and alertVersion are added only when addAlertIdParams found exactly one
            // alert for the entity, or when they were already set on the params.
            if (transactionParams.alertID != null) {
                params.put("alertID", transactionParams.alertID); //$NON-NLS-1$
                params.put("alertVersion", transactionParams.alertVersion); //$NON-NLS-1$
            }
            
            String encodedEntityIDFieldName = SASFCM_CQF_ENTITY_VALUE + entityTypeCode;
            if (encodedEntityIDFieldName == null) {
                throw new ServiceException(new ResourceEntry("fcm.transactionService.transactions.entityFieldNameUnknown.fmt.txt", new String[] { entityTypeCode })); //$NON-NLS-1$
            }
            params.put("encodedEntityIDFieldName", encodedEntityIDFieldName); //$NON-NLS-1$
    
            // The 'ALL' activity uses its own statement, which reads the activities list, while
            // any other activity reads only its own field definitions.
            String daoCommandName = txnData.isAllData() ? "getAllTransactionData" : "getTransactionData"; //$NON-NLS-1$ //$NON-NLS-2$

            List<Map<String, Object>> dataValues = _dao.retrieveList(daoCommandName, params);
            txnData.setDataValues(dataValues);
        }
    }
    
    /**
     * Returns the per-acronym presence and row counts used to decide which activities get loaded
     * and how many rows each one reports.
     */
    private ExistingTransactionsIndicator getExistingTransactionsIndicator(TransactionParams txnParams, List<TransactionActivityType> selectedTransactionTypes) throws ServiceException {
        
        String entityTypeCode = txnParams.entityType.getType();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityID", txnParams.entityID); //$NON-NLS-1$
        params.put("entityType", entityTypeCode); //$NON-NLS-1$
        params.put("multiOrgName", txnParams.orgNodeName); //$NON-NLS-1$
        
        // The whole list of selected types goes into one query, so one round trip covers every
        // activity.
        params.put("txnTypes", selectedTransactionTypes); //$NON-NLS-1$
        
        params.put("userid", _authorizationManager.getUserID()); //$NON-NLS-1$
        
        params.put("alertTransID", txnParams.alertTransID); //$NON-NLS-1$
        params.put("txnConstraint", txnParams.transactionConstraint); //$NON-NLS-1$
        
        // Built from the same prefix and entity type code as in doLoadTransactionData, so both
        // queries use the same entity field name.
        String encodedEntityIDFieldName = SASFCM_CQF_ENTITY_VALUE + entityTypeCode;
        if (encodedEntityIDFieldName == null) {
            throw new ServiceException(new ResourceEntry("fcm.transactionService.transactions.entityFieldNameUnknown.fmt.txt", new String[] { entityTypeCode })); //$NON-NLS-1$
        }
        params.put("encodedEntityIDFieldName", encodedEntityIDFieldName); //$NON-NLS-1$

        return (ExistingTransactionsIndicator) _dao.retrieve("getTransactionPresenceMatrix", params); //$NON-NLS-1$
    }

    @Override
    public TransactionData getTransactionActivityData(TransactionParams params) throws ServiceException {
        GridTemplate grid = getGridTemplateByID(params.gridTemplateID);
        if (grid == null) {
            // An unknown grid template gives an empty TransactionData rather than null.
            return new TransactionData();
        }
        String gridType = grid.getType();
        TransactionData txnData = null;

        addAlertIdParams(params);

        if (params.activityAcronym.equals("ALL")) { //$NON-NLS-1$
            // With the acronym 'ALL', getSelectedTransactionTypes applies no filter, so this list
            // holds every selected type and the presence counts cover all of them.
            List<TransactionActivityType> txnTypes = getSelectedTransactionTypes(params);
            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator(params, txnTypes);

            // Find the TransactionActivityType for the 'ALL' transaction type among the selected types
            for (TransactionActivityType activityType : txnTypes) {
                if (activityType.getAcronym().equals("ALL")) { //$NON-NLS-1$
                    txnData = new TransactionData(gridType, activityType);
                    break;
                }
            }
            // If the grid has no 'ALL' type among its selected types, an empty TransactionData is
            // returned.
            if (txnData == null) {
                return new TransactionData();
            }
            
            // Only consider activities for data that exists
            int rowCount = 0;
            List<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();
            for (TransactionActivityType activityType : txnTypes) {
                if (!activityType.getAcronym().equals("ALL") && //$NON-NLS-1$
                    indicator.exists(activityType.getAcronym())) {
                    activities.add(createActivity(txnData, new TransactionData(gridType, activityType)));
                    rowCount += indicator.getRowCount(activityType.getAcronym());
                }
            }
            
            txnData.setRowCount(rowCount);
            // Only the start row is set in this method; the page size from params is not copied
            // onto txnData.
            txnData.setStartRow(params.startRow);
            if (rowCount > 0) {
                // Load the transactions
                loadAllTransactionData(gridType, params, txnData, activities);
            }
            return txnData;
        } else {
            // The acronym filter in getSelectedTransactionTypes narrows the result to this
            // activity; no match gives an empty TransactionData.
            TransactionActivityType activityType = getSelectedTransactionType(params);
            if (activityType == null) {
                return new TransactionData();
            }
            
            // The presence query is limited to this one activity type, so only its row count is
            // fetched.
            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator(params, Arrays.asList(activityType));
            txnData = new TransactionData(gridType, activityType);
            txnData.setRowCount(indicator.getRowCount(activityType.getAcronym()));
            txnData.setStartRow(params.startRow);
            if (txnData.getRowCount() > 0) {
                // Load the transactions
                loadTransactionData(gridType, params, txnData);
            }
            
            return txnData;
        }
    }
    
    /**
     * Builds the per-activity entry for the 'ALL' query: the activity plus, for each 'ALL' tab
     * field, whether that activity supplies the field.
     */
    private Map<String, Object> createActivity(TransactionData allTabData, TransactionData activityTypeData) {
        Map<String, Object> activity = new HashMap<String, Object>();
        activity.put("txnType", activityTypeData); //$NON-NLS-1$
        
        List<Map<String, Object>> fieldDefns = new ArrayList<Map<String, Object>>();
        activity.put("fieldDefns", fieldDefns); //$NON-NLS-1$
        
        for (FieldDefinition allTypeField : allTabData.getFieldDefinitions()) {
            Map<String, Object> field = new HashMap<String, Object>();
            field.put("fieldDefn", allTypeField); //$NON-NLS-1$
            // The flag is stored as the string "true" or "false" rather than a Boolean.
            field.put("fieldSupported", String.valueOf(activityTypeData.isAllTabFieldSupported(allTypeField.getName()))); //$NON-NLS-1$
            fieldDefns.add(field);
        }
        
        return activity;
    }
    
    @Override
    public Map<String,String> getTransactionTypeLabels()
    {
        // The initial capacity of 75 only sizes the map in advance and does not limit how many
        // labels it holds.
        Map<String,String> mapOfLabels = new HashMap<String,String>(75);
        List<Map<String,String>> list = _dao.retrieveList("getTransactionTypeLabels", null);
        Iterator<Map<String,String>> iterator = list.iterator();
        while (iterator.hasNext())
        {
            Map map = (Map)iterator.next();
            // When two rows share an acronym, the later row's label replaces the earlier one.
            mapOfLabels.put((String)map.get("ACRONYM"), (String)map.get("LABEL"));
        }
        return mapOfLabels;
    }

    @Override
    public String getGridTemplateType(Long gridTemplateId) {
        String gridTemplateType = ""; //$NON-NLS-1$

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId); //$NON-NLS-1$

        // The empty-string starting value is always replaced by the retrieve result.
        gridTemplateType = (String) _dao.retrieve("getGridTemplateType", params);

        return gridTemplateType;
    }
    
    @Override
    public List<String> getAlertTypeFieldNamesFor(AlertTypeField alertTypeField)
    {
        // Only the field's pattern is passed, as the bare parameter object, to select the matching
        // field names.
        return _dao.retrieveList("getAlertTypeFieldNamesFor", alertTypeField.getPattern());
    }

    /**
     * Sets alertID and alertVersion on the request from the entity's alert, for use by the later
     * data loads.
     */
    private void addAlertIdParams(TransactionParams txnParams) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("entityID", txnParams.entityID); //$NON-NLS-1$
            params.put("entityType", txnParams.entityType.getType()); //$NON-NLS-1$
            params.put("multiOrgName", txnParams.orgNodeName); //$NON-NLS-1$
            
            List<Map<String, Object>> list = _dao.retrieveList("getAlertIdInfoForEntity", params); //$NON-NLS-1$
    
            // The values are set only when exactly one alert row matches. With zero or several
            // rows, any values already on txnParams are kept.
            if (list.size() == 1) {
                Map<String, Object> map = list.get(0);
                
                txnParams.alertID = ((Number) map.get("ID")).longValue();
                txnParams.alertVersion = ((Number) map.get("VERSION")).intValue();
            }
        } catch (Exception e) {
            log.error(e);
        }
    }
}
