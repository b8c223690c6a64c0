/*
 * Reads, inserts, updates and deletes the variable-length data of a transaction's Z, V and L
 * segments, one database row per segment, matched by hash and key and, for non-L00 tables, also by
 * org id and segment index. Connecting prepares every statement once from the segment metadata,
 * and close releases them, so the statement maps are shared state that only exist between connect
 * and close. mehRead and mehSelectForUpdate sort the transaction's segments into Z, V and L lists,
 * then fetch each list either with one multi-row select or with one select per segment, copying
 * the found rows back into the segments. During a read, a missing Z or V row gets a stub row
 * inserted and committed. mehWrite sends each Z and V segment that is flagged to persist or delete
 * through rowUpdate and can then run maintenance. The main entry points are synchronized because
 * they share one connection and one set of prepared statements.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.Constants.OseIteration;
import com.ralnoro.finserv.creditfraud.ose.Constants.OseSegType;
import com.ralnoro.finserv.creditfraud.ose.InstanceTraceInterface;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.VariableSegmentParser;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The connection con, params, dbctx, timeout, commit and the rollback and throttled logging
 * helpers used below are inherited, not declared here.
 */
public class MehAccess extends MehAccessTranId implements MehInterface {

    static Logger log = Logger.getLogger(MehAccess.class);

    /**
     * Supplies the segment definitions that prepare walks and the metadata handed to stub
     * allocation in rowInsert.
     */
    private TransactionMetadata meta = null;

    // prepared statements keyed by segment acronym
    private Map<String, PreparedStatement> existstmts = new HashMap<String, PreparedStatement>();
    /**
     * prepare fills the insert, update and delete maps only for V00 and Z00 segments, while the
     * select and exist maps also hold L00 acronyms.
     */
    private Map<String, PreparedStatement> insertstmts = new HashMap<String, PreparedStatement>();
    private Map<String, PreparedStatement> selectstmts = new HashMap<String, PreparedStatement>();
    private Map<String, PreparedStatement> updatestmts = new HashMap<String, PreparedStatement>();
    private Map<String, PreparedStatement> deletestmts = new HashMap<String, PreparedStatement>();

    // multi-row selects for V and Z segments, keyed by number of segments
    private Map<Integer, PreparedStatement> selvstmts = new HashMap<Integer, PreparedStatement>();
    /**
     * Key n holds a statement built from the first n tables, in metadata order, among the V (or Z)
     * definitions that have any non-stub, so n runs from 1 up to the count of such tables.
     */
    private Map<Integer, PreparedStatement> selzstmts = new HashMap<Integer, PreparedStatement>();

    /**
     * Splits a data value into column-sized string chunks on write and joins them back on read,
     * for tables whose data spans multiple columns.
     */
    private final DataChunkHelper blobHelper;

    public MehAccess(DbServerContext dbctx, DbParams p, TransactionMetadata m) {
        // Uses 1 as the procLoopThreadConn value passed to the base class.
        this(dbctx, p, m, 1l);
    }

    public MehAccess(DbServerContext dbctx, DbParams p, TransactionMetadata m, long procLoopThreadConn) {
        super(dbctx, p, procLoopThreadConn);
        meta = m;
        blobHelper = new DataChunkHelper(dbctx);
    }

    public TransactionMetadata getMetadata() {
        return meta;
    }

    public static String getInfoCode(boolean isRetry, boolean isReprep) {
        return OseCodedException.getInfoCode(isRetry, isReprep);
    }

    @Override
    synchronized public void connect() throws SQLException {
        super.connect();
        prepare(con);
    }

    @Override
    synchronized public void connect(AtomicInteger timout) throws SQLException {
        // Same as connect() but passes the timeout holder to the base connect before preparing.
        super.connect(timout);
        prepare(con);
    }

    @Override
    synchronized public void close() {
        // Statements are closed before super.close() so they are released while their connection
        // is still open.
        close(existstmts);
        close(deletestmts);
        close(insertstmts);
        close(selectstmts);
        close(updatestmts);
        closeMulti(selvstmts);
        closeMulti(selzstmts);
        super.close();
    }

    /**
     * A failing close is logged as 5757 and the loop moves on, so one bad statement does not keep
     * the rest open; the map is then cleared so the next connect starts empty.
     */
    private void close(Map<String, PreparedStatement> smap) {
        if (smap == null) return;
        Set<String> keys = smap.keySet();
        Iterator<String> iter = keys.iterator();
        PreparedStatement ps = null;
        String s = null;
        while (iter.hasNext()) {
            s = iter.next();
            ps = smap.get(s);
            try {
                ps.close();
            } catch (SQLException e) {
                throttleError(log, new OseCodedException("5757", "0000"));
            }
        }
        smap.clear();
    }

    /**
     * Same as close(Map) for the maps keyed by segment count.
     */
    private void closeMulti(Map<Integer, PreparedStatement> smap) {
        if (smap == null) return;
        Set<Integer> keys = smap.keySet();
        Iterator<Integer> iter = keys.iterator();
        PreparedStatement ps = null;
        Integer s = null;
        while (iter.hasNext()) {
            s = iter.next();
            ps = smap.get(s);
            try {
                ps.close();
            } catch (SQLException e) {
                throttleError(log, new OseCodedException("5757", "0000"));
            }
        }
        smap.clear();
    }

    /**
     * These lookups return null when no statement was prepared for the key; the prepare* methods
     * turn that null into an OseCodedException with code 5687.
     */
    PreparedStatement getDeleteStatement(String acronym) {
        return deletestmts.get(acronym);
    }

    PreparedStatement getInsertStatement(String acronym) {
        return insertstmts.get(acronym);
    }

    PreparedStatement getExistStatement(String acronym) {
        return existstmts.get(acronym);
    }

    PreparedStatement getSelectStatement(String acronym) {
        return selectstmts.get(acronym);
    }

    /**
     * n is the number of segments in one multi-row select, not a position.
     */
    PreparedStatement getSelectVStatement(Integer n) {
        return selvstmts.get(n);
    }

    PreparedStatement getSelectZStatement(Integer n) {
        return selzstmts.get(n);
    }

    PreparedStatement getUpdateStatement(String acronym) {
        return updatestmts.get(acronym);
    }

    ///// SELECT

    void getRowValues(InstanceTraceInterface t, OseIteration iteration, boolean isRetry, boolean isReprep, SegmentParser curtbl, Map<String, Object> row, boolean isSelect) throws OseCodedException {
        boolean traceIt = log.isTraceEnabled() || t.isTraceInstance();
        VariableSegmentParser curvsp = curtbl.getVariableSegmentParser();
        MehTableParams mehtbl = curtbl.getDef().getMehTableDefinition();
        String scol = curtbl.getMehSigVersionColumnName();
        // The signature version read back from the row; it is null when the column held SQL NULL.
        String scolval = (String) row.get(scol);
        String dcol = curtbl.getMehDataColumnName();
        // for blob
        byte[] value = null;
        if (curtbl.isUseBlobData()) {
            Blob blob = (Blob) row.get(dcol);
            if (blob != null) {
                value = curtbl.readBlob(blob);
            } else {
                // A null Blob is treated as zero bytes, so the segment is marked as a stub read
                // below.
                value = new byte[0];
            }
        } else {
            // for non-blobs, try split columns
            if (mehtbl.isMultipleCols()) {
                // unchunk blob
                value = blobHelper.getDataValue(mehtbl, curvsp.getStats(), row, traceIt);
            } else {
                // for non-blobs, non-split columns
                value = (byte[]) row.get(dcol);
                if (value == null) {
                    value = new byte[0];
                }
            }
        }
        if (value != null) {
            // Records how many data bytes were read for this segment.
            curvsp.getStats().mehBytesRead.set(value.length);
        }

        int defLen = curtbl.getVariableFieldLength();
        int len = 0;
        if (value != null) {
            len = value.length;
        }

        // A length that differs from the defined variable length is only traced, not rejected; for
        // example a defined length of 200 and 150 bytes read is traced with tag "len chg" and the
        // 150 bytes are still stored below.
        if (defLen != len) {
            if (traceIt) {
                String tag = " len chg seg ";
                if (iteration == OseIteration.RESOLVEKEYS) {
                    tag = "len chg seg2 ";
                }
                StringBuilder sb = new StringBuilder();
                sb.append(toStringNameVal("readSigVer", scolval));
                sb.append(toStringNameVal("readSegLen", len));
                sb.append(toStringNameVal("defSegLen", defLen));
                sb.append(curtbl.toString());
                TraceHelper.traceSegment(log, curtbl, tag, sb.toString());
            }
        }
        if (len > 0) {
            // FULL SEGMENT
            curtbl.setVariableFieldValue(value);
            curtbl.setMehSignatureVersion(scolval);
            curvsp.markRead(iteration, scolval, isSelect);
            if (traceIt) {
                String tag = "  select seg ";
                if (iteration == OseIteration.RESOLVEKEYS) {
                    tag = " select seg2 ";
                }
                StringBuilder sb = new StringBuilder();
                sb.append(toStringNameVal("readSigVer", scolval));
                sb.append(toStringNameVal("readSegLen", len));
                TraceHelper.traceSegment(log, curtbl, tag, sb.toString());
            }
        } else {
            // STUB ONLY READ
            curvsp.markReadStub(iteration, scolval, isSelect);
            if (traceIt) {
                String tag = "  select stb ";
                if (iteration == OseIteration.RESOLVEKEYS) {
                    tag = " select stb2 ";
                }
                StringBuilder sb = new StringBuilder();
                sb.append(toStringNameVal("readSigVer", scolval));
                sb.append(toStringNameVal("readSegLen", len));
                TraceHelper.traceSegment(log, curtbl, tag, sb.toString());
            }
        }
    }

    // returns the number of segments whose row was not found
    int getRowValues(InstanceTraceInterface t, OseIteration iteration, boolean isRetry, boolean isReprep, TransactionParser p, List<SegmentParser> spl, List<Map<String, Object>> rows, OseSegType stype, boolean isSelect) throws OseCodedException, SQLException {

        boolean traceIt = log.isTraceEnabled() || t.isTraceInstance();
        if (traceIt) {
            String tag = "    get rows ";
            if (iteration == OseIteration.RESOLVEKEYS) {
                tag = "  get rows k ";
            }
            TraceHelper.traceSegments(log, p, tag);
        }

        Iterator<SegmentParser> iter = spl.iterator();
        SegmentParser curtbl = null;
        VariableSegmentParser curvsp = null;
        int numMissing = 0;
        int numRead = 0;
        if (rows != null) {
            // numRead is compared with numFound at the end to check that every returned row was
            // matched to some segment.
            numRead = rows.size();
        }
        int numFound = 0;
        Map<String, Object> row = null;

        while (iter.hasNext()) {
            curtbl = iter.next();
            if (curtbl.isStub() || !curtbl.hasKeyValue()) {
                continue;
            }
            if ((stype.equals(OseSegType.Znn) && !curtbl.isZ00Segment())
                    || (stype.equals(OseSegType.Vnn) && !curtbl.isV00Segment())
                    || (stype.equals(OseSegType.Lnn) && !curtbl.isL00Segment())) {
                continue;
            }
            curvsp = curtbl.getVariableSegmentParser();
            if (curvsp == null) {
                continue;
            }
            row = null;
            // A null rows list, meaning the statement gave no result set, leaves row null, so
            // every eligible segment is handled as missing.
            if (rows != null) {
                row = findRow(t, iteration, isRetry, isReprep, curtbl, rows);
            }
            if ((row == null) || row.isEmpty()) {
                if (curtbl.isL00Segment()) {
                    curvsp.markMissing(iteration);
                } else {
                    numMissing++;
                    if (!isSelect) {
                        // Rolls back the transaction of the multi-row select before rowInsert,
                        // which then commits the stub insert on its own.
                        rollbackQuietly();
                        insertRow(t, iteration, isRetry, isReprep, p, curtbl);
                    }
                }
            } else {
                numFound++;
                getRowValues(t, iteration, isRetry, isReprep, curtbl, row, isSelect);
            }
        }
        // A count mismatch is only logged; for example 3 rows returned but 2 matched logs "CODING"
        // and the missing count is still returned.
        if (numRead != numFound) {
            log.error("CODING");
        }
        return numMissing;
    }

    /**
     * Scans rows in order and returns the first that matches the segment on hash and key, plus org
     * id and segment index for non-L00 tables. A missing column name, a null or empty column
     * value, or an empty key on the segment stops the whole search and returns null, so the
     * segment is then handled as missing even if a later row would have matched.
     */
    Map<String, Object> findRow(InstanceTraceInterface t, OseIteration iteration, boolean isRetry, boolean isReprep, SegmentParser curtbl, List<Map<String, Object>> rows) {
        String tag;

        boolean traceIt = log.isTraceEnabled() || t.isTraceInstance();
        MehTableParams mehtbl = curtbl.getDef().getMehTableDefinition();

        tag = "    find row ";
        if (iteration == OseIteration.RESOLVEKEYS) {
            tag = "  find row k ";
        }
        if (traceIt) {
            TraceHelper.traceSegment(log, curtbl, tag, rows.size() + " rows for vals " + curtbl.toString());
        }
        for (Map<String, Object> row : rows) {
            if (traceIt) {
                TraceHelper.traceSegment(log, curtbl, tag, " searching row " + row.toString());
            }
            // match on hash and key, and for non-L00 tables also on org and segidx
            String msg = "hash:";
            String colname = mehtbl.getKeyhashcol();
            // Code 5758 means the table definition names no column for this field, 5759 that the
            // row's value is null or empty, and 5760 that the segment's own value is empty.
            if (StringUtil.isEmpty(colname)) {
                throttleWarn(log, new OseCodedException("5758", getInfoCode(isRetry, isReprep), msg));
                return null;
            }
            int hash = 0;
            // The driver type of the numeric columns depends on the database: DB2 gives Integer
            // and the others give BigDecimal, so the cast is chosen by params.
            if (params.isDb2Database()) {
                Integer ihash = (Integer) row.get(colname);
                if (ihash == null) {
                    throttleWarn(log, new OseCodedException("5759", getInfoCode(isRetry, isReprep), msg + colname));
                    return null;
                }
                hash = (int) ihash;
            } else {
                // non-DB2 databases return the column as BigDecimal
                BigDecimal ihash = (BigDecimal) row.get(colname);
                if (ihash == null) {
                    throttleWarn(log, new OseCodedException("5759", getInfoCode(isRetry, isReprep), msg + colname));
                    return null;
                }
                // BigDecimal.intValue drops any fraction and keeps only the low 32 bits, so the
                // compared hash is the int form of the stored value.
                hash = ihash.intValue();
            }
            int thash = curtbl.getMehHashValue();
            if (traceIt) {
                TraceHelper.traceSegment(log, curtbl, tag, msg + hash + "," + thash);
            }

            msg = "key:";
            colname = mehtbl.getKeycol();
            if (StringUtil.isEmpty(colname)) {
                throttleWarn(log, new OseCodedException("5758", getInfoCode(isRetry, isReprep), msg));
                return null;
            }
            String key = (String) row.get(colname);
            if (StringUtil.isEmpty(key)) {
                throttleWarn(log, new OseCodedException("5759", getInfoCode(isRetry, isReprep), msg + colname));
                return null;
            }
            String tkey = curtbl.getMehKeyValue();
            if (StringUtil.isEmpty(tkey)) {
                throttleWarn(log, new OseCodedException("5760", getInfoCode(isRetry, isReprep), msg));
                return null;
            }
            if (traceIt) {
                TraceHelper.traceSegment(log, curtbl, tag, msg + key + "," + tkey);
            }

            // L00 tables have no org or segment index columns, so a key and hash match is enough;
            // on a mismatch the next row is tried.
            if (mehtbl.isL00Table()) {
                if (key.equals(tkey) && (hash == thash)) {
                    return row;
                }
                continue;
            }

            msg = "org:";
            colname = mehtbl.getOrgcol();
            int org1 = 0;
            if (StringUtil.isEmpty(colname)) {
                throttleWarn(log, new OseCodedException("5758", getInfoCode(isRetry, isReprep), msg));
                return null;
            }
            if (params.isDb2Database()) {
                Integer iorg = (Integer) row.get(colname);
                if (iorg == null) {
                    throttleWarn(log, new OseCodedException("5759", getInfoCode(isRetry, isReprep), msg + colname));
                    return null;
                }
                org1 = (int) iorg;
            } else {
                BigDecimal iorg = (BigDecimal) row.get(colname);
                if (iorg == null) {
                    throttleWarn(log, new OseCodedException("5759", getInfoCode(isRetry, isReprep), msg + colname));
                    return null;
                }
                org1 = iorg.intValue();
            }
            int torg = curtbl.getOrgId();
            if (traceIt) {
                TraceHelper.traceSegment(log, curtbl, tag, msg + org1 + "," + torg);
            }

            msg = "segidx";
            colname = mehtbl.getSegcol();
            if (StringUtil.isEmpty(colname)) {
                // should not get here
                throttleWarn(log, new OseCodedException("5758", getInfoCode(isRetry, isReprep), msg));
                return null;
            }
            String idx = (String) row.get(colname);
            if (StringUtil.isEmpty(idx)) {
                throttleWarn(log, new OseCodedException("5759", getInfoCode(isRetry, isReprep), msg + colname));
                return null;
            }
            String tidx = curtbl.getDef().getMehSegIdx();
            if (StringUtil.isEmpty(tidx)) {
                throttleWarn(log, new OseCodedException("5760", getInfoCode(isRetry, isReprep), msg));
                return null;
            }
            if (traceIt) {
                TraceHelper.traceSegment(log, curtbl, tag, msg + idx + "," + tidx);
            }

            // All four values must match; a row that matches on key and hash but has another org
            // id or segment index is passed over.
            if (key.equals(tkey) && (hash == thash) && (org1 == torg) && idx.equals(tidx)) {
                if (traceIt) {
                    TraceHelper.traceSegment(log, curtbl, tag, " row found " + curtbl.toString());
                }
                return row;
            }
            if (traceIt) {
                TraceHelper.traceSegment(log, curtbl, tag, " row not found " + curtbl.toString());
            }
        }
        return null;
    }

    /**
     * Inserts the stub under the transaction's org id rather than the segment's.
     */
    int insertRow(InstanceTraceInterface t, OseIteration iteration, boolean isRetry, boolean isReprep, TransactionParser p, SegmentParser curtbl) throws SQLException, OseCodedException {
        int orgid = p.getOrgId();
        return rowInsert(t, iteration, isRetry, isReprep, curtbl, orgid);

    }

    /**
     * Inserts a stub row for a segment whose row is missing and commits it at once, returning the
     * executeUpdate count (1 expected). An empty key value logs 5681 and returns 0 without
     * touching the database. SQL failures roll back, log 5652 for the insert or 5653 for the
     * commit, and rethrow.
     */
    int rowInsert(InstanceTraceInterface t, OseIteration iteration, boolean isRetry, boolean isReprep, SegmentParser curtbl, int orgid) throws SQLException, OseCodedException {
        String tag;
        String errorReason;
        boolean traceIt = log.isTraceEnabled() || t.isTraceInstance();
        boolean enableMeas = SystemContext.getEnableMeas();

        VariableSegmentParser curvsp = curtbl.getVariableSegmentParser();
        // insert one stub
        SegmentParser stub = SegmentParser.allocateSegmentStub(curtbl, meta, orgid, curtbl.getAcronym(), curtbl.getEncoding(), traceIt);
        String keyval = curtbl.getMehKeyValue();
        if (StringUtil.isEmpty(keyval)) {
            //should not come here
            throttleError(log, new OseCodedException("5681", getInfoCode(isRetry, isReprep), curtbl.toString()));
            return 0;
        }
        stub.setMehKeyValue(keyval);
        if (traceIt) {
            tag = "preinsrt stb ";
            if (iteration == OseIteration.RESOLVEKEYS) {
                tag = "preinsrt stb ";
            }
            TraceHelper.traceSegment(log, curtbl, tag, "readSigVerSTUB");
            TraceHelper.traceSegment(log, stub, tag, "readSigVerSTUB");
        }
        // The key was checked non-empty above, so this returns a bound statement or throws when no
        // insert statement exists for the acronym.
        PreparedStatement ins = prepareInsertStatement(stub, traceIt);
        if (enableMeas) {
            curvsp.startInsert(iteration, isRetry, isReprep);
        }

        // Ends any open transaction first so the insert and the commit below form their own unit
        // of work.
        rollbackQuietly();

        int rtn = 0;
        try {
            rtn = updateRow(ins);
        } catch (SQLException sql) {
            rollbackQuietly();
            if (enableMeas) {
                // This path has no finally, so the measurement is finished here before rethrowing.
                curvsp.finishInsert(iteration, isRetry, isReprep);
            }
            errorReason = "5652";
            throttleError(log, new OseCodedException(errorReason, getInfoCode(isRetry, isReprep), toSQLExceptionShortString(sql) + curtbl.toString()));
            throw sql;
        }
        // The insert is counted once executeUpdate succeeds, whatever count it returned.
        dbctx.insert();
        // A count other than 1 is only logged; the commit still runs and the count is returned.
        if (rtn != 1) {
            //should not come here
            throttleError(log, new OseCodedException("5680", getInfoCode(isRetry, isReprep), curtbl.toString()));
        }
        try {
            commit();
        } catch (SQLException sql) {
            rollbackQuietly();
            throttleError(log, new OseCodedException("5653", getInfoCode(isRetry, isReprep), toSQLExceptionShortString(sql) + curtbl.toString()));
            throw sql;
        } finally {
            // Runs after the commit whether it succeeded or threw, closing the insert measurement
            // in both cases.
            if (enableMeas) {
                curvsp.finishInsert(iteration, isRetry, isReprep);
            }
        }
        // The segment is marked as having a stub inserted only after the commit succeeds.
        curvsp.markInserted(iteration, "STUB");
        if (traceIt) {
            tag = "  insert stb ";
            if (iteration == OseIteration.RESOLVEKEYS) {
                tag = " insert stb2 ";
            }
            TraceHelper.traceSegment(log, curtbl, tag, "readSigVerSTUB");
        }
        return rtn;
    }

    @Override
    synchronized public int mehRead(TransactionParser p, InstanceTraceInterface t, OseIteration iteration, boolean isRetry, boolean isReprep) throws SQLException, OseCodedException {
        boolean traceIt = log.isTraceEnabled() || t.isTraceInstance();
        List<SegmentParser> vl = new ArrayList<SegmentParser>();
        List<SegmentParser> zl = new ArrayList<SegmentParser>();
        List<SegmentParser> ll = new ArrayList<SegmentParser>();
        // Per-transaction switches choosing between one multi-row select and one select per
        // segment for the V and Z lists.
        boolean selmultiV = p.UseMultiRecordSelectV.get();
        boolean selMultiZ = p.UseMultiRecordSelectZ.get();
        // Always false, so L segments are always read one row at a time.
        boolean selMultiL = false;

        int numUnresolvedKeys = 0;
        Iterator<SegmentParser> iter = p.getSegmentIterator();
        SegmentParser curtbl = null;
        VariableSegmentParser curvsp = null;

        int numInserted = 0;
        int rtn = 0;
        while (iter.hasNext()) {
            curtbl = iter.next();
            if (curtbl == null) {
                throttleWarn(log, new OseCodedException("5761", getInfoCode(isRetry, isReprep)));
                continue;
            }
            if (!curtbl.isVersionedSegment()) {
                continue;
            }
            if (curtbl.isStub()) {
                continue;
            }
            curvsp = curtbl.getVariableSegmentParser();
            if (curvsp == null) {
                throttleWarn(log, new OseCodedException("5764", getInfoCode(isRetry, isReprep)));
                continue;
            }

            if (curtbl.hasComplexKey()) {
                // In ITERATION0 a complex key cannot yet be computed, so the segment is counted as
                // unresolved and skipped; that count later blocks the Z and V reads of this pass.
                if (iteration == OseIteration.ITERATION0) {
                    // key not resolvable yet
                    numUnresolvedKeys += 1;
                    curvsp.markNoKeyName(iteration);
                    continue;
                } else {
                    // A separate parser is built only to compute the lookup key, which is then
                    // stored on the segment; an empty result marks the segment with no key value
                    // and skips it.
                    VariableSegmentParser vsp = new VariableSegmentParser(curtbl, curtbl.getSegIdVersion());
                    String keyval = vsp.getLookupKey();
                    if (StringUtil.isEmpty(keyval)) {
                        curvsp.markNoKeyVal(iteration);
                        continue;
                    }
                    curtbl.setMehKeyValue(keyval);
                }
            }

            String keyval = curtbl.getMehKeyValue();
            if (StringUtil.isEmpty(keyval)) {
                continue;
            }
            // group for multi
            if (curtbl.isZ00Segment()) {
                zl.add(curtbl);
            } else if (curtbl.isV00Segment()) {
                vl.add(curtbl);
            } else if (curtbl.isL00Segment()) {
                ll.add(curtbl);
            }
        }

        String tag = "   read segs ";
        if (OseIteration.RESOLVEKEYS.equals(iteration)) {
            tag = "  read segs2 ";
        }

        // ZSeg select
        if (traceIt) {TraceHelper.trace(log, tag, "Z  :" + zl.size()); }
        // One unresolved complex key skips both the Z and V reads; for example two complex-key
        // segments in ITERATION0 set numUnresolvedKeys to 2 and only L segments are read.
        if (zl.size() > 0 && numUnresolvedKeys == 0) {
            if (selMultiZ) {
                rtn = _mehReadMulti(p, t, iteration, isRetry, isReprep, OseSegType.Znn, zl, false);
            } else {
                // numInserted is still 0 here, so the Z list always starts with full selects.
                rtn = _mehRead(p, t, iteration, isRetry, isReprep, OseSegType.Znn, zl, false, (numInserted != 0));
            }
            if (rtn > 0) {
                numInserted += rtn;
            }
        }

        // VSeg select
        if (traceIt) {TraceHelper.trace(log, tag, "V  :" + vl.size());}
        if (vl.size() > 0 && numUnresolvedKeys == 0) {
            if (selmultiV) {
                rtn = _mehReadMulti(p, t, iteration, isRetry, isReprep, OseSegType.Vnn, vl, false);
            } else {
                // Once the Z read inserted a stub, the V segments read per row are only checked
                // with the exist statement instead of being fully selected.
                rtn = _mehRead(p, t, iteration, isRetry, isReprep, OseSegType.Vnn, vl, false, (numInserted != 0));
            }
            if (rtn > 0) {
                numInserted += rtn;
            }
        }

        // LSegs select
        if (traceIt) {TraceHelper.trace(log, tag, "L  :" + ll.size());}
        // L segments are read only in ITERATION0; later iterations leave them as they are.
        if (ll.size() > 0 && iteration == OseIteration.ITERATION0) {
            if (selMultiL) {
                rtn = _mehReadMulti(p, t, iteration, isRetry, isReprep, OseSegType.Lnn, ll, false);
            } else {
                rtn = _mehRead(p, t, iteration, isRetry, isReprep, OseSegType.Lnn, ll, false, false);
            }
            if (rtn > 0) {
                numInserted += rtn;
            }
        } // only read these once
        p.numUnresolvedKeys.set(numUnresolvedKeys);
        return numInserted;
    }

    //---------------------------------------------------------------------------
    //////// SELECT FOR UPDATE

    @Override
    synchronized public int mehSelectForUpdate(TransactionParser p, InstanceTraceInterface t, OseIteration iteration, boolean isRetry, boolean isReprep) throws SQLException, OseCodedException {

        boolean traceIt = log.isTraceEnabled() || t.isTraceInstance();
        List<SegmentParser> vl = new ArrayList<SegmentParser>();
        List<SegmentParser> zl = new ArrayList<SegmentParser>();
        List<SegmentParser> ll = new ArrayList<SegmentParser>();
        boolean selmultiV = p.UseMultiRecordSelectV.get();
        boolean selMultiZ = p.UseMultiRecordSelectZ.get();
        boolean selMultiL = false;  // never true

        Iterator<SegmentParser> iter = p.getSegmentIterator();
        SegmentParser curtbl = null;
        VariableSegmentParser curvsp = null;

        int numMissing = 0;
        int rtn = 0;
        while (iter.hasNext()) {
            curtbl = iter.next();
            if (curtbl == null) {
                throttleWarn(log, new OseCodedException("5762", getInfoCode(isRetry, isReprep)));
                continue;
            }
            // Only Z00 and V00 segments pass this filter, so every collected segment lands in zl
            // or vl.
            if (!curtbl.isZ00Segment() && !curtbl.isV00Segment()) {
                continue;
            }
            if (curtbl.isStub()) {
                continue;
            }
            if (!curtbl.hasKeyValue()) {
                continue;
            }
            curvsp = curtbl.getVariableSegmentParser();
            if (curvsp == null) {
                throttleWarn(log, new OseCodedException("5765", getInfoCode(isRetry, isReprep)));
                continue;
            }

            // group for multi
            if (curtbl.isZ00Segment()) {
                zl.add(curtbl);
            } else if (curtbl.isV00Segment()) {
                vl.add(curtbl);
            } else if (curtbl.isL00Segment()) {
                ll.add(curtbl);
            }
        }
        String tag = " select segs ";
        if (OseIteration.RESOLVEKEYS.equals(iteration)) {
            tag = "select segs2 ";
        }

        // ZSeg select
        if (traceIt) {TraceHelper.trace(log, tag, "Z  :" + zl.size()); }
        if (zl.size() > 0) {
            if (selMultiZ) {
                rtn = _mehReadMulti(p, t, iteration, isRetry, isReprep, OseSegType.Znn, zl, true);
            } else {
                rtn = _mehRead(p, t, iteration, isRetry, isReprep, OseSegType.Znn, zl, true, (numMissing != 0));
            }
            if (rtn > 0) {
                numMissing += rtn;
            }
        }

        // VSeg select
        if (traceIt) {TraceHelper.trace(log, tag, "V  :" + vl.size()); }
        // The V list is not selected at all when the Z read returned a missing count; for example
        // one missing Z row makes the method return 1 without touching the V rows.
        if (vl.size() > 0 && (numMissing == 0)) {
            if (selmultiV) {
                rtn = _mehReadMulti(p, t, iteration, isRetry, isReprep, OseSegType.Vnn, vl, true);
            } else {
                rtn = _mehRead(p, t, iteration, isRetry, isReprep, OseSegType.Vnn, vl, true, (numMissing != 0));
            }
            if (rtn > 0) {
                numMissing += rtn;
            }
        }

        if (traceIt) {TraceHelper.trace(log, tag, "L  :" + ll.size()); }
        if (ll.size() > 0) {
            if (selMultiL) {
                rtn = _mehReadMulti(p, t, iteration, isRetry, isReprep, OseSegType.Lnn, ll, true);
            } else {
                rtn = _mehRead(p, t, iteration, isRetry, isReprep, OseSegType.Lnn, ll, true, false);
            }
            if (rtn > 0) {
                numMissing += rtn;
            }
        }


        return numMissing;
    }

    /**
     * Reads each segment of the list with its own statement and sums the stubs inserted. Once
     * doExists is set or any stub has been inserted in this list, the remaining segments use the
     * exist statement; for example with three segments where the first gets a stub, the second and
     * third are only checked with the exist statement.
     */
    int _mehRead(TransactionParser p, InstanceTraceInterface t, OseIteration iteration, boolean isRetry, boolean isReprep, OseSegType stype, List<SegmentParser> spl, boolean isSelect, boolean doExists) throws SQLException, OseCodedException {
        Iterator<SegmentParser> iter = spl.iterator();
        SegmentParser curtbl = null;
        int numInserted = 0;
        int rtn = 0;
        while (iter.hasNext()) {
            curtbl = iter.next();
            rtn = rowRead(t, iteration, isRetry, isReprep, curtbl, p.getOrgId(), isSelect, (doExists || (numInserted != 0)));
            numInserted += rtn;
        }
        return numInserted;
    }

    /**
     * Reads one segment's row with the select statement, or with the exist statement when doExists
     * is set, and returns the number of stubs inserted (0 or 1). A found row is copied into the
     * segment unless only existence was checked. A missing non-L00 row gets a stub when not in
     * select mode; otherwise the segment is marked missing and 0 is returned.
     */
    public int rowRead(InstanceTraceInterface t, OseIteration iteration, boolean isRetry, boolean isReprep, SegmentParser curtbl, int orgid, boolean isSelect, boolean doExists) throws SQLException, OseCodedException {
        String tag;
        boolean traceIt = log.isTraceEnabled() || t.isTraceInstance();
        boolean enableMeas = SystemContext.getEnableMeas();

        String errorReasonSel = null;
        OseSegType stype = curtbl.getSegType();

        // The error code reported on SQL failure depends on segment type and select mode; for any
        // other type it stays null.
        if (stype.equals(OseSegType.Znn)) {
            if (isSelect) {
                errorReasonSel = "5670";
            } else {
                errorReasonSel = "5661";
            }
        } else if (stype.equals(OseSegType.Vnn)) {
            if (isSelect) {
                errorReasonSel = "5669";
            } else {
                errorReasonSel = "5660";
            }
        } else if (stype.equals(OseSegType.Lnn)) {
            if (isSelect) {
                errorReasonSel = "5671";
            } else {
                errorReasonSel = "5662";
            }
        }

        if (isSelect) {
            if (iteration == OseIteration.RESOLVEKEYS) {
                tag = " select seg2 ";
            } else {
                tag = "  select seg ";
            }
        } else {
            if (iteration == OseIteration.RESOLVEKEYS) {
                tag = "   read seg2 ";
            } else {
                tag = "    read seg ";
            }
        }

        VariableSegmentParser curvsp = null;
        int numInserted = 0;
        int rtn = 0;

        if (traceIt) {TraceHelper.traceSegment(log, curtbl, tag, ""); }
        curvsp = curtbl.getVariableSegmentParser();

        PreparedStatement sel = null;
        if (!doExists) {
            sel = prepareSelectStatement(curtbl, orgid, traceIt);
        } else {
            sel = prepareExistStatement(curtbl, orgid, traceIt);
        }
        // A null statement means the segment had no key value, so nothing is read and 0 is
        // returned.
        if (sel == null) {
            return numInserted;
        }

        if (enableMeas) {
            if (doExists) {
                curvsp.startCount(iteration, isRetry, isReprep);
            } else if (isSelect) {
                curvsp.startSelect(iteration, isRetry, isReprep);
            } else {
                curvsp.startRead(iteration, isRetry, isReprep);
            }
        }

        Map<String, Object> row = null;
        try {
            // Only the first row of the result is used; null means no result set or no rows.
            row = retrieveRowForUpdate(sel);
        } catch (SQLException sql) {
            rollbackQuietly();
            throttleError(log, new OseCodedException(errorReasonSel, getInfoCode(isRetry, isReprep), toSQLExceptionShortString(sql) + curtbl.toString()));
            throw sql;
        } finally {
            // The finish call matching the read kind runs on success and on failure.
            if (doExists) {
                curvsp.finishCount(iteration, isRetry, isReprep);
            } else if (isSelect) {
                curvsp.finishSelect(iteration, isRetry, isReprep);
            } else {
                curvsp.finishRead(iteration, isRetry, isReprep);
            }
        }
        // false tells the counters this was a single-row access.
        if (isSelect) {
            dbctx.selectForUpdate(false);
        } else {
            dbctx.read(false);
        }

        //no commit needed - select has no updates

        if ((row != null) && !row.isEmpty()) {
            // Only L00 segments are marked found here; other found segments are recorded through
            // getRowValues or markCounted.
            if (curtbl.isL00Segment()) {
                curvsp.markFound(iteration);
            }

            if (doExists) {
                curvsp.markCounted(iteration);
            } else {
                getRowValues(t, iteration, isRetry, isReprep, curtbl, row, isSelect);
            }
        } else if (!curtbl.isL00Segment() && !isSelect) {
            // MISSING ROW - insert a stub
            rtn = rowInsert(t, iteration, isRetry, isReprep, curtbl, orgid);
            numInserted += rtn;
        } else {
            // Reached for a missing L00 row or for any missing row in select mode; no stub is
            // inserted.
            curvsp.markMissing(iteration);
        }
        return numInserted;
    }

    /**
     * Fetches the rows of a whole list of segments with one statement chosen by list size, then
     * matches them to segments through the multi-row getRowValues and returns its missing count.
     * The list must not be empty because its first element is read before any check; callers only
     * pass non-empty lists. Timing is recorded on the first segment only.
     */
    int _mehReadMulti(TransactionParser p, InstanceTraceInterface t, OseIteration iteration, boolean isRetry, boolean isReprep, OseSegType stype, List<SegmentParser> spl, boolean isSelect) throws SQLException, OseCodedException {
        String tag;
        boolean traceIt = log.isTraceEnabled() || t.isTraceInstance();
        boolean enableMeas = SystemContext.getEnableMeas();

        String errorReasonSel = null;
        String errorReasonGet = null;

        if (stype.equals(OseSegType.Znn)) {
            if (isSelect) {
                errorReasonSel = "5673";
                errorReasonGet = "5676";
            } else {
                errorReasonSel = "5664";
                errorReasonGet = "5667";
            }
        } else if (stype.equals(OseSegType.Vnn)) {
            if (isSelect) {
                errorReasonSel = "5672";
                errorReasonGet = "5675";
            } else {
                errorReasonSel = "5663";
                errorReasonGet = "5666";
            }
        } else if (stype.equals(OseSegType.Lnn)) {
            if (isSelect) {
                errorReasonSel = "5674";
                errorReasonGet = "5677";
            } else {
                errorReasonSel = "5665";
                errorReasonGet = "5668";
            }
        }

        if (isSelect) {
            if (iteration == OseIteration.RESOLVEKEYS) {
                tag = " select seg2 ";
            } else {
                tag = "  select seg ";
            }
        } else {
            if (iteration == OseIteration.RESOLVEKEYS) {
                tag = "   read seg2 ";
            } else {
                tag = "    read seg ";
            }
        }

        // measurements are recorded on the first segment
        Iterator<SegmentParser> segiter = spl.iterator();
        // The first segment carries the measurements for the whole list and names it in error
        // messages.
        SegmentParser curtbl = segiter.next();
        VariableSegmentParser curvsp = curtbl.getVariableSegmentParser();

        if (enableMeas) {
            if (isSelect) {
                curvsp.startSelect(iteration, isRetry, isReprep);
            } else {
                curvsp.startRead(iteration, isRetry, isReprep);
            }
        }
        if (traceIt) {TraceHelper.trace(log, tag, "multi row access:" + spl.size()); }
        List<Map<String, Object>> rows = null;
        // Throws when no multi-row statement was prepared for this list size.
        PreparedStatement sel = prepareSelectStatement(spl, traceIt);
        try {
            rows = retrieveRowsForUpdate(sel, traceIt);
        } catch (SQLException sql) {
            rollbackQuietly();
            if (enableMeas) {
                if (isSelect) {
                    curvsp.finishSelect(iteration, isRetry, isReprep);
                } else {
                    curvsp.finishRead(iteration, isRetry, isReprep);
                }
            }
            throttleError(log, new OseCodedException(errorReasonSel, "0000", toSQLExceptionShortString(sql) + curtbl.toString()));
            throw sql;
        }

        if (traceIt) {
            int rowcount = 0;
            if (rows != null) {
                rowcount = rows.size();
            }
            TraceHelper.trace(log, tag, "multi row access:" + rowcount + " /" + spl.size() + "rows retrieved");
        }
        int numInserted = 0;
        try {
            // SQL failures here come from stub inserts done while matching rows.
            numInserted = getRowValues(t, iteration, isRetry, isReprep, p, spl, rows, stype, isSelect);
        } catch (SQLException sql) {
            rollbackQuietly();
            throttleError(log, new OseCodedException(errorReasonGet, "0000" , toSQLExceptionShortString(sql) + curtbl.toString()));
            throw sql;
        } finally {
            if (enableMeas) {
                if (isSelect) {
                    curvsp.finishSelect(iteration, isRetry, isReprep);
                } else {
                    curvsp.finishRead(iteration, isRetry, isReprep);
                }
            }
        }
        if (isSelect) {
            // true tells the counters this was a multi-row access.
            dbctx.selectForUpdate(true);
        } else {
            dbctx.read(true);
        }

        // Any missing or inserted row ends with a rollback of the open transaction, which in
        // select mode releases what the multi-row select held.
        if (numInserted > 0) {
            rollbackQuietly();
        }
        return numInserted;

    }

    //////// WRITE
    //---------------------------------------------------------------------------

    @Override
    public synchronized int mehWrite(TransactionParser p, InstanceTraceInterface t, boolean isRetry, boolean isReprep) throws SQLException, OseCodedException {

        // The counters are passed to rowUpdate so each call adds its own count to a shared total.
        AtomicInteger numWritten = new AtomicInteger(0);
        AtomicInteger numDeleted = new AtomicInteger(0);

        Iterator<SegmentParser> iter = p.getSegmentIterator();
        SegmentParser curtbl = null;

        while (iter.hasNext()) {
            curtbl = iter.next();
            if (curtbl == null) {
                throttleWarn(log, new OseCodedException("5763", getInfoCode(isRetry, isReprep)));
                continue;
            }
            // ONLY Z+V writes
            if (!curtbl.isZ00Segment() && !curtbl.isV00Segment()) {
                continue;
            }
            rowUpdate(t, curtbl, p.getOrgId(), numWritten, numDeleted, isRetry, isReprep);
        } // end repeat for each seg

        // below are maint only
        if (p.isMaint()) {
            if (SystemContext.getEnableMaintTran()) {
                try {
                    MehMaint.doMaint(this, p, t);
                } catch (SQLException sql) {
                    throttleError(log, new OseCodedException("5643", getInfoCode(isRetry, isReprep), toSQLExceptionShortString(sql) + p.toString()));
                    throw sql;
                }
            } else {
                if (SystemContext.getCountAllErrors()) {
                    // With maintenance disabled the maintenance transaction is only counted as
                    // info and the write result is returned as usual.
                    throttleInfo(log, "5644", p.toString());
                }
            }
        }
        return numWritten.get() + numDeleted.get();
    }

    /**
     * Writes one Z or V segment: updates it when its persist indicator is set, else deletes it
     * when its delete indicator is set, else does nothing and returns 0. No commit is made here.
     * An update that changes no row throws 5678, while a delete that changes no row is only logged
     * as 5679.
     */
    synchronized public int rowUpdate(InstanceTraceInterface t, SegmentParser curtbl, int orgid,
            AtomicInteger numWritten, AtomicInteger numDeleted, boolean isRetry, boolean isReprep) throws SQLException, OseCodedException {

        String errorReason = null;
        boolean traceIt = log.isTraceEnabled() || t.isTraceInstance();
        boolean enableMeas = SystemContext.getEnableMeas();
        boolean deleteseg = false;

        VariableSegmentParser curvsp = null;

        if (curtbl == null) {
            throttleWarn(log, new OseCodedException("5763", getInfoCode(isRetry, isReprep)));
            return 0;
        }
        // ONLY Z+V writes
        if (!curtbl.isZ00Segment() && !curtbl.isV00Segment()) {
            return 0;
        }

        curvsp = curtbl.getVariableSegmentParser();
        if (curvsp == null) {
            throttleWarn(log, new OseCodedException("5766", getInfoCode(isRetry, isReprep)));
            return 0;
        }
        if (traceIt) {
            log.trace("   write chk  persistind=" + curtbl.getMehPersistInd() + " " + curtbl.toString());
        }

        // The persist indicator wins over the delete indicator when both are set.
        if (curtbl.isMehPersistInd()) {
            deleteseg = false;
        } else if (curtbl.isMehDeleteInd()) {
            deleteseg = true;
        } else {
            return 0;
        }

        if (enableMeas) {
            if (deleteseg) {
                curvsp.startDelete(isRetry, isReprep);
            } else {
                curvsp.startWrite(isRetry, isReprep);
            }
        }

        PreparedStatement upd = null;
        if (curtbl.isMehPersistInd()) {
            upd = prepareUpdateStatement(curtbl, orgid, traceIt);
        } else if (curtbl.isMehDeleteInd()) {
            upd = prepareDeleteStatement(curtbl, orgid, traceIt);
        }

        // A null statement means the segment had no key value; the started measurement is finished
        // and 0 is returned.
        if (upd == null) {
            if (enableMeas) {
                if (deleteseg) {
                    curvsp.finishDelete(isRetry, isReprep);
                } else {
                    curvsp.finishWrite(isRetry, isReprep);
                }
            }
            return 0;
        }

        int rtn = 0;
        try {
            rtn = updateRow(upd);
        } catch (SQLException sql) {
            errorReason = "5654";
            if (deleteseg) {
                errorReason = "5655";
            }
            rollbackQuietly();
            throttleError(log, new OseCodedException(errorReason, getInfoCode(isRetry, isReprep), toSQLExceptionShortString(sql) + curtbl.toString()));
            throw sql;
        } finally {
            if (enableMeas) {
                if (deleteseg) {
                    curvsp.finishDelete(isRetry, isReprep);
                } else {
                    curvsp.finishWrite(isRetry, isReprep);
                }
            }
        }

        // The update or delete is counted once executeUpdate returns, even when it changed no row.
        if (deleteseg) {
            dbctx.delete();
        } else {
            dbctx.update();
        }

        if (0 != rtn) {
            if (deleteseg) {
                numDeleted.addAndGet(rtn);
                curvsp.markDeleted();
            } else {
                numWritten.addAndGet(rtn);
                curvsp.markUpdated();
            }
            if (traceIt) {
                if (deleteseg) {
                    TraceHelper.traceSegment(log, curtbl, "  delete seg ", " num=" + rtn + " total=" + numDeleted);
                } else if (curtbl.isSigVersionChanged()) {
                    TraceHelper.traceSegment(log, curtbl, " upgrade seg ", curvsp.toShortString());
                } else {
                    TraceHelper.traceSegment(log, curtbl, "   write seg ", " num=" + rtn + " total=" + numWritten);
                }
            }
        } else {
            if (deleteseg) {
                throttleError(log, new OseCodedException("5679", getInfoCode(isRetry, isReprep), curtbl.toString()));
            } else {
                throw new OseCodedException("5678", getInfoCode(isRetry, isReprep), curtbl.toString());
            }
        }

        return rtn;        // numDeleted or numWritten
    }

    //////// PREPARED STATEMENT GENERATION

//---------------------------------------------------------------------------

    void prepare(Connection conn) throws SQLException {
        boolean traceIt = log.isTraceEnabled();
        SegmentDefinition curseg = null;

        Iterator<SegmentDefinition> iter = meta.getSegmentIterator();
        List<MehTableParams> vl = new ArrayList<MehTableParams>();
        List<MehTableParams> zl = new ArrayList<MehTableParams>();

        while (iter.hasNext()) {
            curseg = iter.next();

            if (!curseg.isZ00Segment() && !curseg.isV00Segment() && !curseg.isL00Segment()) {
                continue;
            }

            MehTableParams tbl = curseg.getMehTableDefinition();
            if (null == tbl) {
                throttleError(log, new OseCodedException("5684", "0010", curseg.toString()));
                continue;
            }
            // Only V and Z definitions with at least one non-stub take part in the multi-row
            // selects.
            if (curseg.isV00Segment()) {
                if (curseg.hasAnyNonStub()) {
                    vl.add(tbl);
                }
            } else if (curseg.isZ00Segment()) {
                if (curseg.hasAnyNonStub()) {
                    zl.add(tbl);
                }
            }
            if (traceIt) {
                log.info("PREPARING " + tbl.toString());
            }

            String acronym = curseg.getAcronym();
            String stmt = null;
            PreparedStatement s = null;
            boolean forupdate = true;
            // L00 tables are selected without locking; all other tables use select for update.
            if (tbl.isL00Table()) {
                forupdate = false;
            }

            // The current timeout is built into the statement text, so a later timeout change
            // takes effect only after statements are prepared again.
            stmt = tbl.buildStmtSelect(forupdate, timeout.get());
            if (traceIt) {
                log.info(stmt);
            }
            s = conn.prepareStatement(stmt);
            if (s != null) {
                selectstmts.put(acronym, s);
            }

            stmt = tbl.buildExistStatement();
            if (traceIt) {
                log.info(stmt);
            }
            s = conn.prepareStatement(stmt);
            if (s != null) {
                existstmts.put(acronym, s);
            }

            // L00 segments are only read, so they get no insert, update or delete statement.
            if (!curseg.isV00Segment() && !curseg.isZ00Segment()) {
                continue;
            }   // not l00

            stmt = tbl.buildStmtInsert();
            if (traceIt) {
                log.info(stmt);
            }
            s = conn.prepareStatement(stmt);
            if (s != null) {
                insertstmts.put(acronym, s);
            }

            stmt = tbl.buildStmtUpdate();
            if (traceIt) {
                log.info(stmt);
            }
            s = conn.prepareStatement(stmt);
            if (s != null) {
                updatestmts.put(acronym, s);
            }

            stmt = tbl.buildStmtDelete();
            if (traceIt) {
                log.info(stmt);
            }
            s = conn.prepareStatement(stmt);
            if (s != null) {
                deletestmts.put(acronym, s);
            }
        }

        // Select for update for Vs
        int counter = 1;
        List<MehTableParams> partial = new ArrayList<MehTableParams>();
        if (traceIt) {
            log.info("PREPARING multi for V table");
        }

        for (MehTableParams d : vl) {
            partial.add(d);
            String stmt = MehTableParams.buildSelectForVZTable(partial, timeout.get());
            if (traceIt) {
                log.info(stmt);
            }
            PreparedStatement s = conn.prepareStatement(stmt);
            selvstmts.put(new Integer(counter), s);
            counter++;
        }

        if (traceIt) {
            log.info("PREPARING multi for Z table");
        }
        counter = 1;
        partial = new ArrayList<MehTableParams>();
        for (MehTableParams d : zl) {
            partial.add(d);
            String stmt = MehTableParams.buildSelectForVZTable(partial, timeout.get());
            if (traceIt) {
                log.info(stmt);
            }
            PreparedStatement s = conn.prepareStatement(stmt);
            selzstmts.put(new Integer(counter), s);
            counter++;
        }
    }

    /**
     * A null key logs 5685 and returns null, which callers treat as nothing to delete; an empty
     * key is not caught here.
     */
    PreparedStatement prepareDeleteStatement(SegmentParser sp, int orgid, boolean traceIt) throws OseCodedException {

        String keyval = sp.getMehKeyValue();
        if (keyval == null) {
            // should not get here
            throttleError(log, new OseCodedException("5685", "0009", "  meh delete " + sp.toString()));
            return null;
        }

        String msg = "";
        if (traceIt) {
            msg = "  meh delete " + sp.toString();
        }
        return prepareDeleteStatement(sp.getAcronym(), sp.getDef().getMehSegIdx(), keyval, sp.getMehHashValue(), orgid, msg);
    }

    /**
     * Binds hash then key, and for non-L00 acronyms org id then segment index. errCode is updated
     * before each step so a failure reports the step that failed; for example a failing key bind
     * throws 5694.
     */
    PreparedStatement prepareDeleteStatement(String acronym, String segidx, String keyval, int hash, int orgid, String msg) throws OseCodedException {
        PreparedStatement ps = getDeleteStatement(acronym);
        if (ps == null) {
            throw new OseCodedException("5687", "0009", msg);
        }

        int psidx = 1;
        String infoCode = "0009";
        String errCode = "5689";

        try {
            ps.clearParameters();
            errCode = "5690";
            ps.clearWarnings();
            errCode = "5693";
            ps.setInt(psidx++, hash);
            errCode = "5694";
            ps.setString(psidx++, keyval);
            if (!SegmentDefinition.isL00SegmentAcronym(acronym)) {
                errCode = "5695";
                ps.setInt(psidx++, orgid);
                errCode = "5696";
                ps.setString(psidx++, segidx);
            }
        } catch (SQLException sql) {
            throw new OseCodedException(errCode, infoCode, msg, sql);
        }
        return ps;
    }

    //---------------------------------------------------------------------------

    PreparedStatement prepareInsertStatement(SegmentParser sp, boolean traceIt) throws OseCodedException {

        String keyval = sp.getMehKeyValue();
        if (keyval == null) {
            // should not get here
            throttleError(log, new OseCodedException("5685", "0007", "  meh insert " + sp.toString()));
            return null;
        }
        byte[] blob = sp.getVariableFieldValue();
        if (blob == null) {
            throw new OseCodedException("5688", "0007", "  meh insert " + sp.toString());
        }

        // Without tracing, error messages carry only the acronym.
        String msg = sp.getAcronym();
        if (traceIt) {
            msg = "  meh insert " + sp.toString();
        }

        PreparedStatement ps = getInsertStatement(sp.getAcronym());
        if (ps == null) {
            throw new OseCodedException("5687", "0007", msg);
        }

        String infoCode = "0007";
        String errCode = "5689";

        int psidx = 1;
        MehTableParams mehtbl = sp.getDef().getMehTableDefinition();
        try {
            ps.clearParameters();
            errCode = "5690";
            ps.clearWarnings();

            errCode = "5694";
            ps.setString(psidx++, keyval);
            errCode = "5693";
            ps.setInt(psidx++, sp.getMehHashValue());

            // blob data is not bound on insert
            errCode = "5692";
            if (!sp.isUseBlobData()) {
                // multi is array of strings called blob
                if (mehtbl.isMultipleCols()) {
                    int chunknum = 0;
                    List<String> chunks = blobHelper.chunkcols(mehtbl, sp.getVariableSegmentParser().getStats(), blob, traceIt);
                    String blobc = null;
                    for (chunknum = 0; chunknum < chunks.size(); chunknum++) {
                        blobc = chunks.get(chunknum);
                        // place chunks in lower numbered cols first
                        ps.setString(psidx++, blobc);
                    }
                    // Data columns without a chunk get empty bytes; for example with 4 data
                    // columns and 2 chunks, columns 3 and 4 are bound empty.
                    for (; chunknum < mehtbl.getNumDataCols(); chunknum++) {
                        ps.setBytes(psidx++, new byte[0]);
                    }
                } else {
                    ps.setBytes(psidx++, blob);
                }
            }

            // store current signature version
            errCode = "5691";
            ps.setString(psidx++, sp.getMehSignatureVersion());

            if (!SegmentDefinition.isL00SegmentAcronym(sp.getAcronym())) {
                errCode = "5695";
                ps.setInt(psidx++, sp.getOrgId());
                errCode = "5696";
                ps.setString(psidx++, sp.getMehSegIdx());
            }

        } catch (SQLException sql) {
            throw new OseCodedException(errCode, infoCode, msg, sql);
        }
        return ps;
    }

    //---------------------------------------------------------------------------
    /// SELECTS

    //---------------------------------------------------------------------------
// Multi-row select for V and Z, statement chosen by number of segments
    PreparedStatement prepareSelectStatement(List<SegmentParser> lsp, boolean traceIt) throws OseCodedException {

        if (traceIt) {
            log.info("attempting to select for segments numbering " + lsp.size());
        }

        String msg = "";
        SegmentParser firstone = lsp.get(0);
        msg = firstone.toString();

        Integer numsegs = new Integer(lsp.size());
        PreparedStatement ps = null;                // do either v or z below for all segments
        if (firstone.getDef().isV00Segment()) {
            ps = getSelectVStatement(numsegs);
        } else {
            ps = getSelectZStatement(numsegs);
        }
        if (ps == null) {
            throw new OseCodedException("5687", "0008", msg);
        }

        String infoCode = "0008";
        String errCode = "5689";

        try {
            ps.clearParameters();
        } catch (SQLException sql) {
            throw new OseCodedException(errCode, infoCode, msg, sql);
        }

        int orgid = 0;
        String segidx = null;
        String keyval = null;
        int hash = 0;
        String acronym = null;

        int psidx = 1;
        for (SegmentParser sp : lsp) {
            if (traceIt) {
                log.info("preparing for segment " + sp);
            }
            orgid = sp.getOrgId();
            segidx = sp.getMehSegIdx();
            keyval = sp.getMehKeyValue();
            hash = sp.getMehHashValue();
            acronym = sp.getAcronym();

            try {
                errCode = "5693";
                ps.setInt(psidx++, hash);
                errCode = "5694";
                ps.setString(psidx++, keyval);
                if (!SegmentDefinition.isL00SegmentAcronym(acronym)) {
                    errCode = "5695";
                    ps.setInt(psidx++, orgid);
                    errCode = "5696";
                    ps.setString(psidx++, segidx);
                }
            } catch (SQLException sql) {
                throw new OseCodedException(errCode, infoCode, msg, sql);
            }
        }

        return ps;
    }

    /**
     * A null key logs 5685 and returns null, which rowRead treats as nothing to read.
     */
    PreparedStatement prepareSelectStatement(SegmentParser sp, int orgid, boolean traceIt) throws OseCodedException {

        String keyval = sp.getMehKeyValue();
        if (keyval == null) {
            // should not get here
            throttleError(log, new OseCodedException("5685", "0008", "  meh select " + sp.toString()));
            return null;
        }

        String msg = "";
        if (traceIt) {
            msg = "  meh select " + sp.toString();
        }
        return prepareSelectStatement(sp.getAcronym(), sp.getDef().getMehSegIdx(), keyval, sp.getMehHashValue(), orgid, msg);
    }

    /**
     * Same checks as the select variant but binds the exist statement, used when only the row's
     * presence matters.
     */
    PreparedStatement prepareExistStatement(SegmentParser sp, int orgid, boolean traceIt) throws OseCodedException {

        String keyval = sp.getMehKeyValue();
        if (keyval == null) {
            // should not get here
            throttleError(log, new OseCodedException("5685", "0008", "  meh select " + sp.toString()));
            return null;
        }

        String msg = "";
        if (traceIt) {
            msg = "  meh select " + sp.toString();
        }
        return prepareExistStatement(sp.getAcronym(), sp.getDef().getMehSegIdx(), keyval, sp.getMehHashValue(), orgid, msg);
    }

    /**
     * Same binding order as the delete statement: hash, key, then org id and segment index unless
     * the acronym is L00.
     */
    PreparedStatement prepareSelectStatement(String acronym, String segidx, String keyval, int hash, int orgid, String msg) throws OseCodedException {

        PreparedStatement ps = getSelectStatement(acronym);
        if (ps == null) {
            throw new OseCodedException("5687", "0008", msg);
        }

        int psidx = 1;
        String infoCode = "0008";
        String errCode = "5689";

        try {
            ps.clearParameters();
            errCode = "5690";
            ps.clearWarnings();

            errCode = "5693";
            ps.setInt(psidx++, hash);
            errCode = "5694";
            ps.setString(psidx++, keyval);
            if (!SegmentDefinition.isL00SegmentAcronym(acronym)) {
                errCode = "5695";
                ps.setInt(psidx++, orgid);
                errCode = "5696";
                ps.setString(psidx++, segidx);
            }

        } catch (SQLException sql) {
            throw new OseCodedException(errCode, infoCode, msg, sql);
        }
        return ps;
    }

    /**
     * Binds the exist statement exactly as the select statement is bound.
     */
    PreparedStatement prepareExistStatement(String acronym, String segidx, String keyval, int hash, int orgid, String msg) throws OseCodedException {

        PreparedStatement ps = getExistStatement(acronym);
        if (ps == null) {
            throw new OseCodedException("5687", "0008", msg);
        }

        int psidx = 1;
        String infoCode = "0008";
        String errCode = "5689";

        try {
            ps.clearParameters();
            errCode = "5690";
            ps.clearWarnings();

            errCode = "5693";
            ps.setInt(psidx++, hash);
            errCode = "5694";
            ps.setString(psidx++, keyval);
            if (!SegmentDefinition.isL00SegmentAcronym(acronym)) {
                errCode = "5695";
                ps.setInt(psidx++, orgid);
                errCode = "5696";
                ps.setString(psidx++, segidx);
            }

        } catch (SQLException sql) {
            throw new OseCodedException(errCode, infoCode, msg, sql);
        }
        return ps;
    }

    //---------------------------------------------------------------------------
    PreparedStatement prepareUpdateStatement(SegmentParser sp, int orgid, boolean traceIt) throws OseCodedException {

        String keyval = sp.getMehKeyValue();
        if (keyval == null) {
            if (!sp.isV00Segment()) {
                throttleError(log, new OseCodedException("5685", "0006", "  meh update " + sp.toString()));
            }
            return null;
        }

        String sigversion = sp.getMehSignatureVersion();
        if (sigversion == null) {
            throw new OseCodedException("5686", "0006", "  meh update " + sp.toString());
        }

        // Only the part beyond the stub is written; for example a length of 500 with a stub length
        // of 40 writes 460 bytes.
        int writelen = sp.getLength() - sp.getStubLength();
        byte[] blob = sp.getVariableFieldValue(writelen);
        if (blob == null) {
            throw new OseCodedException("5688", "0006", "  meh update " + sp.toString());
        }

        PreparedStatement ps = getUpdateStatement(sp.getAcronym());
        if (ps == null) {
            throw new OseCodedException("5687", "0006", "  meh update " + sp.toString());
        }

        int psidx = 1;
        String infoCode = "0006";
        String errCode = "5689";
        MehTableParams mehtbl = sp.getDef().getMehTableDefinition();
        try {
            ps.clearParameters();
            errCode = "5690";
            ps.clearWarnings();
            // bytes

            errCode = "5692";
            if (sp.isUseBlobData()) {
                // In Blob mode the data is wrapped in a Blob by the segment and bound as one
                // parameter.
                Blob sqlblob = sp.writeBlob(blob);
                ps.setBlob(psidx++, sqlblob);
            } else {
                // multi is array of strings called blob
                if (mehtbl.isMultipleCols()) {
                    int chunknum = 0;
                    List<String> chunks = blobHelper.chunkcols(mehtbl, sp.getVariableSegmentParser().getStats(), blob, traceIt);
                    String blobc = null;
                    for (chunknum = 0; chunknum < chunks.size(); chunknum++) {
                        blobc = chunks.get(chunknum);
                        ps.setString(psidx++, blobc);
                        if (traceIt) {
                            log.info(chunknum + " chunk," + blobc.length() + " bytes ");
                        }
                    }
                    for (; chunknum < mehtbl.getNumDataCols(); chunknum++) {
                        ps.setBytes(psidx++, new byte[0]);
                    }
                } else {
                    ps.setBytes(psidx++, blob);
                }
            }
            // signature version, not for L00
            if (!sp.isL00Segment()) {
                errCode = "5691";
                // The version is recorded on the parser before it is bound, so the record is made
                // even if the bind then fails.
                sp.getVariableSegmentParser().markMehWriteSigVersion(sigversion);
                ps.setString(psidx++, sigversion);
            }
            // where: hash / key / orgid and segidx (not for L00)
            errCode = "5693";
            ps.setInt(psidx++, sp.getMehHashValue());
            errCode = "5694";
            ps.setString(psidx++, keyval);
            if (!sp.isL00Segment()) {
                errCode = "5695";
                ps.setInt(psidx++, orgid);
                errCode = "5696";
                ps.setString(psidx++, sp.getDef().getMehSegIdx());
            }

        } catch (SQLException sql) {
            throw new OseCodedException(errCode, infoCode, "  meh update " + sp.toString(), sql);
        }
        return ps;
    }
    //////////////// RETRIEVE PREPARED STATEMENT

    // caller must perform effective type checks
    List<Map<String, Object>> retrieveRowsForUpdate(PreparedStatement stmt, boolean traceIt) throws SQLException {

        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

        ResultSet rs = null;
        try {
            boolean rtn = stmt.execute();
            if (!rtn) {
                return null;       // no result set
            }

            rs = stmt.getResultSet();
            ResultSetMetaData rsm = rs.getMetaData();
            int colcount = rsm.getColumnCount();
            Map<String, Object> cols = null;
            while (rs.next()) {
                cols = new HashMap<String, Object>(colcount);
                for (int i = 0; i < colcount; i++) {
                    Object ob = rs.getObject(i + 1);
                    if (rs.wasNull()) {
                        ob = null;
                    }
                    // Values are keyed by column label, so two columns with the same label keep
                    // only the later value.
                    cols.put(rsm.getColumnLabel(i + 1), ob);
                }
                rows.add(cols);
                if (traceIt) {
                    log.info("retrieved row " + cols.toString());
                }
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.error(e);
                }
            }
        }
        return rows;
    }

    // caller must perform effective type checks
    Map<String, Object> retrieveRowForUpdate(PreparedStatement stmt) throws SQLException {

        ResultSet rs = null;
        try {
            boolean rtn = stmt.execute();
            if (!rtn) {
                return null;
            }     // no result set

            rs = stmt.getResultSet();
            if (!rs.next()) {
                return null;
            }   // NO ROWS FOUND

            ResultSetMetaData rsm = rs.getMetaData();
            int count = rsm.getColumnCount();
            Map<String, Object> cols = new HashMap<String, Object>(count);

            Object ob = null;
            for (int i = 0; i < count; i++) {
                ob = null;
                ob = rs.getObject(i + 1);
                if (rs.wasNull()) {
                    ob = null;
                }
                cols.put(rsm.getColumnLabel(i + 1), ob);
            }
            return cols;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Returns the executeUpdate count; an SQLException reaches the caller unchanged.
     */
    int updateRow(PreparedStatement stmt) throws SQLException {
        int rs = 0;
        try {
            rs = stmt.executeUpdate();
            return rs;
        } catch (SQLException ex) {
            throw ex;
        }
    }

}
