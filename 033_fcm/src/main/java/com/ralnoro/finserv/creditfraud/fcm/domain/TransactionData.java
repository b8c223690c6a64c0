package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Holds the data for a Transaction Grid
 */
public class TransactionData {
	/**
	 * Every accessor below delegates to this object, so a null one passed to a constructor makes
	 * those calls throw NullPointerException.
	 */
	private TransactionActivityType _txnType = null;
	/**
	 * Starts as an empty list so getDataValues returns a list even when no rows were set;
	 * setDataValues ignores null.
	 */
	private List<Map<String,Object>> _dataValues = Collections.emptyList();
	private int _rowCount;
	
	private boolean _moreRows;
	private int _startRow;
	/**
	 * Values below 1 mean "not set"; getMaxRows then reads a configured limit for ANALYST and IVR
	 * grids.
	 */
	private int _maxRows = -1;

	private String _gridType;

	/**
	 * Constructs an empty TransactionData object
	 */
	public TransactionData() {
		_txnType = new TransactionActivityType();
	} /* end TransactionData */
	
	/**
	 * Constructs a TransactionData object with no dataValues using specified values
	 */
	public TransactionData(String gridType, TransactionActivityType txnType) {
		_txnType = txnType;
		_gridType = gridType;
	} /* end TransactionData */

	/**
	 * Constructs a TransactionData object using specified values
	 */
	public TransactionData(String gridType, TransactionActivityType txnType, List<Map<String,Object>> dataValues) {
		_gridType = gridType;
		_txnType = txnType;
		_dataValues = dataValues;
	} /* end TransactionData */
	
	private ConfigurationService getConfigurationService() {
		return (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
	}


	//////////////////////////////////////////////////////////////////////////////////////
	// Delegate all TransactionActivityType values
	//////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * @return Returns the description.
	 */
	public String getDesc() {
		return _txnType.getDescription();
	}

	/**
	 * @return Returns the fieldDefinitions.
	 */
	public List<FieldDefinition> getFieldDefinitions() {
		return _txnType.getSelectedFieldDefinitions();
	}

	/**
	 * @return Returns the id.
	 */
	public long getId() {
		return _txnType.getId();
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return _txnType.getName();
	}

	/**
	 * @return Returns the acronym.
	 */
	public String getAcronym() {
		return _txnType.getAcronym();
	}

	/**
	 * @return Returns the sorTableName.
	 */
	public String getSorTableName() {
		return _txnType.getSorTableName();
	}

	/**
	 * @return Returns the order.
	 */
	public int getOrder() {
		return _txnType.getOrder();
	}

	/**
	 * @return Returns the selected.
	 */
	public boolean isSelected() {
		return _txnType.isSelected();
	}

	/**
	 * @param description The description to set.
	 */
	public void setDesc(String description) {
		_txnType.setDescription(description);
	}

	/**
	 * @param activityTypeVersion The activityTypeVersion to set.
	 */
	public void setGridVersion(int activityTypeVersion) {
		_txnType.setVersion(activityTypeVersion);
	}

	/**
	 * @param id The id to set.
	 */
	public void setId(long id) {
		_txnType.setId(id);
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		_txnType.setName(name);
	}

	/**
	 * @param order The order to set.
	 */
	public void setOrder(int order) {
		_txnType.setOrder(order);
	}
	/**
	 * @param selected The selected to set.
	 */
	public void setSelected(boolean selected) {
		_txnType.setSelected(selected);
	}

	/**
	 * @return Returns the label.
	 */
	public String getLabel() {
		// Label and name are the same value on the activity type, so setLabel also changes
		// getName.
		return _txnType.getName();
	}

	/**
	 * @param lbl The label to set.
	 */
	public void setLabel(String lbl) {
		_txnType.setName(lbl);
	}
	//////////////////////////////////////////////////////////////////////////////////////
	

	/**
	 * @return Returns the dataValues.
	 */
	public List<Map<String, Object>> getDataValues() {
		return _dataValues;
	}

	/**
	 * @param dataValues The dataValues to set.
	 */
	public void setDataValues(List<Map<String, Object>> dataValues) {
		if (dataValues != null) {
			_dataValues = dataValues;
		}
		// Uses the current start row, page size and row count, so setStartRow and setRowCount must
		// come first. Example: start 1, max 50, rowCount 120 gives 51 < 121, so more rows; start
		// 101 gives 151 < 121, so none. The flag is recomputed even when dataValues is null.
		_moreRows = (_startRow + getMaxRows()) < (_rowCount + 1);
	}

	/**
	 * @return Returns the maxRows.
	 */
	public int getMaxRows() {
		// Grid types other than ANALYST and IVR get the unset value back as is, e.g. -1. The 50
		// and 5 are passed as defaults for the property lookup.
		if (_maxRows < 1) {
			if ("ANALYST".equals(_gridType)) {
				return getConfigurationService().getSystemPropertyValueAsInteger("analyst.maxTransactions", 50);
			}
			else if ("IVR".equals(_gridType)) {
				return getConfigurationService().getSystemPropertyValueAsInteger("ivr.maxTransactions", 5);
			}
		}
		return _maxRows;
	}

	/**
	 * @param maxRows The maxRows to set.
	 */
	public void setMaxRows(int maxRows) {
		_maxRows = maxRows;
	}
	

	/**
	 * @return the End Row of a single consultation cycle
	 */
	public int getEndRow() {
		// The end row is inclusive. Example: start 1 and max 50 give end row 50. An unset max of
		// -1 gives start - 2.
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

	/**
	 * @return Returns the rowCount.
	 */
	public int getRowCount() {
		return _rowCount;
	}
	/**
	 * @param rowCount The rowCount to set.
	 */
	public void setRowCount(int rowCount) {
		this._rowCount = rowCount;
	}
	/**
	 * @return Returns the moreRows.
	 */
	public boolean isMoreRows() {
		return _moreRows;
	}
	/**
	 * @return Returns the startRow.
	 */
	public int getStartRow() {
		return _startRow;
	}
	/**
	 * @param startRow The startRow to set.
	 */
	public void setStartRow(int startRow) {
		this._startRow = startRow;
	}

	/**
	 * @return Returns the gridType.
	 */
	public String getGridType() {
		return _gridType;
	}

	public boolean isAllTabFieldSupported(String fieldName) {
		return _txnType.isAllTabFieldSupported(fieldName);
	}

	/**
	 * @return Returns the list of supported alert types
	 */
	public List<EntityType> getSupportedAlertTypes() {
		return _txnType.getSupportedAlertTypes();
	}

} /* end TransactionData */
