/*
 * Describes one database table behind a cache of keyed segments, and builds the SQL used to read,
 * insert, update, delete and count its rows. A table is first configured through its constructors
 * and setters. Then setDatabase fills any unset schema, limits, hash bucket count, storage,
 * qualified name and SQL text from the database defaults; getSelectSQL and computeHashColumnValue
 * depend on that call having run. A copy can be derived from a template by literal text
 * substitution across its names, column lists and SQL. The nested Type chooses how fetch decodes
 * the rows from a select into the transaction's segments.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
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
	 * Lets callers run a per-table operation that may hit the database and returns a result of
	 * type T.
	 */
	public static abstract class Visitor<T> {
		public abstract T visitTable(MEHTable table) throws SQLException;
	}

	/**
	 * Returns null for null input. With the quoted pattern from the public template constructor
	 * the match is literal, but the replacement still goes through Matcher.replaceAll, so a '$' or
	 * '\' in it is treated specially.
	 */
	private static String replaceAll(String s, Pattern p, String r) {
		if (s == null)
			return null;
		return p.matcher(s).replaceAll(r);
	}
	/**
	 * Returns a new array and leaves the template's array untouched; null elements stay null.
	 */
	private static String[] replaceAll(String[] s, Pattern p, String r) {
		if (s == null)
			return null;
		int len = s.length;
		String[] rv = new String[len];
		for (int i = 0; i < len; i++)
			rv[i] = replaceAll(s[i], p, r);
		return rv;
	}

	/**
	 * Lower-cases in place and returns the same array, so the caller's array is changed; a null
	 * array or element throws.
	 */
	private static String[] toLowerCase(String[] s) {
		int len = s.length;
		for (int i = 0; i < len; i++)
			s[i] = s[i].toLowerCase();
		return s;
	}

	/**
	 * -1 means not yet assigned; see setIndex.
	 */
	public int index = -1;
	/**
	 * Zero or less is replaced by the database default in setDatabase.
	 */
	private int hashBucketCount = -1;
	public int keyColumnLength = 100;
	public String name;
	/**
	 * -1 means unset, and setDatabase then takes the database default; the value bounds the row
	 * counts getSelectSQL accepts.
	 */
	public int segmentLimit = -1;
	public SQLByteStorage storage;
	public String table;

	public Type type;

	public String insertSQL;
	/**
	 * Cache indexed by row count, filled lazily by getSelectSQL.
	 */
	private String[] selectSQL;
	public String tableStatsSQL;
	public String updateSQL;
	public String deleteSQL;
	private String[] whereColumns;

	private String[] updateColumns;

	private String[] selectColumns;
	private String schema;

	@ConstructorProperties({ "type", "name", "whereColumns", "updateColumns" })
	public MEHTable(Type type, String name, String[] whereColumns, String[] updateColumns) {
		this.type = type;
		this.table = name;
		// Both arrays are lower-cased in place before being concatenated, so selectColumns holds
		// the lower-case names, where columns first.
		this.whereColumns = toLowerCase(whereColumns);
		this.updateColumns = toLowerCase(updateColumns);
		this.selectColumns = Utils.concat(whereColumns, updateColumns);
	}

	/**
	 * Copies template, replacing every literal occurrence of pattern in the name, table, SQL
	 * strings and column lists; Pattern.quote keeps regex characters in pattern from taking
	 * effect. Type, storage, schema and the numeric limits are carried over unchanged.
	 */
	@ConstructorProperties({ "template", "pattern", "replacement" })
	public MEHTable(MEHTable template, String pattern, String replacement) {
		this(template, Pattern.compile(Pattern.quote(pattern)), replacement);
	}

	private MEHTable(MEHTable template, Pattern pattern, String replacement) {
		type = template.type;
		storage = template.storage;
		schema = template.schema;
		hashBucketCount = template.hashBucketCount;
		keyColumnLength = template.keyColumnLength;
		segmentLimit = template.segmentLimit;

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
	 * Maps key to a bucket in 0..hashBucketCount-1. The remainder keeps the sign of hashCode, so
	 * abs is applied after the modulo: hashCode -7 with 5 buckets gives -2, then 2. A bucket count
	 * of zero throws ArithmeticException.
	 */
	public int computeHashColumnValue(String key) {
		return Math.abs(key.hashCode() % this.hashBucketCount);
	}

	/**
	 * Lists update columns before where columns, so binds follow that order. The placeholders
	 * cover both lists: two update columns and one where column give 'VALUES ( ?,?,? )'.
	 */
	private String constructInsertSQL(MEHDatabase database) {
		StringBuilder sb = new StringBuilder(512);
		sb.append("INSERT ");
		sb.append("INTO ");
		sb.append(name);
		sb.append(" ( ");
		StringBuilders.append(sb, updateColumns, ", ");
		sb.append(", ");
		StringBuilders.append(sb, whereColumns, ", ");
		sb.append(" ) VALUES ( ?");
		int cnt = updateColumns.length + whereColumns.length;
		StringBuilders.append(sb, cnt - 1, ",?");
		sb.append(" ) ");
		if (database.type == DatabaseType.DB2) {
		}
		return sb.toString();
	}

	protected String constructTableStatsSQL() {
		return "SELECT COUNT(*) FROM " + name;
	}

	/**
	 * For two columns of each kind this yields 'UPDATE name SET u1=?, u2=? WHERE w1=? AND w2=?',
	 * so update values bind before key values.
	 */
	private String constructUpdateSQL() {
		StringBuilder sb = new StringBuilder(512);
		sb.append("UPDATE ");
		sb.append(name);
		sb.append(" SET ");
		StringBuilders.append(sb, updateColumns, "=?, ");
		sb.append("=? WHERE ");
		StringBuilders.append(sb, whereColumns, "=? AND ");
		sb.append("=?");
		return sb.toString();
	}

	/**
	 * Matches rows on every where column, e.g. 'DELETE FROM name WHERE w1=? AND w2=?'.
	 */
	private String constructDeleteSQL() {
		StringBuilder sb = new StringBuilder(512);
		sb.append("DELETE FROM ");
		sb.append(name);
		sb.append(" WHERE ");
		StringBuilders.append(sb, whereColumns, "=? AND ");
		sb.append("=?");
		return sb.toString();
	}

	/**
	 * Selects rows whose where-column tuple appears in a UNION ALL of one lookup per requested
	 * row, so the row sets of where values are bound in sequence. For where columns a, b and rows
	 * 2, the condition is '(a, b) IN (SELECT a, b FROM name WHERE a=? AND b=? UNION ALL SELECT a,
	 * b FROM name WHERE a=? AND b=? )'. The text is interned, so equal statements share one
	 * String.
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
			if (i != 0)
				sb.append(" UNION ALL ");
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
	 * Synchronized so concurrent callers share one cached string per row count. rowCount must lie
	 * in 1..segmentLimit: the array has segmentLimit + 1 slots, and createSelectSQL asserts a
	 * positive count.
	 */
	public synchronized String getSelectSQL(int rowCount) {
		String rv = selectSQL[rowCount];
		if (rv != null)
			return rv;
		return selectSQL[rowCount] = createSelectSQL(rowCount);
	}

	public void setSchema(String schema) {
		Configurations.ensureNotEmpty("schema", schema);
		this.schema = schema;
	}

	/**
	 * Order matters here. The schema is set before the qualified name is formed from it, and the
	 * column lists before the SQL that embeds them. Only unset fields take defaults, so values
	 * from setters or a template survive, except selectSQL, which is always replaced by a fresh
	 * empty cache sized to segmentLimit. File-based databases do not supply a schema.
	 */
	public void setDatabase(MEHDatabase database) {
		if (Configurations.isNullOrEmpty(schema) && database.type != DatabaseType.FILEBASED)
			this.setSchema(database.schema);

		if (segmentLimit == -1) {
			assert database.defaultTableSegmentLimit >= 0;
			segmentLimit = database.defaultTableSegmentLimit;
		}

		if (hashBucketCount <= 0) {
			assert database.defaultTableHashBucketCount > 0;
			hashBucketCount = database.defaultTableHashBucketCount;
		}
		// The cap applies whether the count came from a setter, a template or the database
		// default.
		if (hashBucketCount >= 65535)
			throw new ConfigurationException("hashBucketCount > \uffff");

		if (storage == null)
			storage = database.storage;

		// Built only when no explicit or template name exists, e.g. schema 'S' and table 'T' give
		// 'S.T'.
		if (name == null)
			name = schema + "." + table;

		if (selectColumns == null)
			selectColumns = Utils.concat(whereColumns, updateColumns);

		this.selectSQL = new String[segmentLimit + 1];
		if (this.updateSQL == null)
			this.updateSQL = constructUpdateSQL();
		if (this.deleteSQL == null)
			this.deleteSQL = constructDeleteSQL();
		if (insertSQL == null)
			this.insertSQL = constructInsertSQL(database);
		if (this.tableStatsSQL == null)
			this.tableStatsSQL = constructTableStatsSQL();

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

	/**
	 * Delegates row decoding to this table's Type, passing this table's storage, and returns the
	 * number of rows read.
	 */
	public int fetch(ServerTransaction txn, MEHSegment[] segs, int[] map, ResultSet rs) throws SQLException {
		return type.fetch(txn, segs, map, rs, storage);
	}

	@Override
	public String toString() {
		return table;
	}

	/**
	 * Z and V expect result-set column 1 to hold a segment index, translated through map into
	 * segs, with the key in column 2, the version in 5 and the data in 7. L reads a single
	 * segment, with key, version and data in columns 2, 3 and 5.
	 */
	public enum Type {
		Z(true) {
			@Override
			public int fetch(ServerTransaction txn, MEHSegment[] segs, int[] map, ResultSet rs, SQLByteStorage storage) throws SQLException {
				int rowCnt = 0;

				ByteArrayFactory f = txn.messageApiEncoding.segmentFactory;

				int segmentIdx, mehSegIdx;
				MEHSegment seg;
				while (rs.next()) {
					++rowCnt;
					segmentIdx = rs.getInt(1);

					// map turns the row's segment index into a position in segs; the entry is then
					// overwritten with -4, so callers can tell which segments returned a row.
					mehSegIdx = map[segmentIdx];
					seg = segs[mehSegIdx];
					// mark the mehSegIdx if we find it
					map[segmentIdx] = -4;
					if (txn.ose.meh.config.localCacheEnabled)
						txn.setSegmentRowExists(seg, mehSegIdx);
					String key = rs.getString(2);
					String version = rs.getString(5);
					// A version beginning with STUB is stored as a single space.
					if (version.startsWith("STUB"))
						version = " ";
					byte[] data = storage.fetch(rs, 7);
					int dataLen = (data == null) ? 0 : data.length;

					byte[] bytes = txn.getSegment(seg.type);
					// With no data, the segment is created if absent and its content length is
					// written as empty text.
					if (dataLen == 0) {
						if (bytes == null)
							bytes = seg.addSegment(txn);

						seg.contentLengthField.encodeText(txn, "");
					} else {
						int headerLen = seg.segment.getInvariantLength();
						int vlen = seg.actualLength - headerLen;
						int segmentLen;
						// The segment grows when the data exceeds the variable area. With header
						// 20 and actual length 100 the area is 80, so 120 bytes of data give a
						// 140-byte segment with variable length 120; a shorter or equal payload
						// keeps the actual length.
						if (dataLen > vlen) {
							segmentLen = headerLen + dataLen;
							vlen = dataLen;
						} else {
							segmentLen = seg.actualLength;
						}

						// An existing buffer is reused when large enough; otherwise a new one of
						// segmentLen bytes is taken from the factory and registered.
						if (bytes == null || bytes.length < segmentLen) {
							bytes = f.getByteArray(segmentLen);
							txn.addSegment(seg.type, bytes);
						}

						seg.initializeSegment(txn, vlen);
						System.arraycopy(data, 0, bytes, headerLen, dataLen);

						seg.variableDataLengthField.encodeLong(txn, vlen);
						seg.contentLengthField.encodeLong(txn, dataLen);
					}

					seg.lookupKeyField.encodeText(txn, key);
					seg.versionField.encodeText(txn, version);
				}

				return rowCnt;
			}
		},
		V(true) {
			@Override
			public int fetch(ServerTransaction txn, MEHSegment[] segs, int[] map, ResultSet rs, SQLByteStorage storage) throws SQLException {
				int rowCnt = 0;

				int segmentIdx, mehSegIdx;
				MEHSegment seg;
				while (rs.next()) {
					++rowCnt;
					segmentIdx = rs.getInt(1);
					mehSegIdx = map[segmentIdx];
					seg = segs[mehSegIdx];
					// mark the mehSegIdx if we find it
					map[segmentIdx] = -4;
					if (txn.ose.meh.config.localCacheEnabled)
						txn.setSegmentRowExists(seg, mehSegIdx);
					String key = rs.getString(2);
					long version = rs.getLong(5);
					byte[] data = storage.fetch(rs, 7);

					int headerLen = seg.segment.getInvariantLength();
					byte[] bytes = txn.getSegment(seg.type);
					// Copies only as much data as fits after the header of the segment already in
					// the transaction, truncating longer data; the segment must already be
					// present.
					int dataLen = (data == null) ? 0 : Math.min(data.length, bytes.length - headerLen);
					if (data != null)
						System.arraycopy(data, 0, bytes, headerLen, dataLen);

					seg.lookupKeyField.encodeText(txn, key);
					// A stored version of -1 leaves the version field initialized instead of
					// encoded.
					if (version != -1)
						seg.versionField.encodeLong(txn, version);
					else
						seg.versionField.initialize(txn);
				}

				return rowCnt;
			}
		},
		L(false) {
			@Override
			public int fetch(ServerTransaction txn, MEHSegment[] segs, int[] map, ResultSet rs, SQLByteStorage storage) throws SQLException {
				int rowCnt = 0;

				ByteArrayFactory f = txn.messageApiEncoding.segmentFactory;
				assert (segs.length == 1);
				MEHSegment seg = segs[0];
				// Each row gets a fresh buffer of header plus data, added under the same segment
				// type; data must be non-null.
				while (rs.next()) {
					++rowCnt;
					String key = rs.getString(2);
					String version = rs.getString(3);

					byte[] data = storage.fetch(rs, 5);
					int dataLen = data.length;

					int headerLen = seg.segment.getInvariantLength();
					byte[] bytes = f.getByteArray(headerLen + dataLen);
					System.arraycopy(data, 0, bytes, headerLen, dataLen);
					txn.addSegment(seg.type, bytes);
					seg.initializeSegment(txn, dataLen);
					seg.lookupKeyField.encodeText(txn, key);
					seg.versionField.encodeText(txn, version);
				}

				return rowCnt;
			}
		};

		/**
		 * Cached because values() returns a new array on each call.
		 */
		public static final Type[] values = Type.values();
		public static final int valueCount = values.length;
		public final boolean supportsDatabaseRowLocks;
		public final boolean supportsInsert;

		/**
		 * supportsInsert always equals supportsDatabaseRowLocks: true for Z and V, false for L.
		 */
		Type(boolean supportsDatabaseRowLocks) {
			this.supportsDatabaseRowLocks = supportsDatabaseRowLocks;
			this.supportsInsert = supportsDatabaseRowLocks;
		}

		/**
		 * Matches on the first letter of the constant name; an unknown letter throws
		 * OSEAssertionException carrying that letter.
		 */
		public static Type valueOf(char c) {
			for (Type t : values)
				if (t.name().charAt(0) == c)
					return t;
			throw new OSEAssertionException(c + "");
		}

		public abstract int fetch(ServerTransaction txn, MEHSegment[] segs, int[] map, ResultSet rs, SQLByteStorage storage) throws SQLException;
	}

	/**
	 * A later call must pass the same index; this is checked only when assertions are enabled.
	 */
	public void setIndex(int index) {
		assert this.index < 0 || this.index == index;
		this.index = index;
	}
}
