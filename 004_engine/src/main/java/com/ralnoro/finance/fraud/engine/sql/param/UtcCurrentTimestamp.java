/*
 * Supplies a SQL parameter whose value is the database type's UTC current-timestamp expression,
 * which is written straight into the SQL text both as a literal and among column values, so
 * nothing is bound on the prepared statement.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UtcCurrentTimestamp extends SqlParam {

	private final String utcCurrentTimestamp;
	
	protected UtcCurrentTimestamp(ColumnInfo columnInfo) {
		super(columnInfo);
		utcCurrentTimestamp = columnInfo.database.type.utcCurrentTimestamp;
	}

	@Override
	protected void appendLiteral0(final Transaction txn, final StringBuilder sb, final SqlConnection cnxn) {
		sb.append(utcCurrentTimestamp);
	}

	
	@Override
	protected void appendColumnValues(final StringBuilder sb, final String delimiter) {
		sb.append(utcCurrentTimestamp);
	}
	
	@Override
	protected int setParameter0(final int param, final PreparedStatement stmt, final Transaction txn, final SqlConnection cnxn)
	throws SQLException {
		// Returns the incoming index unchanged because this parameter binds no value to stmt.
		return param;
	}

}
