package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.AccountType;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;

import java.util.List;
import java.util.Map;

/**
 * Service encapsulating operations related to {@link TransactionData}.
 *
 *
 */
public interface TransactionService {

    /**
     * Constant containing the bean name of the implementation instance.
     */
    public static final String BEAN_NAME = "transactionService";

    /**
     * Returns the {@link GridTemplate} (transaction template) by internal (database) ID.
     * @param id the grid template ID
     * @return matching grid template
     */
    public GridTemplate getGridTemplateByID(Long id) throws ServiceException;

    /**
     * Returns the list of {@link GridTemplate} (transaction templates.)
     * @return list of transaction templates
     */
    public List<GridTemplate> getGridTemplateList() throws ServiceException;

    /**
     * Returns the specified {@link AccountType}.
     * @param gridTemplateID the id for the grid to which this account type belongs
     * @param accountTypeID the id for the account type to be loaded
     * @return matching account type
     */
    public AccountType getAccountTypeByID(Long gridTemplateID, Long accountTypeID) throws ServiceException;

    /**
     * Returns a list of the {@link AccountType} instances assigned to the grid template matching the specified identifier.
     * @param templateID the id of the template associated with the account lists
     * @return list of account types
     */
    public List<AccountType> getAccountTypeList(Long templateID) throws ServiceException;

    /**
     * Returns the activity type by its id.
     * @param gridTemplateID the id of the grid for the activity type
     * @param accountTypeID the id of the account type for the activity type
     * @param activityTypeID the id of the activity type
     * @return matching activity type
     * @throws ServiceException
     */
    public TransactionActivityType getActivityTypeByID(Long gridTemplateID, Long accountTypeID, Long activityTypeID) throws ServiceException;

    /**
     * Returns a list of the {@link TransactionActivityType} instances assigned to the specified account type.
     * @param gridTemplateID the id of the grid assigned to the activity type
     * @param accountTypeID the id of the account type assigned to the activity type
     * @return list of activity types
     */
    public List<TransactionActivityType> getActivityTypeList(Long gridTemplateID, Long accountTypeID) throws ServiceException;

    /**
     * Returns a list of the {@link FieldDefinition}s that have been assigned to the specified grid/account type/activity.
     * @param gridTemplateID the id of the grid
     * @param accountTypeID the id of the account type
     * @param activityTypeID the id of the activity type
     * @return list of assigned field definitions
     */
    public List<FieldDefinition> getFieldDefinitionList(Long gridTemplateID, Long accountTypeID, Long activityTypeID) throws ServiceException;

    /**
     * Creates a new empty {@link GridTemplate}.
     * @return new empty grid template
     */
    public GridTemplate createGridTemplate() throws ServiceException;


    /**
     * Creates a new empty {@link GridTemplate}.
     * @return new empty grid template
     */
    public GridTemplate createGridTemplateWithNoConfig() throws ServiceException;

    /**
     * Creates a copy of the specified {@link GridTemplate} together with its associated account and activity type entities.
     * @param gridTemplate the grid to be copied
     * @param templateToCopyID
     * @throws ServiceException
     */
    public void copyGridTemplate(GridTemplate gridTemplate, long templateToCopyID) throws ServiceException, OptimisticLockException;


    /**
     * Removes the specified transaction template, together with associated activity and account type data.  Transactions
     * associated with the specified grid will not be removed.
     * @param template the grid template to remove
     */
    public void deleteGridTemplate(GridTemplate template) throws ServiceException, OptimisticLockException;

    /**
     * Saves the specified transaction template and removes assignments for account types specified in {@code removedConfigs}
     * @param gridTemplate the transaction template to save
     * @param assignedConfigs the assigned configuration items
     * @param removedConfigs the configuration items to remove
     */
    public void saveGridTemplate(GridTemplate gridTemplate,List<GridTemplateConfig> assignedConfigs, List<GridTemplateConfig> removedConfigs)
        throws ServiceException, OptimisticLockException;

    /**
     * Saves the specified account type and updates the account type assignments configuration.
     * @param accountType the account type to save
     * @param assignedConfigs configuration items relating activity types to the account type
     */
    public void saveAccountType(AccountType accountType, List<GridTemplateConfig> assignedConfigs) throws ServiceException, OptimisticLockException;


    /**
     * Saves the specified activity type and updates the activity type assignments configuration.
     * @param activityType the activity type to save
     * @param assignedConfigs configuration items relating activity types to the account type
     */
    public void saveActivityType(TransactionActivityType activityType, List<GridTemplateConfig> assignedConfigs)
            throws ServiceException, OptimisticLockException;

    /**
    * Determine if the grid template has been assigned to a strategy.
    * @param gridTemplateID the ID of the grid whose  strategy assignment is being checked.
    * @return <code>true</code> if the transaction template has been assigned to one or more strategy; <code>false</code> otherwise
    * @throws ServiceException if an error occurs while working with the data layer
    */
   public boolean hasAssignedStrategy(Long gridTemplateID) throws ServiceException;


    /**
     * Returns data for the specified entity.
     * @param tParams the parameters used to locate the desired data in the backend
     * @return list of {@code TransactionData} instances constrained by the provided values
     * @throws ServiceException
     */
    List<TransactionData> getTransactionData(TransactionParams tParams) throws ServiceException;

    /**
     * Return data associated with a single activity.  The provided parameters locate the desired data
     * in the backend.
     * @return single transaction matching the provided parameters
     * @throws ServiceException
     */
    TransactionData getTransactionActivityData(TransactionParams tParams) throws ServiceException;

    /**
     * Returns the labels used by the UI to display transaction types, keyed by transaction type.
     * @return map of known transaction codes and their associated labels
     */
    public Map<String, String> getTransactionTypeLabels() throws ServiceException;

    /**
     * Retrieves a string indicating the type of grid that is associated with
     * the grid template matching the specified id.
     * @param gridTemplateID
     * @return the type of the grid template
     */
    public String getGridTemplateType(Long gridTemplateID) throws ServiceException;

}
