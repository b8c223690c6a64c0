/*
 * Tracks one database connection's lifecycle state and per-operation counters, and links it to a
 * server context. create builds the context from the server context's process type, name and error
 * context, registers it there, then attaches the connector; close stops the state, removes the
 * context from the server context and detaches the connector. The operation methods each increment
 * one counter, and connect also completes the state's start. The getters read the counters and
 * toString joins them into one status line. The trace helpers use a global flag and the logger's
 * level to decide whether open and close messages are logged.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.AtomicState;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedClass;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Per-connection statistics and lifecycle state. Counters are AtomicLong so updates from several
 * threads are not lost.
 */
public class DbContext extends OseCodedClass implements OseErrorContextInterface {

  private final static Logger log = Logger.getLogger(DbContext.class);

  /**
   * Registers the new context with the server context before attaching the connector.
   */
  public static DbContext create(DbServerContext sctx, DbConnector dbconn) {
    // The constructor starts the state at once, so a context returned here is already started, and
    // a later connect marks that start complete.
    DbContext c = new DbContext(//
        sctx.procType, sctx.getName(), //
        sctx.getErrorContext());
    // Registration happens before the connector is set, so at that moment the server context holds
    // a context whose connector is still null.
    sctx.addConnection(c);

    c.dbConnector.set(dbconn);
    // Only create sets the server context; a context built through the constructor alone has none,
    // so close skips deleteConnection.
    c._srvCtx = sctx;
    return c;
  }

  /**
   * Accepts null. The multi-row read and select-for-update counts appear only when one of them is
   * nonzero.
   */
  public static String toString(DbContext ctx) {
    StringBuilder sb = new StringBuilder();
    if (ctx == null) {
      sb.append("no context available");
      return sb.toString();
    }
    sb.append(ctx._name);
    sb.append(" DbConn:" + ctx._connectionNumber);
    sb.append(" Open:" + ctx.getConnectCount());
    sb.append(" SetTO:" + ctx.getSetTOCount());
    sb.append(" Err:" + ctx.getErrCount());

    sb.append(" Read:" + ctx.getReadCount(false));
    sb.append(" SelUpd:" + ctx.getSelectForUpdateCount(false));

    // The multi-row counts are read separately so that the check below can leave them out of the
    // line when both are zero, for example "Read:5 SelUpd:0 Ins:..." with no ReadM or SelUpdM.
    long readM = ctx.getReadCount(true);
    long selM = ctx.getSelectForUpdateCount(true);

    if ((readM > 0) || (selM > 0)) {
      sb.append(" ReadM:" + readM);
      sb.append(" SelUpdM:" + selM);
    }

    sb.append(" Ins:" + ctx.getInsertCount());
    sb.append(" Upd:" + ctx.getUpdateCount());

    sb.append(" Del:" + ctx.getDeleteCount());
    sb.append(" Commit:" + ctx.getCommitCount());

    sb.append(" Rb:" + ctx.getRollbackCount());
    sb.append(" RbQ:" + ctx.getRollbackQuietCount());

    sb.append(" Close:" + ctx.getCloseCount());
    // The state's own text ends the line, after the close count.
    sb.append(" State: " + ctx.connState.toString());

    return sb.toString();
  }

  /**
   * Comes from the constructor's task argument; create passes the server context's procType.
   */
  protected final int procType;

  protected final AtomicState connState;

  // stats

  protected final AtomicLong
      _errCount = new AtomicLong(0),
      dbc_connect = new AtomicLong(),
      dbc_settimeout = new AtomicLong(),
      dbc_close = new AtomicLong(),
      dbc_commit = new AtomicLong(),
      dbc_rollback = new AtomicLong(),
      dbc_rollback_quiet = new AtomicLong(),
      dbc_read = new AtomicLong(),
      dbc_read_multi = new AtomicLong(),
      dbc_select_upd = new AtomicLong(),
      dbc_select_upd_multi = new AtomicLong(),
      dbc_insert = new AtomicLong(),
      dbc_update = new AtomicLong(),
      dbc_delete = new AtomicLong();

  protected final String _name;

  protected final OseErrorContextInterface appCtx;

  private DbServerContext _srvCtx;

  /**
   * This class only gives it the initial value 0, so getIdentifier yields a name ending in "Db0"
   * unless other code assigns it.
   */
  protected long _connectionNumber = 0L;

  /**
   * Null means no connector is attached. close uses this to count each attached connector only
   * once.
   */
  private AtomicReference<DbConnector> dbConnector = new AtomicReference<DbConnector>();

  protected DbContext(int task, String name, OseErrorContextInterface app) {
    super(app);
    _name = name;

    // The state carries the context's name and is started in the constructor, so every context
    // begins started.
    this.connState = new AtomicState(name);
    connState.start();

    this.appCtx = app;
    this.procType = task;
  }

  public boolean stop() {
    return connState.stop();
  }

  /**
   * The state is stopped and completed before the context leaves the server context. A later close
   * finds the connector null and does not add to the close count again.
   */
  public void close() {
    traceConnectionClose(log);
    // Stop comes before stopComplete, and both run before the context is removed from the server
    // context.
    connState.stop();
    connState.stopComplete();
    if (this._srvCtx != null) {
      this._srvCtx.deleteConnection(this);
    }
    if (this.dbConnector.get() != null) {
      dbc_close.incrementAndGet();
      this.dbConnector.set(null);
    }
  }

  public void commit() {
    dbc_commit.incrementAndGet();
  }

  public void read(boolean isMulti) {
    if (isMulti) {
      dbc_read_multi.incrementAndGet();
    } else {
      dbc_read.incrementAndGet();
    }
  }

  public void selectForUpdate(boolean isMulti) {
    if (isMulti) {
      dbc_select_upd_multi.incrementAndGet();
    } else {
      dbc_select_upd.incrementAndGet();
    }
  }

  public void update() {
    dbc_update.incrementAndGet();
  }

  public void insert() {
    dbc_insert.incrementAndGet();
  }

  public void delete() {
    dbc_delete.incrementAndGet();
  }

  /**
   * A connect also marks the state's start as complete.
   */
  public void connect() {
    // The counter counts every call, so repeated connects on one context each add one.
    dbc_connect.incrementAndGet();
    connState.startComplete();
  }

  public void rollback() {
    dbc_rollback.incrementAndGet();
  }

  public void rollbackQuietly() {
    dbc_rollback_quiet.incrementAndGet();
  }

  /**
   * Returns the new total, so a caller can react to the first error, when the result is 1, or to
   * later thresholds.
   */
  public long incErrCount() {
    return _errCount.incrementAndGet();
  }

  public void setTimeout() {
    dbc_settimeout.incrementAndGet();
  }

  public OseErrorContextInterface getOseErrorContext() {
    return appCtx;
  }

  public long getConnNum() {
    return _connectionNumber;
  }

  public long getErrCount() {
    return _errCount.get();
  }

  public long getSetTOCount() {
    return dbc_settimeout.get();
  }

  public long getConnectCount() {
    return dbc_connect.get();
  }

  public long getCloseCount() {
    return dbc_close.get();
  }

  public long getCommitCount() {
    return dbc_commit.get();
  }

  public long getReadCount(boolean isMulti) {
    if (isMulti) {
      return dbc_read_multi.get();
    } else {
      return dbc_read.get();
    }
  }

  public long getSelectForUpdateCount(boolean isMulti) {
    if (isMulti) {
      return dbc_select_upd_multi.get();
    } else {
      return dbc_select_upd.get();
    }
  }

  public long getUpdateCount() {
    return dbc_update.get();
  }

  public long getInsertCount() {
    return dbc_insert.get();
  }

  public long getDeleteCount() {
    return dbc_delete.get();
  }

  public long getRollbackCount() {
    return dbc_rollback.get();
  }

  public long getRollbackQuietCount() {
    return dbc_rollback_quiet.get();
  }

  public String getName() {
    return _name;
  }

  /**
   * Example: name "Srv" with connection number 3 gives "SrvDb3".
   */
  public String getIdentifier() {
    // The number is rendered in decimal with Long.toString, with no padding.
    return getName() + "Db" + Long.toString(getConnNum());
  }

  public AtomicState getState() {
    return connState;
  }

  /**
   * True when the global flag is set, the logger is null or trace is enabled. A null logger counts
   * as tracing.
   */
  public static boolean getTraceDbOpenClose(Logger l) {
    // When the global flag is set, the logger is never consulted, so a null logger is not
    // dereferenced on this path either.
    if (SystemContext.TraceDbOpenClose.get()) {
      return true;
    }
    if (l == null) {
      return true;
    }
    if (l.isTraceEnabled()) {
      return true;
    }
    return false;
  }

  public void traceConnectInfo(Logger l, String msg) {
    // Unlike getTraceDbOpenClose, this calls the logger directly, so a null logger throws a
    // NullPointerException here.
    if (l.isDebugEnabled()) {
      LogHelper.logMessage(l, msg + this.toString());
    }
  }

  public void traceConnectInit(Logger l, String msg) {
    if (getTraceInit(l)) {
      LogHelper.logMessage(l, msg + this.toString());
    }
  }

  public void traceConnectionClose(Logger l) {
    if (getTraceDbOpenClose(l)) {
      // The message carries the full statistics line from toString, taken before the state is
      // stopped and the connector is detached.
      LogHelper.logMessage(l, "  db closing " + this.toString());
    }
  }

  public static void traceDbOpenClose(Logger l, String msg) {
    if (getTraceDbOpenClose(l)) {
      LogHelper.logMessage(l, msg);
    }
  }

  public static void traceDbOpenClose(Logger l, String msg, Exception e) {
    if (getTraceDbOpenClose(l)) {
      LogHelper.logMessage(l, msg, e);
    }
  }

  @Override
  public String toString() {
    // Delegating to the static form keeps the instance and the null-accepting output in the same
    // format.
    return toString(this);
  }

}
