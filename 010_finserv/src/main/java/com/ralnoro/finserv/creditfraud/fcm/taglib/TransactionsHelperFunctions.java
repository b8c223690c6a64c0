/*
 * Builds pieces of the transaction grid page from field definitions and row maps: sort anchors,
 * cell CSS classes and a data-pop JSON array. It also reads flag and alert-ID columns from rows. A
 * static initializer loads transaction-type labels and the fraud alert-ID field names from the
 * transactionService bean once, at class load. getTransactionTypeLabel and getTxnFraudAlerts later
 * read that shared state. getTransactionsIterator returns either the list's own iterator or Itr,
 * which skips transactions that have no rows.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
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

public class TransactionsHelperFunctions
{
	private static final Log log = LogFactory.getLog(TransactionsHelperFunctions.class);

	private static Map<String,String> _transactionTypeLabels;

	/**
	 * Record keys that may hold a fraud alert ID; getTxnFraudAlerts reads them in list order.
	 */
	private static List<String> _cmxFraudAlertIDFields;


	static
	{
		TransactionService transactionService = (TransactionService)AppRegistryFactory.getAppRegistry().getBean("transactionService");

		try
		{
			_transactionTypeLabels = transactionService.getTransactionTypeLabels();
			_cmxFraudAlertIDFields = transactionService.getAlertTypeFieldNamesFor(TransactionService.AlertTypeField.CMX_CF_ALERT_ID);

			if(ListUtil.isEmpty(_cmxFraudAlertIDFields) && log.isErrorEnabled())
				log.error("No fraud alert ID fields could be found:  " + TransactionService.AlertTypeField.CMX_CF_ALERT_ID.getPattern());
		}
		catch (ServiceException e)
		{
			// Wrapping the ServiceException makes class initialization fail, so no helper in this
			// class can be used. An empty alert-ID field list, by contrast, is only logged.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Capacity 3 with load factor 1.0 holds the three alignment entries without a rehash.
	 */
	private static final Map<String,String> ALIGNMENT_CLASS = new HashMap<String, String>(3, 1.0f);
	static
	{
		ALIGNMENT_CLASS.put("left","textTableCell");
		ALIGNMENT_CLASS.put("right","numericTableCell");
		ALIGNMENT_CLASS.put("center","imageTableCell");

	}
	
	private TransactionsHelperFunctions()
	{
		
	}
	
	/**
	 * Called for adding the 'sort' option to available field
	 * 
	 * @param field FieldDefinition
	 * @return the field label, wrapped in a sort anchor where the field is sortable
	 */
	public static String addSortEvent(FieldDefinition field)
	{
		String dataType;
		String name = field.getName();
		
		// The alternate date column sorts with the TxnDateTime type instead of its own data type.
		// The rules-fired and alternate time columns return the bare label with no sort anchor.
		if("rqo_tran_date_alt".equals(name))
		{
			dataType = "TxnDateTime";
		}
		else if("all_rules_fired".equals(name) || "rqo_tran_time_alt".equals(name))
		{
			return field.getLabel();
		}
		else 
		{
			dataType = field.getDataType();
		}
		
		// On mousedown the anchor passes the data type to the page's sortTable script; onclick
		// returns false so the link does not navigate.
		String anchor = "<a href='javascript:;' class='sort' onclick='return false' onmousedown='return sortTable(event,\"" + dataType + "\");'>";
		String anchorEnd = "</a>";
		
		
        return anchor + field.getLabel() + anchorEnd;
		
	}

	public static String getDataClassName(FieldDefinition field,Map<String,Object> dataRecord,Boolean lastColumn)
	{
		String className = ALIGNMENT_CLASS.get(field.getAlignment());

		if(lastColumn)
		{
			className = className + " lastCol";
		}

		// Record keys are upper-case field names, so field acct_no is read from key ACCT_NO.
		Object value = dataRecord.get(field.getName().toUpperCase());
		String sValue = (value == null) ? null : value.toString();

		if(!"all_rules_fired".equals(field.getName()) && field.isDataPopEnabled() && StringUtils.isNotBlank(sValue))
		{
			className = className + " data-pop-cell";
		}


		return className;
	}

	/**
	 * Returns one JSON object per grid column, so position n in the array matches column n of the
	 * grid. The leading pseudo columns get empty objects: three, or four on the all tab.
	 */
	public static String getDataPopJSON(List<FieldDefinition> fields,Boolean theAllTab)
	{
		List<String> jsonObjects = new ArrayList<String>();

		// Empty objects for the leading pseudo columns.
		jsonObjects.add("{}");
		jsonObjects.add("{}");
		jsonObjects.add("{}");
		if(theAllTab)
		{
			jsonObjects.add("{}");
		}

		// Indexes count positions in fields, not in the JSON array. If two fields share a
		// variable, the later index wins.
		Map<String,Integer> parentVariables = new HashMap<String, Integer>(fields.size());

		for(int i = 0; i < fields.size(); i++)
		{
			parentVariables.put(fields.get(i).getDataPopVariable(),i);
		}

		MessageFormat msg = new MessageFormat("label:\"{0}\",variable:\"{1}\",pVarIndex:{2}");

		for(FieldDefinition field : fields)
		{
			if(field.isDataPopEnabled())
			{
				String label = JSONEncoder.encode(field.getLabel());

				String variable = field.getDataPopVariable();

				// A missing or empty parent variable, or one that no field declares, leaves the
				// index null, which MessageFormat writes as pVarIndex:null. Example: fields x then
				// y, where y has parent x, give y pVarIndex:0.
				Integer parentVariableIndex = field.getDataPopParentVariable() == null || field.getDataPopParentVariable().isEmpty() ?
					null : parentVariables.get(field.getDataPopParentVariable());

				jsonObjects.add("{" + msg.format(new Object[]{label,variable,parentVariableIndex}) + "}");
			}
			else
			{
				//  Add an empty object; indexes must not change.
				jsonObjects.add("{}");
			}
		}

		return "[" + StringUtils.join(jsonObjects.iterator(), ',') + "]";
	}

	
	public static String checkUserFraud(Map<String,Object> dataRecord)
	{
		// Only a String equal to "1" matches. A match returns the checked attribute text for the
		// checkbox markup.
		return "1".equals(dataRecord.get("CMX_USER_FRAUD_IND")) ? " checked='checked' " : "";
	}

	public static String checkCreateAlert(Map<String,Object> dataRecord)
	{
		return "1".equals(dataRecord.get("CREATE_ALERT_IND")) ? " id='alertTrigger' " : "";
	}
	/**
	 * Get the fraud alert IDs recorded on a specific transaction.
	 * @return The alert IDs, each followed by a comma, or null if the transaction has none.
	 * @throws Exception if the alert IDs can't be resolved for any reason.
	 */
	public static String getTxnFraudAlerts(Map<String,Object> dataRecord) throws Exception
	{
		// Stays null until an alert ID is found, so a row with none returns null rather than an
		// empty string. Example: fields holding 12, null and 7 give "12,7,".
		StringBuilder confirmedFraudAlerts = null;

		Number alertID;
		for(String field : _cmxFraudAlertIDFields)
		{
			alertID = (Number)dataRecord.get(field);

			if(alertID != null)
			{
				if(confirmedFraudAlerts == null)
					confirmedFraudAlerts = new StringBuilder();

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
		return iterator == null ? false : iterator.hasNext();
	}

	public static Iterator<TransactionData> getTransactionsIterator(List<TransactionData> transactions,Boolean includeEmptyGrids)
	{
		if(transactions == null)
		{
			return null;
		}
		else if(includeEmptyGrids)
		{
			return transactions.iterator();
		}
		else
		{
			return new Itr(transactions);
		}
	}

	/**
	 * _cursor always points at the next transaction to return, or equals _size when none remain.
	 * The constructor's first updateCursor moves it from -1 to the first non-empty entry. Example:
	 * row counts 0, 3, 0, 2 give cursor 1, then 3, then 4, at which point hasNext turns false.
	 */
	private static class Itr implements Iterator<TransactionData>
	{
		private static final Log log = LogFactory.getLog(Itr.class);
		private static final boolean DEBUG = log.isDebugEnabled();

		private List<TransactionData> _txns;

		/**
		 * Read once in the constructor, so a later change to the list's size is not seen by
		 * hasNext or next.
		 */
		private int _size =-1;

		private int _cursor = -1;

		public Itr(List<TransactionData> txns)
		{
			_txns = txns;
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
			if(_cursor < _size)
			{
				TransactionData txndata = _txns.get(_cursor);
				// Advancing before the return keeps the cursor on the next non-empty transaction,
				// which lets hasNext be a plain comparison.
				updateCursor();
				if(DEBUG)
					log.debug("Acroynm(" + _cursor + "):  " + txndata.getAcronym());

				return txndata;
			}
			else
			{
				throw new NoSuchElementException();
			}
		}

		// Advance to the next transaction that has rows.
		private void updateCursor()
		{
			_cursor++;

			while(_cursor < _size && _txns.get(_cursor).getTotalRowCount() == 0)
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
}
