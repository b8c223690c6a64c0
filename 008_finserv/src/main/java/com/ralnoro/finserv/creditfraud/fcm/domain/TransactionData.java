/*
 * Holds one transaction activity type together with a page of its transaction rows, each row a map
 * from column name to value. Metadata calls such as name, description, acronym, order and field
 * definitions pass straight through to the wrapped TransactionActivityType. Paging state and the
 * look-back/history split are kept here. Page size falls back to a system property chosen by grid
 * type. The more-rows flag is recomputed only when data values are set, so the paging values must
 * be set before that.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * TransactionData contains transaction activity type meta data (i.e., column names) and the values for the transaction
 * data columns including the look back, historic and all transaction columns.
 */
public class TransactionData {

	private TransactionActivityType _txnType = null;
	/**
	 * Starts as an empty list so the getter returns a list before any data is set. setDataValues
	 * ignores null, but the three-argument constructor stores whatever it is given.
	 */
	private List<Map<String, Object>> _dataValues = Collections.emptyList();
	private int _rowCount;
	private boolean _moreRows;
	private int _startRow;
	/**
	 * -1 means unset. getMaxRows then looks up a configured default for ANALYST and IVR grids.
	 */
	private int _maxRows = -1;
	private String _gridType;
	private int		_lookBackRowCount = 0;
	private int		_historyRowCount = 0;
	
	private TransactionTimeWindow _timeWindow = TransactionTimeWindow.LOOKBACK;
	
	private Date		_lookBackCutoffDate = null;
	private Date		_historyCutoffDate = null;
	
	public static enum TransactionTimeWindow {
		LOOKBACK,
		HISTORY,
		ALL 
	};
	
	/**
	 * Wraps a fresh TransactionActivityType so the delegating setters have a target. The grid type
	 * stays null, so getMaxRows finds no configured default.
	 */
	public TransactionData() {
		_txnType = new TransactionActivityType();
	}

	public TransactionData(String gridType, TransactionActivityType txnType) {
		_txnType = txnType;
		_gridType = gridType;
	}

	public TransactionData(String gridType, TransactionActivityType txnType, List<Map<String, Object>> dataValues) {
		_gridType = gridType;
		_txnType = txnType;
		_dataValues = dataValues;
	}

	/**
	 * @return the configurationService
	 */
	private ConfigurationService getConfigurationService() {
		return (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
	}

	public String getDesc() {
		return _txnType.getDescription();
	}

	public List<FieldDefinition> getFieldDefinitions() {
		return _txnType.getSelectedFieldDefinitions();
	}

	public long getId() {
		return _txnType.getId();
	}

	public String getName() {
		return _txnType.getName();
	}

	public String getAcronym() {
		return _txnType.getAcronym();
	}

	public String getTranTableName() {
		return _txnType.getTranTableName();
	}

	public int getOrder() {
		return _txnType.getOrder();
	}

	public boolean isSelected() {
		return _txnType.isSelected();
	}

	public void setDesc(String description) {
		_txnType.setDescription(description);
	}

	/**
	 * Sets the activity type's version, not the grid configuration version kept on that type.
	 */
	public void setGridVersion(int activityTypeVersion) {
		_txnType.setVersion(activityTypeVersion);
	}

	public void setId(long id) {
		_txnType.setId(id);
	}

	public void setName(String name) {
		_txnType.setName(name);
	}

	public void setOrder(int order) {
		_txnType.setOrder(order);
	}

	public void setSelected(boolean selected) {
		_txnType.setSelected(selected);
	}

	/**
	 * Label is another name for the activity type's name; setLabel writes the same field.
	 */
	public String getLabel() {
		return _txnType.getName();
	}

	public void setLabel(String lbl) {
		_txnType.setName(lbl);
	}

	public List<Map<String, Object>> getDataValues() {
		return _dataValues;
	}

	/**
	 * A null argument keeps the current rows but still recomputes the flag. With start row 1, 50
	 * max rows and 120 total rows, 51 < 121 gives true; with 50 total rows, 51 < 51 gives false.
	 * Row count, start row and max rows must therefore be set first.
	 */
	public void setDataValues(List<Map<String, Object>> dataValues) {
		if (dataValues != null) {
			_dataValues = dataValues;
		}
		
		_moreRows = _startRow + getMaxRows() < _rowCount + 1;
	}

	public int getMaxRows() {
		// Values below 1 count as unset. For a grid type other than ANALYST or IVR, the stored
		// value, such as the default -1, is returned as it is.
		if (_maxRows < 1) {
			if ("ANALYST".equals(_gridType)) {
				return getConfigurationService().getSystemPropertyValueAsInteger("analyst.maxTransactions",
						Integer.valueOf(50));
			} else if ("IVR".equals(_gridType)) {
				return getConfigurationService().getSystemPropertyValueAsInteger("ivr.maxTransactions",
						Integer.valueOf(5));
			}
		}
		return _maxRows;
	}

	public void setMaxRows(int maxRows) {
		_maxRows = maxRows;
	}

	public int getEndRow() {
		// Inclusive last row of the page: start row 1 with 50 max rows gives 50.
		return _startRow + getMaxRows() - 1;
	}

	public boolean isAllData() {
		return _txnType.isAllTransactionActivityType();
	}

	public boolean isNoAccountTransactions() {
		return _txnType.isNoAccountTransactions();
	}
	
	public String getAccountType() {
		return _txnType.getAccountType();
	}
	
	public String getActivityType() {
		return _txnType.getActivityType();
	}
	
	public int getRowCount() {
		return _rowCount;
	}

	public void setRowCount(int rowCount) {
		_rowCount = rowCount;
	}

	public boolean isMoreRows() {
		return _moreRows;
	}

	public int getStartRow() {
		return _startRow;
	}

	public void setStartRow(int startRow) {
		_startRow = startRow;
	}

	public String getGridType() {
		return _gridType;
	}
	
	public boolean isAllTabFieldSupported(String fieldName) {
		return _txnType.isAllTabFieldSupported(fieldName);
	}
	
	public List<EntityType> getSupportedAlertTypes() {
		return _txnType.getSupportedAlertTypes();
	}
	
	public TransactionTimeWindow getTransactionTimeWindow() {
		return _timeWindow;
	}
	
	public void setTransactionTimeWindow(TransactionTimeWindow timeWindow) {
		_timeWindow = timeWindow;
	}
	
	public int getLookBackRowCount() {
		return _lookBackRowCount;
	}
	
	public void setLookBackRowCount(int rowCount) {
		_lookBackRowCount = rowCount;
	}

	public int getHistoryRowCount() {
		return _historyRowCount;
	}

	public void setHistoryRowCount(int rowCount) {
		_historyRowCount = rowCount;
	}
	
	public Date getLookBackCutoffDate() {
		return _lookBackCutoffDate;
	}

	public void setLookBackCutoffDate(Date cutoffDate) {
		_lookBackCutoffDate = cutoffDate;
	}

	public Date getHistoryCutoffDate() {
		return _historyCutoffDate;
	}

	public void setHistoryCutoffDate(Date cutoffDate) {
		_historyCutoffDate = cutoffDate;
	}
	
	public boolean isHistoryAvailable() {
		// True for the HISTORY and ALL windows whatever the counts, and for LOOKBACK only when
		// some history rows were counted.
		return (!_timeWindow.equals(TransactionTimeWindow.LOOKBACK) || _historyRowCount > 0);
	}
	
	public int getTotalRowCount() {
		// Adds the two window counts. It does not use _rowCount, which drives paging instead.
		return _lookBackRowCount + _historyRowCount;
	}
}
