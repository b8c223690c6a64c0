/*
 * Reads and writes grid templates, their account types, activity types and field configurations,
 * and loads an entity's transaction rows into TransactionData objects for display. Every save
 * checks the name, stamps the current username, runs named _dao updates, compares updated row
 * counts with the input sizes and recomputes the all-tab indicators. Data-access failures become
 * OptimisticLockException. Reads start from the selected grid template, which writes history and
 * look-back days into the caller's TransactionParams. A presence query then counts rows per
 * activity acronym, and rows are fetched only for nonzero counts.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.AccountType;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData.TransactionTimeWindow;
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
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Storage goes through the inherited _dao and the current user comes from the inherited
 * _authorizationManager. The only fields declared here are static constants, so state between
 * steps of one request lives in the TransactionParams the caller passes, which several methods
 * change in place.
 */
public class TransactionServiceImpl extends BaseService implements TransactionService
{

    private static final Log log = LogFactory.getLog(TransactionServiceImpl.class);

    /**
     * These flags are read once when the class loads, so changing the log level later does not
     * turn these debug, error or warn calls on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    private static final boolean ERROR = log.isErrorEnabled();

    private static final boolean WARN = log.isWarnEnabled();

    /**
     * The loaders below build the same prefix from their own literal plus the entity type code
     * rather than from this constant, so editing it alone does not change the field name they
     * send.
     */
    public static final String SASFCM_CQF_ENTITY_VALUE = "CQF_ENTITY_VALUE_";

    /**
     * Does no setup itself; _dao and _authorizationManager are used without checks, so they must
     * be available before any method is called.
     */
    public TransactionServiceImpl()
    {

    }

    /**
     * May return null when no row matches; createGridTemplate and createGridTemplateWithNoConfig
     * rely on that to report a template that was inserted but cannot be read back.
     */
    public GridTemplate getGridTemplateByID(Long gridTemplateId)
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);
        GridTemplate gridTemplate = (GridTemplate)_dao.retrieve("getGridTemplateByID", params);
        return gridTemplate;
    }

    public List<GridTemplate> getGridTemplateList()
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateType", "");
        return _dao.retrieveList("getGridTemplateList", params);
    }

    public AccountType getAccountTypeByID(Long gridTemplateId, Long accountTypeId)
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);
        params.put("accountTypeId", accountTypeId);
        AccountType accountType = (AccountType)_dao.retrieve("getAccountTypeByID", params);
        return accountType;
    }

    public List<AccountType> getAccountTypeList(Long gridTemplateId)
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);
        return _dao.retrieveList("getAccountTypeList", params);
    }

    /**
     * The statement name here is getActivityTypeById, not getActivityTypeByID; it must match the
     * mapping exactly.
     */
    public TransactionActivityType getActivityTypeByID(Long gridTemplateId, Long accountTypeId, Long transActivityId)
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);
        params.put("accountTypeId", accountTypeId);
        params.put("transActivityId", transActivityId);
        TransactionActivityType activityType = (TransactionActivityType)_dao.retrieve("getActivityTypeById", params);
        return activityType;
    }

    public List<TransactionActivityType> getActivityTypeList(Long gridTemplateId, Long accountTypeId)
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);
        params.put("accountTypeId", accountTypeId);
        return _dao.retrieveList("getActivityTypes", params);
    }

    /**
     * Each level is keyed by its parents: account types by template, activity types by template
     * and account type, and field definitions by all three ids together.
     */
    public List<FieldDefinition> getFieldDefinitionList(Long gridTemplateId, Long accountTypeId, Long transActivityId)
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);
        params.put("accountTypeId", accountTypeId);
        params.put("transActivityId", transActivityId);
        return _dao.retrieveList("getFieldList", params);
    }

    /**
     * Inserts a template row and then seeds its default configuration in the same request. Unlike
     * saveGridTemplate, it only rejects an empty name and does not check whether another template
     * already uses it.
     */
    public GridTemplate createGridTemplate(String newGTName)
        throws ServiceException
    {
        GridTemplate gridTemplate = new GridTemplate();
        gridTemplate.setName(newGTName);
        // Rejects a null or empty name before any database work, so nothing is inserted for it.
        if (StringUtil.isEmpty(gridTemplate.getName()))
        {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameMissing.txt"));
        }
        // The same username is stamped on the template and, through params below, on every seeded
        // configuration row.
        gridTemplate.setLastUpdateUser(_authorizationManager.getUsername());
        try
        {
            if (DEBUG)
            {
                log.debug("Creating new grid template in database");
            }
            // Later steps read gridTemplate.getId() right after this call, so the create statement
            // must set the generated id on this new object.
            _dao.create("createGridTemplate", gridTemplate);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("gridTemplateId", gridTemplate.getId());
            params.put("lastUpdateUser", _authorizationManager.getUsername());
            // One params map holding the new id and user feeds seven bulk statements in order:
            // field configs in two steps, then account configs, activity configs, and the
            // setRqoDateConfigs, setRqoTimeConfigs and setLastRuleFiredConfigs settings.
            _dao.updateMultiple("createGridTempFieldConfig1", params);
            _dao.updateMultiple("createGridTempFieldConfig2", params);
            _dao.updateMultiple("createGridTempAccountConfig", params);
            _dao.updateMultiple("createGridTempActivityConfig", params);
            _dao.updateMultiple("setRqoDateConfigs", params);
            _dao.updateMultiple("setRqoTimeConfigs", params);
            _dao.updateMultiple("setLastRuleFiredConfigs", params);
        }
        catch (DataAccessRuntimeException dae)
        {
            if (ERROR)
            {
                log.error(dae);
            }
            throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notCreated.txt"));
        }

        // Reading the row back returns the template as stored, including any columns the database
        // filled in. A null result means the insert went through but the lookup found nothing,
        // which gets its own notRetrieved entry.
        gridTemplate = getGridTemplateByID(gridTemplate.getId());
        if (gridTemplate == null)
        {
            if (DEBUG)
            {
                log.debug("Grid Template was created successfully but could not be retrieved.  Check for data issues.");
            }
            throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notRetrieved.txt"));
        }

        return gridTemplate;
    }

    /**
     * Inserts only the template row, with no account, activity or field configuration, under a
     * generated name.
     */
    public GridTemplate createGridTemplateWithNoConfig()
        throws ServiceException
    {
        GridTemplate gridTemplate = new GridTemplate();
        // The name is the fixed text followed by the current UTC time in milliseconds in
        // parentheses, so two calls in the same millisecond would get the same name.
        gridTemplate.setName("New Grid Template (" + DateUtil.currentTimeInMillisUTC() + ")");
        if (StringUtil.isEmpty(gridTemplate.getName()))
        {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameMissing.txt"));
        }
        gridTemplate.setLastUpdateUser(_authorizationManager.getUsername());
        try
        {
            if (DEBUG)
            {
                log.debug("Creating new grid template in database");
            }

            _dao.create("createGridTemplate", gridTemplate);
        }
        catch (DataAccessRuntimeException dae)
        {
            if (ERROR)
            {
                log.error(dae);
            }
            throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notCreated.txt"));
        }

        gridTemplate = getGridTemplateByID(gridTemplate.getId());
        if (gridTemplate == null)
        {
            if (DEBUG)
            {
                log
                    .debug("Grid Template was created successfully but could not be retrieved. Check for data issues.");
            }
            throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notRetrieved.txt"));
        }

        return gridTemplate;
    }

    /**
     * Refuses the delete with a ServiceException for id -1, for any type other than ANALYST and
     * for a template still assigned to a strategy. Otherwise it removes the configuration rows and
     * then the template row.
     */
    public void deleteGridTemplate(GridTemplate gt)
        throws ServiceException, OptimisticLockException
    {
        if (gt.getId() == -1L)
        {
            throw new ServiceException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted.txt"));
        }
        // The comparison is exact and case-sensitive, and a null type also fails it, while the
        // read path tests the type with equalsIgnoreCase.
        if (!"ANALYST".equals(gt.getType()))
        {
            throw new ServiceException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted.txt"));
        }
        // This costs an extra count query before any delete, so templates in use are refused with
        // the notDeleted2 entry and nothing is removed.
        if (hasAssignedStrategy(gt.getId()))
        {
            throw new ServiceException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted2.txt"));
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gt.getId());
        try
        {
            if (DEBUG)
            {
                log.debug("Deleting grid template");
            }
            // Each configuration delete has its own try, so zero matched rows or a data-access
            // error in one is ignored and the remaining deletes still run.
            try
            {
                _dao.delete("deleteGridTempFieldConfig", gt);
            }
            catch (NoRecordsUpdatedException e)
            {

            }
            catch (DataAccessRuntimeException dae)
            {

            }
            try
            {
                _dao.delete("deleteGridTempAccounttConfig", gt);
            }
            catch (NoRecordsUpdatedException e)
            {

            }
            catch (DataAccessRuntimeException dae)
            {

            }
            try
            {
                _dao.delete("deleteGridTempActivityConfig", gt);
            }
            catch (NoRecordsUpdatedException e)
            {

            }
            catch (DataAccessRuntimeException dae)
            {

            }
            // Only this last delete decides the outcome. Zero updated rows or a data-access error
            // here becomes an OptimisticLockException with the notDeleted3 entry, after the
            // configuration deletes above have already run.
            _dao.delete("deleteGridTemplate", gt);
        }
        catch (NoRecordsUpdatedException e)
        {
            throw new OptimisticLockException(new ResourceEntry(
                "fcm.preferences.service.deleteGridTemplate.notDeleted3.txt"));

        }
        catch (DataAccessRuntimeException dae)
        {
            throw new OptimisticLockException(new ResourceEntry(
                "fcm.preferences.service.deleteGridTemplate.notDeleted3.txt"));
        }
    }

    /**
     * Passes the bare id rather than a map. Returns true for any count of one or more, for example
     * 2 assigned strategies gives true.
     */
    public boolean hasAssignedStrategy(Long gridTemplateId)
        throws ServiceException
    {
        Integer count = (Integer)_dao.retrieve("getAssignedStrategyCount", gridTemplateId);
        return count.intValue() > 0;
    }

    /**
     * Checks the name in two steps: empty or null gives nameMissing, and a different template
     * already using the name gives nameExists.
     */
    private void validateState(GridTemplate gTemplate)
        throws ServiceException
    {
        if (StringUtil.isEmpty(gTemplate.getName()))
        {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameMissing.txt"));
        }
        if (gridTemplateNameExists(gTemplate.getId(), gTemplate.getName()))
        {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameExists.txt"));
        }
        else
        {
            return;
        }
    }

    /**
     * Returns true only when a template with this name exists and has another id. For example,
     * saving template 7 named X passes when the row named X is template 7 itself, and fails when
     * it is template 9.
     */
    private boolean gridTemplateNameExists(long id, String name)
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateName", name);
        GridTemplate gt = (GridTemplate)_dao.retrieve("getGridTemplateByName", params);

        if ((gt != null)&& gt.getId() != id)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Runs the updates in order (template row, account configs, activity configs, all-tab
     * indicators) and then checks that each config list was matched row for row. The name check
     * runs first, so a bad name changes nothing.
     */
    public void saveGridTemplate(GridTemplate gridTemplate, List<GridTemplateConfig> accountConfigs, List<GridTemplateConfig> activityConfigs)
        throws ServiceException, OptimisticLockException
    {
        validateState(gridTemplate);
        String name = _authorizationManager.getUsername();
        gridTemplate.setLastUpdateUser(name);
        java.util.Iterator<GridTemplateConfig> accountIter = accountConfigs.iterator();
        java.util.Iterator<GridTemplateConfig> activityIter = activityConfigs.iterator();
        // Both loops have empty bodies: the update step stamps the current user on each config, so
        // every row written carries the same last-update user as the template.
        for ( ; accountIter.hasNext(); ((GridTemplateConfig)accountIter.next()).setLastUpdateUser(name));
        for ( ; activityIter.hasNext(); ((GridTemplateConfig)activityIter.next()).setLastUpdateUser(name));

        int rowsUpdated1 = 0;
        int rowsUpdated2 = 0;
        try
        {
            if (DEBUG)
            {
                log.debug("Saving grid template.");
            }
            // A NoRecordsUpdatedException or DataAccessRuntimeException from any call in this
            // block, including the indicator update, becomes an OptimisticLockException with the
            // saveGridTemplate notSaved entry.
            _dao.update("updateGridTemplate", gridTemplate);
            if (DEBUG)
            {
                log.debug("Saving grid template configuration.");
            }
            rowsUpdated1 = _dao.updateMultiple("updateAccountConfigs", accountConfigs);
            rowsUpdated2 = _dao.updateMultiple("updateActivityConfigs", activityConfigs);
            if (DEBUG)
            {
                log.debug("Saving the grid account configuration on " + rowsUpdated1 + " rows");
                log.debug("Saving the grid activity configuration on " + rowsUpdated2 + " rows");
            }

            // The all-tab indicators are recomputed inside the try and before the row counts are
            // compared, so they are already updated when a count check below fails.
            updateAllTabEnabledInd(gridTemplate.getId());
        }
        catch (NoRecordsUpdatedException e)
        {
            e.printStackTrace();
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt"));
        }
        catch (DataAccessRuntimeException dae)
        {
            dae.printStackTrace();
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt"));
        }
        // The bulk update must report one row per config. For example, 4 account configs with 3
        // updated rows raise OptimisticLockException, and the updates already made are not
        // reverted in this method.
        if (accountConfigs.size() != rowsUpdated1)
        {
            if (DEBUG)
            {
                log.debug("Not every row of grid account configuration was updated.");
            }
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt"));
        }
        if (activityConfigs.size() != rowsUpdated2)
        {
            if (DEBUG)
            {
                log.debug("Not every row of grid activity configuration was updated.");
            }
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt"));
        }
        else
        {
            return;
        }
    }

    /**
     * Copies the configuration of the original template onto an existing template row. The result
     * must already carry its own id, because it is written with updateGridTemplate and its id keys
     * every copied row.
     */
    public void copyGridTemplate(GridTemplate result, long originalGridTemplateId)
        throws ServiceException, OptimisticLockException
    {
        // The copy's name must be non-empty and unused by any other template before anything is
        // written.
        validateState(result);
        String name = _authorizationManager.getUsername();
        result.setLastUpdateUser(name);
        int rowsUpdated1 = 0;
        int rowsUpdated2 = 0;
        int rowsUpdated3 = 0;
        try
        {
            if (DEBUG)
            {
                log.debug("Saving grid template.");
            }
            _dao.update("updateGridTemplate", result);
            if (DEBUG)
            {
                log.debug("Saving grid template configuration.");
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("copyGridTemplateId", result.getId());
            // The source id goes into the map as a String, while the copy id keeps the type
            // returned by getId.
            params.put("gridTemplateId", String.valueOf(originalGridTemplateId));
            params.put("lastUpdateUser", _authorizationManager.getUsername());
            // These counts are only logged and are never compared with anything, and unlike the
            // save methods no all-tab recompute follows the copy.
            rowsUpdated1 = _dao.updateMultiple("copyGridTempFieldConfigs", params);
            rowsUpdated2 = _dao.updateMultiple("copyGridTempAccountConfigs", params);
            rowsUpdated3 = _dao.updateMultiple("copyGridTempActivityConfigs", params);
            if (DEBUG)
            {
                log.debug("Saving the grid template field configuration on " + rowsUpdated1 + " rows");
                log.debug("Saving the grid template account configuration on " + rowsUpdated2 + " rows");
                log.debug("Saving the grid template activity configuration on " + rowsUpdated3 + " rows");
            }
        }
        catch (NoRecordsUpdatedException e)
        {
            // A zero-row result from any step is logged at warn level, while a data-access error
            // is logged only at debug level; both give the notCopied entry.
            if (WARN)
            {
                log.warn(e);
            }
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.copyGridTemplate.notCopied.txt"));
        }
        catch (DataAccessRuntimeException dae)
        {
            if (DEBUG)
            {
                log.debug(dae.getMessage());
            }
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.copyGridTemplate.notCopied.txt"));
        }
    }

    /**
     * Account type names must be non-empty and unique within their own grid template, not across
     * all templates.
     */
    private void validateAccountState(AccountType accountType)
        throws ServiceException
    {
        if (StringUtil.isEmpty(accountType.getName()))
        {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameMissing.txt"));
        }
        if (accountTypeNameExists(accountType.getId(), accountType.getGridTemplateId(), accountType.getName()))
        {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameExists.txt"));
        }
        else
        {
            return;
        }
    }

    /**
     * The lookup is scoped by template id and name; a match counts as a clash only when its id
     * differs from the account type being saved.
     */
    private boolean accountTypeNameExists(long id, long gridTemplateId, String name)
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", Long.valueOf(gridTemplateId));
        params.put("accountTypeName", name);
        AccountType at = (AccountType)_dao.retrieve("getAccountTypeByName", params);
        if ((at != null)&& at.getId() != id)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Updates the account type row and only its activity configs, then recomputes the all-tab
     * indicators of the template the account type belongs to.
     */
    public void saveAccountType(AccountType accountType, List<GridTemplateConfig> activityConfigs)
        throws ServiceException, OptimisticLockException
    {
        validateAccountState(accountType);
        String name = _authorizationManager.getUsername();
        accountType.setLastUpdateUser(name);
        java.util.Iterator<GridTemplateConfig> iter = activityConfigs.iterator();
        // The template id is taken from the account type, so the all-tab recompute at the end
        // covers that template's rows.
        long gridTemplateId = accountType.getGridTemplateId();
        for ( ; iter.hasNext(); ((GridTemplateConfig)iter.next()).setLastUpdateUser(name));

        int rowsUpdated = 0;
        try
        {
            if (DEBUG)
            {
                log.debug("Saving account type.");
            }
            _dao.update("updateAccountType", accountType);
            if (DEBUG)
            {
                log.debug("Saving account type configuration.");
            }
            rowsUpdated = _dao.updateMultiple("updateActivityConfigs", activityConfigs);
            if (DEBUG)
            {
                log.debug("Saving the account type configuration on " + rowsUpdated + " rows");
            }

            updateAllTabEnabledInd(gridTemplateId);
        }
        catch (NoRecordsUpdatedException e)
        {
            if (WARN)
            {
                log.warn(e);
            }
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAccountType.notSaved.txt"));
        }
        catch (DataAccessRuntimeException e)
        {
            if (DEBUG)
            {
                log.debug(e.getMessage());
            }
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAccountType.notSaved.txt"));
        }

        // The activity config update must report exactly one row per config; for example 5 configs
        // with 4 rows updated raises OptimisticLockException after the indicators have already
        // been recomputed.
        if (activityConfigs.size() != rowsUpdated)
        {
            if (DEBUG)
            {
                log.debug("Not every row of grid account configuration was updated.");
            }
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAccountType.notSaved.txt"));
        }
        else
        {
            return;
        }
    }

    /**
     * Updates the activity type and its field configs and may copy the field changes to related
     * activities according to the propagation policy. It then recomputes the all-tab indicators
     * and checks the field-config row count.
     */
    public void saveActivityType(TransactionActivityType activityType, List<GridTemplateConfig> gridTemplateConfigs)
        throws ServiceException, OptimisticLockException
    {
        validateActivityState(activityType);
        String name = _authorizationManager.getUsername();
        activityType.setLastUpdateUser(name);
        java.util.Iterator<GridTemplateConfig> iter = gridTemplateConfigs.iterator();
        long gridTemplateId = activityType.getGridTemplateId();
        // The empty loop body stamps the current user on each field config through the loop's
        // update step.
        for (; iter.hasNext(); ((GridTemplateConfig)iter.next()).setLastUpdateUser(name))
        {
            ;
        }

        int rowsUpdated = 0;
        int relatedRowsUpdated = 0;
        try
        {
            if (DEBUG)
            {
                log.debug("Saving activity type.");
            }
            _dao.update("updateActivityType", activityType);
            if (DEBUG)
            {
                log.debug("Saving activity configuration.");
            }
            // This count covers only the direct field configs of this activity; rows changed by
            // propagation below are not part of the check at the end.
            rowsUpdated = _dao.updateMultiple("updateGridTempFieldConfigs", gridTemplateConfigs);

            boolean propagateFieldEdits = activityType.isPropagateFieldEdits();
            boolean propagateFieldSelections = activityType.isPropagateFieldSelections();
            boolean propagateFieldDeselections = activityType.isPropagateFieldDeselections();
            // Propagation runs only when the policy is not TXN_ACTIVITY and at least one of the
            // three flags is set. For example, GRID with only deselections set builds the entries
            // and runs the template-wide statement without the order step.
            if (!"TXN_ACTIVITY".equals(activityType.getFieldPropagationPolicy())
                    && (propagateFieldEdits || propagateFieldSelections || propagateFieldDeselections))
            {
                // Each entry pairs one field config with the same three flags, so the
                // related-field statements get the changed field together with which kinds of
                // change to copy.
                List<Map<String, Object>> fieldParams = new ArrayList<Map<String, Object>>();
                Iterator<GridTemplateConfig> fieldIter = gridTemplateConfigs.iterator();
                while (fieldIter.hasNext())
                {
                    GridTemplateConfig field = (GridTemplateConfig)fieldIter.next();
                    Map<String, Object> fieldParam = new HashMap<String, Object>();
                    fieldParam.put("field", field);
                    fieldParam.put("updateEdits", propagateFieldEdits);
                    fieldParam.put("updateSelections", propagateFieldSelections);
                    fieldParam.put("updateDeselections", propagateFieldDeselections);
                    fieldParams.add(fieldParam);
                }

                // GRID copies to related field configs across the whole template, and ACCT_TYPE
                // copies only within this activity's account type. Any other policy value builds
                // the entries but runs neither statement.
                if ("GRID".equals(activityType.getFieldPropagationPolicy()))
                {
                    relatedRowsUpdated = _dao.updateMultiple("updateAllRelatedFieldConfigs", fieldParams);

                    // Propagate order
                    if (propagateFieldSelections)
                    {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("gridTemplateId", activityType.getGridTemplateId());
                        params.put("transActivityId", activityType.getId());
                        _dao.updateMultiple("updateAllRelatedFieldOrders", params);
                    }
                }
                else if ("ACCT_TYPE".equals(activityType.getFieldPropagationPolicy()))
                {
                    relatedRowsUpdated = _dao.updateMultiple("updateAccountRelatedFieldConfigs", fieldParams);

                    // Propagate order
                    if (propagateFieldSelections)
                    {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("gridTemplateId", activityType.getGridTemplateId());
                        params.put("transActivityId", activityType.getId());
                        _dao.updateMultiple("updateAccountRelatedFieldOrders", params);
                    }
                }
            }
            if (DEBUG)
            {
                log.debug("Saving the activity configuration on " + rowsUpdated + " rows");
            }

            updateAllTabEnabledInd(gridTemplateId);
        }
        catch (NoRecordsUpdatedException e)
        {
            e.printStackTrace();
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveActivityType.notSaved.txt"));
        }
        catch (DataAccessRuntimeException dae)
        {
            dae.printStackTrace();
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveActivityType.notSaved.txt"));
        }
        // For example, 12 field configs with 12 rows updated pass, while 11 rows raise
        // OptimisticLockException with the saveActivityType entry.
        if (gridTemplateConfigs.size() != rowsUpdated)
        {
            if (DEBUG)
            {
                log.debug("Not every row of grid activity configuration was updated.");
            }
            throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveActivityType.notSaved.txt"));
        }
        else
        {
            return;
        }
    }

    /**
     * Activity names must be non-empty and unique within one template and account type; this uses
     * the same accountName entries as validateAccountState.
     */
    private void validateActivityState(TransactionActivityType activityType)
        throws ServiceException
    {
        if (StringUtil.isEmpty(activityType.getName()))
        {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameMissing.txt"));
        }
        if (activityTypeNameExists(activityType.getId(), activityType.getGridTemplateId(), activityType.getAccountTypeId(), activityType.getName()))
        {
            throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameExists.txt"));
        }
        else
        {
            return;
        }
    }

    /**
     * Returns true only when an activity with this name exists under the same template and account
     * type and has a different id.
     */
    private boolean activityTypeNameExists(long activityTypeId, long gridTemplateId, long accountTypeId, String activityTypeName)
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", Long.valueOf(gridTemplateId));
        params.put("accountTypeId", Long.valueOf(accountTypeId));
        params.put("activityTypeName", activityTypeName);
        TransactionActivityType tat = (TransactionActivityType)_dao.retrieve("getActivityTypeByName", params);
        if ((tat != null)&& tat.getId() != activityTypeId)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Recomputes the all-tab flags of one template in three steps. The activity-selected step runs
     * only when the account-selected step updated at least one row; for example a count of 0 skips
     * it.
     */
    private void updateAllTabEnabledInd(long gridTemplateId)
        throws ServiceException, OptimisticLockException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", Long.valueOf(gridTemplateId));
        params.put("lastUpdateUser", _authorizationManager.getUsername());
        try
        {
            _dao.updateMultiple("updateAllTabEnabledInd", params);
            int count = _dao.updateMultiple("updateAllTabAccountSelected", params);
            if (count > 0)
            {
                _dao.updateMultiple("updateAllTabActivitySelected", params);
            }
        }
        catch (NoRecordsUpdatedException e)
        {
            if (WARN)
            {
                log.warn(e);
            }
            // Failures here use their own notUpdated entry. The save methods call this inside
            // their own try blocks, so this exception is what reaches their callers.
            throw new OptimisticLockException(new ResourceEntry(
                "fcm.preferences.service.updateAllTabEnabledInd.notUpdated.txt"));
        }
        catch (DataAccessRuntimeException dae)
        {
            if (DEBUG)
            {
                log.debug(dae.getMessage());
            }
            throw new OptimisticLockException(new ResourceEntry(
                "fcm.preferences.service.updateAllTabEnabledInd.notUpdated.txt"));
        }
    }

    /**
     * Uses the getSelectedGridTemplate statement rather than getGridTemplateByID; its result
     * supplies the grid type and the history and look-back days for the read methods.
     */
    public GridTemplate getSelectedGridTemplate(Long gridTemplateId)
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);
        GridTemplate gridTemplate = (GridTemplate)_dao.retrieve("getSelectedGridTemplate", params);
        return gridTemplate;
    }

    /**
     * The acronym filter is added only when an acronym is given and is not ALL, so null or ALL
     * returns every selected activity type for the grid and entity type.
     */
    private List<TransactionActivityType> getSelectedTransactionTypes(TransactionParams transactionParams)
        throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridID", transactionParams.gridTemplateID);
        params.put("entityType", transactionParams.entityType.getType());
        if ((transactionParams.activityAcronym != null)&& !"ALL".equals(transactionParams.activityAcronym))
        {
            params.put("acronym", transactionParams.activityAcronym);
        }
        return _dao.retrieveList("getSelectedGrids", params);
    }

    /**
     * Returns the first matching type, or null when none match; with no acronym filter that is
     * just the first selected type.
     */
    private TransactionActivityType getSelectedTransactionType(TransactionParams transactionParams)
        throws ServiceException
    {
        List<TransactionActivityType> activityType = getSelectedTransactionTypes(transactionParams);
        if (ListUtil.isNotEmpty(activityType))
        {
            return (TransactionActivityType)activityType.get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns one TransactionData per selected activity type, loading rows only for types whose
     * presence count is above zero. The all-data entry, if present, is then rebuilt from the
     * others, and analyst grids get time-window counts added.
     */
    public List<TransactionData> getTransactionData(TransactionParams params)
        throws ServiceException
    {
        GridTemplate grid = getSelectedGridTemplate(params.gridTemplateID);
        if (grid == null)
        {
            return Collections.emptyList();
        }
        String gridType = grid.getType();
        // The grid's day settings are written into the caller's params, and the window is forced
        // to LOOKBACK, so any window the caller set is replaced for this call and left changed
        // afterwards.
        params.setHistoryDays(grid.getHistoryDays());
        params.setLookBackDays(grid.getLookBackDays());
        params.setTransactionTimeWindow(com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData.TransactionTimeWindow.LOOKBACK);
        List<TransactionActivityType> txnTypes = getSelectedTransactionTypes(params);
        // With no selected types, or only the all-activity type, there is nothing to list and an
        // empty list is returned.
        if (ListUtil.isEmpty(txnTypes)
            || (txnTypes.size() == 1) && ((TransactionActivityType)txnTypes.get(0)).isAllTransactionActivityType())
        {
            return Collections.emptyList();
        }
        // One presence query counts rows per acronym for all selected types under the LOOKBACK
        // window; these counts decide which types are loaded.
        ExistingTransactionsIndicator txnsIndicator = getExistingTransactionsIndicator(params, txnTypes);

        List<TransactionData> txnsData = new ArrayList<TransactionData>(txnTypes.size());
        // Alert id and version are looked up only after the presence query, which does not send
        // them; the row loads below include them when an alert was found.
        addAlertIdParams(params);
        TransactionData allActivity = null;
        for (TransactionActivityType txnType : txnTypes)
        {
            TransactionData txnData = new TransactionData(gridType, txnType);
            // Types with a zero count are not loaded but are still added, so the result keeps one
            // entry per selected type in the order returned.
            txnData.setRowCount(txnsIndicator.getRowCount(txnData.getAcronym()));
            txnData.setStartRow(params.startRow);
            txnData.setMaxRows(params.maxRows);
            // The all-data entry is also loaded here when its own count is above zero; addAllData
            // then replaces its count and, when the new count is above zero, its rows.
            if (txnData.isAllData())
            {
                allActivity = txnData;
            }
            if (txnData.getRowCount() > 0)
            {
                loadTransactionData(gridType, params, txnData);
            }
            txnsData.add(txnData);
        }

        if (allActivity != null)
        {
            addAllData(allActivity, txnsData, params);
        }

        // Analyst grids are matched ignoring case; other grid types get no look-back or history
        // counts or cutoff dates.
        if("ANALYST".equalsIgnoreCase(gridType))
        {
            addTimeWindowData(txnsData, params, txnTypes);
        }

        return txnsData;
    }

    /**
     * Adds look-back and history row counts and both cutoff dates to each entry, using whichever
     * window params currently holds. A second presence query for the other window fills the
     * missing count, and the window is restored right after it.
     */
    private void addTimeWindowData(List<TransactionData> txnsData, TransactionParams  params,
        List<TransactionActivityType> txnTypes) throws ServiceException
    {
        TransactionData txnAllData = null;
        int allDataRowCount = 0;

        // Both cutoffs count back from midnight UTC today. For example, with 30 look-back days and
        // 60 history days, the look-back cutoff is 30 days back and the history cutoff 90 days
        // back.
        DateTime lookBackCutoffDate = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().minusDays(params.lookBackDays);
        DateTime historyCutoffDate = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().minusDays(params.lookBackDays + params.historyDays);

        if(params.transactionTimeWindow.equals(TransactionTimeWindow.LOOKBACK))
        {
            ExistingTransactionsIndicator indicator = null;
            // With zero history days no history query runs and every history count below is 0.
            if(params.historyDays > 0)
            {
                params.setTransactionTimeWindow(TransactionTimeWindow.HISTORY);
                indicator = getExistingTransactionsIndicator(params, txnTypes);
                params.setTransactionTimeWindow(TransactionTimeWindow.LOOKBACK);
            }

            for(TransactionData txnData:txnsData)
            {
                if(txnData.isAllData())
                {
                    txnAllData = txnData;
                }
                else
                {
                    txnData.setTransactionTimeWindow(TransactionTimeWindow.LOOKBACK);
                    txnData.setLookBackRowCount(txnData.getRowCount());
                    // In the LOOKBACK window the loaded count is the look-back count, and the
                    // history count comes from the second query.
                    txnData.setHistoryRowCount(indicator != null ? indicator.getRowCount(txnData.getAcronym()) : 0);
                    txnData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                    txnData.setHistoryCutoffDate(historyCutoffDate.toDate());
                }
            }

            if(txnAllData != null)
            {
                if(indicator != null)
                {
                    for(TransactionActivityType txnType: txnTypes)
                    {
                        // The all-data history count sums the second query's count for every
                        // selected type, the all-data type included when it is in the list.
                        allDataRowCount += indicator.getRowCount(txnType.getAcronym());
                    }
                }

                txnAllData.setTransactionTimeWindow(TransactionTimeWindow.LOOKBACK);
                txnAllData.setLookBackRowCount(txnAllData.getRowCount());
                txnAllData.setHistoryRowCount(allDataRowCount);
                txnAllData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                txnAllData.setHistoryCutoffDate(historyCutoffDate.toDate());
            }
        }
        else if (params.transactionTimeWindow.equals(TransactionTimeWindow.HISTORY))
        {
            // In the HISTORY window the loaded count is the history count, so the look-back counts
            // need their own query; the window is switched back to HISTORY before the entries are
            // updated.
            params.setTransactionTimeWindow(TransactionTimeWindow.LOOKBACK);
            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator(params, txnTypes);
            params.setTransactionTimeWindow(TransactionTimeWindow.HISTORY);
            for(TransactionData txnData:txnsData)
            {
                if(txnData.isAllData())
                {
                    txnAllData = txnData;
                }
                else
                {
                    txnData.setTransactionTimeWindow(TransactionTimeWindow.HISTORY);
                    txnData.setLookBackRowCount(indicator.getRowCount(txnData.getAcronym()));
                    txnData.setHistoryRowCount(txnData.getRowCount());
                    txnData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                    txnData.setHistoryCutoffDate(historyCutoffDate.toDate());
                }
            }

            if(txnAllData != null)
            {
                for(TransactionActivityType txnType: txnTypes)
                {
                    allDataRowCount += indicator.getRowCount(txnType.getAcronym());
                }

                txnAllData.setTransactionTimeWindow(TransactionTimeWindow.HISTORY);
                txnAllData.setLookBackRowCount(allDataRowCount);
                txnAllData.setHistoryRowCount(txnAllData.getRowCount());
                txnAllData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                txnAllData.setHistoryCutoffDate(historyCutoffDate.toDate());
            }
        }
        else if (params.transactionTimeWindow.equals(TransactionTimeWindow.ALL))
        {
            // In the ALL window the loaded count spans both periods, so history is the difference.
            // For example, 120 rows in total with 45 in look-back gives a history count of 75.
            params.setTransactionTimeWindow(TransactionTimeWindow.LOOKBACK);
            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator(params, txnTypes);
            params.setTransactionTimeWindow(TransactionTimeWindow.ALL);
            for(TransactionData txnData:txnsData)
            {
                if(txnData.isAllData())
                {
                    txnAllData = txnData;
                }
                else
                {
                    txnData.setTransactionTimeWindow(TransactionTimeWindow.ALL);
                    txnData.setLookBackRowCount(indicator.getRowCount(txnData.getAcronym()));
                    txnData.setHistoryRowCount(txnData.getRowCount() - txnData.getLookBackRowCount());
                    txnData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                    txnData.setHistoryCutoffDate(historyCutoffDate.toDate());
                }
            }

            if(txnAllData != null)
            {
                for(TransactionActivityType txnType: txnTypes)
                {
                    allDataRowCount += indicator.getRowCount(txnType.getAcronym());
                }

                txnAllData.setTransactionTimeWindow(TransactionTimeWindow.ALL);
                txnAllData.setLookBackRowCount(allDataRowCount);
                txnAllData.setHistoryRowCount(txnAllData.getRowCount() - txnAllData.getLookBackRowCount());
                txnAllData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
                txnAllData.setHistoryCutoffDate(historyCutoffDate.toDate());
            }
        }

    }

    /**
     * Rebuilds the all-data entry from every other entry that has rows, skipping the all-data
     * entry itself by reference. For example, counts 3, 0 and 5 give two activities and a row
     * count of 8.
     */
    private void addAllData(TransactionData allData, List<TransactionData> txnsData, TransactionParams transactionParams)
        throws ServiceException
    {

        int rowCount = 0;
        List<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();
        for (TransactionData thisTxnData : txnsData)
        {
            // Keep adding the rows counts
            if (allData != thisTxnData)
            {
                if (thisTxnData.getRowCount() > 0)
                {
                    activities.add(createActivity(allData, thisTxnData));
                    rowCount += thisTxnData.getRowCount();
                }
            }
        }
        allData.setRowCount(rowCount);
        if (rowCount > 0)
        {
            // Rows are fetched only when at least one other activity has rows; with a total of 0
            // the entry keeps a zero count and no new rows are fetched.
            loadAllTransactionData("ANALYST", transactionParams, allData, activities);
        }
    }

    /**
     * Loads one activity's rows; the null activity list marks a single-activity load.
     */
    private void loadTransactionData(String gridType, TransactionParams transactionParams, TransactionData txnData)
        throws ServiceException
    {
        doLoadTransactionData(gridType, transactionParams, txnData, null);
    }

    /**
     * Loads the all-data entry, passing one activity map per contributing type so the query can
     * combine them.
     */
    private void loadAllTransactionData(String gridType, TransactionParams transactionParams, TransactionData txnData,
        List<Map<String, Object>> activities)
        throws ServiceException
    {
        doLoadTransactionData(gridType, transactionParams, txnData, activities);
    }

    /**
     * Fetches one page of rows for the entry and stores them on it. When the entry has no field
     * definitions, no query runs and its data values are left as they were.
     */
    private void doLoadTransactionData(String gridType, TransactionParams transactionParams, TransactionData txnData,
        List<Map<String, Object>> activities)
        throws ServiceException
    {
        List<FieldDefinition> fields = txnData.getFieldDefinitions();
        if (ListUtil.isNotEmpty(fields))
        {
            String entityTypeCode = transactionParams.entityType.getType();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("entityID", transactionParams.entityID);
            params.put("entityType", entityTypeCode);
            params.put("multiOrgName", transactionParams.orgNodeName);
            params.put("txnType", txnData);
            params.put("activities", activities);
            params.put("fieldDefns", fields);
            params.put("userid", _authorizationManager.getUserID());
            params.put("userAlertTypes", _authorizationManager.getAlertTypes());
            params.put("sortColumns", transactionParams.getSortColumns());
            params.put("txnConstraint", transactionParams.transactionConstraint.toString());
            params.put("alertTransID", transactionParams.alertTransID);

            // Alert id and version are sent only when addAlertIdParams found exactly one alert for
            // the entity.
            if (transactionParams.alertID != null)
            {
                params.put("alertID", transactionParams.alertID);
                params.put("alertVersion", transactionParams.alertVersion);
            }

            // The window, look-back days and history days come from params, so they must already
            // be set from the grid template before any load.
            params.put("txnTimeWindow", transactionParams.transactionTimeWindow.toString());
            params.put("txnLookBackDays", transactionParams.lookBackDays);
            params.put("txnHistoryDays",  transactionParams.historyDays);

            // The entity value field name is the fixed prefix followed by the entity type code,
            // giving one field name per entity type.
            String encodedEntityIDFieldName = "CQF_ENTITY_VALUE_" + entityTypeCode;
            if (encodedEntityIDFieldName != null)
            {
                params.put("encodedEntityIDFieldName", encodedEntityIDFieldName);
            }
            else
            {
                throw new ServiceException(new ResourceEntry(
                    "fcm.transactionService.transactions.entityFieldNameUnknown.fmt.txt", new String[]{entityTypeCode}));
            }

            // The all-data entry uses its own statement, which reads the activities list, while
            // every other entry uses getTransactionData.
            String daoCommandName = txnData.isAllData() ? "getAllTransactionData" : "getTransactionData";
            List<Map<String, Object>> dataValues = _dao.retrieveList(daoCommandName, params);
            txnData.setDataValues(dataValues);
        }
    }

    /**
     * Returns the per-acronym row counts for the given types under the window currently held in
     * params. Callers switch that window around this call to count a different period.
     */
    private ExistingTransactionsIndicator getExistingTransactionsIndicator(TransactionParams txnParams,
        List<TransactionActivityType> selectedTransactionTypes)
        throws ServiceException
    {
        String entityTypeCode = txnParams.entityType.getType();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityID", txnParams.entityID);
        params.put("entityType", entityTypeCode);
        params.put("multiOrgName", txnParams.orgNodeName);
        params.put("txnTypes", selectedTransactionTypes);
        params.put("userid", _authorizationManager.getUserID());
        params.put("alertTransID", txnParams.alertTransID);
        // The constraint object is sent as it is here, while the row loads send its toString
        // value.
        params.put("txnConstraint", txnParams.transactionConstraint);
        params.put("txnTimeWindow", txnParams.transactionTimeWindow.toString());
        params.put("txnLookBackDays", txnParams.lookBackDays);
        params.put("txnHistoryDays",  txnParams.historyDays);
        String encodedEntityIDFieldName = "CQF_ENTITY_VALUE_" + entityTypeCode;
        if (encodedEntityIDFieldName != null)
        {
            params.put("encodedEntityIDFieldName", encodedEntityIDFieldName);
        }
        else
        {
            throw new ServiceException(new ResourceEntry(
                "fcm.transactionService.transactions.entityFieldNameUnknown.fmt.txt", new String[]{entityTypeCode}));
        }
        return (ExistingTransactionsIndicator)_dao.retrieve("getTransactionPresenceMatrix", params);
    }

    /**
     * Loads a single tab, either the all-activity tab or one activity type. Unlike
     * getTransactionData it does not reset the window, so the caller's window choice governs both
     * the counts and the rows.
     */
    public TransactionData getTransactionActivityData(TransactionParams params)
        throws ServiceException
    {
        GridTemplate grid = getSelectedGridTemplate(params.gridTemplateID);
        if (grid == null)
        {
            // With no selected grid an empty TransactionData is returned rather than null.
            return new TransactionData();
        }
        String gridType = grid.getType();
        params.setHistoryDays(grid.getHistoryDays());
        params.setLookBackDays(grid.getLookBackDays());
        TransactionData txnData = null;
        addAlertIdParams(params);
        List<TransactionActivityType> txnTypes = null;
        // The ALL acronym takes the combined path; any other acronym is looked up as a single
        // type.
        if (params.activityAcronym.equals("ALL"))
        {
            txnTypes = getSelectedTransactionTypes(params);
            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator(params, txnTypes);

            for (TransactionActivityType activityType : txnTypes)
            {
                if (activityType.getAcronym().equals("ALL"))
                {
                    txnData = new TransactionData(gridType, activityType);
                    break;
                }
            }
            // When no selected type has the ALL acronym there is no all tab to fill, so an empty
            // TransactionData is returned.
            if (txnData == null)
            {
                return new TransactionData();
            }

            int rowCount = 0;
            List<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();

            for (TransactionActivityType activityType : txnTypes)
            {
                // Only types that have rows in the current window contribute. Their counts are
                // summed into the tab's row count, and each adds an activity map built against the
                // all tab's fields.
                if (!activityType.getAcronym().equals("ALL") && indicator.exists(activityType.getAcronym()))
                {
                    activities.add(createActivity(txnData, new TransactionData(gridType, activityType)));
                    rowCount += indicator.getRowCount(activityType.getAcronym());
                }
            }

            txnData.setRowCount(rowCount);
            txnData.setStartRow(params.startRow);
            if (rowCount > 0)
            {
                loadAllTransactionData(gridType, params, txnData, activities);
            }

        }
        else
        {
            TransactionActivityType activityType = getSelectedTransactionType(params);
            if (activityType == null)
            {
                return new TransactionData();
            }

            // A one-element list keeps the presence query and the later time-window step limited
            // to this single type.
            txnTypes = Arrays.asList(new TransactionActivityType[]{activityType});

            ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator(params, txnTypes);

            txnData = new TransactionData(gridType, activityType);

            txnData.setRowCount(indicator.getRowCount(activityType.getAcronym()));
            txnData.setStartRow(params.startRow);

            if (txnData.getRowCount() > 0)
            {
                loadTransactionData(gridType, params, txnData);
            }
        }

        if("ANALYST".equalsIgnoreCase(gridType))
        {
            // The single loaded entry is wrapped in a list so the same time-window code as the
            // multi-tab read can be used.
            addTimeWindowData(Arrays.asList(new TransactionData[]{txnData}), params, txnTypes);
        }

        return txnData;
    }

    /**
     * Builds one activity map for an all-tab load: the activity's TransactionData plus, for each
     * all-tab field in order, whether this activity supports it, as the text true or false.
     */
    private Map<String, Object> createActivity(TransactionData allTabData, TransactionData activityTypeData)
    {
        Map<String, Object> activity = new HashMap<String, Object>();
        activity.put("txnType", activityTypeData);

        List<Map<String, Object>> fieldDefns = new ArrayList<Map<String, Object>>();
        activity.put("fieldDefns", fieldDefns);

        for (FieldDefinition allTypeField : allTabData.getFieldDefinitions())
        {
            Map<String, Object> field = new HashMap<String, Object>();
            field.put("fieldDefn", allTypeField);
            field.put("fieldSupported", String.valueOf(activityTypeData.isAllTabFieldSupported(allTypeField.getName())));
            fieldDefns.add(field);
        }
        return activity;
    }

    /**
     * Maps each acronym to its label; if two rows share an acronym, the later row's label replaces
     * the earlier one.
     */
    public Map<String, String> getTransactionTypeLabels()
    {
        Map<String, String> mapOfLabels = new HashMap<String, String>(75);
        List<Map<String, String>> list = _dao.retrieveList("getTransactionTypeLabels", null);

        for (Iterator<Map<String, String>> iterator = list.iterator(); iterator.hasNext();)
        {
            Map<String, String> map = (Map<String, String>)iterator.next();
            mapOfLabels.put(map.get("ACRONYM"), map.get("ACRO_LABEL"));
        }

        return mapOfLabels;
    }

    /**
     * The starting empty string is always replaced by the statement's result, so this can return
     * null when no type is found.
     */
    public String getGridTemplateType(Long gridTemplateId)
    {
        String gridTemplateType = "";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gridTemplateId", gridTemplateId);
        gridTemplateType = (String)_dao.retrieve("getGridTemplateType", params);
        return gridTemplateType;
    }

    /**
     * Passes the pattern itself as the statement parameter and returns the field names it matches.
     */
    public List<String> getAlertTypeFieldNamesFor(AlertTypeField alertTypeField)
    {
        return _dao.retrieveList("getAlertTypeFieldNamesFor", alertTypeField.getPattern());
    }

    /**
     * Sets alert id and version on the params only when exactly one alert row exists for the
     * entity. With zero or several rows they keep whatever values they already had. Any failure is
     * logged and ignored, so a transaction read never fails here.
     */
    private void addAlertIdParams(TransactionParams txnParams)
    {
        Map<String, Object> params = null;
        try
        {
            params = new HashMap<String, Object>();
            params.put("entityID", txnParams.entityID);
            params.put("entityType", txnParams.entityType.getType());
            params.put("multiOrgName", txnParams.orgNodeName);
            List<Map<String, Object>> list = _dao.retrieveList("getAlertIdInfoForEntity", params);
            if (list.size() == 1)
            {
                Map<String, Object> map = list.get(0);
                // The values are read as Number, so any numeric column type converts to the long
                // id and int version.
                txnParams.alertID = ((Number)map.get("ID")).longValue();
                txnParams.alertVersion = ((Number)map.get("VERSION")).intValue();
            }
        }
        catch (Exception e)
        {
            log.error(e);
        }
    }


}
