/*
 * Binds a transaction field to a floating-point column through the standard JDBC setDouble call.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DoubleFieldParameter extends FieldParameter {

	public DoubleFieldParameter( ColumnInfo column, Field field ) {
		super( column, field );
	}

	
	@Override
	protected int setParameter0( int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn ) throws SQLException {
		double d = field.decodeDouble( txn );
		// Rejects NaN only when assertions are enabled; otherwise a NaN is passed to setDouble
		// unchanged.
		assert !Double.isNaN( d );
		stmt.setDouble( param, d );
		return param + 1;
	}

}
