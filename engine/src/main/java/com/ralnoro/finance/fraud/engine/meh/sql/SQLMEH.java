/*
 * Connects the MEH store to a relational database over JDBC. start loads the driver, puts the
 * stored credentials into the connection properties, sizes the per-table SQL caches and sets up a
 * maintenance executor before calling the base start. createConnection opens connections with
 * auto-commit off at the configured isolation level. On the first failure it records a disabled
 * reason and schedules ConnectTask, which retries until a connect succeeds, then cancels itself
 * and clears the reason. Select statements are built lazily per table and row count and kept in
 * two synchronized caches.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.TransactionIdFactory;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.meh.LocalLockMEHConnection;
import com.ralnoro.finance.fraud.engine.meh.LocalMEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHException;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.MEHTransactionIdFactory;
import com.ralnoro.finance.fraud.engine.meh.PersistValue;
import com.ralnoro.finance.fraud.engine.meh.TableStats;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;
import com.ralnoro.finance.fraud.engine.util.ConcurrentList;
import com.ralnoro.finance.fraud.engine.util.UserType;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.beans.ConstructorProperties;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SQLMEH
extends MEH<MEHConnection, SQLMEHConfig>
{
  private final static Logger logger = Logger.getLogger(SQLMEH.class);
  /**
   * A double, so the elapsed-time division in createConnection keeps fractions: 1,500,000 ns /
   * 1,000,000.0 logs as 1.5ms.
   */
  private final static double nanosPerMilli = TimeUnit.MILLISECONDS.toNanos(1);  
  /**
   * Static, so the counter is shared by every instance; with connectionName "meh" the connections
   * are named meh0, meh1 and so on.
   */
  private final static AtomicInteger nextConnectionId = new AtomicInteger();  
  /**
   * Indexed [table][rowCnt]; start sizes each row to segmentLimit+1, so rowCnt runs from 0 to
   * segmentLimit, and a null slot means the string is not built yet.
   */
  private final String[][] selectSQL;
  private final String[][] selectSQLNoLock;
  private final ConnectTask connectTask;
  private ScheduledExecutorService maintenanceExecutor;
  /**
   * Written by the thread that disables the MEH in createConnection and cancelled by ConnectTask
   * once a connect succeeds.
   */
  private ScheduledFuture scheduledFuture;
  /**
   * Null until start sets it, so toString returns null before then.
   */
  private String stringValue;
  /**
   * Indexed [table][segment] and allocated only when the local cache or local lock is enabled;
   * otherwise it stays null.
   */
  public ConcurrentList<PersistValue>[][] pendingCommits;
  boolean insertStubRows;

  static class Stats 
  extends MEH.Stats 
  {
    /**
     * Incremented on every failed connect, and the running total is put into the disabled reason.
     */
    final AtomicInteger connectFailures = new AtomicInteger();
  }
  
  public void setInsertStubRows(boolean b) {
    insertStubRows = b;
  }

  @SuppressWarnings("unchecked")
  @ConstructorProperties("database")
  public SQLMEH(MEHDatabase db) {    
    // The config is built from the database, so driver starts out as the database's driver.
    super(db, new SQLMEHConfig(db), new Stats());
    int tableCnt = db.tables.length;
    selectSQL = new String[tableCnt][];
    selectSQLNoLock = new String[tableCnt][];
    // The delay is read once here, so a later change to reconnectDelayMillis does not reach the
    // task.
    connectTask = new ConnectTask(getConfig().reconnectDelayMillis);
  }
  
  @Override
  public SQLMEHConfig getConfig() {
    return (SQLMEHConfig) config;
  }

  public void setConfig(SQLMEHConfig config) {
    // Always throws, so the config built in the constructor is the only one this MEH uses.
    throw new UnsupportedOperationException();
  }

  /**
   * Runs on maintenanceExecutor at a fixed delay while the MEH is disabled; it must be scheduled
   * only through createConnection, which also sets nanoTime.
   */
  private class ConnectTask
  implements Runnable
  {
    final int delayMillis;
    private long nanoTime;
    private int attempts;
    private final String name = "Connect Task";
    
    ConnectTask(int delayMillis) {
      this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
      try {
        // attempts is never reset, so the down-for log fires on every tenth run counted over the
        // life of the object.
        ++attempts;
        // A successful connect is the only proof needed; the connection is wrapped and released
        // straight away.
        new SQLMEHConnection(SQLMEH.this, name, connect()).release();
        // This task is cancelled before the reason is cleared, which re-enables the MEH, so the
        // next createConnection failure can schedule it again without this run cancelling that.
        scheduledFuture.cancel(false);
        disabledReason.set(null);
        logger.info(SQLMEH.this+" service restored");
      } catch (SQLException e) {
        if (attempts % 10 == 0) {
          // Despite its name, this holds whole seconds since the failure time stored when the task
          // was scheduled.
          long millis = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime()-connectTask.nanoTime);
          logger.fatal(SQLMEH.this+" down for "+millis+" seconds");
        }        
      }
    }
    
  }
  
  @Override
  public String toString() {
    return stringValue;
  }
  /**
   * Every connection comes from here with auto-commit off, so all writes need an explicit commit,
   * at the isolation level from config (READ_COMMITTED by default).
   */
  private Connection connect() throws SQLException {
    SQLMEHConfig cfg = getConfig();
    String url = cfg.connectionURL;
    if (logger.isDebugEnabled()) {
      logger.debug(this+"connecting");
      if (logger.isTraceEnabled()) {
        StringBuilder sb = new StringBuilder().append(this);
        StringBuilders.append(sb, cfg.connectionProperties, "\n  ");
        logger.trace(sb);
      }
    }        
    Connection rv = DriverManager.getConnection(url, cfg.connectionProperties);
    rv.setAutoCommit(false);
    rv.setTransactionIsolation(cfg.transactionIsolation);
    if (logger.isInfoEnabled()) {
      logger.info(this+"connected");
    }
    return rv;
  }
  
  /**
   * On failure each caller gets a MEHConnectException, but only the caller whose compareAndSet
   * moves disabledReason from null logs fatally and schedules the reconnect task; the other
   * concurrent failures only log at debug.
   */
  @Override
  protected MEHConnection createConnection() {
    try {
      long t = System.nanoTime();
      String nm = getConfig().connectionName + nextConnectionId.getAndIncrement();
      MEHConnection rv = new SQLMEHConnection(this, nm, connect());
      t = System.nanoTime()-t;
      if (logger.isInfoEnabled()) {
        logger.info(String.format("created connection %selapsed=%1.1fms", rv, t/nanosPerMilli));
      }
      return rv;
    } catch (SQLException e) {
      int cnt = ((Stats)stats).connectFailures.incrementAndGet();
      String reason = this+" disabled, "+cnt+" connect failures, "+e.getMessage();
      if (disabledReason.compareAndSet(null, reason)) {
        long delay = connectTask.delayMillis;
        logger.fatal(reason, e);         
        // Start time for the periodic "down for" log in ConnectTask.
        connectTask.nanoTime = System.nanoTime();
        // The first retry comes after one delay, and after that each run starts one delay after
        // the previous run ends.
        scheduledFuture = maintenanceExecutor.scheduleWithFixedDelay(connectTask, delay, delay, TimeUnit.MILLISECONDS);
      } else if(logger.isDebugEnabled()) {
        logger.debug("connect() failed", e);
      }
      throw new MEHConnectException(reason);
    }
  }
  
  /**
   * The database is queried only when the level is enabled, so a disabled level costs no round
   * trip.
   */
  private void logTableStats(Logger logger, Level level) {
    if (logger.isEnabledFor(level)) {
      TableStats[] tstats = fetchStats();      //any SqlException is caught and rethrown here
      StringBuilder sb = new StringBuilder("\n  ");
      StringBuilders.append(sb, tstats, "\n  ");
      logger.log(level, sb);
    }
  }
  
  @Override
  public void start(ServerContext ctx) throws Exception {
    //must be called before we try to connect
    Configurations.ensureNotEmpty("connectionURL", getConfig().connectionURL);
    SqlUtils.loadDriver(getConfig().driver, logger);
    // Set before any connect so log lines that concatenate this show the URL; the trailing space
    // separates it from the text that follows.
    stringValue = "["+getConfig().connectionURL+"] ";
    //*****Credential store begin*****
    Properties props = getConfig().connectionProperties;
    // The stored credentials overwrite any user or password already in connectionProperties; the
    // config's own Properties object is changed in place.
    OmrHelper.Credential c = ctx.ose.getCredentialsStore().getCredentials(UserType.MEH);
    props.put("user", c._username);
    props.put("password", c._decodedPasswd);
    //*****Credential store end*****
    MEHTable[] tables = database.tables;
    int tableCnt = tables.length;
    //allocate the per-table SQL string caches
    for (int t=0; t<tableCnt; ++t) {
      // The +1 makes index segmentLimit valid as a row count.
      selectSQL[t] = new String[tables[t].segmentLimit+1];
      selectSQLNoLock[t] = new String[tables[t].segmentLimit+1];
    }
    //back ground service
    int maintNumberOfThreads = cache == null? 1 : tableCnt + 1;
    // Created only once, so a repeated start reuses the same executor.
    if (maintenanceExecutor == null) {
      NamedThreadFactory tf = new NamedThreadFactory(getConfig().connectionName+" Commit", false);
      maintenanceExecutor = Executors.newScheduledThreadPool(maintNumberOfThreads, tf);      
    }
    // Each table gets one pending list per segment and its own CommitTask, run every
    // commitIntervalMillis with the first run after one interval.
    if (config.localCacheEnabled || config.localLockEnabled) {
      pendingCommits = (ConcurrentList<PersistValue>[][]) (new ConcurrentList<?>[tableCnt][]);
      int initialCapacity = cacheConfig.pendingListInitialCapacity;
      long m = cacheConfig.commitIntervalMillis;
      for (int t=0; t<tableCnt; ++t) {
        int lmt = database.tables[t].segmentLimit;
        pendingCommits[t] = new ConcurrentList[lmt];
        for (int s=0; s<lmt; ++s) {
          pendingCommits[t][s] = new ConcurrentList<PersistValue>(new PersistValue[initialCapacity]);
        }
        CommitTask commitTask = new CommitTask(this, t, cacheConfig);
        maintenanceExecutor.scheduleAtFixedRate(commitTask, m, m, TimeUnit.MILLISECONDS);
      }
    }
    // Called only after the caches, executor and credentials are in place, because connections may
    // be created from here on.
    super.start(ctx);
    logTableStats(logger, Level.INFO);
    assessConnectionProperties();
  }
  /**
   * Borrows one connection, logs its metadata at debug, and warns when the driver reports no open
   * statements across commit or rollback.
   */
  private void assessConnectionProperties() throws SQLException {
    SQLMEHConnection cnxn = getSQLConnection();
    try {
      Connection c = cnxn.getConnection();
      DatabaseMetaData meta = c.getMetaData();
      if (logger.isDebugEnabled()) {
        StringBuilder sb = new StringBuilder(16000);
        sb.append(this).append("Connection Metadata");
        Properties p = Utils.getProperties(meta);
        StringBuilders.append(sb, p, "\n  ");
        logger.debug(sb);
        sb.setLength(0);
        sb.append(this).append("Connection");
        p = Utils.getProperties(c);
        StringBuilders.append(sb, p, "\n  ");
        logger.debug(sb);
        sb.setLength(0);
        p.clear();
        sb.append(this).append("Client Connection Properties");
        ResultSet rs = meta.getClientInfoProperties();
        while (rs.next()) {
          String name = rs.getString("NAME");
          String dflt = rs.getString("DEFAULT_VALUE");
          p.setProperty(name, dflt);
        }
        rs.close();
        StringBuilders.append(sb, p, "\n  ");
        logger.debug(sb);
      }
      if (!meta.supportsOpenStatementsAcrossCommit()) {
        logger.warn("the driver claims to not support open statements across commit (the code needs this)!");
      }
      if (!meta.supportsOpenStatementsAcrossRollback()) {
        logger.warn("the driver claims to not support open statements across rollback (the code needs this)!");
      }
      // These asserts are checked only when the JVM runs with assertions enabled.
      assert meta.supportsSelectForUpdate();
      assert meta.supportsBatchUpdates();
    } finally {
      // In finally, so the connection is released even when a metadata call throws.
      cnxn.release();
    }
  }
  
  @Override
  public void shutdown() {
    super.shutdown();
    // Null if start never got as far as creating the executor; shutdown also stops the periodic
    // commit and reconnect tasks from running again.
    if (maintenanceExecutor != null) {
      maintenanceExecutor.shutdown();
    }
  }
  
  //static helper methods
  
  static void close(Connection cnxn, Logger logger) {
    // A null connection is ignored, and a close failure is logged as a warning, not rethrown.
    if (cnxn != null) {
      try {
        cnxn.close();
      } catch (SQLException x) {
        logger.warn(x,x);
      }
    }
  }

  /** Check synchronized sql or for update sql cache for string and create and insert if it does not exist. */
  public synchronized String getSelectSQL(int tbl, int rowCnt) {
    // Synchronized, so each slot is built once; FOR UPDATE is added only with no local cache, the
    // local lock off or the SQL lock on, and a table type with row locks; for example, local lock
    // on with the SQL lock off gives no lock clause.
    final String[][] a = selectSQL;
    String rv = selectSQL[tbl][rowCnt];
    if (rv == null) {
      MEHTable mehTbl = database.tables[tbl];
      rv = mehTbl.getSelectSQL(rowCnt);
      //database specific locking adjustment 
      if ((!config.localCacheEnabled) && ((!config.localLockEnabled) || config.sqlLockEnabled) && mehTbl.type.supportsDatabaseRowLocks) {
        rv += " FOR UPDATE";
      }
      a[tbl][rowCnt] = rv;
    }
    return rv;
  }
  /** Check synchronized sql or for update sql cache for string and create and insert if it does not exist. */
  public synchronized String getSelectSQLNoLock(int tbl, int rowCnt) {
    final String[][] a = selectSQLNoLock;
    // Same lazy cache, but never with a lock clause.
    String rv = selectSQLNoLock[tbl][rowCnt];
    if (rv == null) {
      MEHTable mehTbl = database.tables[tbl];
      rv = mehTbl.getSelectSQL(rowCnt);
      a[tbl][rowCnt] = rv;
    }
    return rv;
  }  
  
  @Override
  public void fetch(ServerTransaction txn) {
    // Without a cache the base fetch is used; otherwise each call makes a new local connection, a
    // cache one if enabled or else a lock one, and stores it on the transaction.
    if (cache == null) {
      super.fetch(txn);
    } else {
      LocalMEHConnection cnxn = config.localCacheEnabled? new LocalMEHConnection(this) : new LocalLockMEHConnection(this);
      txn.meh = cnxn;
      cnxn.fetch(txn);
    }
  }
  
  public void sqlFetch(ServerTransaction txn) {    
    // Retries only when the cause is an SQLException: a limit of 1 gives two attempts, because the
    // count is tested before it is decremented; a limit of 0 or less gives one.
    int retryCnt = getConfig().fetchRetryLimit;
    while(true) {
      try {
        super.fetch(txn); //must be super method
        return;
      } catch (MEHException e) {
        if (e.getCause() instanceof SQLException && retryCnt-- > 0 ) {
          continue;
        }
        throw new MEHException("fetch failed",e);          
      } 
    }    
  }
  
  @Override
  public TableStats[] fetchStats() {
    MEHTable[] tables = database.tables;
    int tableCnt = tables.length;
    TableStats[] rv = new TableStats[tableCnt];
    SQLMEHConnection cnxn = getSQLConnection();
    try {
      // One statement serves every table and is closed before the connection is released.
      Statement stmt = cnxn.connection.createStatement();
      try {
        for (int t=0; t<tableCnt; ++t) {
          rv[t] = fetchStats(tables[t], stmt);
        }
      } finally {
        stmt.close();
      }
    } catch (SQLException e) {
      // After an SQL error the connection is shut down, not handed back as usable.
      cnxn.shutdown(); //severe problem
      throw new MEHException("An error occurred fetching the MEH table row counts.", e);
    } finally {
      cnxn.release();
    }
    return rv;
  }
  /**
   * tableStatsSQL must return exactly one row, whose first column is the row count; no result set,
   * an empty one or more than one row each raise a ConfigurationException.
   */
  private TableStats fetchStats(MEHTable tbl, Statement stmt) throws SQLException {
    String sql = tbl.tableStatsSQL;
    if (logger.isTraceEnabled()) {
      logger.trace(sql);
    }    
    if (stmt.execute(sql)) {
      ResultSet rs = stmt.getResultSet();
      try {
        if (rs.next()) {
          TableStats rv = new TableStats(tbl);
          rv.rows = rs.getLong(1);
          if (rs.next()) {
            throw new ConfigurationException("Bad SQL (multiple row result set): "+sql);
          }
          return rv;
        }
      } finally {
        rs.close();
      }
      throw new ConfigurationException("Bad SQL (empty result set): "+sql);
    }
    throw new ConfigurationException("Bad SQL (no result set): "+sql);    
  }

  public SQLMEHConnection getSQLConnection() {
    // The cast holds for pooled connections made by createConnection, which builds
    // SQLMEHConnection.
    return (SQLMEHConnection) super.getConnection();
  }

  @Override
  public TransactionIdFactory getTransactionIdFactory() {
    // Each call returns a new factory bound to this MEH.
    return new MEHTransactionIdFactory(this);
  }
  
}
