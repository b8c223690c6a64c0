/*
 * Holds one MEH segment's cached content, a version string and bytes, together with a pending
 * persistence operation byte (NONE, INSERT, UPDATE or DELETE). setContent loads content read from
 * storage, updateContent records a change made by a transaction, getContent copies the bytes into
 * a transaction's segment array, and setParameters and setWhereParameters bind the value into a
 * SQL statement. Version, bytes and operation are read and written under contentLock, except for
 * getOp and needsContent, which read the volatile operation directly. NONE also means no content
 * has been loaded yet.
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

public final class CacheValue extends MEHCache.Value {

    private static final Logger logger = Logger.getLogger(CacheValue.class);

    /**
     * The operation codes are cached as bytes so they can be compared directly with the byte
     * operation field.
     */
    private static final byte NONE = PersistInd.Op.NONE.byteValue;
    private static final byte INSERT = PersistInd.Op.INSERT.byteValue;
    private static final byte UPDATE = PersistInd.Op.UPDATE.byteValue;
    private static final byte DELETE = PersistInd.Op.DELETE.byteValue;

    private final ReentrantLock contentLock;

    private String contentVersion;

    /**
     * A reference to the segment's value bytes.  The value bytes are immutable
     * after they are returned from {@link #getContent}; however, the
     * bytes reference will be constantly changing.
     */
    private byte[] bytes = EMPTY_BYTE_ARRAY;
    volatile byte operation = NONE; // initially, the bytes are not set to anything

    CacheValue(MEHCache cache,
               int hash,
               String key,
               int multiOrg,
               MEHSegment seg) {
        // Only the segment's index is kept from seg.
        super(hash, key, multiOrg, seg.index);
        this.contentLock = new ReentrantLock(false);
    }

    @Override
    public boolean updateContent(String version,
                                 byte[] bytes,
                                 PersistInd.Op op) {
        // Interning lets equal version strings share one instance across cached values.
        version = version.intern();

        this.contentLock.lock();
        try {
            if (op == PersistInd.Op.UPDATE) {
                // An UPDATE of content that was never loaded or was deleted is recorded as INSERT;
                // for example, operation DELETE followed by UPDATE leaves INSERT.
                if ((this.operation == NONE)
                    || (this.operation == DELETE)) {
                    // we are not updating anything, if
                    // this segment didn't already exist
                    op = PersistInd.Op.INSERT;
                }
            } else {
                // Any op other than UPDATE must be a DELETE of existing content, carrying the
                // shared empty array.
                assert op == PersistInd.Op.DELETE;
                assert this.operation != NONE;
                assert this.operation != DELETE;
                assert bytes == EMPTY_BYTE_ARRAY;
            }

            this.contentVersion = version;
            this.bytes = bytes;
            this.operation = op.byteValue;
            return true;
        } finally {
            this.contentLock.unlock();
        }
    }

    @Override
    public void setContent(String version,
                           byte[] bytes,
                           boolean existsInDB) {
        version = version.intern();
        // Zero-length arrays are swapped for the shared EMPTY_BYTE_ARRAY so that the identity test
        // below treats them as empty.
        if (bytes.length == 0) {
            bytes = EMPTY_BYTE_ARRAY;
        }

        this.contentLock.lock();
        try {
            assert this.operation == NONE;

            // Non-empty content, or an empty row already in the database, is marked UPDATE. Empty
            // content that is absent from the database stays NONE, which needsContent still
            // reports as unloaded.
            if ((bytes != EMPTY_BYTE_ARRAY)
                || existsInDB) {
                this.operation = UPDATE;
            } // else leave the default NONE status for new entries

            this.contentVersion = version;
            this.bytes = bytes;
        } finally {
            this.contentLock.unlock();
        }
    }

    @Override
    public int setWhereParameters(PreparedStatement ps,
                                  int param, String segmentIndex)
        throws SQLException {
        if (MEHCache.logger.isTraceEnabled()) {
            MEHCache.logger.trace("\"" + segmentIndex + "\" \"" + this.key + "\" " + this.multiOrg + " " + this.hash);
        }

        // Binds four where-clause values in order starting at param and returns the next free
        // index; for example, param 5 fills 5 through 8 and returns 9.
        ps.setString(param++, segmentIndex);
        ps.setString(param++, this.key);
        ps.setInt(param++, this.multiOrg);
        ps.setInt(param++, this.hash);

        return param;
    }

    @Override
    public boolean getContent(MEHSegment seg, int rowIndex, ServerTransaction txn) {
        byte[] sbytes = txn.getSegment(seg.type);
        assert sbytes != null;
        final int headerLen = seg.headerLength;

        this.contentLock.lock();
        try {
            // When content is not loaded yet, nothing is copied and false tells the caller to
            // fetch it.
            if (this.needsContent()) {
                assert this.bytes == EMPTY_BYTE_ARRAY;
                return false;
            }
            // copy the content from the bytes into the segment array
            int contentLen = this.bytes.length;
            int segmentLen = headerLen + contentLen;
            if (sbytes.length < segmentLen) {
                // Type Z tables grow the segment array; only the header is copied across here, and
                // the content is copied below.
                if (seg.table.type == MEHTable.Type.Z) {
                    // add one or more segments to accommodate the content
                    byte[] tmp = sbytes;
                    sbytes = seg.addSegment(txn, segmentLen);
                    System.arraycopy(tmp, 0, sbytes, 0, headerLen);
                } else {
                    logger.warn(seg.type + " content length (" + contentLen + ") exceeds limit (" + (sbytes.length - headerLen) + "). The data is likely not compatible.");
                    // we are not storing any of the extended content
                    // or appending any empty segments, so
                    // we don't need to move the header
                    contentLen = sbytes.length - headerLen;
                }
                seg.variableDataLengthField.setLong(txn, contentLen);

            }
            if (contentLen > 0) {
                System.arraycopy(this.bytes, 0, sbytes, seg.headerLength, contentLen);
            }
            seg.versionField.setString(txn, this.contentVersion);
            // set the length field
            seg.getLengthField.setLong(txn, sbytes.length - headerLen);
            txn.setSegmentRowExists(seg, rowIndex);
            return true;
        } finally {
            this.contentLock.unlock();
        }
    }

    @Override
    public void setParameters(PreparedStatement ps,
                              Timestamp timestamp,
                              SQLByteStorage storage,
                              String segmentIndex) throws SQLException {

        int param;

        this.contentLock.lock();
        try {
            // Parameter 1 is the version and parameters from 3 onward are the content as bound by
            // storage; the timestamp at 2 is bound after unlocking because it does not read this
            // value's fields.
            ps.setString(1, this.contentVersion);
            param = storage.setParameters(ps, 3, this.bytes);
        } finally {
            this.contentLock.unlock();
        }

        ps.setTimestamp(2, timestamp);

        // The where parameters start at the first index after the content parameters.
        this.setWhereParameters(ps, param, segmentIndex);
    }

    @Override
    public void setOp(byte op) {
        this.contentLock.lock();
        try {
            // Taking the lock keeps this write from interleaving with updateContent or getContent.
            this.operation = op;
        } finally {
            this.contentLock.unlock();
        }
    }

    @Override
    public int getOp() {
        return this.operation;
    }

    @Override
    public boolean needsContent() {
        return this.operation == NONE;
    }
}
