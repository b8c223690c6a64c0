/*
 * Binds a decoded double to a column through the Oracle driver's setBinaryDouble instead of the
 * generic setDouble.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

public class OracleBinaryDoubleFieldParameter extends FieldParameter {

	public OracleBinaryDoubleFieldParameter( ColumnInfo column, Field field ) {
		super( column, field );
	}

	
	@Override
	protected int setParameter0( int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn ) throws SQLException {
		double d = field.decodeDouble( txn );
		// The next line casts the statement to OraclePreparedStatement, so any other statement
		// raises ClassCastException, which SqlParam.setParameter rethrows unless null-on-fail is
		// set.
		assert !Double.isNaN( d );
		((OraclePreparedStatement) stmt).setBinaryDouble( param, d );
		return param + 1;
	}

}
