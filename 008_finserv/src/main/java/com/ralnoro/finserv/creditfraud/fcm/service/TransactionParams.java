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
 * Container to hold parameters used when retrieving transactions. It is used
 * to support paging, sorting, and filtering of transaction data.
 */
public class TransactionParams {
	/**
	 * This caps how many ORDER BY columns are kept; see addSortColumn.
	 */
	public static final int MAX_SORT_COLUMNS = 5;
	/**
	 * One codec instance is shared by every SortColumn.
	 */
	private static final Codec SQL_CODEC = new OracleCodec();


	String entityID;
	EntityType entityType;
	String orgNodeName;
	Long gridTemplateID;
	/**
	 * The alert transaction id defaults to -1 until setAlertTransID is called.
	 */
	Long alertTransID = -1L;
	TransactionActivityType transactionActivityType;
	String activityAcronym;


	// paging fields
	int startRow = 1;
	/**
	 * maxRows defaults to -1 and startRow to 1.
	 */
	Integer maxRows = -1;

	// filter and sort fields
	TransactionConstraint transactionConstraint = TransactionConstraint.NONE;
	private List<SortColumn> sortColumns = new ArrayList<SortColumn>(MAX_SORT_COLUMNS);

	Long alertID = null;
	Integer alertVersion = null;
	List<Long> userMultiOrgIDs = null;

	// work date related fields
	short lookBackDays = 7;
	/**
	 * lookBackDays defaults to 7 and historyDays to 0. Their setters ignore negative values.
	 */
	short historyDays = 0;
	TransactionData.TransactionTimeWindow transactionTimeWindow = TransactionData.TransactionTimeWindow.LOOKBACK;

	public enum TransactionConstraint {
		NONE, FRAUD, ALERTED
	};

	public static class SortColumn {
		public static enum Order {
			ASC, DESC
		}

		String column;
		// column encoded for use in SQL
		String encodedColumn;
		String activity;
		Order order;

		/**
		 * The constructors are private, so SortColumns are made only through addSortColumn.
		 * Defaults are order ASC and activity "ALL".
		 */
		private SortColumn(String column) {
			this(column, SortColumn.Order.ASC);
		}

		private SortColumn(String column, Order order) {
			this(column, order, "ALL");
		}

		private SortColumn(String column, Order order, String activity) {
			this.column = column;
			// The column is encoded once, here, with the Oracle codec. getEncodedColumn returns
			// the form meant for SQL, and getColumn returns the raw value.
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
	}

	public void setTransactionActivityType(TransactionActivityType transactionActivityType) {
		this.transactionActivityType = transactionActivityType;
	}

	public void setActivityAcronym(String activityAcronym) {
		this.activityAcronym = activityAcronym;
	}

	public void setEntityID(String entityID) {
		this.entityID = entityID;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public void setOrgNodeName(String orgNodeName) {
		this.orgNodeName = orgNodeName;
	}

	public void setGridTemplateID(Long gridTemplateID) {
		this.gridTemplateID = gridTemplateID;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	List<SortColumn> getSortColumns() {
		// Calling this on an empty list adds rqo_datetime DESC and keeps it. Columns added
		// afterwards are placed after that default.
		if (sortColumns.size() == 0) {
			addDefaultSortColumn();
		}
		return sortColumns;
	}

	public void addSortColumn(int column, SortColumn.Order order) {
		// The index becomes its decimal string; for example, 3 becomes "3".
		addSortColumn(String.valueOf(column), order);
	}

	/**
	 * Adds a column to the order by clause. A maximum of
	 * {@link TransactionParams#MAX_SORT_COLUMNS} columns will be used. If more
	 * than the maximum number of columns are added, the last column will be
	 * replaced.
	 *
	 * @param column the column to add to the order by clause
	 * @param order the order, if null, will not add anything
	 */
	public void addSortColumn(String column, SortColumn.Order order) {
		if (order != null) {

			// When the list is full, the last entry is replaced. For example, a,b,c,d,e plus f
			// gives a,b,c,d,f.
			if (sortColumns.size() == MAX_SORT_COLUMNS) {
				sortColumns.remove(MAX_SORT_COLUMNS-1);
			}
			sortColumns.add(new SortColumn(column, order));
		}
	}

	public void addSortColumn(String column, SortColumn.Order order, String activity) {
		// A null order adds nothing, just as in the two-argument overload.
		if (order != null) {

			if (sortColumns.size() == MAX_SORT_COLUMNS) {
				sortColumns.remove(MAX_SORT_COLUMNS-1);
			}
			sortColumns.add(new SortColumn(column, order, activity));
		}
	}

	public void addSortColumn(int column) {
		addSortColumn(String.valueOf(column));
	}

	/**
	 * Adds a column to the order by clause. A maximum of
	 * {@link TransactionParams#MAX_SORT_COLUMNS} columns will be used. If more
	 * than the maximum number of columns are added, the last column will be
	 * replaced.
	 *
	 * @param column the column to add to the order by clause, always assumed to be 'ASC'
	 */
	public void addSortColumn(String column) {
		addSortColumn(column, SortColumn.Order.ASC);
	}

	private void addDefaultSortColumn() {
		addSortColumn("rqo_datetime", SortColumn.Order.DESC);
	}

	/**
	 * Sets the maximum number of rows that should be returned from the SQL. Defaults to -1.
	 *
	 * @param maxRows the maximum number of rows
	 */
	public void setMaxRows(Integer maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * Sets the transaction constraint. The default transaction constraint is {@link TransactionConstraint#NONE}.
	 *
	 * @param transactionConstraint the transaction constraint
	 */
	public void setTransactionConstraint(TransactionConstraint transactionConstraint) {
		this.transactionConstraint = transactionConstraint;
	}

	/**
	 * Sets the alert transaction UID.
	 *
	 * @param alertTransID the alert transaction UID, defaults to -1
	 */
	public void setAlertTransID(Long alertTransID) {
		this.alertTransID = alertTransID;
	}

	/**
	 * Sets the list of user multi-org IDs.
	 *
	 * @param userMultiOrgIDs list of user multi-org IDs
	 */
	public void setUserMultiOrgIDs(List<Long> userMultiOrgIDs) {
		this.userMultiOrgIDs = userMultiOrgIDs;
	}

    /**
     * Sets the transaction time window.
     * @param transactionTimeWindow transaction time window to use
     */
    public void setTransactionTimeWindow(TransactionData.TransactionTimeWindow transactionTimeWindow) {
        this.transactionTimeWindow = transactionTimeWindow;
    }

    public void setLookBackDays(short lookBackDays) {
        // A negative value is ignored and the previous value is kept.
        if (lookBackDays >= 0) {
            this.lookBackDays = lookBackDays;
        }
    }

    public void setHistoryDays(short historyDays) {
        if (historyDays >= 0) {
            this.historyDays = historyDays;
        }
    }
}
