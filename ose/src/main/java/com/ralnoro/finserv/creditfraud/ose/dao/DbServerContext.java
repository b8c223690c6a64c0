/*
 * Keeps a server-level database context that registers per-processor DbContext children and lazily
 * owns one shared connection cache. Children join through addConnection, which numbers them, and
 * leave through deleteConnection, which folds their operation counters into this context's own
 * counters. The overridden count getters add the live children's counts to those folded-in counts,
 * so totals stay steady as children come and go. initCache creates the cache; until then getMeh
 * and refreshCache return null. Most methods synchronize on this instance.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionMeas;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/** server side db context that tracks its processor connections and the connection cache
 * 
 */
public class DbServerContext extends DbContext {

    private static final Logger slog = Logger.getLogger(DbServerContext.class);

    /**
     * _connectCount counts every added connection and supplies its connection number; _closedCount
     * counts successful removals, and the open count is their difference.
     */
    private AtomicInteger _connectCount = new AtomicInteger(0);
    private AtomicInteger _closedCount = new AtomicInteger(0);

    /**
     * A copy-on-write list means iterators from getConns walk a snapshot, so adding or deleting a
     * connection during a loop does not throw.
     */
    private CopyOnWriteArrayList<DbContext> _conns = new CopyOnWriteArrayList<DbContext>();

    /**
     * Stays null until initCache runs; readers such as toSummary call get() without taking the
     * lock.
     */
    public final AtomicReference<DbConnectionCache> dbcache = 
    	new AtomicReference<DbConnectionCache>();
        
    public synchronized List<TransactionMeas> initCache(TransactionMetadata metadata, 
            DbParams db, AtomicInteger  timout, AtomicInteger cachesize, AtomicInteger minlevel, boolean traceit) throws SQLException {
        // Only the first call builds the cache, so later calls ignore their new parameters but
        // still call makeConnections on the existing cache.
        DbConnectionCache ccc = dbcache.get();
        if (ccc == null) {
            ccc = new DbConnectionCache(procType, this, db,
                    timout, cachesize, minlevel, metadata);
            dbcache.set(ccc);
        }
        
        return ccc.makeConnections(traceit);
    }
    
    public synchronized List<TransactionMeas> refreshCache(boolean traceit) throws SQLException {
        DbConnectionCache ccc = dbcache.get();
        if (ccc == null) {
            // Returns null rather than an empty list when initCache has not yet run.
            return null;
        }
        return ccc.refreshConnections(traceit);
    }
    
    public synchronized MehAccess getMeh(boolean isretry, boolean isreprep, TransactionMeas meas) throws SQLException {
        
    	MehAccess meh = null;
    	DbConnectionCache cache = dbcache.get();
    	
        if (cache != null) {
            // With no cache, meh stays null and the caller gets null.
            meh = cache.getConnection(isretry, isreprep, meas);
        }
        
        return meh;
    }
    
    /**
     * Yields one line for this context, plus a second line for the cache when one exists.
     */
    public List <String> toSummary() {
        
        List <String> lines = new ArrayList<String>();
        lines.add(this.toString());
        DbConnectionCache ccc = dbcache.get();
        if (ccc != null) {
            lines.add(ccc.toString());
        }
        return lines;
    }
    
    /** make a new context
     * 
     */
    public DbServerContext(String name) {
        // Uses task 0 and a fresh error context.
        this(0, name, new OseErrorContext());
    }

    /** make a new context moved to completed state
     * @param task
     * @param name
     * @param errContext
     */
    public DbServerContext(int task, String name, OseErrorContext errContext) {
        super(task, name, errContext);
        connState.startComplete();
    }

    public synchronized void addConnection(DbContext conn) {
        // Numbers start at 1 and are never reused: the first connection gets 1, the second 2, and
        // a third added after deleting one still gets 3.
        conn._connectionNumber = _connectCount.incrementAndGet();
        _conns.add(conn);
    }

    public synchronized void deleteConnection(DbContext conn) {
        if (getTraceDbOpenClose(slog)) {
            LogHelper.logMessage(slog, "  db closing " + conn.toString());
        }
        // Counters fold in only when the connection was actually in the list, so deleting an
        // unknown or already deleted connection changes nothing. For example, removing a child
        // with 5 commits adds 5 to this context's dbc_commit, and getCommitCount keeps its total
        // because that child is no longer summed.
        boolean ok = _conns.remove(conn);
        if (ok) {
            _closedCount.incrementAndGet();
            _errCount.getAndAdd(conn._errCount.get());
            dbc_connect.getAndAdd(conn.dbc_connect.get());
            dbc_settimeout.getAndAdd(conn.dbc_settimeout.get());
            dbc_close.getAndAdd(conn.dbc_close.get());
            dbc_commit.getAndAdd(conn.dbc_commit.get());
            dbc_rollback.getAndAdd(conn.dbc_rollback.get());
            dbc_rollback_quiet.getAndAdd(conn.dbc_rollback_quiet.get());
            dbc_read.getAndAdd(conn.dbc_read.get());
            dbc_select_upd.getAndAdd(conn.dbc_select_upd.get());
            dbc_read_multi.getAndAdd(conn.dbc_read_multi.get());
            dbc_select_upd_multi.getAndAdd(conn.dbc_select_upd_multi.get());
            dbc_insert.getAndAdd(conn.dbc_insert.get());
            dbc_update.getAndAdd(conn.dbc_update.get());
            dbc_delete.getAndAdd(conn.dbc_delete.get());
        }
    }

    public int getConnCloseCount() {
        return _closedCount.get();
    }

    public synchronized int getConnOpenCount() {
        // Derived from the two counters, for example 5 added and 2 deleted gives 3 open.
        return (_connectCount.get() - _closedCount.get());
    }

    public int getConnOpenedCount() {
        return _connectCount.get();
    }

    /**
     * The iterator is over a snapshot of the list as it stood when this was called.
     */
    public synchronized Iterator<DbContext> getConns() {
        return _conns.iterator();
    }

    @Override
    public synchronized long getSetTOCount() {
        // Adds each live child's count to the base count, which already holds the counts of
        // deleted children. The other count getters below follow the same pattern.
        int t = 0;
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            t += iter.next().getSetTOCount();
        }
        return t + super.getSetTOCount();
    }

    @Override
    public synchronized long getConnectCount() {
        int t = 0;
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            t += iter.next().getConnectCount();
        }
        return t + super.getConnectCount();
    }

    @Override
    public synchronized long getCloseCount() {
        int t = 0;
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            t += iter.next().getCloseCount();
        }
        return t + super.getCloseCount();
    }

    @Override
    public synchronized long getCommitCount() {
        int t = 0;
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            t += iter.next().getCommitCount();
        }
        return t + super.getCommitCount();
    }

    @Override
    public synchronized long getRollbackCount() {
        int t = 0;
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            t += iter.next().getRollbackCount();
        }
        return t + super.getRollbackCount();
    }

    @Override
    public synchronized long getRollbackQuietCount() {
        int t = 0;
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            t += iter.next().getRollbackQuietCount();
        }
        return t + super.getRollbackQuietCount();
    }

    @Override
    public synchronized long getReadCount(boolean isMulti) {
        int t = 0;
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            t += iter.next().getReadCount(isMulti);
        }
        return t + super.getReadCount(isMulti);
    }

    @Override
    public synchronized long getSelectForUpdateCount(boolean isMulti) {
        int t = 0;
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            t += iter.next().getSelectForUpdateCount(isMulti);
        }
        return t + super.getSelectForUpdateCount(isMulti);
    }

    @Override
    public synchronized long getUpdateCount() {
        int t = 0;
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            t += iter.next().getUpdateCount();
        }
        return t + super.getUpdateCount();
    }

    @Override
    public synchronized long getInsertCount() {
        int t = 0;
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            t += iter.next().getInsertCount();
        }
        return t + super.getInsertCount();
    }

    @Override
    public synchronized long getDeleteCount() {
        int t = 0;
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            t += iter.next().getDeleteCount();
        }
        return t + super.getDeleteCount();
    }

    @Override
    public synchronized long getErrCount() {
        int t = 0;
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            t += iter.next().getErrCount();
        }
        return t + super.getErrCount();
    }

    /**
     * Logs this context, then one line per registered processor, then either the cache's own
     * report or a note that no cache exists.
     */
    public synchronized void logConnections(Logger log) {
        log.info("Server:    " + this.toString());
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            log.info("Processor: " + iter.next().toString());
        }
        DbConnectionCache ccc = dbcache.get();
        if (ccc != null) {
            ccc.logConnections(log);
        }
        else {
            log.info("no connection cache " + this.toString());
        }
    }

    /**
     * Stops each registered child but leaves it in the list; counts only fold in when
     * deleteConnection is called.
     */
    public synchronized void stopAll() {
        Iterator<DbContext> iter = getConns();
        while (iter.hasNext()) {
            iter.next().stop();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Starts from the base class's static formatter and appends the open, opened and closed
        // connection counts.
        sb.append(DbContext.toString(this));
        sb.append(" #open=" + getConnOpenCount());
        sb.append(" #opened=" + getConnOpenedCount());
        sb.append(" #closed=" + getConnCloseCount());

        return sb.toString();
    }





}
