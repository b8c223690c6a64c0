/*
 * Copies the variable-length part of one segment, everything after its fixed header, into a fresh
 * byte array and hands it to the database type's storage, which may spread it over several payload
 * columns. The constructor claims those columns from the caller's column set by name pattern, so
 * afterwards the caller's set holds only the remaining columns. For text SQL it emits the database
 * type's fixed literal instead of data.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Writes the variable payload of a segment into the payload columns of a table.
 */
public class PayloadParameter extends SqlParam {

	final SQLByteStorage storage;
	private final SegmentType segmentType;
	private final Field variableDataLength;
	private final int headerLength;
	private final ColumnInfo[] columns;
	private final String literalValue;
	private final boolean allowsNull;
	
	/**
	 * @param cols - table columns; the payload columns are removed from this set
	 */
	public PayloadParameter( TreeSet<ColumnInfo> cols,
			MessageApiEncoding apie, SegmentType segmentType,
			DatabaseType type ) {
		super( "" );
		// The table name is taken from the first column, so cols must not be empty; an empty set
		// makes next() throw NoSuchElementException.
		this.tableName = cols.iterator().next().tableName;
		this.storage = type.defaultStorage;
		this.segmentType = segmentType;
		this.variableDataLength = apie.api.getField( segmentType + "_variable_data_length" );
		// Length of the segment's fixed part; the payload starts at this offset.
		this.headerLength = apie.api.getSegment( segmentType ).getInvariantLength();
		// Must run before allowsNull below, which reads the columns array.
		columns = constructColumns( cols, type );
		allowsNull = allowsNull( Arrays.asList( columns ) );
		literalValue = type.literalValue;
	}
	
	private static boolean allowsNull( Collection<ColumnInfo> cols ) {
		for ( ColumnInfo info : cols ) {
			if ( !info.allowsNull ) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int appendColumnNames( StringBuilder sb, String delimiter ) {
		int e = columns.length;
		sb.append( columns[0].columnName );
		for ( int i = 1; i < e; i++ ) {
			sb.append( delimiter );
			sb.append( columns[i].columnName );
		}
		return columns.length;
	}
	
	
	private ColumnInfo[] constructColumns( TreeSet<ColumnInfo> cols, DatabaseType type ) {
		assert !cols.isEmpty();
		String regex = type.columnNamePattern;
		ArrayList<ColumnInfo> rv = new ArrayList<ColumnInfo>( cols.size() );
		// Columns keep the TreeSet's iteration order; removal goes through the iterator so the set
		// is not modified behind the loop.
		for ( Iterator<ColumnInfo> itr = cols.iterator(); itr.hasNext(); ) {
			ColumnInfo cinfo = itr.next();
			if ( cinfo.columnName.matches( regex ) ) {
				rv.add( cinfo );
				itr.remove();
			}
		}
		assert !rv.isEmpty();
		return rv.toArray( new ColumnInfo[ rv.size() ] );
	}
	
	
	@Override
	protected void appendLiteral0( Transaction txn, StringBuilder sb, SqlConnection cnxn ) {
		sb.append( literalValue );
	}

	@Override
	protected int setParameter0( int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn ) throws SQLException {
		byte[] seg = txn.getSegment( segmentType );
		
		// Example: a 120-byte segment with a 40-byte header gives an 80-byte payload copied from
		// offset 40.
		final int payloadLen = seg.length - headerLength;
		assert variableDataLength.codec.decodeInt( variableDataLength.offset, seg, txn.getEncoding() )
				== payloadLen : variableDataLength.codec.decodeInt( variableDataLength.offset, seg, txn.getEncoding() )
				+ " != " + payloadLen;
		
		// Get a new payload byte array
		byte[] payload = cnxn.database.payloadFactory.getByteArray( payloadLen );
		System.arraycopy( seg, headerLength, payload, 0, payloadLen );

		// The storage binds the payload starting at param, and its result is returned as the next
		// free index.
		return storage.setParameters( stmt, param, payload );
	}

	@Override
	public boolean allowsNull() {
		return allowsNull;
	}

}
