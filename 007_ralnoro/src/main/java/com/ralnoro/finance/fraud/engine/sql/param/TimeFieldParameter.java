/*
 * Binds a transaction field as a java.sql.Time built from its decoded millisecond value, or writes
 * it as a TIME literal.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;

public class TimeFieldParameter extends FieldParameter {

	public TimeFieldParameter( ColumnInfo column, Field field ) {
		super( column, field );
	}

	@Override
	protected int setParameter0( int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn ) throws SQLException {
		java.sql.Time time = new java.sql.Time( field.decodeMilliTime( txn ) );
		stmt.setTime( param, time );
		return param + 1;
	}
	
	@Override
	protected void appendLiteral0( Transaction txn, StringBuilder sb, SqlConnection cnxn ) {
		sb.append( "TIME'" );
		// Reuses the connection's Time object rather than allocating one; its toString yields the
		// hh:mm:ss text placed between TIME' and the closing quote.
		Time time = cnxn.time;
		time.setTime( field.decodeMilliTime( txn ) );
		sb.append( time );
		sb.append( '\'' );
	}
}
