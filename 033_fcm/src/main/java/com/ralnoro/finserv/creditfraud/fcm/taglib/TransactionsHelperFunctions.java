/*
 * Static helpers that turn transaction grid metadata and row maps into HTML fragments, CSS class
 * strings and a JSON-like array for a sortable table. The static initializer reads the transaction
 * type labels and the fraud alert ID column names from the transactionService bean once, at class
 * load. It stores them in static fields shared by getTransactionTypeLabel and getTxnFraudAlerts. A
 * ServiceException there becomes ExceptionInInitializerError, so the class fails to initialize.
 * getTransactionsIterator returns either the list's own iterator or one that skips transactions
 * without data values.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.JSONEncoder;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;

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
    private TransactionsHelperFunctions()
    {
    }

    private static final Log log = LogFactory.getLog(TransactionsHelperFunctions.class);

    private static Map<String, String> _transactionTypeLabels;
    private static List<String> _cmxFraudAlertIDFields;
    static
    {
        TransactionService transactionService = (TransactionService) AppRegistryFactory.getAppRegistry().getBean("transactionService");
        try
        {
            _transactionTypeLabels = transactionService.getTransactionTypeLabels();
            _cmxFraudAlertIDFields = transactionService.getAlertTypeFieldNamesFor(TransactionService.AlertTypeField.CMX_CF_ALERT_ID);
            // An empty field list is only logged, not fatal; getTxnFraudAlerts then returns null
            // for every row.
            if (ListUtil.isEmpty(_cmxFraudAlertIDFields))
            {
                if (log.isErrorEnabled())
                {
                    log.error("No fraud alert ID fields could be found:  " + TransactionService.AlertTypeField.CMX_CF_ALERT_ID.getPattern());
                }
            }
        }
        catch (ServiceException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Builds header content: a link whose mousedown calls sortTable with the column's data type.
     * rqo_tran_date_alt always sorts as TxnDateTime, while all_rules_fired and rqo_tran_time_alt
     * get their bare label and no sort link.
     */
    public static String addSortEvent(FieldDefinition field)
    {
        String name = field.getName();
        String dataType;
        if ("rqo_tran_date_alt".equals(name))
        {
            dataType = "TxnDateTime";
        }
        else if ("all_rules_fired".equals(name) || "rqo_tran_time_alt".equals(name))
        {
            return field.getLabel();
        }
        else
        {
            dataType = field.getDataType();
        }

        String anchor = "<a href='javascript:;' class='sort' onclick='return false' onmousedown='return sortTable(event,\"" + dataType + "\");'>";
        String anchorEnd = "</a>";
        return anchor + field.getLabel() + anchorEnd;
    }

    private static final Map<String, String> ALIGNMENT_CLASS;
    static
    {
        ALIGNMENT_CLASS = new HashMap<String, String>(3, 1.0f);
        ALIGNMENT_CLASS.put("left", "textTableCell");
        ALIGNMENT_CLASS.put("right", "numericTableCell");
        ALIGNMENT_CLASS.put("center", "imageTableCell");
    }

    /**
     * Starts from the alignment class and adds lastCol for the final column. It adds data-pop-cell
     * when data pop is enabled and the row value is non-blank, but never for all_rules_fired. Row
     * keys are upper-cased field names, so field acct_no reads ACCT_NO.
     */
    public static String getDataClassName(FieldDefinition field, Map<String, Object> dataRecord, Boolean lastColumn)
    {
        String className = ALIGNMENT_CLASS.get(field.getAlignment());
        if (lastColumn)
        {
            className += " lastCol";
        }
        Object value = dataRecord.get(field.getName().toUpperCase());
        String sValue = (value == null ? null : value.toString());
        if (!"all_rules_fired".equals(field.getName()) && field.isDataPopEnabled() && StringUtils.isNotBlank(sValue))
        {
            className += " data-pop-cell";
        }
        return className;
    }

    /**
     * Three leading {} placeholders (four when theAllTab) come before one entry per field, so
     * field i sits at array index i+3 or i+4. A field without data pop gets {}.
     */
    public static String getDataPopJSON(List<FieldDefinition> fields, Boolean theAllTab)
    {
        List<String> jsonObjects = new ArrayList<String>();
        jsonObjects.add("{}");
        jsonObjects.add("{}");
        jsonObjects.add("{}");
        if (theAllTab)
        {
            jsonObjects.add("{}");
        }
        // Maps each data pop variable to its field's position in the fields list; a duplicate
        // variable keeps the later position.
        Map<String, Integer> parentVariables = new HashMap<String, Integer>(fields.size());
        for (int i = 0; i < fields.size(); i++)
        {
            parentVariables.put(fields.get(i).getDataPopVariable(), i);
        }
        MessageFormat msg = new MessageFormat("label:\"{0}\",variable:\"{1}\",pVarIndex:{2}");
        for (FieldDefinition field : fields)
        {
            if (field.isDataPopEnabled())
            {
                String label = JSONEncoder.encode(field.getLabel());
                String variable = field.getDataPopVariable();
                // Example: if field 0 has variable x and field 2 names x as parent, field 2 gets
                // pVarIndex:0. An empty or unknown parent leaves null, which MessageFormat writes
                // as pVarIndex:null.
                Integer parentVariableIndex = (field.getDataPopParentVariable() != null && field.getDataPopParentVariable().length() != 0 ? parentVariables
                        .get(field.getDataPopParentVariable()) : null);
                jsonObjects.add("{" + msg.format(new Object[] { label, variable, parentVariableIndex }) + "}");
            }
            else
            {
                jsonObjects.add("{}");
            }
        }
        return "[" + StringUtils.join(jsonObjects.iterator(), ',') + "]";
    }

    /**
     * Only the String "1" matches; any other value, a numeric 1 included, gives an empty string.
     */
    public static String checkUserFraud(Map<String, Object> dataRecord)
    {
        return "1".equals(dataRecord.get("CMX_USER_FRAUD_IND")) ? " checked='checked' " : "";
    }

    public static String checkCreateAlert(Map<String, Object> dataRecord)
    {
        return "1".equals(dataRecord.get("CREATE_ALERT_IND")) ? " id='alertTrigger' " : "";
    }

    /**
     * Joins the non-null IDs in column order, each followed by a comma, so 12 and 34 give
     * "12,34,". No values give null, not an empty string, and a non-Number value throws
     * ClassCastException.
     */
    public static String getTxnFraudAlerts(Map<String, Object> dataRecord) throws Exception
    {
        StringBuilder confirmedFraudAlerts = null;
        for (String field : _cmxFraudAlertIDFields)
        {
            Number alertID = (Number) dataRecord.get(field);
            if (alertID != null)
            {
                if (confirmedFraudAlerts == null)
                {
                    confirmedFraudAlerts = new StringBuilder();
                }
                confirmedFraudAlerts.append(alertID).append(",");
            }
        }
        return (confirmedFraudAlerts != null ? confirmedFraudAlerts.toString() : null);
    }

    public static String getTransactionTypeLabel(String name)
    {
        return _transactionTypeLabels.get(name);
    }

    public static Boolean hasNext(Iterator<?> iterator)
    {
        return (iterator == null ? false : iterator.hasNext());
    }

    /**
     * A null list gives null, which hasNext turns into false.
     */
    public static Iterator<TransactionData> getTransactionsIterator(List<TransactionData> transactions, Boolean includeEmptyGrids)
    {
        if (transactions == null)
        {
            return null;
        }
        if (includeEmptyGrids)
        {
            return transactions.iterator();
        }
        return new Itr(transactions);
    }

    /**
     * Invariant: _cursor is the index of the next transaction with data values, or _size when none
     * remain. The size is fixed at construction, so the list must not change while iterating. For
     * data value counts [0,2,0,1], the constructor sets the cursor to 1. Next returns index 1 and
     * moves it to 3, then returns index 3 and moves it to 4, and hasNext turns false.
     */
    private static class Itr implements Iterator<TransactionData>
    {
        private static final Log log = LogFactory.getLog(Itr.class);
        private static final boolean DEBUG = log.isDebugEnabled();

        private List<TransactionData> _txns;
        private int _size = -1;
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
            if (_cursor < _size)
            {
                TransactionData txndata = _txns.get(_cursor);
                // Advances before returning, so hasNext already answers for the following element.
                updateCursor();
                if (DEBUG)
                {
                    log.debug("Acroynm(" + _cursor + "):  " + txndata.getAcronym());
                }
                return txndata;
            }
            throw new NoSuchElementException();
        }

        private void updateCursor()
        {
            for (_cursor++; _cursor < _size; _cursor++)
            {
                if (_txns.get(_cursor).getDataValues().size() != 0)
                {
                    return;
                }
            }
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

    }
}
