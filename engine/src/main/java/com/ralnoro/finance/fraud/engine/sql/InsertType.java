/*
 * Chooses how a transaction's segment parameters are written into a table. Each constant forwards
 * the table, the transaction and the parameter arrays indexed by segment type to the matching
 * SqlConnection insert method.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.SQLException;

public enum InsertType {
		NARROW {
			@Override
			public void insert (String table, Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException {
				cnxn.insertNarrow(table, txn, paramsBySegmentType);
			}
		},
		WIDE {
			@Override
			public void insert (String table, Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException {
				// The database's dynamic-insert setting decides between the dynamic wide insert
				// and the fixed wide insert.
				if (cnxn.database.isDynamicTxnInserts()) {
					cnxn.insertWideDynamic(table, txn, paramsBySegmentType);
				} else {
					cnxn.insertWide(table, txn, paramsBySegmentType);
				}
			}
		},
		LITERAL {
			@Override
			public void insert (String table, Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException {
				cnxn.insertLiteral(table, txn, paramsBySegmentType);
			}
		};

		public abstract void insert (String table, Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException;
	}
