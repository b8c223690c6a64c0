/*
 * Manages grid templates, their account types, activity types and field configurations, and alert
 * types, by passing each operation to a named statement run through the inherited _dao. Every
 * write stamps the user name taken from _authorizationManager. Reads pack ids into a parameter map
 * and return the result. Creates insert a row and then read it back, failing if it cannot be
 * found. Saves check names first, write the parent row, bulk-update the child configurations and
 * compare the returned row counts with the list sizes. Any shortfall or data-access failure
 * becomes an OptimisticLockException, and the template, account and activity saves finish with
 * updateAllTabEnabledInd.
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
import com.ralnoro.finserv.creditfraud.fcm.domain.AlertType;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no per-call state of its own beyond the logger, so every method depends only on its
 * arguments, the inherited _dao and _authorizationManager, and the data behind them.
 */
public class GridTemplateServiceImpl extends BaseService implements GridTemplateService
{
  private static final Log log = LogFactory.getLog(GridTemplateServiceImpl.class);

  /**
   * Returns whatever the lookup statement yields, so an unknown id comes back as the DAO's result
   * for no match; the create methods rely on this to detect a missing row.
   */
  public GridTemplate getGridTemplateByID(Long gridTemplateId)
    throws ServiceException
  {
    Map params = new HashMap();
    params.put("gridTemplateId", gridTemplateId);
    return _dao.get("getGridTemplateByID", params, GridTemplate.class);
  }

  public List<GridTemplate> getGridTemplateList()
    throws ServiceException
  {
    Map params = new HashMap();
    // The type filter is always sent as an empty string, so callers cannot narrow the list through
    // this method.
    params.put("gridTemplateType", "");
    return _dao.getAll("getGridTemplateList", params, GridTemplate.class);
  }

  public AccountType getAccountTypeByID(Long gridTemplateId, Long accountTypeId)
    throws ServiceException
  {
    Map params = new HashMap();
    params.put("gridTemplateId", gridTemplateId);
    params.put("accountTypeId", accountTypeId);

    return _dao.get("getAccountTypeByID", params, AccountType.class);
  }

  public List<AccountType> getAccountTypeList(Long gridTemplateId)
    throws ServiceException
  {
    Map params = new HashMap();
    params.put("gridTemplateId", gridTemplateId);

    return _dao.getAll("getAccountTypeList", params, AccountType.class);
  }

  public TransactionActivityType getActivityTypeByID(Long gridTemplateId, Long accountTypeId, Long transActivityId)
    throws ServiceException
  {
    Map params = new HashMap();
    params.put("gridTemplateId", gridTemplateId);
    params.put("accountTypeId", accountTypeId);
    params.put("transActivityId", transActivityId);

    return _dao.get("getActivityTypeById", params, TransactionActivityType.class);
  }

  public List<TransactionActivityType> getActivityTypeList(Long gridTemplateId, Long accountTypeId)
    throws ServiceException
  {
    Map params = new HashMap();
    params.put("gridTemplateId", gridTemplateId);
    params.put("accountTypeId", accountTypeId);

    return _dao.getAll("getActivityTypes", params, TransactionActivityType.class);
  }

  public List<FieldDefinition> getFieldDefinitionList(Long gridTemplateId, Long accountTypeId, Long transActivityId)
    throws ServiceException
  {
    Map params = new HashMap();
    params.put("gridTemplateId", gridTemplateId);
    params.put("accountTypeId", accountTypeId);
    params.put("transActivityId", transActivityId);

    return _dao.getAll("getFieldList", params, FieldDefinition.class);
  }

  /**
   * The name is checked only for emptiness here, not for clashes with other templates, unlike the
   * save and copy paths that go through validateState.
   */
  public GridTemplate createGridTemplate(String newGTName)
    throws ServiceException
  {
    GridTemplate gridTemplate = new GridTemplate();
    gridTemplate.setName(newGTName);
    if (StringUtil.isEmpty(gridTemplate.getName())) {
      throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameMissing.txt"));
    }

    // The same user name is written on the header row and, through the params map, on every seeded
    // configuration row.
    gridTemplate.setLastUpdateUser(_authorizationManager.getUsername());
    try {
      log.debug("Creating new grid template in database");

      // The id read a few lines below comes from this same object, so the create statement must
      // leave the generated key on gridTemplate for the seeding statements and the read-back to
      // target the new template.
      _dao.create("createGridTemplate", gridTemplate);

      Map params = new HashMap();
      params.put("gridTemplateId", gridTemplate.getId());
      params.put("lastUpdateUser", _authorizationManager.getUsername());
      // Seven bulk statements run in this order against the new id; the first
      // DataAccessRuntimeException stops the sequence and is reported to the caller as a create
      // failure, with the cause only logged.
      _dao.updateMultiple("createGridTempFieldConfig1", params);
      _dao.updateMultiple("createGridTempFieldConfig2", params);
      _dao.updateMultiple("createGridTempAccountConfig", params);
      _dao.updateMultiple("createGridTempActivityConfig", params);
      _dao.updateMultiple("setRqoDateConfigs", params);
      _dao.updateMultiple("setRqoTimeConfigs", params);
      _dao.updateMultiple("setLastRuleFiredConfigs", params);
    } catch (DataAccessRuntimeException dae) {
      log.error(dae);
      throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notCreated.txt"));
    }

    // Re-reads the row so the caller gets the stored values rather than the object built in
    // memory; a null here means the insert reported success but the row cannot be found by its id.
    gridTemplate = getGridTemplateByID(gridTemplate.getId());
    if (gridTemplate == null) {
      log.error("Grid Template was created successfully but could not be retrieved.  Check for data issues.");

      throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notRetrieved.txt"));
    }

    return gridTemplate;
  }

  public GridTemplate createGridTemplateWithNoConfig()
    throws ServiceException
  {
    GridTemplate gridTemplate = new GridTemplate();
    // The name is made unique by the current UTC time in milliseconds, e.g. 12345 gives "New Grid
    // Template (12345)", so no name is needed from the caller.
    gridTemplate.setName("New Grid Template (" + DateUtil.currentTimeInMillisUTC() + ")");
    if (StringUtil.isEmpty(gridTemplate.getName())) {
      throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameMissing.txt"));
    }

    gridTemplate.setLastUpdateUser(_authorizationManager.getUsername());
    try {
      log.debug("Creating new grid template in database");
      // Only the header row is inserted; none of the configuration statements run by
      // createGridTemplate are executed here.
      _dao.create("createGridTemplate", gridTemplate);
    }
    catch (DataAccessRuntimeException dae)
    {
      log.error(dae);
      throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notCreated.txt"));
    }

    gridTemplate = getGridTemplateByID(gridTemplate.getId());
    if (gridTemplate == null) {
      log.error("Grid Template was created successfully but could not be retrieved. Check for data issues.");

      throw new ServiceException(new ResourceEntry("fcm.preferences.createGridTemplate.notRetrieved.txt"));
    }

    return gridTemplate;
  }

  public void deleteGridTemplate(GridTemplate gt)
    throws ServiceException, OptimisticLockException
  {
    // Deletion is refused for the id -1 and for any template whose type is not exactly "ANALYST"
    // (case-sensitive), before the database is touched.
    if ((gt.getId() == -1L) || (!("ANALYST".equals(gt.getType())))) {
      throw new ServiceException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted.txt"));
    }

    // A template still referenced by a strategy is refused with its own message, distinct from the
    // type check above.
    if (hasAssignedStrategy(gt.getId())) {
      throw new ServiceException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted2.txt"));
    }

    Map params = new HashMap();
    params.put("gridTemplateId", gt.getId());
    try
    {
      log.debug("Deleting grid template");
      // The three child deletes each swallow both failure types, so a template with no field,
      // account or activity rows still proceeds to the header delete.
      try
      {
        _dao.delete("deleteGridTempFieldConfig", gt);
      } catch (NoRecordsUpdatedException e) {
      } catch (DataAccessRuntimeException dae) {
      }
      try {
        _dao.delete("deleteGridTempAccounttConfig", gt);
      } catch (NoRecordsUpdatedException e) {
      } catch (DataAccessRuntimeException dae) {
      }
      try {
        _dao.delete("deleteGridTempActivityConfig", gt);
      } catch (NoRecordsUpdatedException e) {
      } catch (DataAccessRuntimeException dae) {
      }
      // Only this final delete can raise an error, and either failure is reported as an
      // OptimisticLockException, e.g. when the row was already removed or changed.
      _dao.delete("deleteGridTemplate", gt);
    }
    catch (NoRecordsUpdatedException e)
    {
      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted3.txt"));
    }
    catch (DataAccessRuntimeException dae) {
      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.deleteGridTemplate.notDeleted3.txt"));
    }
  }

  public boolean hasAssignedStrategy(Long gridTemplateId)
    throws ServiceException
  {
    // The count is unboxed directly, so the statement is expected to always return a number; any
    // value above zero, e.g. 1, means at least one strategy uses the template.
    Integer count = _dao.get("getAssignedStrategyCount", gridTemplateId, Integer.class);

    return count.intValue() > 0;
  }

  /**
   * Shared by saveGridTemplate and copyGridTemplate: the name must be non-empty and not taken by
   * another template.
   */
  private void validateState(GridTemplate gTemplate)
    throws ServiceException
  {
    if (StringUtil.isEmpty(gTemplate.getName())) {
      throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameMissing.txt"));
    }

    if (gridTemplateNameExists(gTemplate.getId(), gTemplate.getName()))
      throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.nameExists.txt"));
  }

  private boolean gridTemplateNameExists(long id, String name)
    throws ServiceException
  {
    Map params = new HashMap();
    params.put("gridTemplateName", name);

    GridTemplate gt = _dao.get("getGridTemplateByName", params, GridTemplate.class);

    // A match with the same id is the record being saved, so keeping its own name passes; e.g.
    // saving template 7 as "Daily" clashes only if "Daily" belongs to some id other than 7.
    return (gt != null) && (gt.getId() != id);
  }

  public void saveGridTemplate(GridTemplate gridTemplate, List<GridTemplateConfig> accountConfigs, List<GridTemplateConfig> activityConfigs)
    throws ServiceException, OptimisticLockException
  {
    validateState(gridTemplate);

    String name = _authorizationManager.getUsername();
    gridTemplate.setLastUpdateUser(name);

    // Every account and activity configuration is stamped with the same user before any statement
    // runs, so all rows of one save share the one user name.
    Iterator iter = accountConfigs.iterator();
    GridTemplateConfig gtc = null;
    while (iter.hasNext()) {
      gtc = (GridTemplateConfig)iter.next();
      gtc.setLastUpdateUser(name);
    }

    iter = activityConfigs.iterator();
    gtc = null;
    while (iter.hasNext()) {
      gtc = (GridTemplateConfig)iter.next();
      gtc.setLastUpdateUser(name);
    }
    int rowsUpdated1 = 0; int rowsUpdated2 = 0;
    try
    {
      log.debug("Saving grid template.");

      _dao.update("updateGridTemplate", gridTemplate);

      log.debug("Saving grid template configuration.");

      // updateMultiple returns the total rows it touched; these counts are checked against the
      // list sizes only after the try block.
      rowsUpdated1 = _dao.updateMultiple("updateAccountConfigs", accountConfigs);
      rowsUpdated2 = _dao.updateMultiple("updateActivityConfigs", activityConfigs);

      if (log.isDebugEnabled()) {
        log.debug("Saving the grid account configuration on " + rowsUpdated1 + " rows");
        log.debug("Saving the grid activity configuration on " + rowsUpdated2 + " rows");
      }

      // Runs inside the try so the summary flags are recomputed only after all three writes above
      // succeeded.
      updateAllTabEnabledInd(gridTemplate.getId());
    } catch (NoRecordsUpdatedException e) {
      log.error(e);

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt"));
    }
    catch (DataAccessRuntimeException dae) {
      log.error(dae);

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt"));
    }

    // Each configuration must match exactly one row; e.g. 4 account configs with 3 rows updated
    // means one row is gone or changed, so the save is rejected.
    if (accountConfigs.size() != rowsUpdated1) {
      log.error("Not every row of grid account configuration was updated.");

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt"));
    }

    if (activityConfigs.size() != rowsUpdated2)
    {
      log.error("Not every row of grid activity configuration was updated.");

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveGridTemplate.notSaved.txt"));
    }
  }

  /**
   * Copies the configurations of originalGridTemplateId onto the template in result, which must
   * already exist since only an update is run on its header.
   */
  public void copyGridTemplate(GridTemplate result, long originalGridTemplateId)
    throws ServiceException, OptimisticLockException
  {
    validateState(result);

    String name = _authorizationManager.getUsername();
    result.setLastUpdateUser(name);
    int rowsUpdated1 = 0; int rowsUpdated2 = 0; int rowsUpdated3 = 0;
    try
    {
      log.debug("Saving grid template.");

      _dao.update("updateGridTemplate", result);

      log.debug("Saving grid template configuration.");
      Map params = new HashMap();
      params.put("copyGridTemplateId", result.getId());
      // The source id is passed as a String while the target id is passed as returned by getId, so
      // the copy statements receive the two ids in different forms.
      params.put("gridTemplateId", String.valueOf(originalGridTemplateId));
      params.put("lastUpdateUser", _authorizationManager.getUsername());

      // Unlike saveGridTemplate, these row counts are only logged and never compared, so copying
      // from a template with no configuration rows completes without error.
      rowsUpdated1 = _dao.updateMultiple("copyGridTempFieldConfigs", params);
      rowsUpdated2 = _dao.updateMultiple("copyGridTempAccountConfigs", params);
      rowsUpdated3 = _dao.updateMultiple("copyGridTempActivityConfigs", params);

      if (log.isDebugEnabled()) {
        log.debug("Saving the grid template field configuration on " + rowsUpdated1 + " rows");
        log.debug("Saving the grid template account configuration on " + rowsUpdated2 + " rows");
        log.debug("Saving the grid template activity configuration on " + rowsUpdated3 + " rows");
      }
    }
    catch (NoRecordsUpdatedException e)
    {
      log.error(e);

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.copyGridTemplate.notCopied.txt"));
    }
    catch (DataAccessRuntimeException dae)
    {
      log.error(dae);

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.copyGridTemplate.notCopied.txt"));
    }
  }

  /**
   * Checks an account type's name is non-empty and unique among the account types of the same grid
   * template.
   */
  private void validateAccountState(AccountType accountType)
    throws ServiceException
  {
    if (StringUtil.isEmpty(accountType.getName())) {
      throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameMissing.txt"));
    }

    if (accountTypeNameExists(accountType.getId(), accountType.getGridTemplateId(), accountType.getName()))
      throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameExists.txt"));
  }

  private boolean accountTypeNameExists(long id, long gridTemplateId, String name)
    throws ServiceException
  {
    Map params = new HashMap();
    params.put("gridTemplateId", new Long(gridTemplateId));
    params.put("accountTypeName", name);

    AccountType at = _dao.get("getAccountTypeByName", params, AccountType.class);

    // A row with the same id is the account type being saved, so only another id under the same
    // template counts as a clash.
    return (at != null) && (at.getId() != id);
  }

  public void saveAccountType(AccountType accountType, List<GridTemplateConfig> activityConfigs)
    throws ServiceException, OptimisticLockException
  {
    validateAccountState(accountType);

    String name = _authorizationManager.getUsername();
    accountType.setLastUpdateUser(name);
    Iterator iter = activityConfigs.iterator();
    // Read before the writes so the summary update at the end targets the template that owns this
    // account type.
    long gridTemplateId = accountType.getGridTemplateId();
    GridTemplateConfig gtf = null;
    while (iter.hasNext()) {
      gtf = (GridTemplateConfig)iter.next();
      gtf.setLastUpdateUser(name);
    }

    int rowsUpdated = 0;
    try
    {
      log.debug("Saving account type.");

      _dao.update("updateAccountType", accountType);

      log.debug("Saving account type configuration.");

      // Only activity configuration rows are written here; the count must equal the list size,
      // checked after the try block.
      rowsUpdated = _dao.updateMultiple("updateActivityConfigs", activityConfigs);

      if (log.isDebugEnabled()) {
        log.debug("Saving the account type configuration on " + rowsUpdated + " rows");
      }

      updateAllTabEnabledInd(gridTemplateId);
    } catch (NoRecordsUpdatedException e) {
      log.error(e);

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAccountType.notSaved.txt"));
    }
    catch (DataAccessRuntimeException e) {
      log.error(e);

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAccountType.notSaved.txt"));
    }

    // The log message speaks of account configuration, but the comparison is against the activity
    // configs passed to this method.
    if (activityConfigs.size() != rowsUpdated) {
      log.error("Not every row of grid account configuration was updated.");

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAccountType.notSaved.txt"));
    }
  }

  public void saveActivityType(TransactionActivityType activityType, List<GridTemplateConfig> gridTemplateConfigs)
    throws ServiceException, OptimisticLockException
  {
    // Saves an activity type and its field configurations, then, depending on the propagation
    // policy and flags, copies the same field choices to the matching activity types of other
    // account types or of the whole grid.
    validateActivityState(activityType);

    String name = _authorizationManager.getUsername();
    activityType.setLastUpdateUser(name);
    Iterator iter = gridTemplateConfigs.iterator();
    long gridTemplateId = activityType.getGridTemplateId();
    while (iter.hasNext()) {
      GridTemplateConfig gtFieldConfig = (GridTemplateConfig)iter.next();
      gtFieldConfig.setLastUpdateUser(name);
    }

    int rowsUpdated = 0; int relatedRowsUpdated = 0;
    try
    {
      log.debug("Saving activity type.");

      _dao.update("updateActivityType", activityType);

      log.debug("Saving activity configuration.");

      // This count alone decides the final size check; rows touched by the propagation statements
      // below are not compared with anything.
      rowsUpdated = _dao.updateMultiple("updateGridTempFieldConfigs", gridTemplateConfigs);

      boolean propagateFieldEdits = activityType.isPropagateFieldEdits();
      boolean propagateFieldSelections = activityType.isPropagateFieldSelections();
      boolean propagateFieldDeselections = activityType.isPropagateFieldDeselections();
      String propagationPolicy = activityType.getFieldPropagationPolicy();
      // Propagation needs a policy of "ACCT_TYPE" or "GRID" in any letter case and at least one of
      // the three flags; a null or any other policy skips this block, e.g. "grid" with only
      // selections set enters it.
      if ((("ACCT_TYPE".equalsIgnoreCase(propagationPolicy)) || ("GRID".equalsIgnoreCase(propagationPolicy))) && ((propagateFieldEdits) || (propagateFieldSelections) || (propagateFieldDeselections)))
      {
        // One parameter map per field, each carrying the field and all three flags, so the
        // related-field statement can decide per flag which changes to copy.
        List fieldParams = new ArrayList();
        for (iter = gridTemplateConfigs.iterator(); iter.hasNext(); ) {
          GridTemplateConfig field = (GridTemplateConfig)iter.next();
          Map fieldParam = new HashMap();
          fieldParam.put("field", field);
          fieldParam.put("updateEdits", new Boolean(propagateFieldEdits));
          fieldParam.put("updateSelections", new Boolean(propagateFieldSelections));
          fieldParam.put("updateDeselections", new Boolean(propagateFieldDeselections));
          fieldParams.add(fieldParam);
        }
        if (propagateFieldSelections) {
          List flexFields = new ArrayList();
          for (iter = gridTemplateConfigs.iterator(); iter.hasNext(); ) {
            GridTemplateConfig field = (GridTemplateConfig)iter.next();
            // Only fields that are both selected and flex-segment fields get related rows
            // inserted, so the later update statements have rows to update for them.
            if ((field.isFieldSelected()) && (field.isFlexSegmentField())) {
              flexFields.add(field);
            }
          }
          if (!flexFields.isEmpty()) {
            // The "GRID" policy inserts the related flex rows across the whole grid; otherwise,
            // which inside this block can only be "ACCT_TYPE", it uses the account-scoped
            // statement.
            String command = "GRID".equalsIgnoreCase(propagationPolicy) ? "insertAllRelatedFlexFieldConfigs" : "insertAccountRelatedFlexFieldConfigs";

            relatedRowsUpdated = _dao.updateMultiple(command, flexFields);
          }
        }
        if ("GRID".equalsIgnoreCase(propagationPolicy))
        {
          // This reassigns relatedRowsUpdated, so after this branch it holds only the field-config
          // count, not the flex insert count.
          relatedRowsUpdated = _dao.updateMultiple("updateAllRelatedFieldConfigs", fieldParams);
          if (propagateFieldSelections) {
            Map params = new HashMap();
            params.put("gridTemplateId", activityType.getGridTemplateId());
            params.put("transActivityId", activityType.getId());
            // Field ordering is realigned only when selections were copied, since only selections
            // add or remove fields from the other activity types.
            _dao.updateMultiple("updateAllRelatedFieldOrders", params);
          }
        }
        else {
          relatedRowsUpdated = _dao.updateMultiple("updateAccountRelatedFieldConfigs", fieldParams);
          if (propagateFieldSelections) {
            Map params = new HashMap();
            params.put("gridTemplateId", activityType.getGridTemplateId());
            params.put("transActivityId", activityType.getId());
            _dao.updateMultiple("updateAccountRelatedFieldOrders", params);
          }

        }

      }

      // Runs on every save, whether or not propagation happened, with the template id as the only
      // parameter.
      _dao.deleteMultiple("cleanGridTempFlexFieldConfigs", gridTemplateId);

      if (log.isDebugEnabled()) {
        log.debug("Saving the activity configuration on " + rowsUpdated + " rows");
      }

      // Last step inside the try, so the summary flags are recomputed only after the activity,
      // field and propagation writes succeeded.
      updateAllTabEnabledInd(gridTemplateId);
    } catch (NoRecordsUpdatedException e) {
      log.error(e);

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveActivityType.notSaved.txt"));
    }
    catch (DataAccessRuntimeException dae) {
      log.error(dae);

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveActivityType.notSaved.txt"));
    }

    // Each field configuration passed in must have updated exactly one row; e.g. 10 configs with 9
    // rows updated rejects the save after all other writes have already run.
    if (gridTemplateConfigs.size() != rowsUpdated) {
      log.error("Not every row of grid activity configuration was updated.");

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveActivityType.notSaved.txt"));
    }
  }

  /**
   * Uses the same message keys as the account-type checks; uniqueness is scoped to the grid
   * template and account type together.
   */
  private void validateActivityState(TransactionActivityType activityType)
    throws ServiceException
  {
    if (StringUtil.isEmpty(activityType.getName())) {
      throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameMissing.txt"));
    }

    if (activityTypeNameExists(activityType.getId(), activityType.getGridTemplateId(), activityType.getAccountTypeId(), activityType.getName()))
      throw new ServiceException(new ResourceEntry("fcm.preferences.validateState.accountNameExists.txt"));
  }

  private boolean activityTypeNameExists(long activityTypeId, long gridTemplateId, long accountTypeId, String activityTypeName)
    throws ServiceException
  {
    Map params = new HashMap();
    params.put("gridTemplateId", new Long(gridTemplateId));
    params.put("accountTypeId", new Long(accountTypeId));
    params.put("activityTypeName", activityTypeName);

    TransactionActivityType tat = _dao.get("getActivityTypeByName", params, TransactionActivityType.class);

    // A match with the same activity id is the record being saved, so only a different activity of
    // the same account type and template clashes.
    return (tat != null) && (tat.getId() != activityTypeId);
  }

  /**
   * Recomputes the template's summary flags in three steps; the activity-selected step runs only
   * when the account-selected step touched at least one row, e.g. a count of 0 skips it.
   */
  private void updateAllTabEnabledInd(long gridTemplateId)
    throws ServiceException, OptimisticLockException
  {
    Map params = new HashMap();
    params.put("gridTemplateId", new Long(gridTemplateId));
    params.put("lastUpdateUser", _authorizationManager.getUsername());

    try
    {
      _dao.updateMultiple("updateAllTabEnabledInd", params);
      int count = _dao.updateMultiple("updateAllTabAccountSelected", params);
      if (count > 0)
        _dao.updateMultiple("updateAllTabActivitySelected", params);
    }
    catch (NoRecordsUpdatedException e) {
      log.error(e);

      // Any failure is reported with one message key and the cause is only logged.
      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.updateAllTabEnabledInd.notUpdated.txt"));
    }
    catch (DataAccessRuntimeException dae) {
      log.error(dae);

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.updateAllTabEnabledInd.notUpdated.txt"));
    }
  }

  /**
   * Builds an acronym-to-label map from rows of string maps keyed "ACRONYM" and "ACRO_LABEL"; a
   * repeated acronym keeps the label of the later row.
   */
  public Map<String, String> getTransactionTypeLabels() {
    Map mapOfLabels = new HashMap(75);

    List list = _dao.getAll("getTransactionTypeLabels", null, ITypeLiteral.MAP_SS.refClass());

    Iterator iterator = list.iterator();

    while (iterator.hasNext()) {
      Map map = (Map)iterator.next();
      mapOfLabels.put((String)map.get("ACRONYM"), (String)map.get("ACRO_LABEL"));
    }

    return mapOfLabels;
  }

  public String getGridTemplateType(Long gridTemplateId)
  {
    String gridTemplateType = "";
    Map params = new HashMap();
    params.put("gridTemplateId", gridTemplateId);
    // The empty-string start value is always overwritten by the lookup, so the caller receives
    // exactly what the DAO returns, including its result for no match.
    gridTemplateType = _dao.get("getGridTemplateType", params, String.class);

    return gridTemplateType;
  }

  public List<String> getAlertTypeFieldNamesFor(GridTemplateService.AlertTypeField alertTypeField) {
    // The enum constant's pattern is the only parameter, so the statement decides how that pattern
    // selects field names.
    return _dao.getAll("getAlertTypeFieldNamesFor", alertTypeField.getPattern(), String.class);
  }

  public List<AlertType> getAlertTypeList() throws ServiceException
  {
    List ret = _dao.getAll("getAlertTypeList", null, AlertType.class);
    return ret;
  }

  public AlertType getAlertTypeConfig(String alertType)
    throws ServiceException
  {
    Map params = new HashMap();
    params.put("alertType", alertType);

    AlertType ret = _dao.get("getAlertTypeConfig", params, AlertType.class);

    return ret;
  }

  public List<FieldDefinition> getAlertTypeKeyFieldList() throws ServiceException
  {
    return _dao.getAll("getAlertTypeKeyFieldList", null, FieldDefinition.class);
  }

  /**
   * The flag is a string compared to "true" in any letter case, so it must be non-null; any other
   * value takes the delete-then-insert path.
   */
  public void saveAlertTypeCfg(AlertType alertTypeCfg, AlertType previousAlertType, String isAssignedAlertType)
    throws ServiceException, OptimisticLockException
  {
    String name = _authorizationManager.getUsername();
    alertTypeCfg.setLastUpdateUser(name);
    try
    {
      log.debug("Saving Alert Type configuration.");
      if (isAssignedAlertType.equalsIgnoreCase("true")) {
        log.debug("Saving Assigned Alert Type configuration.");

        _dao.update("updateAssignedAlertTypeCfg", alertTypeCfg);
      } else {
        log.debug("Saving Unassigned Alert Type configuration.");

        // The delete uses the previous alert type and the insert uses the new configuration, in
        // that order, so a change of key replaces the old row instead of adding a second one.
        _dao.update("updateAlertTypeCfgDelete", previousAlertType);
        _dao.update("updateAlertTypeCfgInsert", alertTypeCfg);
      }
    } catch (NoRecordsUpdatedException e) {
      log.error(e);

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAlertTypeCfg.notSaved.txt"));
    }
    catch (DataAccessRuntimeException dae) {
      log.error(dae);

      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.saveAlertTypeCfg.notSaved.txt"));
    }

    log.debug("Alert Type configuration updated.");
  }

  public void flushGridCache() throws ServiceException
  {
    // Run through a get call only to execute the statement; the returned value is discarded.
    _dao.get("flushGridCache", null, Long.class);
  }

  public AlertType createAlertType(String newAlertType, String alertTypeName, String alertTypeShortName, String alertTypeLabel)
    throws ServiceException
  {
    AlertType alertTypeObj = new AlertType();
    // The one code is copied into the alert, contact, local demo and transaction view types, and
    // the label is reused as the description.
    alertTypeObj.setAlertType(newAlertType);
    alertTypeObj.setContactType(newAlertType);
    alertTypeObj.setLocalDemoAlertType(newAlertType);
    alertTypeObj.setTranViewAlertType(newAlertType);
    alertTypeObj.setAlertTypeName(alertTypeName);
    alertTypeObj.setAlertTypeShortName(alertTypeShortName);
    alertTypeObj.setAlertTypeLabel(alertTypeLabel);
    alertTypeObj.setAlertTypeDesc(alertTypeLabel);
    alertTypeObj.setLastUpdateUser(_authorizationManager.getUsername());
    try
    {
      log.debug("Creating new Alert Type in database");
      _dao.create("createAlertType", alertTypeObj);
    } catch (DataAccessRuntimeException dae) {
      log.error(dae);

      throw new ServiceException(new ResourceEntry("fcm.preferences.createAlertType.notCreated.txt"));
    }

    // Re-reads by alert type code, so a null result means the insert reported success but the row
    // cannot be found by that code.
    alertTypeObj = getAlertTypeConfig(alertTypeObj.getAlertType());
    if (alertTypeObj == null) {
      log.error("Alert Type was created successfully but could not be retrieved.  Check for data issues.");

      throw new ServiceException(new ResourceEntry("fcm.preferences.createAlertType.notRetrieved.txt"));
    }

    return alertTypeObj;
  }

  public List<String> getUsedAlertTypes() throws ServiceException
  {
    return _dao.getAll("getUsedAlertTypes", null, String.class);
  }

  public void deleteAlertType(AlertType alertTypeObj) throws ServiceException, OptimisticLockException
  {
    // An assigned alert type is refused before any delete is attempted, with a message distinct
    // from the delete failure below.
    if (isAssignedAlertType(alertTypeObj.getAlertType())) {
      throw new ServiceException(new ResourceEntry("fcm.preferences.service.deleteAlertType.notDeleted2.txt"));
    }
    try
    {
      log.debug("Deleting alert type");

      _dao.delete("deleteAlertType", alertTypeObj);
    }
    catch (NoRecordsUpdatedException e)
    {
      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.deleteAlertType.notDeleted3.txt"));
    } catch (DataAccessRuntimeException dae) {
      throw new OptimisticLockException(new ResourceEntry("fcm.preferences.service.deleteAlertType.notDeleted3.txt"));
    }
  }

  public boolean isAssignedAlertType(String alertType)
    throws ServiceException
  {
    boolean isAssignedAlertType = false;
    List<Integer> counts = _dao.getAll("getAssignedAlertTypeCount", alertType, Integer.class);

    // The statement may return several counts; any count above zero marks the type as assigned,
    // e.g. [0, 2, 0] stops at 2 and returns true, and an empty list returns false.
    for (Iterator iterator = counts.iterator(); iterator.hasNext(); ) { int count = ((Integer)iterator.next()).intValue(); if (count > 0)
      {
        isAssignedAlertType = true;
        break;
      }
    }
    return isAssignedAlertType;
  }
}
