/*
 * Binds one variable-length segment type to an MEH table and a key field. It derives every
 * per-segment field by appending a suffix to the segment type's name. setParameters fills a
 * PreparedStatement in a fixed order: content version, timestamp, the payload bound by the table's
 * storage, then the identifying WHERE values from setWhereParameters. addSegment and
 * initializeSegment create the segment in a transaction from the configured stub header.
 * groupByTable splits a sorted set of segments into one array per table, indexed by the table
 * type's ordinal.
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
import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedSet;

import org.apache.log4j.Logger;

public class MEHSegment {
	
	private static final Logger logger = Logger.getLogger(MEHSegment.class);
	
	private static final ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

	public static final MEHSegment[] EMPTY_MEH_SEGMENT_ARRAY = new MEHSegment[0];
	
	public static final MEHSegment[][] EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT = new MEHSegment[0][];
	
	private static final byte [] EMPTY_BYTE_ARRAY = new byte [0];
	
	/**
	 * Relies on the set's order to keep segments of the same table adjacent, comparing tables by
	 * reference. Each run goes into rv[table.type.ordinal()], and tables with no segments keep the
	 * shared empty array. For example, A1, A2 (ordinal 0) and B1 (ordinal 2) with three tables
	 * give [[A1,A2],[],[B1]].
	 */
	public static MEHSegment [][] groupByTable(MEHDatabase db, SortedSet<MEHSegment> segs) {
		final int cnt = segs.size();
		if (cnt == 0) {
			return EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT;
		}
		MEHTable [] tables = db.tables;
		final int tableCnt = tables.length;
		MEHSegment [][] rv = new MEHSegment [tableCnt][];
		Arrays.fill(rv, EMPTY_MEH_SEGMENT_ARRAY);
		
		MEHTable lastTbl = null;
		ArrayList<MEHSegment> list = new ArrayList<MEHSegment>(segs.size());
		
		for (MEHSegment seg : segs) {
			if (seg.table != lastTbl) {
				if (!list.isEmpty()) {
					MEHSegment [] a = new MEHSegment [ list.size() ];
					rv[ list.get(0).table.type.ordinal() ] = list.toArray(a);
					list.clear();
				}
				lastTbl = seg.table;
			}
			list.add(seg);
		}
		// Flushes the final run, which the loop leaves pending because no table change follows it.
		if (!list.isEmpty()) {
			MEHSegment [] a = new MEHSegment [ list.size() ];
			rv[ list.get(0).table.type.ordinal() ] = list.toArray(a);
		}
		
		return rv;
	}

	/**
	 * Bound as parameter 1 by setParameters in place of a content version when a V-table segment
	 * has no content.
	 */
	public static final int V_SQL_LOCK_STUB_BUILD_NUM = -1;

	public final Segment segment;
	
	public final SegmentType type;
	
	public final String mehKeyFieldName;
	
	public final Field mehKeyField;
	
	private final long userRuleBuildNum;
	
	private final String indexJDBCStringValue;
	
	public final byte index;
	
	public final MEHTable table;
	
	private final Field persistIndField;
	
	public final Field variableDataLengthField;
	
	/**
	 * Valid only for Z segments. To set this, invoke initStubSegment()
	 */
	public final Field contentLengthField;
	
	public final Field versionField;
	
	public final int actualLength;
	
	private final String contentVersion;
	
	private final SegmentReference.IoType oseUsage;
	
	/**
	 * This is the field used to get the length so that the
	 * appropriate number of bytes are selected from the storage.
	 * If storage_type is 'Z', then this is the content_length.
	 * Otherwise, it is the variable_data_length.
	 */
	public final Field getLengthField;
	
	public final Field lookupKeyField;
	
	public final boolean requiresResolve;
	
	/**
	 * Length of common segment header (fields common to all types of segments).
	 */
	public final int headerLength;
	
	private final byte [] stub;

	public MEHSegment(MessageAPI api, MEHTable tbl, SegmentReference ref, long userRuleBuildNum) {
		this(api, tbl, ref.type, userRuleBuildNum, ref.mehKeyFieldName, 
				ref.stub, ref.actualLen, ref.contentVersion, ref.oseUsage);
	}

	private MEHSegment(MessageAPI api, MEHTable tbl, SegmentType type, 
			long userRuleBuildNum, String mehKeyFieldNm, byte [] stub, int actualLen, 
			String contentVersion, SegmentReference.IoType oseUsage) {

		this.table = tbl;
		this.type = type;
		this.actualLength = actualLen;
		this.contentVersion = contentVersion;
		this.oseUsage = oseUsage;
		this.userRuleBuildNum = userRuleBuildNum;
		this.stub = stub;
		
		assert type.isVariableLength;
		this.segment = api.getSegment(type);
		
		// An empty key field name means the key is taken from the segment's own lookup key field
		// (see constructKeyField).
		this.requiresResolve = mehKeyFieldNm.isEmpty();
		this.mehKeyFieldName = mehKeyFieldNm;
		
		
		// The index is the type name without its first character. For example, a type named X12
		// gives "12" and index 12, which must be below the table's segmentLimit. Byte.parseByte
		// rejects non-digits and values above 127.
		final String nm = type.name();
		this.indexJDBCStringValue = nm.substring(1).intern();
		this.index = Byte.parseByte(indexJDBCStringValue);
		if (index >= tbl.segmentLimit) {
			throw new ConfigurationException(type + " has an index greater or equal to the table segmentLimit: " + tbl.segmentLimit +
					".  Please configure a larger segmentLimit value for the table.");
		}
		
		// Header length is the segment's invariant length; the payload starts right after it.
		this.headerLength = segment.getInvariantLength();
		
		this.variableDataLengthField = api.getField(nm + "_variable_data_length");
		this.lookupKeyField = api.getField(nm + "_lookup_key");
		this.mehKeyField = constructKeyField(api);
		
		// V tables carry a build number as the version; other tables carry a content id version.
		if (table.type == MEHTable.Type.V) {
			versionField = api.getField(nm + "_build_num");
		} else {
			versionField = api.getField(nm + "_content_id_version");
		}
		
		// L tables have neither a persist indicator nor a content length. Among the other tables,
		// only Z tables get a content length field.
		if (table.type == MEHTable.Type.L) {
			this.persistIndField = null;
			this.contentLengthField = (Field) null;
		} else {
			this.persistIndField = api.getField(nm + "_persist_ind");
			contentLengthField = table.type == MEHTable.Type.Z ?
					api.getField(nm + "_content_length") :
						(Field) null;
		}
		
		// Z tables take the payload length from content_length; all others take it from
		// variable_data_length.
		getLengthField = table.type == MEHTable.Type.Z ?
				contentLengthField :
			    variableDataLengthField;
	}
	
	private boolean isCompoundKey() {
		return mehKeyFieldName.contains(" ");
	}
	
	/**
	 * Three cases: an empty name uses the lookup key field, a single name is looked up directly,
	 * and a space-separated name builds a CompoundField. The compound key's summed lengths must
	 * fit the lookup key field; for example, members of 8 and 4 bytes need a length of at least
	 * 12.
	 */
	private Field constructKeyField(MessageAPI api) {
		if (requiresResolve) {
			return lookupKeyField;
		}
		if (!isCompoundKey()) {
			return api.getField(mehKeyFieldName);
		}
		final String [] names = mehKeyFieldName.split(" ");
		final int len = names.length;
		final Field [] fields = new Field [len];
		int totalLen = 0;
		for (int i = 0; i < len; i++) {
			fields[i] = api.getField(names[i]);
			totalLen += fields[i].length;
		}
		if (totalLen > lookupKeyField.length) {
			throw new ConfigurationException("compound key \"" + mehKeyFieldName + "\" for segment " + type + " is too long, " +
					totalLen + " > " + lookupKeyField.length);
		}
		return new CompoundField(mehKeyFieldName, fields);
	}
	
	/**
	 * Presents several fields as one key whose length is the sum of its members' lengths.
	 */
	private static final class CompoundField extends Field {
		
		private static int length(Field [] fields) {
			int rv = 0;
			for (Field field : fields) {
				rv += field.length;
			}
			return rv;
		}
		
		private final Field [] fields;
		
		CompoundField(String name, Field [] fields) {
			super(name, length(fields));
			this.fields = fields;
		}

		public void printValue(StringBuilder builder, Transaction txn) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void decodeBytes(Transaction txn, byte[] tgt, int offset) {
			int t = offset;
			for (Field field : fields) {
				field.decodeBytes(txn, tgt, t);
				t += field.length;
			}
		}

		/**
		 * Writes each member trimmed, followed by the encoding's encoder[3] byte, and returns the
		 * total bytes written including delimiters. For example, members trimmed to 3 and 2 bytes
		 * return 7.
		 */
		@Override
		public int decodeBytesTrim(Transaction txn, byte[] tgt, int offset) {
			int t = offset;
			final byte delimiter = txn.getEncoding().encoder[3];
			for (Field field : fields) {
				t += field.decodeBytesTrim(txn, tgt, t);
				tgt[t++] = delimiter;
			}
			return t - offset;
		}

		/**
		 * Appends each member's decodeWide output in order, with no delimiter between them.
		 */
		@Override
		public void decodeTrim(Transaction txn, StringBuilder sb) {
			for (Field field : fields) {
				field.decodeWide(txn, sb);
			}
		}
		
		@Override
		public boolean isMissing(Transaction txn) {
			// The compound key counts as missing if any single member is missing.
			for (Field field : fields) {
				if (field.isMissing(txn)) {
					return true;
				}
			}
			return false;
		}
		
	}

	public MEHSegment(MessageAPI api, MEHTable tbl, ModelSegment seg) {
		this(api, tbl, seg.type,
				0L,
				seg.mehKeyFieldName,
				seg.reference.stub,
				seg.reference.actualLen,
				seg.contentVersion,
				seg.reference.oseUsage
				);
	}

	/**
	 * Builds the key in the thread-local builder and pads it with Utils.padUTF8 to the table's key
	 * column length.
	 */
	public String getKeyFieldValue(Transaction txn) {
		final StringBuilder sb = stringBuilder.get();
		mehKeyField.decodeTrim(txn, sb);
		Utils.padUTF8(sb, table.keyColumnLength);
		return sb.toString();
	}
	
	
	/**
	 * Set the parameters that identify this segment.  These
	 * values are needed for any kind of database operation.
	 */
	public int setWhereParameters(PreparedStatement ps, int param, ServerTransaction txn) throws SQLException {
		int p = param;
		final String key = getKeyFieldValue(txn);
		assert !key.trim().isEmpty() : "empty key for segment " + type;
		final int hash = table.computeHashColumnValue(key);
		
		// Non-L tables bind four values: index, key, tenant multi-org id and hash. L tables bind
		// only key and hash. The returned next index is param+4 or param+2, so starting at 5 on a
		// non-L table returns 9.
		if (table.type != MEHTable.Type.L) {
			ps.setString(p++, indexJDBCStringValue);
			ps.setString(p++, key);
			final int mo = txn.getTenantMultiOrg().id;
			ps.setInt(p++, mo);
			ps.setInt(p++, hash);
			if (logger.isTraceEnabled()) {
				logger.trace("WHERE \"" + indexJDBCStringValue + "\" \"" + key + "\" " + mo + " " + hash);
			}
		} else {
			ps.setString(p++, key);
			ps.setInt(p++, hash);
			if (logger.isTraceEnabled()) {
				logger.trace("WHERE \"" + key + "\" " + hash);
			}
		}
		
		return p;
	}
	
	public void store(PreparedStatement ps, ServerTransaction txn, Timestamp timestamp) throws SQLException {
		setParameters(ps, timestamp, txn);
	}

	
	/**
	 * Copies the payload bytes that follow the header, with the length read from getLengthField. A
	 * zero length returns the shared empty array and takes nothing from the factory.
	 */
	public byte [] getPayload(ServerTransaction txn, ByteArrayFactory payloadFactory) {
		final byte [] bytes = txn.getSegment(type);
		final int variableDataLen = (int) getLengthField.decodeLong(txn);
		assert bytes.length >= headerLength + variableDataLen;
		if (variableDataLen == 0) {
			return EMPTY_BYTE_ARRAY;
		}
		final byte [] rv = payloadFactory.getByteArray(variableDataLen);
		System.arraycopy(bytes, headerLength, rv, 0, variableDataLen);
		return rv;
	}
	
	/**
	 * Parameter 1 is the content version, or the lock stub number for a V-table segment without
	 * content. Parameter 2 is the timestamp, and the table storage binds the payload from 3 on.
	 */
	public void setParameters(PreparedStatement ps, Timestamp timestamp, ServerTransaction txn) throws SQLException {
		if (table.type == MEHTable.Type.V && !hasContent(txn)) {
			ps.setInt(1, V_SQL_LOCK_STUB_BUILD_NUM);
		} else {
			ps.setString(1, getContentVersion(txn));
		}

		ps.setTimestamp(2, timestamp);
		
		final byte [] bytes = txn.getSegment(type);
		assert bytes != null;
		final int variableDataLen = (int) getLengthField.decodeLong(txn);
		assert bytes.length >= (headerLength + variableDataLen);
		
		final ByteArrayFactory payloadFactory = txn.meh.getMEH().payloadFactory;
		final byte [] payload = getPayload(txn, payloadFactory);

		int param = table.storage.setParameters(ps, 3, payload);
		
		// Starts at the index the storage reports as next free, so the WHERE values follow the
		// payload parameters whatever their count.
		setWhereParameters(ps, param, txn);
	}

	public byte [] addSegment(ServerTransaction txn) {
		return addSegment(txn, actualLength);
	}

	public byte [] addSegmentIfAbsent(ServerTransaction txn) {
		final byte [] rv = txn.getSegment(type);
		return (rv == null) ? addSegment(txn) : rv;
	}

	/**
	 * The new array comes from the encoding's segment factory and is attached before
	 * initialization, because initializeSegment reads it back from the transaction. For example, a
	 * length of 120 with a 40-byte header records 80 as the variable data length.
	 */
	public byte [] addSegment(ServerTransaction txn, int length) {

		final byte [] bytes = txn.messageApiEncoding.segmentFactory.getByteArray(length);
		txn.addSegment(type, bytes);
		
		initializeSegment(txn, length - headerLength);
		
		return bytes;
	}


	public void initializeSegment(ServerTransaction txn, int variableDataLen) {
		final byte [] bytes = txn.getSegment(type);

		// initialize constant value fields
		final int headerLen = segment.getInvariantLength();
		// Copies the configured stub over the header, which overwrites any header bytes the array
		// already held.
		System.arraycopy(stub, 0, bytes, 0, headerLen);

		// initialize constant variable fields
		final String key = getKeyFieldValue(txn);
		lookupKeyField.encodeText(txn, key);
		variableDataLengthField.encodeLong(txn, variableDataLen);
		
		// variable fields are initialized by other methods
	}
	
	/**
	 * Gives NONE when the table has no persist field (L tables) or the field is missing. Otherwise
	 * the indicator byte is mapped through the transaction's encoding.
	 */
	public PersistInd getPersistInd(ServerTransaction txn) {
		if (persistIndField != null && !persistIndField.isMissing(txn)) {
			final MessageAPIEncoding apie = txn.getMessageApiEncoding();
			final byte b = persistIndField.getByte(txn);
			return apie.getPersistInd(b);
		}
		return PersistInd.NONE;
	}
	
	@Override
	public String toString() {
		return type + ":" + mehKeyFieldName;
	}
	
	public boolean persistRequired(ServerTransaction txn) {
		return getPersistInd(txn).op != PersistInd.Op.NONE;
	}
	
	public boolean hasContent(ServerTransaction txn) {
		return !versionField.isMissing(txn);
	}
	
	/**
	 * An empty version decodes to a single space rather than an empty string.
	 */
	public String getContentVersion(ServerTransaction txn) {
		final StringBuilder sb = stringBuilder.get();
		versionField.decodeTrim(txn, sb);
		if (sb.length() == 0) {
			return " ";
		}
		return sb.toString();
	}
	
	/**
	 * Only Z tables have a content length; it is set to zero here and left alone for other table
	 * types.
	 */
	public void initStubSegment(ServerTransaction txn) {
		if (table.type == MEHTable.Type.Z) {
			contentLengthField.encodeLong(txn, 0L);
		}		
	}
	
	public boolean hasKeyValue(ServerTransaction txn) {
		return !mehKeyField.isMissing(txn);
	}

}
