/*
 * Collects the settings for one transaction query: the entity and its type, org node, grid
 * template, activity type and acronym, paging, a constraint, the look-back and history day counts,
 * the time window, hidden fields and up to five sort columns. Most fields are package-private and
 * have only setters, so code in this package reads them directly. Each sort column name is escaped
 * for Oracle SQL through ESAPI once, when its SortColumn is built. The sort list gains a default
 * entry the first time it is read while still empty.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.ArrayList;
import java.util.List;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.OracleCodec;

public class TransactionParams {

    /**
     * Cap on sortColumns; addSortColumn replaces the last entry instead of growing the list past
     * this size.
     */
    public static final int MAX_SORT_COLUMNS = 5;
    
    /**
     * One shared OracleCodec serves every encodeForSQL call made by SortColumn.
     */
    private static final Codec SQL_CODEC = new OracleCodec();

    String entityID;

    EntityType entityType;

    String orgNodeName;

    Long gridTemplateID;

    /**
     * Starts at -1 and keeps that value until setAlertTransID is called.
     */
    Long alertTransID = new Long(-1);

    TransactionActivityType transactionActivityType;

    String activityAcronym;

    int startRow = 1;

    /**
     * Starts at -1; setMaxRows also accepts null, since the field is a boxed Integer.
     */
    Integer maxRows = -1;

    TransactionConstraint transactionConstraint = TransactionConstraint.NONE;
     
    /**
     * Starts empty with room for MAX_SORT_COLUMNS; entries come only from addSortColumn or from
     * the default that getSortColumns inserts.
     */
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>(MAX_SORT_COLUMNS);

    Long alertID = null;

    Integer alertVersion = null;

    List<Long> userMultiOrgIDs = null;

    /**
     * Defaults to 7 here and historyDays to 0 below; both setters keep the current value when
     * given a negative number.
     */
    short lookBackDays = 7;

    short historyDays = 0;

    TransactionData.TransactionTimeWindow transactionTimeWindow = TransactionData.TransactionTimeWindow.LOOKBACK;

    public enum TransactionConstraint {
        NONE,
        FRAUD,
        ALERTED
    }

    /**
     * Stays null until setHiddenFields is called; the getter returns the same list reference that
     * was set.
     */
    private List<FieldDefinition> hiddenFields;
    
    /**
     * One sort key: the raw column text, its SQL-escaped form, the direction, an activity filter
     * and whether it is the built-in default. All constructors are private, so only code in
     * TransactionParams can build one.
     */
    public static class SortColumn {

        public enum Order { ASC, DESC }

        String column;
        
        String encodedColumn;
        
        String activity;
        
        Order order;
        
        boolean asDefault;

        /**
         * Builds the default key: rqo_datetime descending over ALL activities, flagged as default,
         * with the name copied into encodedColumn as is.
         */
        private SortColumn() {
            column = "rqo_datetime";
            encodedColumn = column;
            order = Order.DESC;
            activity = "ALL";
            asDefault = true;
        }
        
        private SortColumn(String column) {
            this(column, Order.ASC);
        }

        private SortColumn(String column, Order order) {
            this(column,order,"ALL");
        }
        
        /**
         * Every non-default constructor ends here, so encodedColumn starts as the escaped name and
         * asDefault keeps Java's false.
         */
        private SortColumn(String column, Order order, String activity) {
            this.column = column;
            this.encodedColumn = ESAPI.encoder().encodeForSQL(SQL_CODEC, column);
            this.order = order;
            this.activity = activity;
        }
        
        public String getColumn() {
            return column;
        }
        
        public String getEncodedColumn() {
            return encodedColumn;
        }

        public Order getOrder() {
            return order;
        }
        
        public String getActivity() {
            return activity;
        }
        
        public boolean isDefault() {
            return asDefault;
        }
        
        /**
         * Replaces only the escaped name, escaping the given field name; column keeps the text it
         * was built with, so getColumn and getEncodedColumn can differ afterwards.
         */
        public void setEncodedColumn(String fieldName){
        
            encodedColumn = ESAPI.encoder().encodeForSQL(SQL_CODEC, fieldName);
            return;
        }
        
    }
    
    /**
     * @param transactionActivityType the transactionActivityType to set
     */
    public void setTransactionActivityType(
        TransactionActivityType transactionActivityType) {
        this.transactionActivityType = transactionActivityType;
    }

    /**
     * @param activityAcronym the activityAcronym to set
     */
    public void setActivityAcronym(String activityAcronym) {
        this.activityAcronym = activityAcronym;
    }
    
    public String getActivityAcronym() {
        return activityAcronym;
    }
    
    /**
     * @param entityID the entityID to set
     */
    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    /**
     * @param entityType the entityType to set
     */
    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * @param orgNodeName the orgNodeName to set
     */
    public void setOrgNodeName(String orgNodeName) {
        this.orgNodeName = orgNodeName;
    }

    /**
     * @param gridTemplateID the gridTemplateID to set
     */
    public void setGridTemplateID(Long gridTemplateID) {
        this.gridTemplateID = gridTemplateID;
    }    

    /**
     * @return the gridTemplateID
     */
    public Long getGridTemplateID() {
        return gridTemplateID;
    }
    
    /**
     * @param startRow the startRow to set
     */
    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    /**
     * Inserts the default key when nothing was added, and that entry stays in the list: a later
     * addSortColumn appends behind it instead of replacing it.
     */
    List<SortColumn> getSortColumns() {
        if (sortColumns.isEmpty()) {
            sortColumns.add(getDefaultSortColumn());
        }
        return sortColumns;
    }
    
    /**
     * Turns the number into its decimal text, so 3 is stored as the column "3".
     */
    public void addSortColumn(int column, SortColumn.Order order) {
        addSortColumn(String.valueOf(column), order);
    }

    /**
     * A null order makes the call do nothing. When five keys are already held, index 4 is removed
     * before the append, so adding a sixth key replaces the fifth while the first four keep their
     * order.
     */
    public void addSortColumn(String column, SortColumn.Order order) {
        if (order != null) {
            if (sortColumns.size() == MAX_SORT_COLUMNS) { 
                sortColumns.remove(MAX_SORT_COLUMNS - 1);
            }
            sortColumns.add(new SortColumn(column, order));
        }
    }
    
    /**
     * Same cap and null-order rule as the two-argument form, but the key filters on the given
     * activity instead of ALL.
     */
    public void addSortColumn(String column, SortColumn.Order order, String activity) {
        if (order != null) {
            if (sortColumns.size() == MAX_SORT_COLUMNS) { 
                sortColumns.remove(MAX_SORT_COLUMNS - 1);
            }
            sortColumns.add(new SortColumn(column, order, activity));
        }
    }

    public void addSortColumn(int column) {
        addSortColumn(String.valueOf(column));
    }

    /**
     * Uses ascending order.
     */
    public void addSortColumn(String column) {
        addSortColumn(column, SortColumn.Order.ASC);
    }

    /**
     * Builds a new instance on each call, so every caller gets its own object.
     */
    public static SortColumn getDefaultSortColumn() {
        return new SortColumn();
    }

    /**
     * @param maxRows the maxRows to set
     */
    public void setMaxRows(Integer maxRows) {
        this.maxRows = maxRows;
    }

     /**
     * @param transactionConstraint the transactionConstraint to set
     */
    public void setTransactionConstraint(TransactionConstraint transactionConstraint) {
        this.transactionConstraint = transactionConstraint;
    }

    /**
     * @param alertTransID the alert trans ID to set
     */
    public void setAlertTransID(Long alertTransID) {
        this.alertTransID = alertTransID;
    }
    
    
    /**
     * @param userMultiOrgIDs the userMultiOrgIDs to set
     */
    public void setUserMultiOrgIDs(List<Long> userMultiOrgIDs) {
        this.userMultiOrgIDs = userMultiOrgIDs;
    }
    
    /**
     * @param transactionTimeWindow the transactionTimeWindow to set
     */
    public void setTransactionTimeWindow(TransactionData.TransactionTimeWindow transactionTimeWindow) {
        this.transactionTimeWindow = transactionTimeWindow;
    }
    
    /**
     * @param lookBackDays the lookBackDays to set
     */
    public void setLookBackDays(short lookBackDays) {
        if (lookBackDays >= 0) // a negative value is meaningless
            this.lookBackDays = lookBackDays;
    }
    
    /**
     * @param historyDays the historyDays to set
     */
    public void setHistoryDays(short historyDays) {
        if (historyDays >= 0) // a negative value is meaningless
            this.historyDays = historyDays;
    }

	public List<FieldDefinition> getHiddenFields() {
		return hiddenFields;
	}

	public void setHiddenFields(List<FieldDefinition> hiddenFields) {
		this.hiddenFields = hiddenFields;
	}

}
