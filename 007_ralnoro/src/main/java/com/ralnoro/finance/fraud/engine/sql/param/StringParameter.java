/*
 * Binds a fixed string, or whatever a subclass returns from value(txn), both as a JDBC parameter
 * and as an escaped SQL literal.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StringParameter extends SqlParam {

	private final String value;
	
	public StringParameter( final ColumnInfo cinfo, final String value ) {
		super( cinfo );
		this.value = value;
	}
	
	protected StringParameter( final ColumnInfo cinfo ) {
		this( cinfo, "" );
	}
	
	protected String stringOrNull( Field f, Transaction txn ) {
		// Null for an absent or missing field, otherwise the trimmed decoded text.
		return ( f == null || f.isMissing( txn ) ) ? null : f.decodeTrim( txn );
	}
	
	protected String value( Transaction txn ) {
		return value;
	}
	
	/**
	 * Both output paths are final and go through value(txn), so subclasses change only that hook.
	 */
	@Override
	public final int setParameter0( int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn ) throws SQLException {
		stmt.setString( param, value( txn ) );
		return param + 1;
	}
	
	
	@Override
	protected final void appendLiteral0( Transaction txn, StringBuilder sb, SqlConnection cnxn ) {
		// A null value appends nothing; for example, O'Brien becomes 'O''Brien'.
		appendLiteral( sb, value( txn ) );
	}
}
