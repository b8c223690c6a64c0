/*
 * Binds one variable-length segment type to a table and to the message API fields that describe
 * its header. Which fields are used depends on the table type: key, lookup key, data length, build
 * number or content version, persist indicator and content length. Segment bytes live in the
 * transaction. addSegment and initializeSegment create them from a stub header, and getPayload
 * cuts out the variable data after the header. setParameters fills a JDBC statement in a fixed
 * order: version, timestamp, storage payload from index 3, then the WHERE values from
 * setWhereParameters. groupByTable splits a sorted set of segments into one array per table.
 */
package com.ralnoro.finance.fraud.engine.sas.meta;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedSet;

import org.apache.log4j.Logger;

public class MEHSegment {
	private static final Logger logger = Logger.getLogger(MEHSegment.class);

	/**
	 * Bound as the first parameter instead of a content version when a V-table segment has no
	 * content.
	 */
	public static final int V_SQL_LOCK_STUB_BUILD_NUM = -1;
	
	public static final MEHSegment[] EMPTY_MEH_SEGMENT_ARRAY = new MEHSegment[] { };
	public static final MEHSegment[][] EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT = new MEHSegment[][] { };
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	public final Segment segment;
	public final SegmentType type;
	public final String mehKeyFieldName;
	public final Field mehKeyField;
	public final long userRuleBuildNum;

	public final String indexJDBCStringValue;
	public final byte index;
	public final MEHTable table;

	public final Field persistIndField;
	public final Field variableDataLengthField;

	public final Field contentLengthField;
	public final Field versionField;

	public final int actualLength;
	public final String contentVersion;
	public final SegmentReference.IoType oseUsage;

	public final Field getLengthField;
	public final Field lookupKeyField;
	
	public final boolean requiresResolve;

	public final int headerLength;

	private final byte[] stub;

	/**
	 * Relies on the set's ordering to keep each table's segments contiguous. Each run is flushed
	 * when the table object changes and is written to its slot by replacement.
	 */
	public static MEHSegment[][] groupByTable(MEHDatabase db, SortedSet<MEHSegment> segs) {
		int cnt = segs.size();
		if (cnt == 0)
			return EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT;

		MEHTable[] tables = db.tables;
		int tableCnt = tables.length;
		MEHSegment[][] rv = new MEHSegment[tableCnt][];
		// Every slot starts as the shared empty array, so callers can iterate each table without
		// null checks.
		Arrays.fill(rv, EMPTY_MEH_SEGMENT_ARRAY);
		MEHTable lastTbl = null;
		ArrayList<MEHSegment> list = new ArrayList<MEHSegment>(segs.size());

		for (MEHSegment seg: segs) {
			if (seg.table != lastTbl) {
				if (!list.isEmpty()) {
					MEHSegment[] a = new MEHSegment[list.size()];
					// Slots are indexed by the table type's ordinal, the same way Model looks up
					// db.tables.
					rv[list.get(0).table.type.ordinal()] = list.toArray(a);
					list.clear();
				}
				lastTbl = seg.table;
			}

			// For example, index 8 with a segmentLimit of 8 throws a ConfigurationException.
			if (seg.index >= seg.table.segmentLimit)
				throw new ConfigurationException(seg.type + " has an index greater or equal to the table segmentLimit: "
					+ seg.table.segmentLimit
					+ ".  Please configure a larger segmentLimit value for the table.");

			list.add(seg);
		}

		// Flushes the last run, which the loop never reaches.
		if (!list.isEmpty()) {
			MEHSegment[] a = new MEHSegment[list.size()];
			rv[list.get(0).table.type.ordinal()] = list.toArray(a);
		}

		return rv;
	}

	public MEHSegment(MessageAPI api, MEHTable tbl, SegmentReference ref, long userRuleBuildNum) {
		this(api, tbl, ref.type, userRuleBuildNum, ref.mehKeyFieldName, ref.stub,
				ref.actualLen, ref.contentVersion, ref.oseUsage);
	}

	
	/**
	 * The index comes from the type name after its first character. For a name like Z5 the JDBC
	 * string is "5" and the index is 5; a suffix above 127 makes Byte.parseByte throw. The field
	 * lookups below depend on api, table and name being set first.
	 */
	private MEHSegment(MessageAPI api, MEHTable tbl, SegmentType type,
			long userRuleBuildNum, String mehKeyFieldNm, byte[] stub,
			int actualLen, String contentVersion, SegmentReference.IoType oseUsage)
	{
		this.table = tbl;
		this.type = type;
		actualLength = actualLen;
		this.contentVersion = contentVersion;
		this.oseUsage = oseUsage;
		this.userRuleBuildNum = userRuleBuildNum;
		this.stub = stub;

		assert type.hasVariableLength;
		segment = api.getSegment(type);

		// An empty key name means the key is not configured, so the lookup key field itself serves
		// as the key.
		this.requiresResolve = mehKeyFieldNm.isEmpty();
		this.mehKeyFieldName = mehKeyFieldNm;

		String nm = type.name();
		indexJDBCStringValue = nm.substring(1).intern();
		index = Byte.parseByte(indexJDBCStringValue);
		headerLength = segment.getLength();

		variableDataLengthField = api.getField(nm + "_variable_data_length");
		lookupKeyField = api.getField(nm + "_lookup_key");
		mehKeyField = constructKeyField(api);

		if (table.type == MEHTable.Type.V)
			versionField = api.getField(nm + "_build_num");
		else
			versionField = api.getField(nm + "_content_id_version");
		
		// L tables have neither a persist indicator nor a content length, and only Z tables have a
		// content length; getPersistInd treats the null field as NONE.
		if (table.type == MEHTable.Type.L) {
			persistIndField = null;
			contentLengthField = null;
		} else {
			persistIndField = api.getField(nm + "_persist_ind");
			contentLengthField = (table.type == MEHTable.Type.Z)
					? api.getField(nm + "_content_length")
					: null;
		}
		
		// Z tables measure the payload by content length, and every other table by variable data
		// length.
		if (table.type == MEHTable.Type.Z)
			getLengthField = contentLengthField;
		else
			getLengthField = variableDataLengthField;
	}

	private boolean isCompoundKey() {
		return mehKeyFieldName.contains(" ");
	}
	
	/**
	 * Returns the lookup key when no key name is set, and a single field for a plain name. A
	 * space-separated list of names becomes a CompoundField, which must fit inside the lookup key
	 * field.
	 */
	private Field constructKeyField(MessageAPI api) {
		if (requiresResolve)
			return lookupKeyField;

		if (!isCompoundKey())
			return api.getField(mehKeyFieldName);

		String[] names = mehKeyFieldName.split(" ");
		int len = names.length;
		Field[] fields = new Field[len];
		
		int totalLen = 0;
		for (int i = 0; i < len; i++) {
			fields[i] = api.getField(names[i]);
			totalLen += fields[i].length;
		}

		// For example, components of 10 and 12 characters (total 22) against a 20-character lookup
		// key throw a ConfigurationException.
		if (totalLen > lookupKeyField.length)
			throw new ConfigurationException("compound key \""
					+ mehKeyFieldName + "\" for segment " + type + " is too long, " + totalLen + " > " + lookupKeyField.length);

		return new CompoundField(mehKeyFieldName, fields);
	}
	
	/**
	 * Joins several fields into one key. It is built with length -1 and supports only decodeTrim
	 * and isMissing; printValue throws.
	 */
	private static final class CompoundField extends Field {
		private final Field[] fields;
		
		CompoundField(String name, Field[] fields) {
			super(name, -1);
			this.fields = fields;
		}

		public void printValue(StringBuilder builder, Transaction txn) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void decodeTrim(Transaction txn, StringBuilder sb) {
			for (Field field: fields) {
				int prevLen = sb.length();
				field.decodeTrim(txn, sb);
				// The count passed is the field length minus the characters just decoded, e.g. 10
				// − 2 = 8. This way each component starts at a fixed offset in the joined key.
				StringBuilders.append(sb, prevLen + field.length - sb.length(), " ");
			}
		}
		
		@Override
		public boolean isMissing(Transaction txn) {
			// The compound key counts as missing if any one of its components is missing.
			for (Field field: fields)
				if (field.isMissing(txn))
					return true;
			return false;
		}
	}
	
	/**
	 * Uses build number 0 and reads seg.reference, which must already be set.
	 */
	public MEHSegment(MessageAPI api, MEHTable tbl, ModelSegment seg) {
		this(api, tbl, seg.type, 0L, seg.mehKeyFieldName, seg.reference.stub,
			seg.reference.actualLen, seg.contentVersion, seg.reference.oseUsage);
	}
	
	/**
	 * Decodes the key into the context's builder, then pads it for the table's key column. The
	 * same padded value is hashed and bound in setWhereParameters, and copied into the lookup key
	 * in initializeSegment.
	 */
	public String getKeyFieldValue(ServerTransaction txn) {
		StringBuilder sb = txn.context.getStringBuilder();
		mehKeyField.decodeTrim(txn, sb);
		Utils.padUTF8(sb, table.keyColumnLength);
		return sb.toString();
	}
	
	/**
	 * Tables other than L bind four values: the index string, key, tenant multi-org id and hash. L
	 * tables bind two: key and hash. The next free index is returned, so a start of 5 returns 9,
	 * or 7 for an L table.
	 */
	public int setWhereParameters(PreparedStatement ps, int paramIdx, ServerTransaction txn) throws SQLException {
		String key = getKeyFieldValue(txn);
		assert !key.trim().isEmpty() : "empty key for segment " + type;
		
		int hash = table.computeHashColumnValue(key);
		
		if (table.type != MEHTable.Type.L) {
			ps.setString(paramIdx++, indexJDBCStringValue);
			ps.setString(paramIdx++, key);
			
			int mo = txn.getTenantMultiOrg().id;
			ps.setInt(paramIdx++, mo);
			ps.setInt(paramIdx++, hash);
			
			if (logger.isTraceEnabled()) {
				logger.trace("WHERE \"" + indexJDBCStringValue + "\" \""
						+ key + "\" "
						+ mo + " " + hash);
			}
		} else {
			ps.setString(paramIdx++, key);
			ps.setInt(paramIdx++, hash);
			
			if (logger.isTraceEnabled())
				logger.trace("WHERE \"" + key + "\" " + hash);
		}
		return paramIdx;
	}

	public void store(PreparedStatement ps, ServerTransaction txn,
			Timestamp timestamp) throws SQLException {
		setParameters(ps, timestamp, txn);
	}
	
	/**
	 * Copies the bytes after the header, taking the length from getLengthField. With a 40-byte
	 * header and a length of 100, bytes 40 through 139 are copied. A length of 0 returns the
	 * shared empty array.
	 */
	public byte[] getPayload(ServerTransaction txn) {
		byte[] bytes = txn.getSegment(type);
		int variableDataLen = (int) getLengthField.getLong(txn);
		
		assert bytes.length >= headerLength + variableDataLen;
		if (variableDataLen == 0)
			return EMPTY_BYTE_ARRAY;

		byte[] rv = txn.context.byteArrayFactory.getByteArray(variableDataLen);
		System.arraycopy(bytes, headerLength, rv, 0, variableDataLen);
		return rv;
	}

	/**
	 * The statement's placeholders must follow this order. Index 1 is the version (or the lock
	 * stub number for a contentless V segment) and index 2 is the timestamp. Storage binds the
	 * payload from index 3 and returns where the WHERE values start.
	 */
	public void setParameters(PreparedStatement ps, Timestamp timestamp, ServerTransaction txn) throws SQLException {
		if (table.type == MEHTable.Type.V && !hasContent(txn))
			ps.setInt(1, V_SQL_LOCK_STUB_BUILD_NUM);
		else
			ps.setString(1, getContentVersion(txn));

		ps.setTimestamp(2, timestamp);

		byte[] bytes = txn.getSegment(type);
		assert bytes != null;
		int variableDataLen = (int) getLengthField.getLong(txn);
		
		assert bytes.length >= headerLength + variableDataLen;
		byte[] payload = getPayload(txn);
		int param = table.storage.setParameters(ps, 3, payload);
		setWhereParameters(ps, param, txn);
	}

	public byte[] addSegment(ServerTransaction txn) {
		return addSegment(txn, actualLength);
	}
	
	public byte[] addSegmentIfAbsent(ServerTransaction txn) {
		byte[] rv = txn.getSegment(type);
		return (rv == null) ? addSegment(txn) : rv; 
	}
	
	/**
	 * The variable data length is whatever the buffer holds beyond the header, e.g. a length of
	 * 300 with a 40-byte header gives 260.
	 */
	public byte[] addSegment(ServerTransaction txn, int length) {
		byte[] bytes = txn.context.byteArrayFactory.getByteArray(length);
		txn.addSegment(type, bytes);
		initializeSegment(txn, length - headerLength);
		return bytes;
	}

	
	/**
	 * The stub must be at least as long as the header, or arraycopy throws. The key is read after
	 * the stub copy, then written into the lookup key field. When no key name is set the key field
	 * is the lookup key itself, so the stub's lookup key is read back and rewritten.
	 */
	public void initializeSegment(ServerTransaction txn, int variableDataLen) {
		byte[] bytes = txn.getSegment(type);
		int headerLen = segment.getLength();
		System.arraycopy(stub, 0, bytes, 0, headerLen);
		String key = getKeyFieldValue(txn);
		lookupKeyField.setString(txn, key);
		variableDataLengthField.setLong(txn, variableDataLen);
	}

	/**
	 * Collects the SegmentType constants named as the prefix followed by an integer, placing each
	 * at the index given by that integer. Names with non-numeric suffixes are skipped. The
	 * assertion requires the indices to run with no gaps from 0; with prefix V and constants V0 to
	 * V2 the result has length 3.
	 */
	protected SegmentType[] constructSegmentTypes(String prefix) {
		int prefixLen = prefix.length();

		int max = -1;
		int cnt = 0;
		
		SegmentType[] vals = SegmentType.values();
		for (SegmentType t: vals) {
			String nm = t.name();
			if (nm.startsWith(prefix)) {
				String suffix = nm.substring(prefixLen);
				
				try {
					int segmentIdx = Integer.parseInt(suffix);
					++cnt;
					max = Math.max(segmentIdx, max);
				} catch (NumberFormatException x) {
				}
			}
		}
		
		assert max == cnt - 1;
		SegmentType[] rv = new SegmentType[cnt];

		for (SegmentType t: vals) {
			String nm = t.name();
			if (nm.startsWith(prefix)) {
				String suffix = nm.substring(prefixLen);
				
				try {
					int segmentIdx = Integer.parseInt(suffix);
					rv[segmentIdx] = t;
				} catch (NumberFormatException x) {
				}
			}
		}
		
		return rv;
	}
	
	public PersistInd getPersistInd(ServerTransaction txn) {

		// Returns NONE when there is no indicator field (L tables), when its value is missing, or
		// when the transaction marks this type as ignored or read-only. Otherwise the byte is
		// decoded through the transaction's encoding.
		if ((persistIndField == null) || persistIndField.isMissing(txn)
				|| txn.ignoreMehSegments.contains(type)
				|| txn.readOnlyMehSegments.contains(type))
			return PersistInd.NONE;
		
		MessageAPIEncoding apie = txn.getMessageApiEncoding();
		byte b = persistIndField.getByte(txn);
		return apie.getPersistInd(b);
	}

	@Override
	public String toString() {
		return type + ":" + mehKeyFieldName;
	}

	public boolean persistRequired(ServerTransaction txn) {
		return getPersistInd(txn).op != PersistInd.Op.NONE;
	}

	/**
	 * Content is judged present by whether the version or build-number field has a value.
	 */
	public boolean hasContent(ServerTransaction txn) {
		return !versionField.isMissing(txn);
	}

	public String getContentVersion(ServerTransaction txn) {
		StringBuilder sb = txn.context.getStringBuilder();
		versionField.decodeTrim(txn, sb);
		// A blank version is bound as a single space rather than an empty string.
		if (sb.length() == 0)
			return " ";
		return sb.toString();
	}

	/**
	 * Only Z tables have a content length. Setting it to 0 makes getPayload return the empty array
	 * for the stub.
	 */
	public void initStubSegment(ServerTransaction txn) {
		if (table.type == MEHTable.Type.Z)
			contentLengthField.setLong(txn, 0L);
	}

	public boolean isReadOnly(ServerTransaction txn) {
		return txn.readOnlyMehSegments.contains(type);
	}

	/**
	 * A key counts only if its field has a value and the transaction does not ignore this segment
	 * type.
	 */
	public boolean hasKeyValue(ServerTransaction txn) {
		return !mehKeyField.isMissing(txn) && !txn.ignoreMehSegments.contains(type);
	}
	
	/**
	 * Returns the existing segment or adds one with actualLength, the same as addSegmentIfAbsent.
	 */
	public byte[] getSegment(ServerTransaction txn) {
		byte[] rv = txn.getSegment(type);
		if (rv == null) {
			rv = addSegment(txn);
		}
		return rv;
	}
}
