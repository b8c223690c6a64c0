/*
 * Hands out transaction ids from a database sequence while querying the database only once per
 * block of ids. The public getNextTranId reads the block size from SystemContext.TranIdIncrement.
 * When no block is open, it fetches a base id through the private overload, which prepares the
 * query once and keeps the statement in selectNextTranIds until close. The three atomic counters
 * carry the open block between calls, and a base of 0 means no block is open, so the next call
 * goes to the database.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.InstanceTraceInterface;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class MehAccessTranId extends DbConnector {

    static Logger tlog = Logger.getLogger(MehAccessTranId.class);

    @Override
    public Logger getLog() {
        return tlog;
    }

    /**
     * Prepared lazily on the first database fetch and reused for later fetches; close clears it so
     * a later fetch prepares it again.
     */
    private PreparedStatement selectNextTranIds;

    /**
     * Block size, the offset last handed out within the block, and the base id fetched from the
     * sequence; toString reports all three in trace lines.
     */
    public AtomicInteger currentIncrementMax = new AtomicInteger(1);
    public AtomicInteger currentIncrement = new AtomicInteger(0);
    public AtomicLong currentTranId = new AtomicLong(0);

    private static final String _TRCTAG = " get tran id:";

    public MehAccessTranId(final DbParams dbParams) {
        super(DbConnector.class.getName(), dbParams);
    }

    public MehAccessTranId(final DbServerContext dbctx, final DbParams dbParams, final long procLoopThreadConn) {
        super(dbctx, dbParams, procLoopThreadConn);
    }

    @Override
    public synchronized void close() {
        try {
            if (selectNextTranIds != null)
            selectNextTranIds.close();
        } catch (SQLException e) {
            throttleError(getLog(), new OseCodedException("5757", "0000"));
        }
        // Cleared even when closing fails, so a later fetch prepares a fresh statement instead of
        // reusing the old one.
        selectNextTranIds = null;
        super.close();
    }

    /**
     * get cached tran id
     * 
     * @param t
     *            - instance trace, may be null
     * @return next tran id
     * @throws SQLException
     */
    public synchronized Long getNextTranId(InstanceTraceInterface t) throws SQLException {
        boolean traceit = getLog().isTraceEnabled();
        if (t != null && t.isTraceInstance()) {
            traceit = true;
        }

        Long id = 0L;

        final Long cur = currentTranId.get();
        // The block size is reread on every call, so a change in SystemContext applies from the
        // next id onward.
        currentIncrementMax.set(SystemContext.TranIdIncrement.get());
        final int curmax = currentIncrementMax.get();

        // No open block, so a fresh id is fetched; with a block size of 1 or less the base is
        // never stored, and every call goes to the database.
        if (cur == 0) {
            id = getNextTranId(params.dbTranIdSeqObject, params.dbTranIdSeqTable, traceit);

            if (curmax > 1) {
                currentTranId.set(id);
                currentIncrement.set(0);
            }

            if (traceit) {
                getLog().info("4 get tran id:" + toString() + " id=" + id);
            }
            return id;
        }

        // Example with block size 3: the fetch returns 100, which becomes the base; the next calls
        // give 101 and 102, and at offset 2 (curmax - 1) the base resets to 0, so the fourth call
        // fetches again.
        final long curincr = currentIncrement.incrementAndGet();
        id = currentTranId.get() + curincr;

        if (curincr >= curmax - 1) {
            currentTranId.set(0);
        }

        if (traceit) {
            getLog().info("6 get tran id:" + toString() + " id=" + id);
        }

        return id;
    }

    private Long getNextTranId(String seqname, String tname, boolean traceIt) throws SQLException {
        // Reuses the cached statement, which is not closed here but only in close; only the result
        // set is closed per call.
        PreparedStatement stmt = selectNextTranIds;
        if (stmt == null) {
            final String sql = params.buildSelectNextTranId(tname, seqname);
            if (traceIt) {
                getLog().info(sql);
            }

            if (SystemContext.getTraceInit() || traceIt) {
                getLog().info(sql);
            }

            stmt = con.prepareStatement(sql);
            selectNextTranIds = stmt;
        }

        ResultSet rs = null;
        Long val = null;
        try {
            boolean rtn = stmt.execute();
            // A query that yields no result set produces a null id.
            if (!rtn) {
                return val;
            }

            rs = stmt.getResultSet();
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            // Each column of each row overwrites val, so the id returned is the last value read.
            while (rs.next()) {
                for (int i = 0; i < count; i++) {
                    Object ob = rs.getObject(i + 1);
                    if (rs.wasNull()) {
                        ob = null;
                    }
                    // DB2 returns the value as a Long; other databases as a BigDecimal (Oracle)
                    // or a Long (MariaDB), which is narrowed to a long.
                    if (params.isDb2Database()) {
                        val = (Long)ob;
                    } else {
                        Number dec = (Number)ob;
                        val = new Long(dec.longValue());                        
                    }
                }

            }
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    getLog().error(e);
                }
            }
        }
        return val;
    }

    public void throttleError(Logger logger, OseCodedException e) {
        throttleError(logger, e, "");
    }

    public void throttleWarn(Logger logger, OseCodedException e) {
        throttleWarn(logger, e, "");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(StringHelper.toStringNameVal("currentIncrementMax", currentIncrementMax));
        sb.append(" ");
        sb.append(StringHelper.toStringNameVal("currentIncrement", currentIncrement));
        sb.append(" ");
        sb.append(StringHelper.toStringNameVal("currentTranId", currentTranId));

        return sb.toString();
    }

}
