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

/**
 * JSP EL functions for rendering transaction grids.
 */
public class TransactionsHelperFunctions {

    private static final Log log = LogFactory.getLog(TransactionsHelperFunctions.class);

    private static Map<String,String> _transactionTypeLabels;

    private static List<String> _cmxFraudAlertIDFields;

    /**
     * A capacity of 3 with load factor 1.0 holds the three alignments without resizing.
     */
    private static final Map<String, String> ALIGNMENT_CLASS = new HashMap<String, String>(3, 1.0f);

    static {
        // This runs once when the class loads. A ServiceException becomes an
        // ExceptionInInitializerError, and the class then stays unusable. An empty alert ID list
        // is only logged.
        final GridTemplateService gridTemplateService = (GridTemplateService) AppRegistryFactory.getAppRegistry().getBean("gridTemplateService");

        // Get the transaction type labels
        try {
            _transactionTypeLabels = gridTemplateService.getTransactionTypeLabels();
            // Get the list of fraud alert ID columns.
            _cmxFraudAlertIDFields = gridTemplateService.getAlertTypeFieldNamesFor(GridTemplateService.AlertTypeField.WAX_CF_ALERT_ID);
            if (ListUtil.isEmpty(_cmxFraudAlertIDFields) && log.isErrorEnabled()){
                log.error("No fraud alert ID fields could be found:  " + GridTemplateService.AlertTypeField.WAX_CF_ALERT_ID.getPattern());
            }

        } catch (ServiceException e) {
            throw new ExceptionInInitializerError(e);
        }

        ALIGNMENT_CLASS.put("left", "textTableCell");
        ALIGNMENT_CLASS.put("right", "numericTableCell");
        ALIGNMENT_CLASS.put("center", "imageTableCell");
    }

    /*
     * Wrap the specified field label with an anchor that triggers column sorting.
     */
    public static String addSortEvent(FieldDefinition field) {

        String name = field.getName();

        String dataType;
        // This column sorts as TxnDateTime instead of its declared type.
        if ("rqo_tran_date_alt".equals(name)) {
            dataType = "TxnDateTime";
        } else if ("all_rules_fired".equals(name) || "rqo_tran_time_alt".equals(name)) {
            return field.getLabel(); // No sorting for this column.

        } else {
            dataType = field.getDataType();
        }
        // onclick returns false so the anchor never navigates; sorting starts on mousedown.
        String anchor = "<a href='javascript:;' class='sort' onclick='return false' onmousedown='return sortTable(event,\"" + dataType + "\");'>";
        String anchorEnd = "</a>";

        return anchor + field.getLabel() + anchorEnd;
    }

    /*
     * Appropriately build the className attribute of a <td> that is displaying data in a grid.
     */
    public static String getDataClassName(FieldDefinition field, Map<String,Object> dataRecord, Boolean lastColumn) {
        // Only "left", "right" and "center" map to a class.
        String className = ALIGNMENT_CLASS.get(field.getAlignment());

        if (lastColumn) {
            className += " lastCol";
        }

        // Record keys are the upper-cased field names.
        Object value = dataRecord.get(field.getName().toUpperCase());

        String sValue = value == null ? null : value.toString();

        // A data-pop cell needs the feature enabled and a non-blank value, and is never used for
        // all_rules_fired.
        if (!"all_rules_fired".equals(field.getName())
            && field.isDataPopEnabled()
            && StringUtils.isNotBlank(sValue)) {

            className += " data-pop-cell";
        }
        return className;
    }

    /**
     * Build the JSON array expected by the data-pop functionality.
     *
     * @param fields      The field definitions of the grid columns.
     * @param theAllTab   Whether an extra leading column is present.
     * @return  A JSON array with one object per column.
     */
    public static String getDataPopJSON(List<FieldDefinition> fields, Boolean theAllTab) {
        List<String> jsonObjects = new ArrayList<String>();
        // Three leading empty objects, and a fourth when theAllTab is true, keep array positions
        // aligned with the table columns that precede the field columns.
        jsonObjects.add("{}");
        jsonObjects.add("{}");
        jsonObjects.add("{}");
        if (theAllTab) jsonObjects.add("{}");  // hack!

        // Find the index, (position), of all fields that have a datapop variable.
        // Store this information for later use by the code that finds parent fields.
        Map<String, Integer> parentVariables = new HashMap<String, Integer>(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            parentVariables.put(fields.get(i).getDataPopVariable(), i);
        }

        MessageFormat msg = new MessageFormat("label:\"{0}\",variable:\"{1}\",pVarIndex:{2}");

        for (FieldDefinition field : fields) {
            if (field.isDataPopEnabled()) {
                String label    = JSONEncoder.encode(field.getLabel());
                String variable = field.getDataPopVariable();
                // Null when the parent variable is unset or empty, or when no field defines it.
                Integer parentVariableIndex = field.getDataPopParentVariable() == null || field.getDataPopParentVariable().isEmpty() ? null : parentVariables.get(field.getDataPopParentVariable());

                // A null parent index is rendered as null. For example, label Amount with variable
                // amt gives {label:"Amount",variable:"amt",pVarIndex:null}.
                jsonObjects.add("{" + msg.format(new Object[]{label, variable, parentVariableIndex}) + "}");

            } else {
                jsonObjects.add("{}");
            }
        }

        return "[" + StringUtils.join(jsonObjects.iterator(), ',') + "]";
    }

    /**
     * Returns a formatted checked attribute with the appropriate spacing.
     *
     * @param dataRecord    Row retrieved for the transaction.
     * @return  User's fraud indicator flag checked attribute, else empty string.
     */
    public static String checkUserFraud(Map<String,Object> dataRecord) {
        // Only the String "1" counts; other types holding one do not match.
        return "1".equals(dataRecord.get("WAX_USER_FRAUD_IND"))
            ? " checked='checked' "
            : "";
    }

    /**
     * Check if the flag for alert creation is in place and if so, add a certain id
     * to the attributes.
     *
     * @param dataRecord    Row retrieved for the transaction.
     * @return  The id attribute, else empty string.
     */
    public static String checkCreateAlert(Map<String,Object> dataRecord) {
        String create_alert = "";

        if ("1".equals(dataRecord.get("CREATE_ALERT_IND"))) {
            create_alert = " id='alertTrigger' ";
        }

        return create_alert;
    }

    /**
     * Build a comma-terminated list of the fraud alert IDs found in the row.
     *
     * @param dataRecord    Row retrieved for the transaction.
     * @return  The alert IDs, or null if there are none.
     * @throws Exception
     */
    public static String getTxnFraudAlerts(Map<String,Object> dataRecord) throws Exception {
        StringBuilder confirmedFraudAlerts = null;

        // Follows the configured field order and appends a comma after every ID, e.g. 12 and 45
        // give "12,45,". Returns null when no ID is set. Values must be Numbers.
        for (String field : _cmxFraudAlertIDFields) {
            Number alertID = (Number) dataRecord.get(field);

            if (alertID != null) {
                if (confirmedFraudAlerts == null) {
                    confirmedFraudAlerts = new StringBuilder();
                }
                confirmedFraudAlerts.append(alertID).append(",");
            }
        }

        return confirmedFraudAlerts != null ? confirmedFraudAlerts.toString() : null;
    }

    public static String getTransactionTypeLabel(String name) {
        return _transactionTypeLabels.get(name);
    }

    /**
     * Return the hasNext() value from the iterator, else false.
     *
     * @param iterator  The transaction type iterator.
     * @return  True if the iterator has a next object, else false.
     * @see Iterator#hasNext()
     */
    public static Boolean hasNext(Iterator<?> iterator) {
        return (iterator == null) ? false : iterator.hasNext();
    }
    
    /**
     * Return an iterator over the TransactionData objects from the list of transaction data
     * objects.  Unless empty grids are included, the iterator will only return transaction
     * data objects having data to process.
     * @param transactions  The transactions to iterate over.
     * @param includeEmptyGrids  Also include transactions which have no transaction data.
     * @return  Returns null if the transactions are null, else an iterator over the 
     * transactions.
     */
    public static Iterator<TransactionData> getTransactionsIterator(List<TransactionData> transactions, Boolean includeEmptyGrids) {
        // A null list gives a null iterator, which hasNext treats as exhausted.
        if (transactions == null) {
            return null;
        } else if (includeEmptyGrids) {
            return transactions.iterator();
        } else {
            return new Itr(transactions);
        }   
    }
    
    /**
     * An iterator over the transaction data objects, which has hasNext() and next() methods 
     * that will only return TransactionData objects that actually have transactions.
     */
    private static class Itr implements Iterator<TransactionData> {
        private static final Log log = LogFactory.getLog(TransactionsHelperFunctions.Itr.class);
        private static final boolean DEBUG = log.isDebugEnabled();

        private List<TransactionData> _txns;
        /**
         * After construction and after every next(), the cursor points at the next entry with
         * rows, or at _size.
         */
        private int _size = -1;
        private int _cursor = -1;
        
        /**
         * Create an iterator over the list of transaction data objects so that only transaction data objects 
         * with data are returned.
         * @param txns  The list of transaction data objects to iterate over.
         */
        public Itr(List<TransactionData> txns) {
        	_txns = txns;
            // The size is read once; later changes to the list are not seen.
            _size = txns.size();
            updateCursor();
        }
        
        /**
         * @see Iterator#hasNext()
         */
        public boolean hasNext() {
            return _cursor < _size;
        }

        /**
         * @see Iterator#next()
         */
        public TransactionData next() {
            if (_cursor < _size) {
                TransactionData txndata = _txns.get(_cursor);
                // The cursor moves before returning so hasNext reflects the next non-empty entry.
                // The debug line therefore logs that new position.
                updateCursor();
                
                if (DEBUG) {
                    log.debug("Acroynm(" + _cursor + "):  " + txndata.getAcronym());
                }

                return txndata;
            }

            throw new NoSuchElementException();
        }
        
        /**
         * Move the cursor to the next transaction data object with data to process.
         */
        private void updateCursor() {
        	_cursor++;        	
            // Entries with a total row count of zero are skipped.
            while (_cursor < _size && _txns.get(_cursor).getTotalRowCount() == 0) {
            	_cursor++;
            }
        }

        /**
         * @throws UnsupportedOperationException always.
         * @see Iterator#remove()
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Never used.
     */
    private TransactionsHelperFunctions() {
        // Private default constructor to ensure this class is never instantiated.
    }
}
