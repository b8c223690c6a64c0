/*
 * Builds the transaction grids shown for one entity, and serves single-transaction lookups and
 * updates. The grid template and its selected activity types come from `_dao`. One presence query
 * through `_tdrdao` gives the row count for each type, and rows are loaded only for types that
 * have rows. Rows from the other types are merged into an "ALL" tab when the template has one, and
 * ANALYST grids also get look-back and history counts and cutoff dates. One `TransactionParams`
 * object is filled step by step (day settings, time window, org IDs, alert IDs) before the count
 * and load queries read it. Single-transaction reads are checked against the user's multi-org
 * authorization before they are returned.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.util.ActionWrapper;
import com.ralnoro.finserv.creditfraud.fcm.util.ExistingTransactionsIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TransactionServiceImpl extends BaseService implements
		TransactionService 
{
	private static final Log log = LogFactory.getLog(TransactionServiceImpl.class);
	/**
	 * Prefix joined with the entity type code to form the `encodedEntityIDFieldName` query
	 * parameter, e.g. `"CQF_ENTITY_VALUE_"` plus the type code.
	 */
	public static final String SASFCM_CQF_ENTITY_VALUE = "CQF_ENTITY_VALUE_";
	/**
	 * Runs the transaction-data statements (presence matrix, row loads, rule firing, reclassify,
	 * markings); grid metadata and alert or org lookups go through `_dao` instead.
	 */
	private DAO _tdrdao;
	private TypeModel _typeModel;
	public void setTdrDAO(DAO dao){
		_tdrdao = dao;
	}
	public void setTableModel(TypeModel transactionModel){
		_typeModel = transactionModel;
	} 
	
	/**
	 * Uses the injected model if one was set; otherwise it fetches the model from the application
	 * initializer on first use and keeps it.
	 */
	private TypeModel getTableModel(){
		if ( _typeModel == null ){
			_typeModel = ApplicationInitializer.instance().initWeb().getTypeModel();
		}
		return _typeModel;
	}
	
	/**
	 * Returns null when no template matches the ID; both public grid methods treat that as
	 * "nothing to show".
	 */
	private GridTemplate getSelectedGridTemplate(Long gridTemplateId) throws ServiceException 
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridTemplateId", gridTemplateId);
		GridTemplate gridTemplate = (GridTemplate) _dao.retrieve("getSelectedGridTemplate", params);
		return gridTemplate;
	}
	private List<TransactionActivityType> getSelectedTransactionTypes(TransactionParams transactionParams) throws ServiceException
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gridID", transactionParams.gridTemplateID);
		params.put("entityType", transactionParams.entityType.getType());
		// The acronym filter is added only for a specific type, so a null acronym or "ALL" returns
		// every activity type assigned to the grid and entity type.
		if ( transactionParams.activityAcronym != null && !"ALL".equals(transactionParams.activityAcronym) )
		{
			params.put("acronym", transactionParams.activityAcronym);
		}
		List<TransactionActivityType> activityType = _dao.retrieveList("getSelectedGrids",params);
		return activityType;
	}
	
	/**
	 * Returns the first matching type, or null when none match.
	 */
	private TransactionActivityType getSelectedTransactionType(TransactionParams transactionParams) throws ServiceException
	{
		List<TransactionActivityType> activityType = getSelectedTransactionTypes(transactionParams);
		if ( ListUtil.isNotEmpty(activityType) )
		{
			return activityType.get(0);
		}
		return null;
	}
	
	/**
	 * Returns one `TransactionData` per selected activity type, in query order; each carries its
	 * row count and, when it has rows, its loaded values. It also fills in fields of the caller's
	 * `params` along the way.
	 */
	@Override
	public List<TransactionData> getTransactionData(TransactionParams params)
			throws ServiceException 
	{
		GridTemplate grid = getSelectedGridTemplate(params.gridTemplateID);
		if ( grid == null ) 
		{
			return Collections.emptyList();
		}
		
		String gridType = grid.getType();
		// The template's day settings overwrite any values the caller set; the count queries, row
		// loads and cutoff dates all read them from `params`.
		params.setHistoryDays(grid.getHistoryDays());
		params.setLookBackDays(grid.getLookBackDays());
		// Fixing the window to LOOKBACK makes counts and loads cover only the look-back period,
		// and makes `addTimeWindowData` take its LOOKBACK branch.
		params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);
		// user's tenant org ids		
		List<Long> userMultiOrgIDs = getTenantMultiOrgIDsByUser(_authorizationManager.getUserID(), 
									params.orgNodeName);
		params.setUserMultiOrgIDs(userMultiOrgIDs);
		
		List<TransactionActivityType> txnTypes = getSelectedTransactionTypes(params);
		// return empty list if no grids are assigned to the calling user for the calling entity type
		// or if one or no grids are returned and only one is tagged as ALL type   
		if ( ListUtil.isEmpty(txnTypes)
			|| (txnTypes.size() == 1 && txnTypes.get(0).isAllTransactionActivityType()) ) 
		{
			return Collections.emptyList();
		}
		// A single query returns counts for all selected types, so later steps can skip loading
		// types that have no rows.
		ExistingTransactionsIndicator txnsIndicator = getExistingTransactionsIndicator(params, txnTypes);		
		List<TransactionData> txnsData = new ArrayList<TransactionData>(txnTypes.size());
		// Must run before any load, because `doLoadTransactionData` passes the alert ID and
		// version only when they have been set here.
		addAlertIdParams(params);
		TransactionData allActivity = null;
		for (TransactionActivityType txnType : txnTypes) 
		{
			TransactionData txnData = new TransactionData(gridType, txnType);
			txnData.setRowCount(txnsIndicator.getRowCount(txnData.getAcronym()));
			txnData.setStartRow(params.startRow);
			txnData.setMaxRows(params.maxRows);
			// The ALL entry is remembered here; after the loop `addAllData` replaces its row count
			// with the sum of the other types' counts and reloads its rows.
			if (txnData.isAllData()) 
			{
				allActivity = txnData;
			}
			if ( txnData.getRowCount() > 0 ) 
			{
				loadTransactionData(gridType, params, txnData);
			}
			txnsData.add(txnData);
		}
		if ( allActivity != null )
		{
			addAllData(allActivity, txnsData, params);
		}
		if ( "ANALYST".equalsIgnoreCase(gridType) )
		{		
			addTimeWindowData(txnsData, params, txnTypes);
		}
		return txnsData;
	}


	/**
	 * Sets look-back and history row counts and cutoff dates on each entry. The count for the
	 * window already loaded comes from the entry itself; the other window's counts come from one
	 * extra presence query. The ALL entry gets summed counts across all selected types.
	 */
	private void addTimeWindowData(List<TransactionData> txnsData,
			TransactionParams params, List<TransactionActivityType> txnTypes) throws ServiceException {

		TransactionData txnAllData = null;
		int allDataRowCount=0;
		ExistingTransactionsIndicator indicator;
		// Both cutoffs count back from the start of today in UTC. For example, with lookBackDays
		// 30 and historyDays 60, the look-back cutoff is 30 days back and the history cutoff is 90
		// days back.
		final DateTime lookBackCutoffDate = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().minusDays(params.lookBackDays);
		final DateTime historyCutoffDate = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().minusDays((params.lookBackDays + params.historyDays));
		if ( params.transactionTimeWindow.equals(TransactionData.TransactionTimeWindow.LOOKBACK) )
		{
			indicator = null;
			// With no history days, no history query runs and every history count stays 0.
			if ( params.historyDays > 0 )
			{
				// `getExistingTransactionsIndicator` reads the window from `params`, so the window
				// is switched for that query and restored right after, leaving `params` as the
				// caller had it.
				params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.HISTORY);
				indicator = getExistingTransactionsIndicator(params, txnTypes);
				params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);
			}
			for (TransactionData txnData : txnsData) 
			{
				if ( txnData.isAllData() )
				{
					txnAllData = txnData;
				}
				else
				{
					txnData.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);
					txnData.setLookBackRowCount(txnData.getRowCount());
					txnData.setHistoryRowCount(indicator != null ? indicator.getRowCount(txnData.getAcronym()) : 0);
					txnData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
					txnData.setHistoryCutoffDate(historyCutoffDate.toDate());
				}
			}
			
			if( txnAllData != null )
			{
				if( indicator != null )
				{
					// The ALL entry's history count is the sum of each selected type's history
					// count, e.g. 3 + 5 = 8 for two types.
					for (TransactionActivityType txnType : txnTypes) 
					{
						allDataRowCount += indicator.getRowCount(txnType.getAcronym());
					}
				}
				txnAllData.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);
				txnAllData.setLookBackRowCount(txnAllData.getRowCount());
				txnAllData.setHistoryRowCount(allDataRowCount);
				txnAllData.setLookBackCutoffDate(lookBackCutoffDate.toDate());				
				txnAllData.setHistoryCutoffDate(historyCutoffDate.toDate());
			}
		}
		else if ( params.transactionTimeWindow.equals(TransactionData.TransactionTimeWindow.HISTORY) )
		{
			// In HISTORY mode the entries already hold history counts, so the extra query fetches
			// look-back counts instead.
			params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);
			indicator = getExistingTransactionsIndicator(params, txnTypes);
			params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.HISTORY);
			for (TransactionData txnData : txnsData) 
			{
				if ( txnData.isAllData() )
				{
					txnAllData = txnData;
				}
				else
				{
					txnData.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.HISTORY);
					txnData.setLookBackRowCount(indicator.getRowCount(txnData.getAcronym()));
					txnData.setHistoryRowCount(txnData.getRowCount());
					txnData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
					txnData.setHistoryCutoffDate(historyCutoffDate.toDate());
				}
			}
			if( txnAllData != null )
			{
				for (TransactionActivityType txnType : txnTypes) 
				{
					allDataRowCount += indicator.getRowCount(txnType.getAcronym());
				}
				txnAllData.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.HISTORY);
				txnAllData.setLookBackRowCount(allDataRowCount);
				txnAllData.setHistoryRowCount(txnAllData.getRowCount());
				txnAllData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
				txnAllData.setHistoryCutoffDate(historyCutoffDate.toDate());
			}
		}
		else if (params.transactionTimeWindow.equals(TransactionData.TransactionTimeWindow.ALL))
		{
			// In ALL mode the loaded count covers both periods, so only the look-back counts are
			// queried and history is derived from them.
			params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.LOOKBACK);
			indicator = getExistingTransactionsIndicator(params, txnTypes);
			params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.ALL);
			for (TransactionData txnData : txnsData) 
			{
				if ( txnData.isAllData() )
				{
					txnAllData = txnData;
				}
				else
				{
					txnData.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.ALL);
					txnData.setLookBackRowCount(indicator.getRowCount(txnData.getAcronym()));
					// History is the total minus look-back; e.g. 25 rows in all with 10 in
					// look-back gives 15 history rows.
					txnData.setHistoryRowCount(txnData.getRowCount() - txnData.getLookBackRowCount());
					txnData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
					txnData.setHistoryCutoffDate(historyCutoffDate.toDate());
				}
			}
			if( txnAllData != null )
			{
				for (TransactionActivityType txnType : txnTypes) 
				{
					allDataRowCount += indicator.getRowCount(txnType.getAcronym());
				}
				txnAllData.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.ALL);
				txnAllData.setLookBackRowCount(allDataRowCount);
				txnAllData.setHistoryRowCount(txnAllData.getRowCount()-txnAllData.getLookBackRowCount());
				txnAllData.setLookBackCutoffDate(lookBackCutoffDate.toDate());
				txnAllData.setHistoryCutoffDate(historyCutoffDate.toDate());
			}		
		}
	}

	/**
	 * Sums the row counts of every other type that has rows into the ALL entry, and builds one
	 * activity map per such type. For example, POS with 4 rows and ATM with 0 gives one activity
	 * and a count of 4. Rows are loaded only when the sum is above zero.
	 */
	private void addAllData(TransactionData allData,
			List<TransactionData> txnsData, TransactionParams transactionParams)
	throws ServiceException 
	{
		int rowCount = 0;
		List<Map<String,Object>> activities = new ArrayList<Map<String,Object>>();
		for (TransactionData thisTxnData : txnsData) 
		{
			if ( allData != thisTxnData && thisTxnData.getRowCount() > 0 )
			{
				activities.add(createActivity(allData, thisTxnData));
				rowCount += thisTxnData.getRowCount();
			}
		}
		allData.setRowCount(rowCount);
		if ( rowCount > 0 ) 
		{
			loadAllTransactionData("ANALYST", transactionParams, allData, activities);
		}
	}
	private void loadTransactionData(String gridType,
			TransactionParams transactionParams, TransactionData txnData) throws ServiceException 
	{
		doLoadTransactionData(gridType, transactionParams, txnData, null);
		
	}

	private void loadAllTransactionData(String gridType,
			TransactionParams transactionParams, TransactionData txnData, 
			List<Map<String,Object>> activities)
	throws ServiceException 
	{
		doLoadTransactionData(gridType, transactionParams, txnData, activities);
	}

	/**
	 * Runs one row query for an entry and stores the result in it. Both single-type and ALL loads
	 * come here; only ALL loads pass an activity list.
	 */
	private void doLoadTransactionData(String gridType,
			TransactionParams transactionParams, TransactionData txnData,
			List<Map<String, Object>> activities) throws ServiceException 
	{
		List<FieldDefinition> fields = txnData.getFieldDefinitions();
		// An entry with no field definitions gets no query, and its data values are left as they
		// were.
		if ( ListUtil.isNotEmpty(fields) ) 
		{
			String entityTypeCode = transactionParams.entityType.getType();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("entityID",		 	transactionParams.entityID);
			params.put("entityType",		entityTypeCode);
			params.put("userMultiOrgIDs",	transactionParams.userMultiOrgIDs);
			params.put("txnType", 			txnData);
			params.put("activities", 		activities);
			params.put("fieldDefns", 		fields);
			params.put("userAlertTypes", 	_authorizationManager.getAlertTypes());
			params.put("sortColumns", 		transactionParams.getSortColumns());
			params.put("txnConstraint",		transactionParams.transactionConstraint.toString());
			params.put("alertTransID", 		transactionParams.alertTransID);
			// The alert parameters are added only when `addAlertIdParams` found exactly one alert
			// for the entity.
			if (transactionParams.alertID != null) {
				params.put("alertID", 			transactionParams.alertID);
				params.put("alertVersion", 		transactionParams.alertVersion);
			}
			params.put("txnTimeWindow",		transactionParams.transactionTimeWindow.toString());
			params.put("txnLookBackDays",	transactionParams.lookBackDays);
			params.put("txnHistoryDays", 	transactionParams.historyDays);
			String encodedEntityIDFieldName = SASFCM_CQF_ENTITY_VALUE + entityTypeCode;
			if (encodedEntityIDFieldName == null) {
				throw new ServiceException(new ResourceEntry("fcm.transactionService.transactions.entityFieldNameUnknown.fmt.txt", new String[]{entityTypeCode}));
			}
			params.put("encodedEntityIDFieldName", encodedEntityIDFieldName);
			// The statement is chosen by the entry's own kind, so an ALL entry always uses the
			// combined statement.
			String daoCommandName = txnData.isAllData() ? "getAllTransactionData":"getTransactionData"; 
			List<Map<String, Object>> dataValues = _tdrdao.retrieveList(daoCommandName, params);
			txnData.setDataValues(dataValues);
		}
	}

	/**
	 * Gets an indicator that shows whether transactions of a certain activity TYPE exist .
	 */
	private ExistingTransactionsIndicator getExistingTransactionsIndicator(TransactionParams txnParams, List<TransactionActivityType> selectedTransactionTypes)
		throws ServiceException {
		// Builds the presence-matrix query from the current `params`, including its time window;
		// callers switch that window to get counts for another period.
		String entityTypeCode = txnParams.entityType.getType();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entityID", 			txnParams.entityID);
		params.put("entityType",		entityTypeCode);
		params.put("userMultiOrgIDs",	txnParams.userMultiOrgIDs);
		params.put("txnTypes", 			selectedTransactionTypes);
		params.put("alertTransID", 		txnParams.alertTransID);
		params.put("txnConstraint", 	txnParams.transactionConstraint);
		params.put("txnTimeWindow", 	txnParams.transactionTimeWindow.toString());
		params.put("txnLookBackDays", 	txnParams.lookBackDays);
		params.put("txnHistoryDays", 	txnParams.historyDays);
		String encodedEntityIDFieldName = SASFCM_CQF_ENTITY_VALUE + entityTypeCode;
		if ( encodedEntityIDFieldName == null) {
			throw new ServiceException(new ResourceEntry("fcm.transactionService.transactions.entityFieldNameUnknown.fmt.txt", new String[]{entityTypeCode}));
		}
		params.put("encodedEntityIDFieldName", encodedEntityIDFieldName);
		ExistingTransactionsIndicator indicator = (ExistingTransactionsIndicator)_tdrdao.get("getTransactionPresenceMatrix", params, ExistingTransactionsIndicator.class);
		return indicator;
	}

	/**
	 * Returns a single entry for one activity type, or for the ALL tab built from every type with
	 * rows. When there is no template, no matching type or no ALL type, it returns an empty
	 * `TransactionData` rather than null.
	 */
	@Override
	public TransactionData getTransactionActivityData(TransactionParams params)
			throws ServiceException 
	{
		GridTemplate grid = getSelectedGridTemplate(params.gridTemplateID);
		if ( grid == null ) 
		{
			return new TransactionData();
		}
		
		String gridType = grid.getType();
		params.setHistoryDays(grid.getHistoryDays());
		params.setLookBackDays(grid.getLookBackDays());
		// user's tenant org ids		
		List<Long> userMultiOrgIDs = getTenantMultiOrgIDsByUser(_authorizationManager.getUserID(), 
									params.orgNodeName);
		params.setUserMultiOrgIDs(userMultiOrgIDs);
		TransactionData txnData = null;
		addAlertIdParams(params);
		List<TransactionActivityType> txnTypes = null;
		// "ALL" here takes every selected type, because `getSelectedTransactionTypes` drops the
		// acronym filter for that value.
		if ( params.activityAcronym.equals("ALL") )
		{
			txnTypes = getSelectedTransactionTypes(params);
			ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator(params, txnTypes);
			for (TransactionActivityType activityType : txnTypes) 
			{
				// The ALL type must be among the selected types; the first one found becomes the
				// returned entry.
				if ( activityType.getAcronym().equals("ALL") )
				{
					txnData = new TransactionData(gridType, activityType);
					break;
				}
			}
			if ( txnData == null )
			{
				return new TransactionData();
			}
			int rowCount = 0;
			List<Map<String,Object>> activities = new ArrayList<Map<String,Object>>();
			for (TransactionActivityType activityType : txnTypes) 
			{
				// Only non-ALL types that the presence query reports as having rows add an
				// activity and their count.
				if ( !activityType.getAcronym().equals("ALL") 
					&& indicator.exists(activityType.getAcronym()) )
				{
					activities.add(createActivity(txnData, new TransactionData(gridType, activityType)));
					rowCount += indicator.getRowCount(activityType.getAcronym());
				}
			}
			txnData.setRowCount(rowCount);
			txnData.setStartRow(params.startRow);
			if ( rowCount > 0 ) 
			{
				loadAllTransactionData(gridType, params, txnData, activities);
			}
		}
		else
		{
			// A specific acronym narrows the query, so at most its first match is used.
			TransactionActivityType activityType = getSelectedTransactionType(params);
			if ( activityType == null )
			{
				return new TransactionData();
			}
			txnTypes = Arrays.asList(activityType);
			ExistingTransactionsIndicator indicator = getExistingTransactionsIndicator(params, txnTypes);
			txnData = new TransactionData(gridType, activityType);
			txnData.setRowCount(indicator.getRowCount(activityType.getAcronym()));
			txnData.setStartRow(params.startRow);
			if ( txnData.getRowCount() > 0 ) 
			{
				loadTransactionData(gridType, params, txnData);
			}
		}
		if ( "ANALYST".equalsIgnoreCase(gridType) )
		{		
			// The window is not forced to LOOKBACK in this method, so any of the three branches
			// can run, depending on what the caller set.
			addTimeWindowData(Arrays.asList(txnData), params, txnTypes);
		}
		return txnData;
	}

	/**
	 * Pairs one activity type with every ALL-tab field, marking each field "true" or "false" (as a
	 * string) by whether that type supports it. E.g. three ALL-tab fields give a list of three
	 * maps.
	 */
	private Map<String,Object> createActivity(TransactionData allTabData, TransactionData activityTypeData) 
	{
		Map<String, Object>  activity = new HashMap<String, Object>();
		activity.put("txnType", activityTypeData);
		List<Map<String,Object>> fieldDefns = new ArrayList<Map<String,Object>>();
		activity.put("fieldDefns", fieldDefns);
		for (FieldDefinition allTypeField : allTabData.getFieldDefinitions()) 
		{
			Map<String,Object> field = new HashMap<String, Object>();
			field.put("fieldDefn", allTypeField);
			field.put("fieldSupported", String.valueOf(activityTypeData.isAllTabFieldSupported(allTypeField.getName())));
			fieldDefns.add(field);
		}
		return activity;
	}

	/**
	 * Looks up the entity's alert and sets its ID and version on `txnParams` only when exactly one
	 * row comes back; zero or several rows leave those fields unchanged. Any exception is logged
	 * and not rethrown, so the grid still loads.
	 */
	private void addAlertIdParams(TransactionParams txnParams)
	{
		try 
		{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("entityID", txnParams.entityID);
			params.put("entityType", txnParams.entityType.getType());
			params.put("multiOrgName", txnParams.orgNodeName);
			List<Map<String,Object>> list = _dao.retrieveList("getAlertIdInfoForEntity", params);
			if (list.size() == 1) 
			{
				Map<String,Object> map = list.get(0);
				txnParams.alertID = ( (Number) map.get("ID" )).longValue();
				txnParams.alertVersion = ( (Number) map.get("VERSION" )).intValue();
			} 
		} 
		catch (Exception e) 
		{
			log.error(e);
		}
	}

	/**
	 * Returns the org IDs of the user's tenants for the given org name; `doLoadTransactionData`
	 * and the presence query receive them as `userMultiOrgIDs`.
	 */
	private List<Long> getTenantMultiOrgIDsByUser(Long userid, String multiOrgName)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", userid);
		params.put("multiOrgName", multiOrgName);
		return _dao.getAll("getTenantMultiOrgIDsByUser", params, Long.class);
		    
	}
	
	/**
	 * Loads the rule-firing data for one transaction, then throws if the user may not see the
	 * transaction's org.
	 */
	@Override
	public Map<String, Object> getTransactionRuleFiringData(Long tranID, String tranTableName, String entityType) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entityType", 	entityType);
		params.put("tranTableName",	tranTableName);
		params.put("tranID", 		tranID);
		
		Map<String, Object> result = (Map<String, Object>)_tdrdao.get("getTransactionRuleFiringData", params, Map.class);
		// The check must follow the read, because the owning org ID is only known from the row
		// just returned.
		verifyUserMultiOrgAuthorization(result, tranID, tranTableName);
		return result;
	}
	
	/**
	 * Loads the data for one transaction named by ID and table; the field-name arguments are
	 * passed through to the query. The result is checked against the user's org access like the
	 * rule-firing data.
	 */
	@Override
	public Map<String, Object> getTransactionReclassfyAlertData(Long tranID, String tranTableName, String entityFieldName, String parentFieldName, String contactFieldName)
			throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tranID", tranID);
		params.put("tranTableName",	tranTableName);
		params.put("entityFieldName",	entityFieldName);
		params.put("parentFieldName",	parentFieldName);
		params.put("contactFieldName",	contactFieldName);
		
		Map<String, Object> result = (Map<String, Object>)_tdrdao.get("getTransactionReclassfyAlertData", params, Map.class);
		verifyUserMultiOrgAuthorization(result, tranID, tranTableName);
		return result;
	}

	/**
	 * Maps an activity acronym to its database table name; an unknown acronym is logged and gives
	 * null.
	 */
	@Override
	public String getTransactionTableName(String name) {
		TransactionType txnType = getTableModel().getTransactionTypeModel().getByKey(name);
		if ( txnType == null ){
			log.error("Metadata ERROR: No transaction table name for ACRONYM "+ name);
			return null;
		}
		return txnType.getDbTableName();
	}

	@Override
	public void saveTransactionMarkings(ActionWrapper wrapper) throws ServiceException {
		_tdrdao.update("saveTransactionMarkings", wrapper);
	}

	/**
	 * Throws `ServiceException` when the row's owning org is one the user is not authorized for. A
	 * null or empty result, or a row without an org ID, passes without a check.
	 */
	private void verifyUserMultiOrgAuthorization(Map<String, Object> result, Long tranID, String tranTableName) throws ServiceException {
		// protect against tran_id's of transactions not owned by user
		if ( result != null && !result.isEmpty() ) {
			// The org ID must be a `Long` in the returned map; it is narrowed to an int for the
			// authorization call.
			Long multiOrgId = (Long) result.get("SMH_MULTI_ORG_ID");
			// check if the user is allowed access to this multiOrgId
			if ( multiOrgId!= null && !_authorizationManager.isAuthorizedForMultiOrg(multiOrgId.intValue())){
				log.error("Unauthorized retrieval of transaction data by user, username=" 
								+_authorizationManager.getUsername()+ ", multi_org_id=" + multiOrgId + ", tran_id=" + tranID+", table="+tranTableName );
				throw new ServiceException(new ResourceEntry("fcm.exp.transactionServiceImpl.illegalAccessOfTransaction.txt"));	
			}
		}
	}
}
