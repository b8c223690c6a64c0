package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.AccountType;
import com.ralnoro.finserv.creditfraud.fcm.domain.AlertType;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;

import java.util.List;
import java.util.Map;

/**
 * A service layer interface responsible for retrieving grid template data.
 * 
 */
public interface GridTemplateService
{
	/**
	 * A service layer constant that represents the spring bean name for this service.
	 */
	public static final String BEAN_NAME = "gridTemplateService";

	/**
	 * Returns a grid template identified by the provided grid identifier.
	 * 
	 * @param gridID
	 *            The grid template identifier.
	 * @return GridTemplate
	 *         A matched grid template; {@code null} otherwise.
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public GridTemplate getGridTemplateByID(Long gridID) throws ServiceException;

	/**
	 * Returns a list of matched grid templates.
	 * 
	 * @return List<GridTemplate>
	 *         A list of matched grid templates
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public List<GridTemplate> getGridTemplateList() throws ServiceException;

	/**
	 * Returns an account type identified by the provided grid identifier and account type identifier.
	 * 
	 * @param gridID
	 *            The grid template identifier.
	 * @param accountTypeID
	 *            The account type identifier
	 * @return AccountType
	 *         A matched account type; {@code null} otherwise.
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public AccountType getAccountTypeByID(Long gridID, Long accountTypeID) throws ServiceException;

	/**
	 * Returns a list of matched account types.
	 * 
	 * @param gridID
	 *            The grid template identifier.
	 * @return List<AccountType>
	 *         A list of matched account types
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public List<AccountType> getAccountTypeList(Long gridID) throws ServiceException;

	/**
	 * Returns a transaction activity type identified by the provided grid identifier, account type identifier, and activity type identifier.
	 * 
	 * @param gridID
	 *            The grid template identifier.
	 * @param accountTypeID
	 *            The account type identifier
	 * @param activityTypeID
	 *            The activity type identifier
	 * @return TransactionActivityType
	 *         A matched activity type; {@code null} otherwise.
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public TransactionActivityType getActivityTypeByID(Long gridID, Long accountTypeID, Long activityTypeID) throws ServiceException;

	/**
	 * Returns a list of matched activity types.
	 * 
	 * @param gridID
	 *            The grid template identifier.
	 * @param accountTypeID
	 *            The account type identifier
	 * @return List<TransactionActivityType>
	 *         A list of matched activity types
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public List<TransactionActivityType> getActivityTypeList(Long gridID, Long accountTypeID) throws ServiceException;

	/**
	 * Returns a list of matched grid configurations.
	 * 
	 * @param gridID
	 *            The grid template identifier.
	 * @param accountTypeID
	 *            The account type identifier
	 * @param activityTypeID
	 *            The activity type identifier
	 * @return List<FieldDefinition>
	 *         A list of matched grid configurations
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public List<FieldDefinition> getFieldDefinitionList(Long gridID, Long accountTypeID, Long activityTypeID) throws ServiceException;

	/**
	 * Creates a new grid template
	 * 
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public GridTemplate createGridTemplate(String type) throws ServiceException;

	/**
	 * Creates a new grid template with no associated activity configuration
	 * 
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public GridTemplate createGridTemplateWithNoConfig() throws ServiceException;

	/**
	 * Copies the contents of the specified template to a new one
	 * 
	 * @param targetGridTemplate
	 *            The template to be copied
	 * @param origGridId
	 *            The previous grid identifier
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public void copyGridTemplate(GridTemplate targetGridTemplate, long origGridId) throws ServiceException, OptimisticLockException;

	/**
	 * Deletes a grid template
	 * 
	 * @param gridTemplate
	 *            The grid template in DB to delete
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public void deleteGridTemplate(GridTemplate gridTemplate) throws ServiceException, OptimisticLockException;

	/**
	 * Saves a grid template
	 * 
	 * @param gridTemplate
	 *            The grid template in which changes to be persisted
	 * @param targetGridTemplateConfigs
	 *            The list of grid configurations to be persisted
	 * @param removedGridTemplateConfigs
	 *            The list of grid configurations to be removed
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public void saveGridTemplate(GridTemplate gridTemplate, List<GridTemplateConfig> targetGridTemplateConfigs, List<GridTemplateConfig> removedGridTemplateConfigs)
			throws ServiceException, OptimisticLockException;

	/**
	 * Saves an account type
	 * 
	 * @param accountType
	 *            The account type to be persisted
	 * @param targetGridTemplateConfigs
	 *            The list of grid configurations to be persisted
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public void saveAccountType(AccountType accountType, List<GridTemplateConfig> targetGridTemplateConfigs) throws ServiceException, OptimisticLockException;

	/**
	 * Saves an activity type
	 * 
	 * @param activityType
	 *            The activity type to be persisted
	 * @param targetGridTemplateConfigs
	 *            The list of grid configurations to be persisted
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public void saveActivityType(TransactionActivityType activityType, List<GridTemplateConfig> targetGridTemplateConfigs) throws ServiceException,
			OptimisticLockException;

	/**
	 * Verifies if a grid template is associated with any strategy wrapper.
	 * 
	 * @param gridID
	 *            The grid identifier to verify
	 * @return True if the grid template is associated with a strategy; false otherwise
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public boolean hasAssignedStrategy(Long gridID) throws ServiceException;

	/**
	 * Retrieves a list of Transaction Type Labels.
	 * 
	 * @return Map<String, String> A mapping of transaction type names to labels.
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public Map<String, String> getTransactionTypeLabels() throws ServiceException;

	/**
	 * Retrieves the Grid Template Type or Alert Type associated with a given grid id.
	 * 
	 * @param gridID
	 *            The grid id whose Grid Template Type or Alert Type is to be retrieved.
	 * @return The Grid Template Type or Alert Type to which the grid id is associated.
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public String getGridTemplateType(Long gridID) throws ServiceException;

	/**
	 * Retrieves list of alert type field names depending on a given type
	 * 
	 * @param type
	 *            Set of possible types
	 * 
	 * @return List<String> List of alert type field names
	 */
	public List<String> getAlertTypeFieldNamesFor(AlertTypeField type) throws ServiceException;

	/**
	 * Retrieves a list of Alert Types.
	 * 
	 * @return List<AlertType> A list of AlertType objects.
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public List<AlertType> getAlertTypeList() throws ServiceException;

	/**
	 * Retrieves a Alert Type Config for a given AT code
	 * 
	 * @param atCode
	 *            AlertType code
	 * @return AlertType Alert Type config
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public AlertType getAlertTypeConfig(String atCode) throws ServiceException;

	/**
	 * Retrieves a list of alert types key field list Alert Types.
	 * 
	 * @return List A list of Key FieldDefinition objects.
	 * @throws ServiceException
	 *             An unexpected exception occurred.
	 */
	public List<FieldDefinition> getAlertTypeKeyFieldList() throws ServiceException;

	/**
	 * Saves an alert type configuration.
	 * 
	 * @param alertType
	 *            The alert type to be persisted
	 * @param origAlertType
	 *            The original alert type
	 * @param alertTypeKeyField
	 *            The alert type key field name
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public void saveAlertTypeCfg(AlertType alertType, AlertType origAlertType, String alertTypeKeyField) throws ServiceException, OptimisticLockException;

	/**
	 * Flushes the cached grid data.
	 * 
	 * @throws ServiceException
	 */
	public void flushGridCache() throws ServiceException;

	/**
	 * Creates a new alert type.
	 * 
	 * @param code
	 * @param name
	 * @param description
	 * @param keyFieldName
	 * @throws ServiceException
	 */
	public AlertType createAlertType(String code, String name, String description, String keyFieldName) throws ServiceException;

	/**
	 * Finds used Alert Type codes
	 * 
	 * @return A list of used Alert Type codes
	 * @throws ServiceException
	 */
	public List<String> getUsedAlertTypes() throws ServiceException;

	/**
	 * Checks whether a given alert type code is already in use.
	 * 
	 * @param alertType
	 * @return true or false
	 */
	public boolean isAssignedAlertType(String alertType) throws ServiceException;

	/**
	 * Delete an alert type
	 * 
	 * @param alertType
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	public void deleteAlertType(AlertType alertType) throws ServiceException, OptimisticLockException;

	/**
	 * These are name patterns for the alert type fields, one constant per kind of field. Each
	 * constant is passed to getAlertTypeFieldNamesFor to select matching field names.
	 */
	public static enum AlertTypeField
	{
		/**
		 * The pattern is written in SQL LIKE form. Each escaped underscore matches only a literal
		 * underscore, and % matches any run of characters, so "wax_cf_alert_12_id" matches. If the
		 * escapes were dropped, each underscore would match any single character, so
		 * "waxAcf_alert_12_id" would match too. The backslashes are doubled because this is a Java
		 * string literal; the actual pattern contains single backslashes.
		 */
		WAX_CF_ALERT_ID("wax\\_cf\\_alert\\_%\\_id");

		/**
		 * The pattern is fixed when the constant is created and never changes.
		 */
		private final String _pattern;

		private AlertTypeField(String pattern)
		{
			_pattern = pattern;
		}

		/**
		 * This returns the pattern with its escapes intact, ready for a LIKE comparison. It is not
		 * a regular expression: used as one, the % would have to appear literally in the name.
		 */
		public String getPattern()
		{
			return _pattern;
		}
	}

}
