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
 * Business interface for retrieving data and information pertaining to
 * transactions, grid templates, account types and activity types from the data
 * layer.
 * 
 */
public interface TransactionService {
	/** name of this bean */
	public static final String BEAN_NAME = "transactionService";

	/**
	 * Pre-defined alert types (i.e., frauds) whose transactions may be listed
	 * in an associated <code>GridTemplate</code>.
	 * 
	 */
	public enum AlertTypeField {
		/** XAMS cf alert */
		CMX_CF_ALERT_ID("cmx\\_cf\\_alert\\_%\\_id");

		/**
		 * Each constant carries a pattern fixed at construction. The Java literal for
		 * CMX_CF_ALERT_ID holds a backslash before every underscore, so the stored value is
		 * cmx\_cf\_alert\_%\_id. Under SQL LIKE with backslash as escape, each underscore matches
		 * only itself and % matches any run of characters. For example it matches
		 * cmx_cf_alert_7_id.
		 */
		private final String _pattern;

		/**
		 * construct with simple pattern
		 * 
		 * @param pattern
		 */
		AlertTypeField(String pattern) {
			// Enum constructors are implicitly private, so the set of patterns is fixed to the
			// constants declared here.
			_pattern = pattern;
		}

		/**
		 * pattern to match XAMS spec
		 * 
		 * @return pattern
		 */
		public String getPattern() {
			// Returned exactly as stored, backslashes and % included. An equals comparison with a
			// plain name such as cmx_cf_alert_7_id does not match, so the value is for a pattern
			// matcher.
			return _pattern;
		}
	}

	/**
	 * Returns a grid template business object constructed from the given grid
	 * template ID.
	 * 
	 * @param gridTemplateID
	 *            the id for the grid template
	 * 
	 * @return an instance of GridTemplate mapped by the ID
	 */
	public GridTemplate getGridTemplateByID(Long gridTemplateID)
			throws ServiceException;

	/**
	 * Retrieves a list of authorized grid templates for the current user
	 * context.
	 * 
	 * @return a list of grid templates
	 */
	public List<GridTemplate> getGridTemplateList() throws ServiceException;

	/**
	 * Returns an account type business object constructed from the account type
	 * ID.
	 * 
	 * @param businessUnit
	 *            ID of the business unit for account type
	 * @param accountTypeID
	 *            ID associated with an account type
	 * 
	 * @return an instance of AccountType mapped by the ID
	 */
	public AccountType getAccountTypeByID(Long businessUnit, Long accountTypeID)
			throws ServiceException;

	/**
	 * Returns a list of account types.
	 * 
	 * @param businessUnit
	 *            ID associated with a business unit
	 * @return a list of account types that have associated transactions
	 */
	public List<AccountType> getAccountTypeList(Long businessUnit)
			throws ServiceException;

	/**
	 * Returns an activity type business object constructed from the activity type
	 * ID.
	 * 
	 * @param businessUnit
	 *            business unit ID of the activity type
	 * @param accountTypeID
	 *            the account type ID associated with the activity type
	 * @param activityTypeID
	 *            ID associated with an activity type
	 * 
	 * @return an instance of TransactionActivityType mapped by the ID
	 */
	public TransactionActivityType getActivityTypeByID(Long businessUnit,
			Long accountTypeID, Long activityTypeID) throws ServiceException;

	/**
	 * Returns a list of activity types.
	 * 
	 * @param businessUnit
	 *            ID associated with a business unit whose activity types are to be returned
	 * @param accountTypeID
	 *            ID associated with an account type whose activity types are to be returned
	 * @return a list of activity types that have associated transactions
	 */
	public List<TransactionActivityType> getActivityTypeList(Long businessUnit,
			Long accountTypeID) throws ServiceException;

	/**
	 * Service accessor method to return field definitions for the requested
	 * account and activity types
	 * 
	 * @param businessUnit
	 *            business unit id
	 * @param accountTypeID
	 *            account type id
	 * @param activityTypeID
	 *            activity type id
	 * 
	 * @return list of field definitions
	 */
	public List<FieldDefinition> getFieldDefinitionList(Long businessUnit,
			Long accountTypeID, Long activityTypeID) throws ServiceException;

	/**
	 * Returns a newly created grid template business object.
	 * 
	 * @param name
	 *            name of the template
	 * 
	 * @return an instance of GridTemplate created
	 */
	public GridTemplate createGridTemplate(String name) throws ServiceException;

	/**
	 * Returns a newly created grid template business object.
	 * 
	 * @return an instance of GridTemplate created
	 */
	public GridTemplate createGridTemplateWithNoConfig()
			throws ServiceException;

	/**
	 * Copies the specified grid template and its configuration to the specified
	 * business unit.
	 * 
	 * @param gridTemplate
	 * @param businessUnit
	 */
	public void copyGridTemplate(GridTemplate gridTemplate, long businessUnit)
			throws ServiceException, OptimisticLockException;

	/**
	 * Deletes the passed grid template.
	 * 
	 * @param gridTemplate
	 * 
	 */
	public void deleteGridTemplate(GridTemplate gridTemplate)
			throws ServiceException, OptimisticLockException;

	/**
	 * Saves all changes to the database.
	 * 
	 * @param gridTemplate
	 *            grid template object to be saved in an "update" scenario
	 * @param newConfigList
	 *            list of <code>GridTemplateConfig</code> objects to be persisted
	 * @param deletedConfigList
	 *            list of GridTemplateConfig records removed from the template
	 * 
	 */
	public void saveGridTemplate(GridTemplate gridTemplate,
			List<GridTemplateConfig> newConfigList,
			List<GridTemplateConfig> deletedConfigList) throws ServiceException,
			OptimisticLockException;

	/**
	 * Saves all changes to the database.
	 * 
	 * @param accountType
	 *            account type object to be saved in an "update" scenario
	 * @param newConfigList
	 *            list of <code>GridTemplateConfig</code> objects to be persisted
	 * 
	 */
	public void saveAccountType(AccountType accountType,
			List<GridTemplateConfig> newConfigList) throws ServiceException,
			OptimisticLockException;

	/**
	 * Saves all changes to the database.
	 * 
	 * @param activityType
	 *            activity type object to be saved in an "update" scenario
	 * @param newConfigList
	 *            list of <code>GridTemplateConfig</code> objects to be persisted
	 * 
	 */
	public void saveActivityType(TransactionActivityType activityType,
			List<GridTemplateConfig> newConfigList) throws ServiceException,
			OptimisticLockException;

	/**
	 * Returns true if the grid template is assigned to one or more strategies.
	 * 
	 * @param gridTemplateID
	 * @return true if assigned
	 */
	public boolean hasAssignedStrategy(Long gridTemplateID)
			throws ServiceException;

	/**
	 * Fetches the list of transaction data for the account on which the alert
	 * was raised and any associated accounts, depending on the grid template
	 * configuration.
	 * 
	 * @param params
	 *            <code>TransactionParams</code> containing the necessary
	 *            parameters for transaction retrieval
	 * @return list of <code>TransactionData</code> objects satisfying the input
	 *         requirements.
	 * @throws ServiceException
	 */
	public List<TransactionData> getTransactionData(TransactionParams params)
			throws ServiceException;

	/**
	 * Fetches the TransactionData object that contains the Transaction Activity
	 * data
	 * 
	 * @param params
	 *            that contain getTransactionActivityData parameters
	 * @return TransactionData object that contains the Transaction Activity
	 * @throws ServiceException
	 */
	public TransactionData getTransactionActivityData(TransactionParams params)
			throws ServiceException;

	/**
	 * Returns a mapping between transaction-type field names and their labels
	 * as a <code>java.util.Map</code>.
	 * 
	 * @return transaction field names mapped to their labels
	 */
	public Map<String, String> getTransactionTypeLabels()
			throws ServiceException;

	/**
	 * Returns the gridtemplate type of the instance to determine which UI
	 * should render the appropriate view
	 * 
	 * @param gridTemplateId
	 * @return the grid template type as a String
	 * @throws ServiceException
	 */
	public String getGridTemplateType(Long gridTemplateId)
			throws ServiceException;

	/**
	 * Fetches the names of the type fields satisfying the
	 * <code>AlertTypeField</code> constraint
	 * 
	 * @param alertTypeField
	 *            <code>AlertTypeField</code>
	 * @return <code>List</code> of field definition names satisfying the
	 *         <code>AlertTypeField</code>
	 * @throws ServiceException
	 */
	public List<String> getAlertTypeFieldNamesFor(
			AlertTypeField alertTypeField) throws ServiceException;
}
