package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * Base for one bound value: hands out its value either as a '?' binding or as an inline SQL
 * literal. Each call takes a statement index and returns the next free one.
 */
public abstract class SqlParam implements Comparable<SqlParam> {

	private static final Logger logger = Logger.getLogger( SqlParam.class );
	
	public static final SqlParam[] EMPTY_ARRAY = new SqlParam[0];

	/**
	 * Orders SqlParams without column info first, then non-nullable columns before nullable ones,
	 * then by column name ignoring case
	 */
	public static final Comparator<SqlParam> comparator = new Comparator<SqlParam>() {
		
			@Override
			public int compare( SqlParam o1, SqlParam o2 ) {
				ColumnInfo col1 = o1.columnInfo;
				if ( col1 == null ) {
					if ( o2.columnInfo != null ) {
						return -1;
					}
				} else {
					ColumnInfo col2 = o2.columnInfo;
					if ( col2 == null ) {
						return 1;
					}
					
					if ( col1.allowsNull ) {
						if ( !col2.allowsNull ) {
							return 1;
						}
					} else {
						if ( col2.allowsNull ) {
							return -1;
						}
					}
				}
				
				return String.CASE_INSENSITIVE_ORDER.compare( o1.columnName, o2.columnName );
			}	
	};
	
	public final String name;
	public final String columnName;
	
	protected ColumnInfo columnInfo;
	
	public String tableName;

	/**
	 * If true, parameter writing failures will result in setParameter setting the parameter value
	 * to null instead of an exception
	 */
	private boolean nullOnFail;
	

	/**
	 * Writes val as a quoted SQL string with each single quote doubled, so it's becomes 'it''s'. A
	 * null val writes nothing at all.
	 */
	protected void appendLiteral( StringBuilder sb, CharSequence val ) {
		if ( val != null ) {
			sb.append( '\'' );
			final int len = val.length();
			for ( int i = 0; i < len; i++ ) {
				char c = val.charAt( i );
				if ( c == '\'' ) {
					sb.append( '\'' );
				}
				sb.append( c );
			}
			sb.append( '\'' );
		}
	}
	
	protected SqlParam( ColumnInfo columnInfo ) {
		// name and columnName are the same interned column name.
		this.columnName = this.name = columnInfo.columnName.intern();
		setColumnInfo( columnInfo );
	}

	/**
	 * tableName and columnInfo stay null until setColumnInfo is called.
	 */
	public SqlParam( final String columnName ) {
		this.name = columnName;
		this.columnName = columnName;
	}
	
	/** Only use this if you don't have a ColumnInfo row */
	protected SqlParam( final String columnName, final String name ) {
		this.columnName = columnName.intern();
		this.name = name.intern();
	}
	
	public void setNullOnFail( boolean b ) {
		// The flag is only set on a nullable column, so failures on a NOT NULL column always
		// throw.
		nullOnFail = allowsNull() && b;
	}
	
	public final void setColumnInfo( final ColumnInfo columnInfo ) {
		// The column info must describe the same column this parameter was built for.
		assert columnName == null || columnName.equals( columnInfo.columnName );
		this.columnInfo = columnInfo;
		this.tableName = columnInfo.tableName.intern();
	}

	@Override
	public final int hashCode() {
		return name.hashCode();
	}

	@Override
	public final boolean equals( Object o ) {
		return this.name.equals( ((SqlParam)o).name );
	}
	
	@Override
	public final int compareTo( SqlParam o ) {
		return name.compareTo( o.name );
	}

	/**
	 * Appends the literal for the value from the given transaction to the given StringBuilder,
	 * if this parameter applies to the transaction.
	 * @param txn
	 * @param sb
	 * @param cnxn
	 */
	public final void appendLiteral( Transaction txn, StringBuilder sb, SqlConnection cnxn ) {
		if ( appliesTo( txn ) ) {
			appendLiteral0( txn, sb, cnxn );
		}
	}
	
	protected abstract void appendLiteral0( Transaction txn, StringBuilder sb, SqlConnection cnxn );
	

	public boolean appliesTo( Transaction txn ) {
		return true;
	}
	
	
	@Override
	public final String toString() {
		return name;
	}
	

	//
	// JDBC Methods
	//

	/**
	 * Sets the ? values on the PreparedStatement
	 * @param param - index of statement parameter to start writing
	 * @param stmt - statement to write to
	 * @param txn - transaction to get data from
	 * @param cnxn - connection the statement belongs to
	 * @return index of next statement parameter to write
	 * @throws SQLException
	 */
	public int setParameter( int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn ) throws SQLException {
		try {
			// When the parameter does not apply, control falls through to setNull, so the
			// placeholder still uses one index.
			if ( appliesTo( txn ) ) {
				return setParameter0( param, stmt, txn, cnxn );
			}
		} catch ( RuntimeException e ) {
			if ( !nullOnFail ) {
				throw e;
			}

			StringBuilder sb = new StringBuilder( 100 );
			
			// For server transactions the warning starts with the transaction id. The stack trace
			// is logged only at debug level.
			if ( txn instanceof ServerTransaction ) {
				ServerTransaction stxn = (ServerTransaction) txn;
				stxn.getMessageApiEncoding().cmxTranId.print( txn, sb );
			}
			
			sb.append( " using NULL for " ).append( this );
			sb.append( ": " ).append( e.getMessage() );
			logger.warn( sb, logger.isDebugEnabled() ? e : null );
		}

		return setNull( param, stmt );
	}
	
	protected abstract int setParameter0( int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn ) throws SQLException;

	
	
	/**
	 * Appends the column names of this parameter to the given StringBuilder
	 * @return number of columns appended
	 */
	public int appendColumnNames( StringBuilder sb, String delimiter ) {
		sb.append( columnName );
		return 1;
	}
	
	
	
	
	
	/**
	 * Some Parameters are actually aggregate parameters,
	 * so this fetches the single segment type if any.
	 */
	public SegmentType getSegmentType() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns true if this parameter is not guaranteed to be component of every SQL Row.
	 * Provides default behaviour for subclasses that do not set the inherited columnInfo field
	 */
	public boolean allowsNull() {
		return columnInfo == null || columnInfo.allowsNull;
	}
	
	/**
	 * Sets the parameter to SQL null
	 * @param param - index of statement parameter to write
	 * @param stmt - statement to write to
	 * @return index of next statement parameter to write
	 * @throws SQLException
	 */
	public final int setNull( int param, PreparedStatement stmt ) throws SQLException {
		stmt.setNull( param, columnInfo.sqlType );
		return param + 1;
	}

}
