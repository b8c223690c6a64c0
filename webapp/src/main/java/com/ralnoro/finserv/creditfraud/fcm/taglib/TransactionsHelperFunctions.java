package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.service.GridTemplateService;
import com.ralnoro.finserv.creditfraud.webapp.util.JSONEncoder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public class TransactionsHelperFunctions
{
	private static final Log log = LogFactory.getLog(TransactionsHelperFunctions.class);

	private static Map<String, String> _transactionTypeLabels;
	private static List<String> _cmxFraudAlertIDFields;

	/**
	 * Fixed leading columns of the transaction query and grid; the grid count is used as the offset
	    for client side sorting and data pop-up placeholders.
	 */
	private static final short _fixedColumnsInTranQuery;
	private static final short _fixedColumnsInTranGrid;
	private static final short _fixedColumnsAdjustment;

	private static final Map<String, String> ALIGNMENT_CLASS;

	/**
	 * Runs once at class load, and the registry bean must be available then. A ServiceException
	 * becomes ExceptionInInitializerError, after which this class cannot be used.
	 */
	static
	{
		// initialize data member
		GridTemplateService gridTemplateService = (GridTemplateService)
			AppRegistryFactory.getAppRegistry().getBean("gridTemplateService");
		try
		{
			_transactionTypeLabels = gridTemplateService.getTransactionTypeLabels();
			_cmxFraudAlertIDFields = gridTemplateService.getAlertTypeFieldNamesFor(GridTemplateService.AlertTypeField.WAX_CF_ALERT_ID);
			// An empty list is only logged. In that case getTxnFraudAlerts returns null for every
			// record.
			if (ListUtil.isEmpty(_cmxFraudAlertIDFields) && log.isErrorEnabled())
			{
				log.error("No fraud alert ID fields could be found:  " +
						  GridTemplateService.AlertTypeField.WAX_CF_ALERT_ID.getPattern());
			}
		}
		catch (ServiceException e)
		{
			throw new ExceptionInInitializerError(e);
		}

		_fixedColumnsInTranQuery = (short)4;
		// The query and the grid share the same four fixed leading columns.
		_fixedColumnsInTranGrid = _fixedColumnsInTranQuery;
		_fixedColumnsAdjustment = (short)1;

		// Capacity 3 with load factor 1 holds the three alignment entries without resizing.
		ALIGNMENT_CLASS = new HashMap<String, String>(3, 1);
		ALIGNMENT_CLASS.put("left", "textTableCell");
		ALIGNMENT_CLASS.put("right", "numericTableCell");
		ALIGNMENT_CLASS.put("center", "imageTableCell");
	}

	/**
	 * Builds the sortable column header anchor for a field, or just its label if the field cannot be sorted.
	 * @param field
	 * @param theAllTab
	 */
	public static String addSortEvent(FieldDefinition field, Boolean theAllTab)
	{
		String dataType;
		String name = field.getName();
		String label = ESAPI.encoder().encodeForHTML(field.getLabel());

		// The alternate date column sorts as TxnDateTime instead of its declared data type.
		if ("rqo_tran_date_alt".equals(name)) {
			dataType = "TxnDateTime";
		}
		else if ("all_rules_fired".equals(name)
				 || "rqo_tran_time_alt".equals(name)) {
			return label;
		}
		//If this is a tenant field, then we cannot sort it as it
		// was not part of the query
		else if (field.getTenantOrgNodeId() != null)
		{
			return label;
		}
		else {
			dataType = field.getDataType();
		}

		String anchor = "<a href='javascript:;' class='sort' onclick='return false' onmousedown='return sortTable(event,\"" +
			ESAPI.encoder().encodeForJavaScript(dataType) + "\"," +  (theAllTab.booleanValue() ? 0 : 1) +  ");'>";
		String anchorEnd = "</a>";
		return anchor + label + anchorEnd;
	}

	/**
	 * Helps client side sorting.
	 * @return computed offest
	 */
	public static short getSortColumnOffest()
	{
		// Equals the fixed grid column count, 4.
		return _fixedColumnsInTranGrid;
	}

	public static String getDataClassName(FieldDefinition field, Map<String, Object> dataRecord, Boolean lastColumn)
	{
		String className = ALIGNMENT_CLASS.get(field.getAlignment());

		// add a special class to last column
		if (lastColumn) {
			className += " lastCol";
		}

		// add "data-pop-cell" to the class of the cell.
		Object value = dataRecord.get(field.getUniqueName().toUpperCase());
		String sValue = value == null  ? null : value.toString();

		/*
		 * Note: 'all_rules_fired' is a special case
		 * the field state and value has changed, so the field should not have data pop up
		 */
		if (!"all_rules_fired".equals(field.getName()) && field.isDataPopEnabled() && StringUtils.isNotBlank(sValue))
		{
			className += " data-pop-cell";
		}
		return className;
	}

	public static String getDataPopJSON(List<FieldDefinition> fields, Boolean theAllTab)
	{
		// add empty entries for the fixed leading grid columns
		List<String> jsonObjects = new ArrayList<String>();
		// The JSON array is positional, one entry per grid column, so placeholders come before the
		// fields. Four fixed columns, plus one on the All tab, plus 3 fields gives 8 entries.
		for(short i = 0; i < _fixedColumnsInTranGrid; i++)
		{
			jsonObjects.add("{}");
		}

		if (theAllTab)
                {
			jsonObjects.add("{}");
		}

		Map<String, Integer> parentVariables = new HashMap<String, Integer>(fields.size());
		// The parent index is the position in fields, not in the JSON array. A duplicate variable
		// name keeps the last index.
		for (int i = 0; i < fields.size(); i++)
		{
			parentVariables.put(fields.get(i).getDataPopVariable(), new Integer(i));
		}
		MessageFormat msg = new MessageFormat(
				"\"label\":\"{0}\",\"variable\":\"{1}\",\"pVarIndex\":{2}"
		);
		String label;
		String variable;
		Integer parentVariableIndex;
		for (FieldDefinition field : fields)
		{
			if (field.isDataPopEnabled())
			{
				label = JSONEncoder.encode(field.getLabel());
				variable = field.getDataPopVariable();
				// A missing or unknown parent passes null, which MessageFormat writes as the text
				// null.
				parentVariableIndex = field.getDataPopParentVariable() != null && !field.getDataPopParentVariable().isEmpty()
				? parentVariables.get(field.getDataPopParentVariable()) : null;
				jsonObjects.add("{" + msg.format(new Object[] {label, variable, parentVariableIndex}) + "}");
			}
			else
			{
				jsonObjects.add("{}");
			}
		}
		return "[" + StringUtils.join(jsonObjects.iterator(), ',') + "]";
	}

	/**
	 * Determines whether the 'User Fraud' checkbox should be displayed as checked or not.
	 * @param dataRecord
	 */
	public static String checkUserFraud(Map<String, Object> dataRecord)
	{
		// Matches only the String "1". A numeric 1 in the record does not count as checked.
		return "1".equals(dataRecord.get("WAX_USER_FRAUD_IND")) ? " checked='checked' " : "";
	}

	/**
	 * Determines whether an alert should be created if the user fraud indicator is flipped.
	 * @param dataRecord
	 */
	public static String checkCreateAlert(Map<String, Object> dataRecord)
	{
		return "1".equals(dataRecord.get("CREATE_ALERT_IND")) ? " id='alertTrigger' " : "";
	}

	/**
	 * Provides a comma-separated list of alerts a transaction has been confirmed in (if a fraud type).
	 * @param dataRecord
	 * @throws Exception
	 */
	public static String getTxnFraudAlerts(Map<String, Object> dataRecord)
		throws Exception
	{
		StringBuilder confirmedFraudAlerts = null;
		for (String field : _cmxFraudAlertIDFields)
		{
			// Each configured field must hold a Number or null. Any other type throws
			// ClassCastException.
			Number alertID = (Number)dataRecord.get(field);
			if (alertID != null)
			{
				if (confirmedFraudAlerts == null)
				{
					confirmedFraudAlerts = new StringBuilder();
				}
				// Every ID carries a trailing comma: IDs 12 and 34 give "12,34,". If no ID is
				// found, the method returns null.
				confirmedFraudAlerts.append(alertID).append(",");
			}
		}
		return confirmedFraudAlerts != null ? confirmedFraudAlerts.toString() : null;
	}

	public static String getTransactionTypeLabel(String name)
	{
		return _transactionTypeLabels.get(name);
	}

	public static Boolean hasNext(Iterator<?> iterator)
	{
		// A null iterator counts as exhausted.
		return iterator == null ? false : iterator.hasNext();
	}

	/**
	 * This will provide a iterator utility for trimming out empty
	    grids from rendering.  It will rely on the TransactionData:  getTotalRowCount() to know when to filter out
	    a grid.
	 * @param transactions
	 * @param includeEmptyGrids
	 */
	public static Iterator<TransactionData> getTransactionsIterator(List<TransactionData> transactions,
	                                                     Boolean includeEmptyGrids)
	{
		if (transactions == null)
                {
			// A null list yields a null iterator, which hasNext treats as empty.
			return null;
                }

		if (includeEmptyGrids)
                {
			return transactions.iterator();
                }
                else
                {
			return new Itr(transactions);
                }
	}

	/**
	 * Simply returns iterator values for those transactions that have rows to be displayed on a grid.
	 */
	private static class Itr
		implements Iterator<TransactionData>
	{
		private static final Log log = LogFactory.getLog(Itr.class);
		private static final boolean DEBUG = log.isDebugEnabled();

		private List<TransactionData> _txns;
		private int _size = -1;
		/**
		 * Starts at -1 so the constructor's first advance lands on the first grid with rows.
		 */
		private int _cursor = -1;

		public Itr(List<TransactionData> txns)
		{
			_txns = txns;
			// Size is captured once, so the bounds ignore changes to the list after construction.
			_size = txns.size();
			updateCursor();
		}

		@Override
		public boolean hasNext()
		{
			return _cursor < _size;
		}

		@Override
		public TransactionData next()
		{
			if (_cursor < _size)
			{
				TransactionData txndata = _txns.get(_cursor);
				// Advances before returning so hasNext reflects the next non-empty grid. The debug
				// line therefore logs the next position, not this one.
				updateCursor();

				if (DEBUG)
				{
					log.debug("Acroynm(" + _cursor + "):  " + txndata.getAcronym());
				}

				return txndata;
			}

			throw new NoSuchElementException();
		}

		/**
		 * Ensure that the position in the list represents a transaction with rows
		 */
		private void updateCursor()
		{
			_cursor++;

			// Skips grids whose total row count is zero, e.g. counts 0, 5, 0, 2 visit indexes 1
			// and 3.
			while (_cursor < _size && _txns.get(_cursor).getTotalRowCount() == 0)
			{
				_cursor++;
			}
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Holds static functions only and is never instantiated.
	 */
	private TransactionsHelperFunctions()
    {
        super();
    }
}
