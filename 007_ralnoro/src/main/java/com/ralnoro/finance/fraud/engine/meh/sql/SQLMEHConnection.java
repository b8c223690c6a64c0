/*
 * Runs the fetch and store of one transaction's segments against a single JDBC connection. fetch
 * loads each table's segments with a select sized to the number of keys. When rows are missing and
 * the local cache is off, it then inserts stub rows, retrying the whole fetch after a constraint
 * violation. store later updates or deletes the segments that need persisting and commits or rolls
 * back. A per-table int map carries each segment's state from fetch to store, so store depends on
 * the map left by the previous fetch. Prepared statements are created lazily and cached per table
 * for reuse across calls.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHException;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SQLMEHConnection extends MEHConnection {

    final private static Logger logger = Logger.getLogger(SQLMEHConnection.class);

    /**
     * The bracketed name is used as a prefix in every log line and is also what toString returns.
     */
    public final String stringValue;

    private final PreparedStatement[] inserts, updates, deletes;
    /**
     * selects[t][n] holds the select for n keys of table t. Its size of segmentLimit + 1 lets
     * every count from 1 to segmentLimit be indexed directly.
     */
    private final PreparedStatement[][] selects;

    /**
     * This statement is prepared on the first call, and later calls return it whatever SQL they
     * pass.
     */
    private PreparedStatement transactionIdSelect;

    private final Stats stats;

    /**
     * The map is indexed by table and then by segment index. A value of 0 or more is the segment's
     * position in the transaction and means it still has to be fetched; -2 means it has no key
     * value; -3 means the row is known to exist; -5 means a stub row was inserted. store writes
     * only entries of -3 or lower.
     */
    private final int[][] segmentToMEHSegment;

    final SQLMEH meh;

    final Connection connection;

    /**
     * A failure to close is logged at info level and not rethrown.
     */
    private void close(Connection cnxn) {
        if (cnxn != null)
            try {
                cnxn.close();
            } catch (SQLException x) {
                if (logger.isInfoEnabled())
                    logger.info(stringValue + "Connection.close() failed", x);
            }
    }

    @Override
    public synchronized void shutdown() {
        // The connection is closed before the base class's shutdown runs.
        close();
        super.shutdown();
    }

    private void close(ResultSet rs) {
        if (rs != null)
            try {
                rs.close();
            } catch (SQLException e) {
                logger.error(stringValue + "ResultSet.close() failed", e);
            }
    }

    /**
     * Reused statements are reset, so that parameters, warnings or batch rows left by an earlier
     * use are not carried into the next execution.
     */
    private static void clear(PreparedStatement ps) throws SQLException {
        ps.clearParameters();
        ps.clearWarnings();
        ps.clearBatch();
    }

    SQLMEHConnection(SQLMEH meh, String name, Connection connection) {
        this.meh = meh;
        this.stringValue = "[" + name + "] ";
        this.connection = connection;

        stats = new Stats();

        MEHTable[] tables = meh.database.tables;
        int tableCnt = tables.length;

        selects = new PreparedStatement[tableCnt][];
        segmentToMEHSegment = new int[tableCnt][];
        for (int t = 0; t < tableCnt; t++) {
            selects[t] = new PreparedStatement[tables[t].segmentLimit + 1];
            segmentToMEHSegment[t] = new int[meh.database.maximumTableSegmentCount];
            // The starting value -1 is neither active (0 or more) nor persistable (-3 or lower)
            // until initMap overwrites it.
            Arrays.fill(segmentToMEHSegment[t], -1);
        }
        updates = new PreparedStatement[tableCnt];
        deletes = new PreparedStatement[tableCnt];
        inserts = new PreparedStatement[tableCnt];
    }

    @Override
    public String toString() {
        return stringValue;
    }

    public void close() {
        this.close(connection);
    }

    /**
     * Returns true only when the local cache is disabled and some segment is still active, meaning
     * it was not found, in a table whose type supports insert.
     */
    private boolean requiresInsert(ServerTransaction txn, MEHSegment[][] segs) {
        if (!meh.config.localCacheEnabled) {
            int tlen = segs.length;
            for (int t = 0; t < tlen; t++) {
                int[] map = segmentToMEHSegment[t];
                MEHSegment[] tsegs = segs[t];
                for (MEHSegment seg : tsegs)
                    if (map[seg.index] >= 0 && seg.table.type.supportsInsert)
                        return true;
            }
        }
        return false;
    }

    @Override
    public void fetch(ServerTransaction txn) {

        MEHSegment[][] segs = txn.getMEHSegments();

        while (true) /* Retry */{
            try {
                txn.meh = this;
                // Inserting is considered only when at least one table returned fewer rows than it
                // requested.
                if (!this.fetch(txn, segs) && requiresInsert(txn, segs)) {
                    this.insertMissing(txn, segs);
                }
                break;
            } catch (RuntimeException | Error e) {
                txn.meh = null;
                throw e;
            } catch (SQLException e) {
                txn.meh = null;
                if (meh.database.type.isConstraintViolation(e)) {
                    if (logger.isInfoEnabled())
                        logger.info(this + "constraint error (key contention): " + e);
                    /* retry */
                    try {
                        // The commit ends the current database transaction before the retry. If it
                        // fails, the failure is only logged and the loop still retries.
                        this.commit(); /* Flush the batch */
                    } catch (SQLException ee) {
                        logger.warn(this + "commit failed", ee);
                    }
                } else {
                    logger.error(this + "fetch failed", e);
                    shutdown();
                    throw new MEHException("fetch failed", e);
                }
            }
        }
    }

    /**
     * Writes one table's segments whose entry is -3 or lower and that need persisting. A DELETE op
     * binds only the where parameters; every other op binds the full row through seg.store. The
     * timestamp is created on the first write and passed from table to table, so every row in a
     * store call shares it. A null result means nothing was written.
     */
    private Timestamp store(ServerTransaction txn, int t, MEHSegment[] segs, Timestamp ts) throws SQLException {
        int[] map = segmentToMEHSegment[t];
        if (meh.getConfig().batchEnabled) {
            PreparedStatement ps = null;
            PreparedStatement deletePs = null;
            for (MEHSegment seg : segs) {
                // For example, an entry of -2 (no key) or 0 or more (requested but never found or
                // inserted) is skipped here.
                if (map[seg.index] <= -3 && seg.persistRequired(txn)) {
                    boolean isDelete = seg.getPersistInd(txn).op == PersistInd.Op.DELETE;
                    if (ts == null)
                        ts = new Timestamp(System.currentTimeMillis());
                    if (isDelete) {
                        if (deletePs == null)
                            deletePs = this.getDeleteStatement(t);
                        seg.setWhereParameters(deletePs, 1, txn);
                        deletePs.addBatch();
                    } else {
                        if (ps == null)
                            ps = this.getUpdateStatement(t);
                        seg.store(ps, txn, ts);
                        ps.addBatch();
                    }
                }
            }

            if (ps != null) {
                // In the batch path, updates run before deletes. Any element equal to
                // EXECUTE_FAILED logs every warning on the statement and throws.
                int[] updateReturnVals = ps.executeBatch();
                for (int urv : updateReturnVals)
                    if (urv == Statement.EXECUTE_FAILED) {
                        String msg;
                        SQLWarning warning;
                        for (warning = ps.getWarnings(); warning != null; warning = warning.getNextWarning()) {
                            msg = warning.getMessage();
                            msg = msg == null ? null : msg.trim();
                            logger.error(stringValue + msg);
                        }
                        throw new MEHException("executeBatch() failed " + Arrays.toString(updateReturnVals), warning);
                    }
            }

            if (deletePs != null) {
                int[] deleteReturnVals = deletePs.executeBatch();
                for (int urv : deleteReturnVals)
                    if (urv == Statement.EXECUTE_FAILED) {
                        String msg;
                        SQLWarning warning;
                        for (warning = deletePs.getWarnings(); warning != null; warning = warning.getNextWarning()) {
                            msg = warning.getMessage();
                            msg = msg == null ? null : msg.trim();
                            logger.error(stringValue + msg);
                        }
                        throw new MEHException("executeBatch() delete failed " + Arrays.toString(deleteReturnVals), warning);
                    }
            }
        } else { /* batch not enabled */
            for (MEHSegment seg : segs) {
                if (map[seg.index] <= -3 && seg.persistRequired(txn)) {
                    boolean isDelete = seg.getPersistInd(txn).op == PersistInd.Op.DELETE;
                    PreparedStatement ps = isDelete ?
                    this.getDeleteStatement(t) :
                    this.getUpdateStatement(t);
                    if (ts == null)
                        ts = new Timestamp(System.currentTimeMillis());
                    if (isDelete)
                        seg.setWhereParameters(ps, 1, txn);
                    else
                        seg.store(ps, txn, ts);
                    // Without batching, each statement must affect exactly one row, or an
                    // assertion exception is thrown.
                    int cnt = ps.executeUpdate();
                    if (cnt != 1)
                        throw new OSEAssertionException("UPDATE failed: " + cnt);
                }
            }
        }
        return ts;
    }

    @Override
    public void store(ServerTransaction txn) {
        MEHSegment[][] segs = txn.getMEHSegments();

        int tableCnt = segs.length;

        Timestamp timestamp = null;
        try {
            for (int t = 0; t < tableCnt; t++)
                timestamp = this.store(txn, t, segs[t], timestamp);
            if (timestamp != null || meh.insertStubRows)
                this.commit();
            else
                this.rollback();
        } catch (SQLException e) {
            shutdown();
            throw new MEHException("store failed", e);
        }
    }

    /**
     * Inserts stub rows for this table's segments that are still active after the fetch. Tables
     * whose type has no insert support are skipped, and the incoming timestamp is returned
     * unchanged when nothing is missing.
     */
    private Timestamp insertMissing(ServerTransaction txn, int t, MEHSegment[] segs, Timestamp ts) throws SQLException {
        if (!meh.database.tables[t].type.supportsInsert)
            return ts;
        int missingCnt = 0;
        int[] map = segmentToMEHSegment[t];
        int segCnt = segs.length;
        for (int s = 0; s < segCnt; s++)
            // count the segments that were to be fetched but are still marked as active (not found)
            if (map[segs[s].index] >= 0)
                missingCnt++;

        if (missingCnt == 0)
            return ts;

        PreparedStatement ps = this.getInsertStatement(t);

        if (ts == null)
            ts = new Timestamp(System.currentTimeMillis());

        // This stays true unless the whole batch executes without an SQLException.
        boolean insertSerially = true;

        // The batch insert is tried first. If it fails, this table's batch rows are rolled back and
        // the rows are inserted one by one.
        if (meh.getConfig().batchEnabled) {
            // The savepoint limits the rollback to this table's batch, so rows written earlier in
            // the same database transaction are kept.
            Savepoint sp = connection.setSavepoint();
            try {
                for (int s = 0; s < segCnt; s++)
                    if (map[segs[s].index] >= 0) {
                        MEHSegment seg = segs[s];
                        seg.addSegmentIfAbsent(txn);
                        seg.initStubSegment(txn);
                        seg.setParameters(ps, ts, txn);
                        ps.addBatch();
                    }
                ps.executeBatch();
                insertSerially = false;
            } catch (SQLException e) {
                connection.rollback(sp); /* Batch failed, cancel it. */
                // Constraint violations, which are expected when keys collide, are logged only at
                // DEBUG; other failures are logged at WARN.
                Level logLvl = meh.database.type.isConstraintViolation(e) ? Level.DEBUG : Level.WARN;
                if (logger.isEnabledFor(logLvl))
                    logger.log(logLvl, this + "batch insert failed", e);
            }
        }

        if (insertSerially)
            for (int s = 0; s < segCnt; s++)
                if (map[segs[s].index] >= 0) {
                    MEHSegment seg = segs[s];
                    seg.addSegmentIfAbsent(txn);
                    seg.initStubSegment(txn);
                    seg.setParameters(ps, ts, txn);
                    int rowCnt = ps.executeUpdate();
                    // In the serial path, a row count other than 1 is only logged as a warning,
                    // and the loop goes on to the next segment.
                    if (rowCnt != 1) {
                        String msg = this + "insert failed";
                        if (rowCnt != 0)
                            msg += ", rc=" + rowCnt;
                        logger.warn(msg);
                    }
                }

        // Setting the entry to -5 makes store treat the row as existing, and requiresInsert no
        // longer sees it as active.
        for (int s = 0; s < segCnt; s++)
            if (map[segs[s].index] >= 0)
                map[segs[s].index] = -5;

        // This counts every missing segment that was attempted, including any that the serial path
        // only warned about.
        stats.insertCnt += missingCnt;
        return ts;
    }

    /**
     * This runs only after requiresInsert has found an active segment, so at least one table is
     * expected to insert and set the timestamp.
     */
    private void insertMissing(ServerTransaction txn, MEHSegment[][] segs) throws SQLException {
        assert !meh.config.localCacheEnabled;
        int tableCnt = segs.length;

        Timestamp timestamp = null;
        for (int t = 0; t < tableCnt; t++)
            timestamp = this.insertMissing(txn, t, segs[t], timestamp);

        assert timestamp != null : "inserted nothing";
    }

    public void commit() throws SQLException {
        if (logger.isTraceEnabled())
            logger.trace(stringValue + "COMMIT");
        connection.commit();
    }

    /**
     * A failed rollback is logged and not rethrown.
     */
    @Override
    public void rollback() {
        if (logger.isTraceEnabled())
            logger.trace(stringValue + "ROLLBACK");
        try {
            connection.rollback();
        } catch (SQLException e) {
            logger.error(stringValue + "rollback failed", e);
        }
    }

    /**
     * A single visitor instance is reused. Its fields are set for each fetch call and cleared in
     * that call's finally block.
     */
    private final FetchTableVisitor fetchTableVisitor = new FetchTableVisitor();

    private class FetchTableVisitor extends MEHTable.Visitor<Void> {

        public ServerTransaction txn;

        public MEHSegment[][] segs;

        public boolean fetchedAll;

        @Override
        public Void visitTable(MEHTable table) throws SQLException {
            MEHSegment[] tsegs = segs[table.index];
            if (tsegs.length > 0) {
                initMap(txn, table, tsegs);
                if (!fetch(txn, tsegs, table))
                    fetchedAll = false;
            }
            return null;
        }
    }

    /**
     * Returns true only if every visited table returned one row for each segment it requested.
     */
    private boolean fetch(ServerTransaction txn, MEHSegment[][] segs) throws SQLException {
        fetchTableVisitor.txn = txn;
        fetchTableVisitor.segs = segs;
        fetchTableVisitor.fetchedAll = true;
        try {
            /* Start loading tables. */
            meh.database.visitTables(fetchTableVisitor);
            return fetchTableVisitor.fetchedAll;
        } finally {
            fetchTableVisitor.txn = null;
            fetchTableVisitor.segs = null;
        }
    }

    /**
     * Sets the starting state of each of the table's segments for this transaction.
     */
    private void initMap(ServerTransaction txn, MEHTable tbl, MEHSegment[] segs) {
        int[] map = segmentToMEHSegment[tbl.index];

        int segCnt = segs.length;
        boolean cacheUsed = txn.segmentRowsExists != 0;
        assert !cacheUsed || meh.config.localCacheEnabled;

        for (int s = 0; s < segCnt; s++) {
            MEHSegment seg = segs[s];
            int val;
            // the local cache already knows the row exists: consume the flag, no fetch needed
            if (cacheUsed && txn.isSegmentRowExists(seg, s)) {
                txn.unsetSegmentRowExists(seg, s);
                // -3 lets store update the row later even though it is never selected here.
                val = -3;
            } else {
                // active entries are used later to set the where parameters of the fetch
                if (seg.hasKeyValue(txn))
                    val = s; // active
                else
                    val = -2; // out-of-use (no need to fetch)
            }
            map[seg.index] = val;
        }
    }

    /**
     * Counts the active entries and picks the select prepared for that count. It then binds each
     * active segment's where parameters in segment order, and the table reads the rows back using
     * the map. For example, with 3 active segments and 2 rows returned, the method returns false,
     * which can lead to insertMissing.
     */
    private boolean fetch(ServerTransaction txn, MEHSegment[] segs, MEHTable tbl) throws SQLException {
        if (segs.length == 0)
            return true;
        int[] map = segmentToMEHSegment[tbl.index];
        int fetchCnt = 0;
        for (MEHSegment seg : segs)
            if (map[seg.index] >= 0)
                fetchCnt++;
        if (fetchCnt == 0)
            return true;
        PreparedStatement ps = this.getSelectStatement(tbl.index, fetchCnt);
        int param = 1;
        for (MEHSegment seg : segs)
            if (map[seg.index] >= 0)
                param = seg.setWhereParameters(ps, param, txn);

        // The select must produce a result set; if execute reports none, MEHException is thrown.
        if (!ps.execute())
            throw new MEHException("execute() returned false!");
        ResultSet rs = ps.getResultSet();

        // All segments passed here belong to one table, so the first segment's table does the
        // reading.
        int rowCnt = segs[0].table.fetch(txn, segs, map, rs);

        if (logger.isTraceEnabled())
            logger.trace(this + rowCnt + "/" + fetchCnt + " fetched");

        if (rowCnt > 0)
            stats.fetchRowCount += rowCnt;

        this.close(rs);
        return rowCnt == fetchCnt;
    }

    @Override
    public SQLMEH getMEH() {
        return meh;
    }

    private PreparedStatement prepareStatement(String sql) throws SQLException {
        PreparedStatement rv = connection.prepareStatement(sql);
        if (logger.isDebugEnabled())
            logger.debug(this + "created PreparedStatement " + sql);
        return rv;
    }

    public PreparedStatement getTransactionIdSelectStatement(String sql) throws SQLException {
        if (transactionIdSelect == null)
            transactionIdSelect = connection.prepareStatement(sql);
        return transactionIdSelect;
    }

    /**
     * Statements are cached per table and key count. The trace line rebuilds the SQL text only so
     * it can be logged.
     */
    public PreparedStatement getSelectStatement(int tbl, int rowCnt) throws SQLException {
        PreparedStatement ps = selects[tbl][rowCnt];
        if (ps == null) {
            String sql = this.getMEH().getSelectSQL(tbl, rowCnt);
            ps = selects[tbl][rowCnt] = this.prepareStatement(sql);
        } else
            clear(ps);
        if (logger.isTraceEnabled())
            logger.trace(this + this.getMEH().getSelectSQL(tbl, rowCnt));
        return ps;
    }

    /**
     * This follows the same lazy prepare-or-clear pattern as the select, using the table's update
     * SQL.
     */
    public PreparedStatement getUpdateStatement(int tbl) throws SQLException {
        PreparedStatement ps = updates[tbl];
        if (ps == null) {
            String sql = meh.database.tables[tbl].updateSQL;
            ps = updates[tbl] = this.prepareStatement(sql);
        } else
            clear(ps);
        if (logger.isTraceEnabled())
            logger.trace(this + meh.database.tables[tbl].updateSQL);
        return ps;
    }

    /**
     * This follows the same lazy prepare-or-clear pattern, using the table's delete SQL.
     */
    public PreparedStatement getDeleteStatement(int tbl) throws SQLException {
        PreparedStatement ps = deletes[tbl];
        if (ps == null) {
            String sql = meh.database.tables[tbl].deleteSQL;
            ps = deletes[tbl] = this.prepareStatement(sql);
        } else
            clear(ps);
        if (logger.isTraceEnabled())
            logger.trace(this + meh.database.tables[tbl].deleteSQL);
        return ps;
    }

    /**
     * This follows the same lazy prepare-or-clear pattern, using the table's insert SQL.
     */
    public PreparedStatement getInsertStatement(int tbl) throws SQLException {
        PreparedStatement ps = inserts[tbl];
        if (ps == null) {
            String sql = meh.database.tables[tbl].insertSQL;
            ps = inserts[tbl] = this.prepareStatement(sql);
        } else
            clear(ps);
        if (logger.isTraceEnabled())
            logger.trace(this + meh.database.tables[tbl].insertSQL);
        return ps;
    }

    /**
     * These are per-connection counters. Here, fetch adds returned row counts to fetchRowCount and
     * insertMissing adds inserted segments to insertCnt.
     */
    public static class Stats {
        long fetchRowCount, fetchCnt, fetchExceptionCnt, insertCnt;
    }

    public Connection getConnection() {
        return connection;
    }
}
