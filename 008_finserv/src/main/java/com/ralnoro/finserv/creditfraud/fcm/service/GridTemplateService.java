/*
 * Declares grid template operations: lookups that drill down from template to account type to
 * activity type to field definitions, plus create, copy, delete and save. Each deeper lookup takes
 * the IDs of every level above it. Saves receive the template together with its lists of
 * configuration changes.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.AccountType;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;

import java.util.List;
import java.util.Map;

public interface GridTemplateService {
	public static final String BEAN_NAME = "gridTemplateService";

	public enum AlertTypeField {
		/**
		 * The pattern is in SQL LIKE syntax: the Java "\\_" yields a backslash and underscore,
		 * which matches a literal underscore, and % matches any run, so "wax_cf_alert_7_id" would
		 * match.
		 */
		WAX_CF_ALERT_ID("wax\\_cf\\_alert\\_%\\_id");
		private final String _pattern;
		AlertTypeField(String pattern) {
			_pattern = pattern;
		}
		public String getPattern() {
			return _pattern;
		}
	}

	GridTemplate getGridTemplateByID(Long gridTemplateID) throws ServiceException;

	List<GridTemplate> getGridTemplateList() throws ServiceException;

	AccountType getAccountTypeByID(Long gridTemplateID, Long accountTypeID) throws ServiceException;

	List<AccountType> getAccountTypeList(Long gridTemplateID) throws ServiceException;

	TransactionActivityType getActivityTypeByID(Long gridTemplateID, Long accountTypeID,
			Long activityTypeID) throws ServiceException;

	List<TransactionActivityType> getActivityTypeList(Long gridTemplateID, Long accountTypeID)
			throws ServiceException;

	/**
	 * Field definitions sit at the deepest level, so all three IDs are needed to select them.
	 */
	List<FieldDefinition> getFieldDefinitionList(Long gridTemplateID, Long accountTypeID,
			Long actTypeID) throws ServiceException;

	GridTemplate createGridTemplate(String gridName)
			throws ServiceException;

	GridTemplate createGridTemplateWithNoConfig()
			throws ServiceException;

	/**
	 * The copy takes the new template and, separately, the ID of the one whose contents are
	 * copied.
	 */
	void copyGridTemplate(GridTemplate gridToBeCopied, long originalGridId)
			throws ServiceException, OptimisticLockException;

	void deleteGridTemplate(GridTemplate grid) throws ServiceException, OptimisticLockException;

	/**
	 * Added and removed configurations are passed as separate lists alongside the template being
	 * saved.
	 */
	void saveGridTemplate(GridTemplate grid, List<GridTemplateConfig> addedObjects,
			List<GridTemplateConfig> removedObjects) throws ServiceException, OptimisticLockException;

	void saveAccountType(AccountType accountType, List<GridTemplateConfig> addedObjects)
			throws ServiceException, OptimisticLockException;

	void saveActivityType(TransactionActivityType tranType,
			List<GridTemplateConfig> addedObjects) throws ServiceException,
			OptimisticLockException;

	boolean hasAssignedStrategy(Long gridID) throws ServiceException;

	Map<String, String> getTransactionTypeLabels() throws ServiceException;

	String getGridTemplateType(Long gridTemplateOID) throws ServiceException;

	/**
	 * The enum constant's LIKE pattern selects which alert type field names are returned.
	 */
	List<String> getAlertTypeFieldNamesFor(AlertTypeField fieldNamePattern)
			throws ServiceException;
}
