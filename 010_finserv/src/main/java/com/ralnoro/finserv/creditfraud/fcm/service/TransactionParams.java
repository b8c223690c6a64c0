package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.ArrayList;
import java.util.List;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.OracleCodec;

/**
 * Parameter object that components with access to <code>TransactionService</code> can use to specify the coverage of
 * <code>TransactionData</code> to be returned from <code>getTransactionData()</code>.
 * 
 */
public class TransactionParams {

    /**
     * Once this many sort columns are held, each further add replaces the last one. After adding
     * A, B, C, D and E, adding F leaves A, B, C, D, F.
     */
    public static final int MAX_SORT_COLUMNS = 5;

    /**
     * One Oracle codec shared by all instances; each sort column is encoded with it once, when
     * built.
     */
    private static final Codec SQL_CODEC = new OracleCodec();

    public static enum TransactionConstraint {
        NONE, FRAUD, ALERTED;
    }

    /**
     * Fields are package-private so classes in this package read them directly; only some have
     * setters here.
     */
    String entityID;
    EntityType entityType;
    String orgNodeName;
    Long gridTemplateID;
    Long alertTransID = -1L;
    TransactionActivityType transactionActivityType;
    String activityAcronym;
    /**
     * Defaults: start at row 1, seven look-back days, no history days, no constraint, look-back
     * window.
     */
    int startRow = 1;
    Integer maxRows = -1;
    TransactionConstraint transactionConstraint = TransactionConstraint.NONE;
    /**
     * Sort precedence follows the order of addition. The size given here is only a capacity hint;
     * addSortColumn enforces the cap.
     */
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>(MAX_SORT_COLUMNS);

    Long alertID = null;
    Integer alertVersion = null;
    short lookBackDays = 7;
    short historyDays = 0;
    TransactionData.TransactionTimeWindow transactionTimeWindow = TransactionData.TransactionTimeWindow.LOOKBACK;

    /** Represents the order of a sorted column. */
    public static class SortColumn {
        /** Enumeration representing sort order. */
        public static enum Order {
            ASC, DESC;
        }

        /**
         * The raw and SQL-encoded column are both kept. The encoded form is computed once in the
         * constructor and is not refreshed if column is reassigned later.
         */
        String column;
        String encodedColumn;
        String activity;
        Order order;

        /**
         * Constructors are private, so sort columns are built only through addSortColumn. Defaults
         * are ASC order and activity "ALL".
         */
        private SortColumn(String column) {
            this(column, Order.ASC);
        }

        private SortColumn(String column, Order order) {
            this(column, order, "ALL");
        }

        private SortColumn(String column, Order order, String activity) {
            this.column = column;
            encodedColumn = ESAPI.encoder().encodeForSQL(SQL_CODEC, column);
            this.order = order;
            this.activity = activity;
        }

        /** Returns the column being sorted. */
        public String getColumn() {
            return column;
        }

        /** Returns the SQL-encoded version of the column being sorted. */
        public String getEncodedColumn() {
            return encodedColumn;
        }

        /** Returns the ordering applied to the sorted column. */
        public Order getOrder() {
            return order;
        }

        /** Returns the indicator for which activity transactions to return. */
        public String getActivity() {
            return activity;
        }
    }

    /**
     * Sets the value of <code>transactionActivityType</code>.
     * 
     * @param transactionActivityType
     *            the transactionActivityType to set
     */
    public void setTransactionActivityType(TransactionActivityType transactionActivityType) {
        this.transactionActivityType = transactionActivityType;
    }

    /**
     * Sets the value of <code>activityAcronym</code>.
     * 
     * @param activityAcronym
     *            the activityAcronym to set
     */
    public void setActivityAcronym(String activityAcronym) {
        this.activityAcronym = activityAcronym;
    }

    /**
     * Sets the value of <code>entityID</code>.
     * 
     * @param entityID
     *            the entityID to set
     */
    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    /**
     * Sets the value of <code>entityType</code>.
     * 
     * @param entityType
     *            the entityType to set
     */
    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * Sets the value of <code>orgNodeName</code>.
     * 
     * @param orgNodeName
     *            the orgNodeName to set
     */
    public void setOrgNodeName(String orgNodeName) {
        this.orgNodeName = orgNodeName;
    }

    /**
     * Sets the value of <code>gridTemplateID</code>.
     * 
     * @param gridTemplateID
     *            the gridTemplateID to set
     */
    public void setGridTemplateID(Long gridTemplateID) {
        this.gridTemplateID = gridTemplateID;
    }

    /**
     * Sets the row at which to begin fetching records.
     * 
     * @param startRow
     *            starting row
     */
    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    /**
     * On an empty list this adds the default column, rqo_datetime descending, and keeps it. A
     * later addSortColumn then appends after the default instead of replacing it.
     */
    List<SortColumn> getSortColumns() {

        if (sortColumns.size() == 0) {
            addDefaultSortColumn();
        }
        return sortColumns;
    }

    /**
     * Adds the specified column as a sort by criterion in the given order.
     * 
     * @param column
     *            the index of the column to sort
     * @param order
     *            ASC or DESC, depending on user preference
     */
    public void addSortColumn(int column, SortColumn.Order order) {
        // The index becomes its decimal string, e.g. 3 becomes "3", and is stored and encoded like
        // a column name.
        addSortColumn(String.valueOf(column), order);
    }

    /**
     * Adds the specified column as a sort by criterion in the given order.
     * 
     * @param column
     *            the name of the column in the database
     * @param order
     *            ASC or DESC, depending on user preference <br>
     *            Note: also "sorts by" the column encoded for SQL.
     */
    public void addSortColumn(String column, SortColumn.Order order) {
        // A null order makes the call a no-op.
        if (order != null) {
            if (sortColumns.size() == MAX_SORT_COLUMNS) {
                // Index 4 is the last slot, so the newest column displaces the previous newest
                // while the first four stay.
                sortColumns.remove(MAX_SORT_COLUMNS - 1);
            }
            sortColumns.add(new SortColumn(column, order));
        }
    }

    /**
     * Adds the specified column as a sort by criterion.
     * 
     * @param column
     *            the name of the column in the database
     * @param order
     *            ASC or DESC, depending on user preference
     * @param activity
     *            indicator for using all, current or history transactions
     */
    public void addSortColumn(String column, SortColumn.Order order, String activity) {

        // Same null rule and cap as the two-argument form.
        if (order != null) {
            if (sortColumns.size() == MAX_SORT_COLUMNS) {
                sortColumns.remove(MAX_SORT_COLUMNS - 1);
            }
            sortColumns.add(new SortColumn(column, order, activity));
        }
    }

    /**
     * Adds the specified column as a sort by criterion in ascending order.
     * 
     * @param column
     *            the index of the column to sort
     */
    public void addSortColumn(int column) {
        addSortColumn(String.valueOf(column));
    }

    /**
     * Adds the specified column as a sort by criterion in ascending order. Note: also "sorts by" the column encoded
     * for SQL.
     * 
     * @param column
     *            the name of the column in the database
     */
    public void addSortColumn(String column) {
        addSortColumn(column, SortColumn.Order.ASC);
    }

    /**
     * Adds the default sort column to be used for fetching Transactions.
     */
    private void addDefaultSortColumn() {
        addSortColumn("rqo_datetime", SortColumn.Order.DESC);
    }

    /**
     * Sets the maximum number of rows to return from a query.
     * 
     * @param maxRows
     *            maximum number of rows to return
     */
    public void setMaxRows(Integer maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * Sets the transaction constraint mechanism for determining which transactions to return. (<code>NONE, FRAUD, ALERTED</code>)
     * 
     * @param transactionConstraint
     *            the constraint to apply in fetching transactions.
     */
    public void setTransactionConstraint(TransactionConstraint transactionConstraint) {
        this.transactionConstraint = transactionConstraint;
    }

    /**
     * Sets the value of <code>alertTransID</code>.
     * 
     * @param alertTransID
     *            the alertTransID to set
     */
    public void setAlertTransID(Long alertTransID) {
        this.alertTransID = alertTransID;
    }

    /**
     * Determines which transactions will be fetched.
     */
    public void setTransactionTimeWindow(TransactionData.TransactionTimeWindow transactionTimeWindow) {
        this.transactionTimeWindow = transactionTimeWindow;
    }

    /**
     * Sets the range of days for looking back on transactions near the alert.
     *
     * @param lookBackDays number of days. (must be greater than or equal to 0)
     */
    public void setLookBackDays(short lookBackDays) {
        // A negative value is ignored and the current setting stays, 7 by default.
        if(lookBackDays >= 0) this.lookBackDays = lookBackDays;
    }

    /**
     * Sets the range of days of transaction history prior to an alert looking back on transactions near the alert.
     * 
     * @param historyDays number of days of history. (must be greater than or equal to 0)
     */
    public void setHistoryDays(short historyDays) {
        // A negative value is ignored and the current setting stays, 0 by default.
        if(historyDays >= 0) this.historyDays = historyDays;
    }
}
