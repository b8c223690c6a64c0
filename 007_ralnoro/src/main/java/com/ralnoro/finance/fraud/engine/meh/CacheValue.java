/*
 * Holds one cache entry's content bytes and version together with the database operation pending
 * for it. setContent fills in content loaded from storage, updateContent records a change,
 * getContent copies the content into the transaction's segment, and setParameters binds it to an
 * SQL statement. contentLock guards version, bytes and operation together, while operation is
 * volatile so getOp and needsContent can read it without the lock.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Cache entry
 *
 */
public final
class CacheValue extends MEHCache.Value {
	private final static Logger logger =
				Logger.getLogger(CacheValue.class);

	private static final byte NONE = PersistInd.Op.NONE.byteValue;
	private static final byte INSERT = PersistInd.Op.INSERT.byteValue;
	private static final byte UPDATE = PersistInd.Op.UPDATE.byteValue;
	private static final byte DELETE = PersistInd.Op.DELETE.byteValue;

	private final ReentrantLock contentLock;
	private String contentVersion;
	private byte[] bytes = EMPTY_BYTE_ARRAY;

	/**
	 * Either NONE, INSERT, UPDATE, or DELETE.
	 * NONE - Content not yet available
	 */
	volatile byte operation = NONE;

	CacheValue(MEHCache cache,
			int hash, String key, int multiOrg,
			MEHSegment seg) {
		super(hash, key, multiOrg, seg.index);
		this.contentLock = new ReentrantLock(false);
	}

	@Override
	public
	boolean updateContent(String version, byte[] bytes,
			com.ralnoro.finance.fraud.engine.meta.PersistInd.Op op) {
		// Interning makes equal version strings share one instance; a null version throws
		// NullPointerException here.
		version = version.intern();
		contentLock.lock();
		try {
			if (op == PersistInd.Op.UPDATE) {
				if (operation == NONE || operation == DELETE) {
					// UPDATE when no row is known to exist - treat as insert.
					op = PersistInd.Op.INSERT;
				}
			}
			else {
				assert (op == PersistInd.Op.DELETE);
				// In this branch only a DELETE of an entry that already has a known row, passed
				// with the empty array, is expected, and that is checked only by assertions.
				assert (operation != NONE && operation != DELETE);
				assert (bytes == EMPTY_BYTE_ARRAY);
			}
			this.contentVersion = version;
			this.bytes = bytes;
			this.operation = op.byteValue;
			return true;
		}
		finally {
			contentLock.unlock();
		}
	}

	@Override
	public
	void setContent(String version, byte[] bytes, boolean existsInDB) {
		version = version.intern();
		// Zero-length arrays are replaced with the shared EMPTY_BYTE_ARRAY so that later identity
		// checks against it hold.
		if (bytes.length == 0)
			bytes = EMPTY_BYTE_ARRAY;
		contentLock.lock();
		try {
			assert (operation == NONE);
			// With empty bytes and existsInDB false, operation stays NONE and needsContent keeps
			// returning true.
			if (bytes != EMPTY_BYTE_ARRAY || existsInDB)
				operation = UPDATE;
			// else, assume no row in DB
			this.contentVersion = version;
			this.bytes = bytes;
		}
		finally {
			contentLock.unlock();
		}
	}

	@Override
	public
	int setWhereParameters(PreparedStatement ps, int param, String segmentIndex)
			throws SQLException {
		if (MEHCache.logger.isTraceEnabled()) {
			MEHCache.logger.trace(
					"\"" + segmentIndex + "\" " +
					"\"" + key + "\" " +
					multiOrg + " " +
					hash);
		}
		// Binds segment index, key, multiOrg and hash in that order from param; starting at 5 it
		// fills 5 to 8 and returns 9.
		ps.setString(param++, segmentIndex);
		ps.setString(param++, key);
		ps.setInt(param++, multiOrg);
		ps.setInt(param++, hash);
		return param;
	}

	/**
	 * Encode content into the segment, truncating it if the segment
	 * cannot grow
	 *
	 * @return <code>false</code> if the content is not yet available
	 */
	@Override
	public
	boolean getContent(MEHSegment seg, int s,
			ServerTransaction txn) {
		byte[] sbytes = txn.getSegment(seg.type);
		assert (sbytes != null);
		int headerLen = seg.headerLength;
		contentLock.lock();
		try {
			if (needsContent()) {
				assert (this.bytes == EMPTY_BYTE_ARRAY);
				return false;
			}
			int contentLen = this.bytes.length;
			int segmentLen = headerLen + contentLen;
			// Example: a header of 10, content of 50 and a 40-byte segment give segmentLen 60; a Z
			// table grows the segment to 60 and copies the 10 header bytes, while any other table
			// keeps 40 bytes and truncates the content to 30.
			if (sbytes.length < segmentLen) {
				// segment content must be increased
				if (seg.table.type == MEHTable.Type.Z) {
					byte[] tmp = sbytes;
					sbytes = seg.addSegment(txn, segmentLen);
					System.arraycopy(tmp, 0, sbytes, 0, headerLen);
				}
				else {
					logger.warn(seg.type + " content length (" +
						contentLen + ") exceeds limit (" +
						(sbytes.length - headerLen) + "). The data " +
						"is likely not compatible.");
					contentLen = sbytes.length - headerLen;
				}
				seg.variableDataLengthField.encodeLong(txn, contentLen);
			}
			if (contentLen > 0)
				System.arraycopy(bytes, 0, sbytes, seg.headerLength, contentLen);
			seg.versionField.encodeText(txn, contentVersion);
			// The length recorded is the segment's room after the header, which can exceed the
			// content length when the segment was already larger.
			seg.getLengthField.encodeLong(txn, sbytes.length - headerLen);
			txn.setSegmentRowExists(seg, s);
			return true;
		}
		finally {
			contentLock.unlock();
		}
	}

	@Override
	public
	void setParameters(PreparedStatement ps,
			Timestamp timestamp, SQLByteStorage storage,
			String segmentIndex) throws SQLException {
		int param;
		this.contentLock.lock();
		try {
			// Version and bytes are read under the lock so they bind as a matching pair; the
			// storage call starts at parameter 3 and returns the next index for the where
			// parameters.
			ps.setString(1, this.contentVersion);
			param = storage.setParameters(ps, 3, this.bytes);
		}
		finally {
			this.contentLock.unlock();
		}
		ps.setTimestamp(2, timestamp);
		setWhereParameters(ps, param, segmentIndex);
	}

	@Override
	public
	void setOp(byte op) {
		contentLock.lock();
		try {
			this.operation = op;
		}
		finally {
			contentLock.unlock();
		}
	}

	@Override
	public
	int getOp() {
		return operation;
	}

	@Override
	public
	boolean needsContent() {
		return (this.operation == NONE);
	}
}
