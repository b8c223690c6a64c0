/*
 * Holds a table, a transaction and its parameter arrays so the row can be written later through
 * SqlConnection.insertPending, rather than when it is queued.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.sql.SQLException;
import java.util.Comparator;

public class PendingInsert {
	
	/**
	 * Groups pending inserts by table name, then orders them by the identity hash of the parameter
	 * array, so inserts that share one array sit next to each other.
	 */
	final static Comparator<PendingInsert> tableParamsComparator = new Comparator<PendingInsert>() {
		@Override
		public int compare (PendingInsert o1, PendingInsert o2) {
			int x = o1.table.compareTo(o2.table);
			if (x != 0) return x;
			return Utils.compare(System.identityHashCode(o1.params), System.identityHashCode(o2.params));
		}
	};	
	
	final String table;
	final Transaction txn;
	final SqlParam[][] params;
	public PendingInsert (String table,
			Transaction txn, SqlParam[][] paramsBySegmentType) {
		this.table = table;
		this.txn = txn;
		this.params = paramsBySegmentType;
	}
	public void insert(SqlConnection cnxn) throws SQLException {
		cnxn.insertPending(table, txn, params);
	}	
}
