/*
 * Describes one key/value table: its column lists, hash buckets, segment limit, storage and the
 * SQL strings built from them, plus how fetched rows are copied into transaction segments. A table
 * comes from the column constructor or by copying a template with a literal text substitution.
 * setDatabase must run before SQL is used: it fills any unset schema, limits, storage and name
 * from the database and builds whichever statements were not set directly. getSelectSQL then
 * builds and caches one SELECT per row count, and fetch hands result sets to the per-Type row
 * reader.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.beans.ConstructorProperties;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

public class MEHTable {
	/**
	 * Returns null for null input so that optional SQL strings left unset on a template stay unset
	 * in the copy.
	 */
	private static String replaceAll(String s, Pattern p, String r) {
		if (s == null) {
			return null;
		}
		return p.matcher(s).replaceAll(r);
	}

	/**
	 * Builds a new array rather than editing the template's, so the template and the copy do not
	 * share column arrays.
	 */
	private static String[] replaceAll(String[] s, Pattern p, String r) {
		if (s == null) {
			return null;
		}
		int len = s.length;
		final String[] rv = new String[len];
		for (int i = 0; i < len; i++) {
			rv[i] = replaceAll(s[i], p, r);
		}
		return rv;
	}

	/**
	 * Pattern.quote makes the text match literally, so characters such as '.' or '$' in it carry
	 * no regex meaning.
	 */
	@ConstructorProperties({"template", "pattern", "replacement"})
	public MEHTable(MEHTable template, String pattern, String replacement) {
		this(template, Pattern.compile(Pattern.quote(pattern)), replacement);
	}

	/**
	 * Copies numeric and storage settings unchanged and rewrites every name and SQL string. Any
	 * string the template has not built yet stays null, so a later setDatabase builds it from the
	 * rewritten name.
	 */
	private MEHTable(MEHTable template, Pattern pattern, String replacement) {
		type = template.type;
		storage = template.storage;
		schema = template.schema;
		hashBucketCount = template.hashBucketCount;
		keyColumnLength = template.keyColumnLength;
		segmentLimit = template.segmentLimit;

		// The initializer is not copied, so a template must not have one.
		assert template.initializer == null;
		name = replaceAll(template.name, pattern, replacement);
		table = replaceAll(template.table, pattern, replacement);
		insertSQL = replaceAll(template.insertSQL, pattern, replacement);
		tableStatsSQL = replaceAll(template.tableStatsSQL, pattern, replacement);
		selectSQL = replaceAll(template.selectSQL, pattern, replacement);
		updateSQL = replaceAll(template.updateSQL, pattern, replacement);
		deleteSQL = replaceAll(template.deleteSQL, pattern, replacement);
		whereColumns = replaceAll(template.whereColumns, pattern, replacement);
		updateColumns = replaceAll(template.updateColumns, pattern, replacement);
		selectColumns = replaceAll(template.selectColumns, pattern, replacement);
	}

	/**
	 * Only the unqualified table is stored; name stays null until setDatabase joins it with the
	 * schema.
	 */
	@ConstructorProperties({"type", "name", "whereColumns", "updateColumns"})
	public MEHTable(Type type, String name, String[] whereColumns, String[] updateColumns) {
		this.type = type;
		table = name;
		// toLowerCase changes the caller's arrays in place, so the concat below also sees the
		// lowercased names.
		this.whereColumns = toLowerCase(whereColumns);
		this.updateColumns = toLowerCase(updateColumns);
		selectColumns = Utils.concat(whereColumns, updateColumns);
	}

	private static String[] toLowerCase(final String[] s) {
		final int len = s.length;
		for (int i = 0; i < len; i++) {
			s[i] = s[i].toLowerCase();
		}
		return s;
	}

	public int computeHashColumnValue(String key) {
		// Taking the remainder before abs keeps the result in 0..hashBucketCount-1 even for
		// negative hash codes, e.g. a hashCode of -7 with 5 buckets gives -7 % 5 = -2, and then 2.
		return Math.abs(key.hashCode() % hashBucketCount);
	}

	private String constructInsertSQL(final MEHDatabase database) {
		// INSERT INTO name ( updateColumns, whereColumns ) VALUES ( ?,... )
		StringBuilder sb = new StringBuilder(512);
		sb.append("INSERT ");
		sb.append("INTO ");
		sb.append(name);
		sb.append(" ( ");
		StringBuilders.append(sb, updateColumns, ", ");
		sb.append(", ");
		StringBuilders.append(sb, whereColumns, ", ");
		sb.append(" ) VALUES ( ?");
		// One placeholder per column: the first '?' is already written, so cnt - 1 more are
		// appended; e.g. 2 update and 1 where columns give "( ?,?,? )".
		final int cnt = updateColumns.length + whereColumns.length;
		StringBuilders.append(sb, (cnt - 1), ",?");
		sb.append(" ) ");

		if (database.type == DatabaseType.DB2) {
			// no DB2-specific clause is appended
		}

		return sb.toString();
	}

	protected String constructTableStatsSQL() {
		return "SELECT COUNT(*) FROM " + name;
	}

	private String constructUpdateSQL() {
		// assert UPDATE TABLE_NAME SET updateColumns=? WHERE whereColumns=?
		StringBuilder sb = new StringBuilder(512);
		sb.append("UPDATE ");
		sb.append(name);
		sb.append(" SET ");
		// The separator falls only between columns, so the last "=?" is written separately; e.g.
		// columns a and b give "SET a=?, b=? WHERE ...".
		StringBuilders.append(sb, updateColumns, "=?, ");
		sb.append("=? WHERE ");
		StringBuilders.append(sb, whereColumns, "=? AND ");
		sb.append("=?");
		return sb.toString();
	}

	private String constructDeleteSQL() {
		// assert DELETE FROM TABLE_NAME WHERE whereColumns=? AND whereColumns=?
		StringBuilder sb = new StringBuilder(512);
		sb.append("DELETE FROM ");
		sb.append(name);
		sb.append(" WHERE ");
		StringBuilders.append(sb, whereColumns, "=? AND ");
		sb.append("=?");
		return sb.toString();
	}

	/**
	 * Matches the row-key tuple against a UNION of one single-row subselect per requested row, so
	 * the statement binds rows × whereColumns.length parameters. Interning lets equal statements
	 * share one string.
	 */
	private String createSelectSQL(int rows) {
		assert rows > 0;
		StringBuilder sb = new StringBuilder(512);
		sb.append("SELECT ");
		StringBuilders.append(sb, selectColumns, ", ");
		sb.append(" FROM ");
		sb.append(name);
		sb.append(" WHERE (");
		StringBuilders.append(sb, whereColumns, ", ");
		sb.append(") IN (");

		for (int i = 0; i < rows; i++) {
			if (i != 0) {
				sb.append(" UNION ");
			}
			sb.append("SELECT ");
			StringBuilders.append(sb, whereColumns, ", ");
			sb.append(" FROM ");
			sb.append(name);
			sb.append(" WHERE ");
			StringBuilders.append(sb, whereColumns, "=? AND ");
			sb.append("=? ");
		}
		sb.append(") ");
		return sb.toString().intern();
	}

	/**
	 * Caches lazily by row count; the array comes from setDatabase with segmentLimit + 1 slots, so
	 * rowCount must be 1..segmentLimit. Synchronized so that concurrent callers fill each slot
	 * consistently.
	 */
	public synchronized String getSelectSQL(int rowCount) {
		String rv = selectSQL[rowCount];
		if (rv != null) {
			return rv;
		}
		return selectSQL[rowCount] = createSelectSQL(rowCount);
	}

	public void setSchema(String schema) {
		Configurations.ensureNotEmpty("schema", schema);
		this.schema = schema;
	}

	public void setDatabase(MEHDatabase database) {
		// The schema is settled before name, because name is built as schema + "." + table.
		// File-based databases get no default schema.
		if (Configurations.isNullOrEmpty(schema)) {
			if (database.type != DatabaseType.FILEBASED) {
				setSchema(database.schema);
			}
		}

		// -1 and any count <= 0 act as "not configured" and take the database defaults.
		if (segmentLimit == -1) {
			assert database.defaultTableSegmentLimit >= 0;
			segmentLimit = database.defaultTableSegmentLimit;
		}
		if (hashBucketCount <= 0) {
			assert database.defaultTableHashBucketCount > 0;
			hashBucketCount = database.defaultTableHashBucketCount;
		}

		// Counts of 65535 or more are rejected even when they come from the database default.
		if (hashBucketCount >= 65535) {
			throw new ConfigurationException("hashBucketCount > \uffff");
		}

		if (storage == null) {
			storage = database.storage;
		}
		if (name == null) {
			name = schema + "." + table;
		}
		if (selectColumns == null) {
			selectColumns = Utils.concat(whereColumns, updateColumns);
		}
		// Always replaces the select cache, so any array passed to setSelectSQL earlier is dropped
		// here.
		selectSQL = new String[segmentLimit + 1];
		if (updateSQL == null) {
			updateSQL = constructUpdateSQL();
		}
		if (deleteSQL == null) {
			deleteSQL = constructDeleteSQL();
		}
		if (insertSQL == null) {
			insertSQL = constructInsertSQL(database);
		}
		if (tableStatsSQL == null) {
			tableStatsSQL = constructTableStatsSQL();
		}
	}

	/**
	 * Each constant reads rows of a different column layout into segments. Z and V read column 1
	 * as a segment index, column 2 as the key, column 5 as the version and the data from column 7.
	 * L reads the key from 2, the version from 3 and the data from 5.
	 */
	public static enum Type {
		Z(true) {
			@Override
			public int fetch(ServerTransaction txn, MEHSegment[] segs, int[] map, ResultSet rs, SQLByteStorage storage) throws SQLException {
				int rowCnt = 0;
				final ByteArrayFactory factory = txn.context.byteArrayFactory;
				while (rs.next()) {
					rowCnt++;
					int segmentIdx = rs.getInt(1);
					// map turns the row's segment index into a position in segs; writing -4
					// afterwards marks that entry as filled by this fetch.
					int mehSegIdx = map[segmentIdx];
					MEHSegment seg = segs[mehSegIdx];
					map[segmentIdx] = -4;
					if (txn.ose.meh.config.localCacheEnabled) {
						txn.setSegmentRowExists(seg, mehSegIdx);
					}
					String key = rs.getString(2);
					String version = rs.getString(5);
					// Versions beginning with "STUB" are stored as a single blank.
					if (version.startsWith("STUB")) {
						version = " ";
					}
					byte[] data = storage.fetch(txn.context, rs, 7);
					int dataLen = data.length;

					byte[] bytes = txn.getSegment(seg.type);
					// Empty data keeps the existing segment, or adds one if none exists, and only
					// clears the content length.
					if (dataLen == 0) {
						if (bytes == null) {
							bytes = seg.addSegment(txn);
						}
						seg.contentLengthField.setString(txn, "");
					} else {
						int headerLen = seg.segment.getLength();
						int vlen = seg.actualLength - headerLen;
						int segmentLen;

						// Grows the variable area when data exceeds it; e.g. actualLength 120 with
						// a 20-byte header leaves vlen 100, so 150 bytes of data give segmentLen
						// 170 and vlen 150.
						if (dataLen > vlen) {
							segmentLen = headerLen + dataLen;
							vlen = dataLen;
						} else {
							segmentLen = seg.actualLength;
						}
						// An existing buffer is reused when it is large enough; otherwise a new
						// one replaces it on the transaction.
						if (bytes == null || bytes.length < segmentLen) {
							bytes = factory.getByteArray(segmentLen);
							txn.addSegment(seg.type, bytes);
						}
						seg.initializeSegment(txn, vlen);
						System.arraycopy(data, 0, bytes, headerLen, dataLen);
						seg.variableDataLengthField.setLong(txn, vlen);
						seg.contentLengthField.setLong(txn, dataLen);
					}

					seg.lookupKeyField.setString(txn, key);
					seg.versionField.setString(txn, version);
				}
				return rowCnt;
			}
		},
		V(true) {
			@Override
			public int fetch(ServerTransaction txn, MEHSegment[] segs, int[] map, ResultSet rs, SQLByteStorage storage) throws SQLException {
				int rowCnt = 0;
				while (rs.next()) {
					rowCnt++;
					int segmentIdx = rs.getInt(1);
					int mehSegIdx = map[segmentIdx];
					MEHSegment seg = segs[mehSegIdx];
					map[segmentIdx] = -4;
					if (txn.ose.meh.config.localCacheEnabled) {
						txn.setSegmentRowExists(seg, mehSegIdx);
					}
					String key = rs.getString(2);
					long version = rs.getLong(5);
					byte[] data = storage.fetch(txn.context, rs, 7);
					int headerLen = seg.segment.getLength();
					final byte[] bytes = txn.getSegment(seg.type);
					assert bytes != null && bytes.length == txn.sas.getSASMetadata().segmentLengths[seg.type.ordinal()];
					// The segment has a fixed length, so longer data is cut off; e.g. a 100-byte
					// segment with a 20-byte header takes at most 80 data bytes.
					int dataLen = Math.min(data.length, bytes.length - headerLen);
					System.arraycopy(data, 0, bytes, headerLen, dataLen);
					seg.lookupKeyField.setString(txn, key);
					// A stored version of -1 resets the version field instead of writing -1.
					if (version != -1) {
						seg.versionField.setLong(txn, version);
					} else {
						seg.versionField.initialize(txn);
					}
				}
				return rowCnt;
			}
		},
		L(false) {
			@Override
			public int fetch(ServerTransaction txn, MEHSegment[] segs, int[] map, ResultSet rs, SQLByteStorage storage) throws SQLException {
				int rowCnt = 0;
				final ByteArrayFactory factory = txn.context.byteArrayFactory;
				// L tables map to one segment, so the segment index column and map are not read.
				assert segs.length == 1;
				MEHSegment seg = segs[0];
				while (rs.next()) {
					rowCnt++;
					String key = rs.getString(2);
					String version = rs.getString(3);
					byte[] data = storage.fetch(txn.context, rs, 5);
					int dataLen = data.length;
					int headerLen = seg.segment.getLength();
					// Each row gets a new buffer sized exactly header plus data, which replaces
					// the previous row's segment.
					byte[] bytes = factory.getByteArray(headerLen + dataLen);
					System.arraycopy(data, 0, bytes, headerLen, dataLen);
					txn.addSegment(seg.type, bytes);
					seg.initializeSegment(txn, dataLen);
					seg.lookupKeyField.setString(txn, key);
					seg.versionField.setString(txn, version);

				}
				return rowCnt;
			}
		};
		private Type(boolean supportsDatabaseRowLocks) {
			this.supportsDatabaseRowLocks = supportsDatabaseRowLocks;
			// Insert support always equals row-lock support, so only Z and V support either.
			this.supportsInsert = supportsDatabaseRowLocks;
		}

		public final boolean supportsDatabaseRowLocks;
		public final boolean supportsInsert;

		public static final Type[] values = Type.values();
		public static final int valueCount = values.length;

		/**
		 * Looks up a constant by the first letter of its name and throws for any other character.
		 */
		public static Type valueOf(char c) {
			for (Type t : values) {
				if (t.name().charAt(0) == c) {
					return t;
				}
			}
			throw new OSEAssertionException(c + "");
		}

		public abstract int fetch(ServerTransaction txn, MEHSegment[] segs, int[] map, ResultSet resultSet, SQLByteStorage storage) throws SQLException;

	}

	public static abstract class Visitor<T> {
		public abstract T visitTable(MEHTable t) throws SQLException;
	}

	public String schema;
	/**
	 * -1 here and in segmentLimit means "take the database default in setDatabase".
	 */
	public int hashBucketCount = -1;
	public int keyColumnLength = 100;
	public String name;
	public int segmentLimit = -1;
	public SQLByteStorage storage;
	public String table;
	public Type type;
	public String insertSQL;
	private String[] selectSQL;
	public String tableStatsSQL;
	public String updateSQL;
	public String deleteSQL;
	public String[] whereColumns;
	public String[] updateColumns;
	public String[] selectColumns;
	public Action initializer;

	public int index = -1;

	public void setIndex(int index) {
		// The index may be set once, or set again only to the same value.
		assert this.index < 0 || this.index == index;
		this.index = index;
	}

	public void setHashBucketCount(int hashBucketCount) {
		this.hashBucketCount = hashBucketCount;
	}

	public void setInsertSQL(String insertSQL) {
		this.insertSQL = insertSQL;
	}

	public void setKeyColumnLength(int keyColumnLength) {
		this.keyColumnLength = keyColumnLength;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSegmentLimit(int segmentLimit) {
		this.segmentLimit = segmentLimit;
	}

	public void setSelectColumns(String[] selectColumns) {
		this.selectColumns = selectColumns;
	}

	public void setSelectSQL(String[] selectSQL) {
		this.selectSQL = selectSQL;
	}

	public void setStorage(SQLByteStorage storage) {
		this.storage = storage;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public void setTableStatsSQL(String tableStatsSQL) {
		this.tableStatsSQL = tableStatsSQL;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setUpdateColumns(String[] updateColumns) {
		this.updateColumns = updateColumns;
	}

	public void setUpdateSQL(String updateSQL) {
		this.updateSQL = updateSQL;
	}

	public void setWhereColumns(String[] whereColumns) {
		this.whereColumns = whereColumns;
	}

	public int fetch(ServerTransaction txn, MEHSegment[] segs, int[] map, ResultSet rs) throws SQLException {
		// Uses the storage chosen in setDatabase, which is the database's storage when none was
		// set.
		return type.fetch(txn, segs, map, rs, storage);
	}

	@Override
	public String toString() {
		// Returns the table as given, without the schema prefix.
		return table;
	}
}
