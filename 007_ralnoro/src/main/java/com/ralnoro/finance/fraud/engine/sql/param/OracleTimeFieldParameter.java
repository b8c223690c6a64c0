/*
 * Time parameter whose field value counts from the SAS epoch; both the bound value and the TIME
 * literal are shifted by one constant before becoming a java.sql.Time.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;

public class OracleTimeFieldParameter extends TimeFieldParameter {

	OracleTimeFieldParameter( ColumnInfo column, Field field ) {
		super( column, field );
	}
	
	@Override
	protected int setParameter0( int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn ) throws SQLException {
		// Shift by the ten years between the SAS epoch (1960) and the Unix epoch (1970)
		long mt = field.decodeMilliTime( txn ) - 315619200000L;
		stmt.setTime( param, new Time( mt ) );
		return param + 1;
	}
	
	@Override
	protected void appendLiteral0( Transaction txn, StringBuilder sb, SqlConnection cnxn ) {
		// Same shift as setParameter0, so the literal and the bound value agree.
		long mt = field.decodeMilliTime( txn ) - 315619200000L;
		sb.append( "TIME'" );
		// Reuses the connection's Time object; its toString gives the hh:mm:ss text inside
		// TIME'...'.
		Time time = cnxn.time;
		time.setTime( mt );
		sb.append( time );
		sb.append( '\'' );
	}
}
