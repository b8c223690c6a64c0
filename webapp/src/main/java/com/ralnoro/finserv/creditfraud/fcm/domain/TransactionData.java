/*
 * Pairs one TransactionActivityType with a page of transaction rows, each row a map from column
 * name to value, plus paging and time-window state. Many accessors delegate to the wrapped type,
 * so setters such as setName, setLabel and setDesc change that shared object, not a copy.
 * setDataValues computes the more-rows flag from _startRow, _rowCount and getMaxRows, so those
 * must be set before it for isMoreRows to be right. Row counts for the lookback and history
 * windows are kept apart and summed by getTotalRowCount.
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
 * The Transactions entity.
 *
 */
public class TransactionData
{
    public static enum TransactionTimeWindow {
    	LOOKBACK, HISTORY, ALL;
    }

    private TransactionActivityType _txnType = null;
    /**
     * Starts as an immutable empty list, so getDataValues gives an empty list rather than null
     * unless a constructor was passed null.
     */
    private List <Map<String, Object>> _dataValues = Collections.emptyList();
    private int _rowCount;
    private boolean _moreRows;
    private int _startRow;
    /**
     * Any value below 1 means unset; getMaxRows then substitutes a configured limit for known grid
     * types.
     */
    private int _maxRows = -1;
    private String _gridType;

    private int _lookBackRowCount = 0;
    private int _historyRowCount = 0;
    private TransactionTimeWindow _timeWindow = TransactionTimeWindow.LOOKBACK;

    private Date _lookBackCutoffDate = null;

    private Date _historyCutoffDate = null;

    private Map<Long, AnalystList> _analystLists = null;

    public TransactionData(){
        _txnType = new TransactionActivityType();
    }

    /**
     * The given type is stored as is; a null type makes every delegating getter and setter throw
     * NullPointerException.
     */
    public TransactionData(String gridType, TransactionActivityType txnType){
        _txnType = txnType;
        _gridType = gridType;
    }

    public TransactionData(String gridType, TransactionActivityType txnType, List<Map<String, Object>> dataValues)
    {
        _gridType = gridType;
        _txnType = txnType;
        _dataValues = dataValues;
    }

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
     * The name differs, but this sets the version of the wrapped activity type.
     */
    public void setGridVersion (int activityTypeVersion) {
        _txnType.setVersion(activityTypeVersion);
    }

    public void setId(long id) {
        _txnType.setId(id);
    }

    public void setName(String name) {
        _txnType.setName(name);
    }

    public void setOrder(int order){
        _txnType.setOrder(order);
    }

    public void setSelected(boolean selected) {
        _txnType.setSelected(selected);
    }

    /**
     * Label and name are the same value on the wrapped type; setLabel overwrites the name.
     */
    public String getLabel() {
        return _txnType.getName();
    }

    public void setLabel(String lbl) {
        _txnType.setName(lbl);
    }

    public List<Map<String, Object>> getDataValues()
    {
        return _dataValues;
    }

    /**
     * A null list keeps the current rows, but the more-rows flag is still recomputed. Example for
     * the flag: startRow 1, 50 rows per page and 120 rows gives 51 < 121, true; startRow 71 gives
     * 121 < 121, false, since rows 71 to 120 are the last page.
     */
    public void setDataValues(List<Map<String, Object>> dataValues)
    {
        if (dataValues!=null) {
            _dataValues = dataValues;
        }
        _moreRows =  _startRow + getMaxRows() < _rowCount+1;  // true when the current page is not the last page

    }

    /**
     * When unset, ANALYST grids read analyst.maxTransactions with 50 as the second argument and
     * IVR grids read ivr.maxTransactions with 5. Any other grid type gets the unset value back,
     * e.g. -1. The configuration is looked up on every call, not cached.
     */
    public int getMaxRows() {
        if (_maxRows<1) {
            if ("ANALYST".equals(_gridType)) {
                return getConfigurationService().getSystemPropertyValueAsInteger("analyst.maxTransactions", 50);
            }
            else if ("IVR".equals(_gridType)) {
                return getConfigurationService().getSystemPropertyValueAsInteger("ivr.maxTransactions", 5);
            }
        }
    	return _maxRows;
    }

    public void setMaxRows(int maxRows) {
    	_maxRows = maxRows;
    }

    /**
     * Inclusive last row of the page: startRow 1 with 50 rows gives 50. With an unset maximum on
     * another grid type, -1 gives startRow - 2.
     */
    public int getEndRow() {
        return _startRow +getMaxRows() -1;
    }

    public boolean isAllData()
    {
        return _txnType.isAllTransactionActivityType();
    }

    public boolean isNoAccountTransactions()
    {
        return _txnType.isNoAccountTransactions();
    }

	public String getAccountType()
	{
		return _txnType.getAccountType();
	}

	public String getActivityType()
	{
		return _txnType.getActivityType();
	}

	public int getRowCount() {
		return _rowCount;
	}

	public void setRowCount(int rowCount) {
		_rowCount = rowCount;
	}

	public boolean isMoreRows()
	{
		return _moreRows;
	}

	public int getStartRow()
	{
		return _startRow;
	}

	public void setStartRow(int startRow)
	{
		_startRow = startRow;
	}

	public String getGridType()
	{
		return _gridType;
	}

	public boolean isAllTabFieldSupported(String fieldName)
	{
		return _txnType.isAllTabFieldSupported(fieldName);
	}

	public List<EntityType> getSupportedAlertTypes()
	{
		return _txnType.getSupportedAlertTypes();
	}

    public TransactionTimeWindow getTransactionTimeWindow() {
        return _timeWindow;
    }

    public void setTransactionTimeWindow(TransactionTimeWindow timeWindow) {
        this._timeWindow = timeWindow;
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

	public Date getLookBackCutoffDate()
    {
        return _lookBackCutoffDate;
    }

	public void setLookBackCutoffDate(Date cutoffDate)
    {
        _lookBackCutoffDate = cutoffDate;
    }

	public Date getHistoryCutoffDate()
	{
		return _historyCutoffDate;
	}

	public void setHistoryCutoffDate(Date cutoffDate)
	{
		this._historyCutoffDate = cutoffDate;
	}

    /**
     * True whenever the window is HISTORY or ALL; in LOOKBACK only when some history rows were
     * counted. A window set to null makes this throw NullPointerException.
     */
    public boolean isHistoryAvailable() {
        return !_timeWindow.equals(TransactionTimeWindow.LOOKBACK) || _historyRowCount>0;
    }

    public int getTotalRowCount() {
        // sum of the lookback and history row counts
        return _lookBackRowCount + _historyRowCount;
    }

	/**
	 * Null until setAnalystLists is called.
	 */
	public Map<Long, AnalystList> getAnalystLists()
    {
        return _analystLists;
    }

	public void setAnalystLists(Map<Long, AnalystList> analystLists)
    {
        this._analystLists = analystLists;
    }

}
