package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;

import java.util.ArrayList;
import java.util.List;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.OracleCodec;

/**
 * This class acts as a Data Transfer Object to pass parameter data down the service layers for the retrieval of
 * transaction related data.
 */
public class TransactionParams
{
    /**
     * Caps the sort list. Once five columns are held, each further add replaces the fifth entry,
     * so the first four added are kept.
     */
    public static final int MAX_SORT_COLUMNS = 5;

    /**
     * Codec used to encode sql column names.
     */
    private static final Codec SQL_CODEC = new OracleCodec();

    /**
     * These fields have package access and no getters, so only code in this package reads them.
     */
    String entityID;
    EntityType entityType;
    Long gridTemplateID;
    Long alertTransID = -1L;
    TransactionActivityType transactionActivityType;
    String activityAcronym;
    int startRow = 1;
    Integer maxRows = -1;

    /**
     * Used to further constrain the results of transactions retrieval
     */
    public enum TransactionConstraint
    {
        NONE,
        FRAUD,
        ALERTED
    }

    TransactionConstraint transactionConstraint = TransactionConstraint.NONE;

    /**
     * Sized to MAX_SORT_COLUMNS; addSortColumn keeps the size at or below that.
     */
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>(MAX_SORT_COLUMNS);

    /**
     * Class representing sort column data
     */
    public static class SortColumn
    {
        String column;
        String encodedColumn;
        String activity;
        Order  order;

        /**
         * Helper enum to allow help readability of arguments at the client level when calling addSortColumn methods
         */
        public enum Order
        {
            ASC,
            DESC
        }

        /**
         * SortColumn constructor defaults to using ascending order
         * @param column      the database table column
         */
        private SortColumn(String column)
        {
            this(column, Order.ASC);
        }

        private SortColumn(String column, Order order)
        {
            // "*" is the activity used when none is given; only the three-argument addSortColumn
            // sets another.
            this(column, order, "*");
        }

        private SortColumn(String column, Order order, String activity)
        {
            this.column = column;
            // Encoded once here with the Oracle codec. Both the raw name and the encoded name are
            // kept, so callers pick one through getColumn or getEncodedColumn.
            this.encodedColumn = ESAPI.encoder().encodeForSQL(SQL_CODEC, column);
            this.order = order;
            this.activity = activity;
        }

        public String getColumn()
        {
            return column;
        }

        public String getEncodedColumn()
        {
            return encodedColumn;
        }

        public Order getOrder()
        {
            return order;
        }

        public String getActivity()
        {
            return activity;
        }
    }

    public void setTransactionActivityType(TransactionActivityType transactionActivityType)
    {
        this.transactionActivityType = transactionActivityType;
    }

    public void setActivityAcronym(String activityAcronym)
    {
        this.activityAcronym = activityAcronym;
    }

    public void setEntityID(String entityID)
    {
        this.entityID = entityID;
    }

    public void setEntityType(EntityType entityType)
    {
        this.entityType = entityType;
    }

    public void setGridTemplateID(Long gridTemplateID)
    {
        this.gridTemplateID = gridTemplateID;
    }

    public void setStartRow(int startRow)
    {
        this.startRow = startRow;
    }

    /**
     * An empty list gets the default rqo_datetime DESC column before it is returned. That entry
     * stays, so later adds append after it.
     */
    List<SortColumn> getSortColumns()
    {
        if ( 0 == sortColumns.size() )
        {
            addDefaultSortColumn();
        }

        return sortColumns;
    }

    /**
     * Add a column to sort on.
     * @param column       the column number
     * @param order        the order of the sort (ASC/DESC) - if null nothing is added
     */
    public void addSortColumn(int column, SortColumn.Order order)
    {
        // The number becomes its decimal text, e.g. 3 gives column "3".
        addSortColumn(String.valueOf(column), order);
    }

    /**
     * Add a column to sort on.
     * @param column       the column name
     * @param order        the order of the sort (ASC/DESC) - if null nothing is added
     */
    public void addSortColumn(String column, SortColumn.Order order)
    {
        // A null order adds nothing and leaves the list untouched.
        if ( null != order )
        {
            if ( sortColumns.size() == MAX_SORT_COLUMNS )
            {
                // Removes the last entry, not the oldest, so with five held the new column takes
                // position five.
                sortColumns.remove( MAX_SORT_COLUMNS - 1 );
            }
            sortColumns.add(new SortColumn(column, order));
        }
    }

    /**
     * Add a column to sort on for custom activity columns.
     * @param column       the column name
     * @param order        the order of the sort (ASC/DESC) - if null nothing is added
     * @param activity     the activity id
     */
    public void addSortColumn(String column, SortColumn.Order order, String activity)
    {
        if ( null != order )
        {
            if ( sortColumns.size() == MAX_SORT_COLUMNS )
            {
                sortColumns.remove( MAX_SORT_COLUMNS - 1 );
            }
            // Same limit and replacement rule as the two-argument form.
            sortColumns.add(new SortColumn(column, order, activity));
        }
    }

    /**
     * Add a default, ASC, column to sort on.
     * @param column       the column number
     */
    public void addSortColumn(int column)
    {
        addSortColumn(String.valueOf(column));
    }

    /**
     * Add a default, ASC, column to sort on.
     * @param column       the column name
     */
    public void addSortColumn(String column)
    {
        addSortColumn(column, SortColumn.Order.ASC);
    }

    /**
     * Only reached from getSortColumns when no column was added.
     */
    private void addDefaultSortColumn()
    {
        addSortColumn("rqo_datetime", SortColumn.Order.DESC);
    }

    public void setMaxRows(Integer maxRows)
    {
        this.maxRows = maxRows;
    }

    public void setTransactionConstraint(TransactionConstraint transactionConstraint)
    {
        this.transactionConstraint = transactionConstraint;
    }

    public void setAlertTransID(Long alertTransID)
    {
        this.alertTransID = alertTransID;
    }
}
