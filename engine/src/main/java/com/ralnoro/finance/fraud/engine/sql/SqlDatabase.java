/*
 * Keeps one JDBC database reachable through a pool of connections that is opened only after the
 * server finishes initializing, and writes transaction rows to it. Rows are written either at once
 * or through a bounded shared batch, which is flushed by the thread that fills it or by a
 * fixed-rate timer. A connect failure judged non-transient clears the connected flag, tells
 * listeners, stops the timer and starts a daemon thread that probes until a connection opens, then
 * re-enables. The retrying paths take a connection with connect() and return it with release(),
 * which rolls back work that is not marked committed. Setters only take effect if called before
 * init runs.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.action.ActionPrinter;
import com.google.common.base.Throwables;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.action.ThreadPoolAction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.FastList;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.CheckForNull;

import oracle.jdbc.OracleConnection;

import org.apache.log4j.Logger;

public class SqlDatabase implements Shutdownable
{
    /**
     * Keys under which the credentials go into clientInfoProperties, which DriverManager receives
     * when a connection opens.
     */
    public static final String UID = "user";
    public static final String PWD = "password";
    static final Logger logger = Logger.getLogger(SqlDatabase.class);
    /**
     * Set after init finishes; addListener asserts it is still false.
     */
    private volatile boolean started;
    /**
     * Makes start register its initialization callback once, however many times start is called.
     */
    private final AtomicBoolean startPending = new AtomicBoolean();

    public final String connectionUrl;

    /**
     * Incremented on each disable.
     */
    private final AtomicLong connectFailureCount = new AtomicLong();
    public final DatabaseType type;

    private int connectionPoolInitialSize = 2;

    private String driver;

    private int connectionPoolCapacity = 100;
    private boolean connectionPoolFairLock = false;
    private int connectionPoolConcurrencyLevel = 4;
    private Properties clientInfoProperties = new Properties();
    private boolean autoCommit = true;
    private int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    private String defaultSchema;

    int preparedStatementCacheLimit = 100;
    InsertType insertType = InsertType.WIDE;
    private int batchSize = 100;
    private ScheduledThreadPoolExecutor timerService;
    /**
     * One second by default; the batch timer's period and initial delay.
     */
    private long batchCommitIntervalNanos = TimeUnit.SECONDS.toNanos(1);
    private int batchCoreThreadPoolSize = 10;
    /**
     * Sleep between reconnect probes in the connectivity monitor thread.
     */
    public int connectivityPollMillis  = 1000;
    private Pool<SqlConnection> connectionPool;

    private Batch batch;
    private BatchCommitTask batchCommitTask;
    private String name;
    private OmrHelper.Credential credentials;
    private boolean timeUsesSasEpoch;

    /**
     * Copy-on-write: addListener swaps in a new array, so notifyListeners can loop over a snapshot
     * without locking.
     */
    private Listener[] listeners = new Listener[0];

    /**
     * True while the database counts as reachable; compareAndSet transitions make a single thread
     * disable per outage and a single thread enable.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private boolean setOracleLength = false;
	
	private boolean lockAlerts = true;
	private boolean dynamicTxnInserts = false;
	
	private boolean implicitDriverCachingEnabled = false;
	private int oraclePreparedStatementCacheLimit = 100;
   
    public SqlDatabase(String connectionUrl)
    {
        this.connectionUrl = connectionUrl; 
        this.name = connectionUrl;
        // Picks the type from the second colon-separated segment, so a URL such as
        // "jdbc:oracle:oci:..." gives "ORACLE"; valueOf throws if that segment names no
        // DatabaseType constant.
        String s = connectionUrl.split(":")[1].toUpperCase();
        type = DatabaseType.valueOf(s);
        //if we are not using JDBC driver, set this to the OCI driver and override the JDBC type
        if (type == DatabaseType.ORACLE && connectionUrl.split(":")[2].toUpperCase().equals("OCI")) {
        	// The field belongs to the shared enum constant, so later ORACLE instances also see
        	// this driver.
        	type.defaultDriver = "oracle.jdbc.driver.OracleDriver";
        }
        // Copied as defaults; setDriver and setTimeUsesSasEpoch can replace them before init.
        driver = type.defaultDriver;
        timeUsesSasEpoch = type.timeUsesSasEpoch;
    }

    public void setBatchCoreThreadPoolSize(int sz) { batchCoreThreadPoolSize = sz; }
    public void setCredentials(OmrHelper.Credential credentials) { this.credentials = credentials; }
    public void setTimeUsesSasEpoch(boolean enabled) { timeUsesSasEpoch = enabled; }
    public boolean timeUsesSasEpoch() { return timeUsesSasEpoch; }

    private String composeDefaultName()
    {
        // Throws ConfigurationException when no default schema has been set.
        return getDefaultSchema();
    }

    public void setBatchCommitIntervalMillis(long millis)
    {
        // Kept in nanoseconds for the scheduler, so 250 ms is stored as 250,000,000.
        batchCommitIntervalNanos = TimeUnit.MILLISECONDS.toNanos(millis);
    }

    public void setBatchSize(int sz)
    {
        // Zero sends each insert straight to the database; a positive size turns on batching in
        // init.
        batchSize = sz;
    }

    public void setInitialConnectionCount(int cnt) { connectionPoolInitialSize = cnt; }
    public void setDriver(String driver) { this.driver = driver; }
    public void setInsertType(InsertType type) { this.insertType = type; }

    public void setConnectivityMonitorPollIntervalMillis(int millis) { connectivityPollMillis = millis; }

    public void setPreparedStatementCacheLimit(int limit) { this.preparedStatementCacheLimit = limit; }

    public void setDefaultSchema(String schema) { defaultSchema = schema; }
    public String getDefaultSchema() {
        if (defaultSchema == null)
            throw new ConfigurationException("default schema is not set");
        return defaultSchema;
    }

    public Properties getClientInfoProperties() { return clientInfoProperties; }
    public void setClientInfoProperties(Properties clientInfo) { clientInfoProperties = clientInfo; }

    public void setConnectionPoolCapacity(int connectionPoolCapacity)
    {
        this.connectionPoolCapacity = connectionPoolCapacity;
    }

    public void setConnectionPoolFairLock(boolean connectionPoolFairLock)
    {
        this.connectionPoolFairLock = connectionPoolFairLock;
    }

    public void setConnectionPoolConcurrencyLevel(int connectionPoolConcurrencyLevel)
    {
        this.connectionPoolConcurrencyLevel = connectionPoolConcurrencyLevel;
    }

    public void setAutoCommit(boolean autoCommit)
    {
        this.autoCommit = autoCommit;
    }

    public void setIsolationLevel(int isolationLevel)
    {
        this.isolationLevel = isolationLevel;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Defers the work to init on the OSE initialization callback, so connections are opened only
     * after the server is fully initialized.
     */
    public synchronized void start(final ServerContext ctx)
    {
        if (startPending.compareAndSet(false, true)) {
            ctx.ose.addListener(new OSE.Listener() {
                @Override public void initializationComplete(OSE ose) {
                    init();
                    started = true;
                }
            });
        }
    }

    private void init()
    {
        // Reference comparison: true only while name is still the very string the constructor
        // stored, so a name given through setName is kept.
        if (this.name == connectionUrl)
            this.name = composeDefaultName();
        SqlUtils.loadDriver(driver, logger);
        Configurations.ensureNotNull("credentials", credentials);
        // Credentials must be set before init, since they are copied into the properties every new
        // connection uses.
        clientInfoProperties.put(UID, credentials._username);
        clientInfoProperties.put(PWD, credentials._decodedPasswd);
        if (logger.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(this).append(" Client Info Properties");
            // mask the password so it never reaches the log
            Properties logged = new Properties();
            logged.putAll(clientInfoProperties);
            logged.put(PWD, "********");
            StringBuilders.append(sb, logged, "\n  ");
            logger.trace(sb);
        }
        if (batchSize > 0) {
            // Batches are committed as one unit, so auto-commit is turned off before the pool
            // creates any connection, because createConnection reads this flag.
            autoCommit = false;
            // An executor that already exists is reused.
            if (timerService == null) {
                NamedThreadFactory tf = new NamedThreadFactory(name + " Batch", false);
                timerService = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(batchCoreThreadPoolSize, tf);
            }
            // Capacity is batchSize; addUntilFull drains the list once this array fills.
            batch = new Batch(new PendingInsert[batchSize]);
            batchCommitTask = new BatchCommitTask();
        }

        // The pool builds each connection through createConnection, so every connection gets the
        // autoCommit and isolation settings.
        connectionPool = new Pool<SqlConnection>(connectionPoolCapacity, connectionPoolFairLock,
                connectionPoolConcurrencyLevel, connectionPoolInitialSize) {
            @Override protected SqlConnection create() {
                return createConnection();
            }
        };
        try {
            // Set before the pool starts so that a non-transient failure in createConnection can
            // switch it from true to false and call disable; listeners hear true only if the pool
            // started.
            connected.set(true);
            connectionPool.start();
            notifyListeners(true);
        }
        catch (UnavailableException e) {
        }
    }

    public ArrayList<ColumnInfo> getColumnInfo(String table) throws SQLException
    {
        // Retries with no limit: a closed connection or a recoverable error leads to a fresh
        // connection, and any other SQLException reaches the caller. Each attempt's connection is
        // released in finally.
        for (;;) {
            SqlConnection cnxn = connect();
            try {
                return cnxn.getColumnInfo(table);
            }
            catch (SQLException e) {
                if (cnxn.isClosed()) {
                    continue;
                }
                if (isRecoverable(e)) {
                    cnxn.close();
                    continue;
                }
                throw e;
            }
            finally {
                release(cnxn);
            }
        }
    }

    public void shutdown()
    {
        // Cancels the timer, then runs one flush on this thread while the pool is still open, so
        // rows still in the batch are written before Services.shutdown closes the pool.
        if (batchCommitTask != null) {
            batchCommitTask.stop();
            batchCommitTask.run();
        }
        Services.shutdown(connectionPool);
        if (timerService != null) {
            timerService.shutdown();
        }
    }


    @Override
    public String toString()
    {
        // name is a String, so this is string concatenation, for example "[SALES]".
        return '[' + name + ']';
    }

    /**
     * Defaults to Action.NO_OP_ACTION.
     */
    private Action insertFailedAction = Action.NO_OP_ACTION;

    /** The action run for a transaction whose INSERT failed; none by default. */
    public void setInsertFailedAction(Action action)
    {
        this.insertFailedAction = action;
    }

    public Action getInsertFailedAction()
    {
        return insertFailedAction;
    }

    public void print(ActionPrinter p)
    {
        p.printField("database", toString());
    }

    private void insertNow(String table, Transaction txn, SqlParam[][] paramsBySegmentType)
    {
        // Same retry rule as getColumnInfo, but a non-recoverable failure is logged and rethrown
        // unchecked; an UnavailableException from connect() reaches the caller unchanged.
        for (;;) {
            SqlConnection cnxn = connect();
            try {
                insertNow(table, txn, paramsBySegmentType, cnxn);
                // With auto-commit off, the row is kept only if committed here; otherwise release
                // rolls it back.
                if (!autoCommit) {
                    cnxn.commit();
                }
            }
            catch (SQLException e) {
                if (cnxn.isClosed()) {
                    continue;
                }
                if (isRecoverable(e)) {
                    cnxn.close();
                    continue;
                }
                logger.error("INSERT failed:" + SqlUtils.toString(e, "\n"), e);
                throw new RuntimeException("", e);
            }
            finally {
                release(cnxn);
            }
            // Reached only after a successful insert; the continue paths loop again once finally
            // has released the failed connection.
            break;
        }
    }

    public void insertNow(String table, Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException
    {
        // The configured InsertType decides how the row is built and sent.
        insertType.insert(table, txn, paramsBySegmentType, cnxn);
    }

    private void insertBatch(String table, Transaction txn, SqlParam[][] params)
    {
        PendingInsert insert = new PendingInsert(table, txn, params);
        // The thread whose add fills the batch gets the drained array and writes it itself; every
        // other add returns at once.
        PendingInsert[] b = batch.addUntilFull(insert);
        if (b != null) {
            insertBatch(b);
        }
    }

    private void insertSqlBatch(PendingInsert[] inserts, SqlConnection cnxn) throws SQLException
    {
        // Sorting puts rows with the same table next to each other, so each table needs one
        // prepared statement. For tables A, B, A the order becomes A, A, B: two addBatch calls on
        // A's statement, which runs when B comes up, and B's statement runs after the loop.
        Arrays.sort(inserts, PendingInsert.tableParamsComparator);
        String lastTable = "";
        SqlParam[][] lastInsertParams = null;
        PreparedStatement stmt = null;
        try {
            for (PendingInsert insert: inserts) {
                if (!insert.table.equals(lastTable)) {
                    lastTable = insert.table;
                    lastInsertParams = insert.params;
                    if (stmt != null) {
                        stmt.executeBatch();
                        cnxn.release(stmt);
                    }
                    cnxn.wide(insert.params);
                    stmt = cnxn.getInsertStatement(insert.table);
                }
                else if (insert.params != lastInsertParams) {
                    lastInsertParams = insert.params;
                    cnxn.wide(lastInsertParams);
                }
                // Binds from cnxn.params, which the preceding wide() call has set up.
                cnxn.setParameters(stmt, insert.txn, cnxn.params);
                stmt.addBatch();
            }
            if (stmt != null) {
                stmt.executeBatch();
            }
        }
        finally {
            // Releases the statement still open after the loop, even on failure; earlier
            // statements were released when their table group ended.
            if (stmt != null) {
                cnxn.release(stmt);
            }
        }
    }

    public static boolean isRecoverable(SQLException e)
    {
        // Follows the getNextException chain recursively; an exception counts as recoverable if
        // any link is an SQLRecoverableException.
        if (e instanceof SQLRecoverableException) {
            return true;
        }
        e = e.getNextException();
        if (e != null) {
            return isRecoverable(e);
        }
        return false;
    }

    /**
     * Writes the whole array and commits it once, with the same retry rules as insertNow. WIDE
     * uses JDBC batching; every other type inserts row by row.
     */
    void insertBatch(PendingInsert[] inserts)
    {
        try {
            for (;;) {
                SqlConnection cnxn = connect();
                try {
                    if (insertType == InsertType.WIDE) {
                        insertSqlBatch(inserts, cnxn);
                    }
                    else {
                        for (PendingInsert insert : inserts) {
                            insert.insert(cnxn);
                        }
                    }
                    cnxn.commit();
                }
                catch (SQLException e) {
                    if (cnxn.isClosed()) {
                        continue;
                    }
                    if (isRecoverable(e)) {
                        cnxn.close();
                        continue;
                    }
                    logger.error("INSERT failed:" + SqlUtils.toString(e, "\n"), e);
                    throw new RuntimeException("", e);
                }
                finally {
                    release(cnxn);
                }
                break;
            }
        }
        catch (UnavailableException e) {
            // Thrown by connect() when no connection can be made; the rows go back to the front of
            // the batch, so the next timer run retries them first.
            logger.debug("database connectivity lost, putting pending batch inserts back");
            batch.addToFront(inserts);
        }
    }

    public void insert(String table, Transaction txn, SqlParam[][] paramsBySegmentType)
    {
        if (batchSize == 0) {
            insertNow(table, txn, paramsBySegmentType);
        }
        else insertBatch(table, txn, paramsBySegmentType);
    }

    public SqlConnection connect()
    {
        // Clearing committed means release rolls back unless the flag is set to true before the
        // connection is returned.
        SqlConnection rv = connectionPool.next();
        rv.committed = false;
        return rv;
    }

    public void release(SqlConnection cnxn)
    {
        // Rolls back uncommitted work so the pool never hands out a connection with an open
        // transaction. Closed connections are dropped from the pool instead of recycled.
        if (!cnxn.committed) {
            cnxn.rollback();
        }
        if (cnxn.isClosed()) {
            connectionPool.discard(cnxn);
            logger.debug("connection " + cnxn + "discarded (closed)");
        }
        else connectionPool.recycle(cnxn);
    }

    private Connection createSqlConnection() throws SQLException
    {
        Connection conn = DriverManager.getConnection(connectionUrl, clientInfoProperties);
        // Implicit statement caching applies only to ORACLE with the flag on; the cast needs the
        // driver to return an OracleConnection.
        if(type == DatabaseType.ORACLE && this.isDriverImplicitCachingEnabled()){
        	((OracleConnection)conn).setImplicitCachingEnabled(true);
        	((OracleConnection)conn).setStatementCacheSize(this.getOraclePreparedStatementCacheLimit());
        }
        return conn;
    }

    private SqlConnection createConnection()
    {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(this + " connecting");
            }
            Connection cnxn = createSqlConnection();
            cnxn.setAutoCommit(autoCommit);
            cnxn.setTransactionIsolation(isolationLevel);
            if (logger.isInfoEnabled()) {
                logger.info(this + " connected");
            }
            return new SqlConnection(this, cnxn);
        }
        catch (SQLException e) {
            if (connectExceptionIsNonTransient(e)) {
                // Of the threads that fail at the same moment, only one wins this compareAndSet,
                // so a single monitor thread starts per outage.
                if (connected.compareAndSet(true, false)) {
                    disable(e);
                }
            }
            throw new UnavailableException(e);
        }
    }

    private boolean connectExceptionIsNonTransient(SQLException e)
    {
        if (e instanceof SQLNonTransientConnectionException) {
            return true;
        }
        if (type == DatabaseType.ORACLE) {
            if (e.getErrorCode() == 1034) { //missing instance, restart in progress
                return true;
            }
            if (e.getErrorCode() == 1089) { //immediate shutdown in progress
                return true;
            }
            if (e.getErrorCode() == 1033) { //init or shutdown in progress
                return true;
            }
            Throwable rootCause = Throwables.getRootCause(e);
            // For Oracle, an IOException at the root, such as a dropped network link, also counts
            // as non-transient.
            if (rootCause instanceof IOException) {
                return true;
            }
        }
        return false;
    }

    private synchronized void disable(SQLException e)
    {
        logger.error(this + " DISABLED, connect failed", e);
        // Notifying false also stops the batch timer, so pending rows wait in the batch until
        // connectivity returns.
        notifyListeners(false);
        this.connectFailureCount.incrementAndGet();
        Thread t = new Thread(name + " Connectivity Monitor") {
            @Override public void run() {
                for (;;) {
                    try {
                        // Sleeps before each probe, so at least one interval passes before the
                        // first one; an interrupt ends the monitor without enabling.
                        Thread.sleep(connectivityPollMillis);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                    try {
                        // Probes with a raw connection that is closed at once, outside the pool.
                        Connection cnxn = createSqlConnection();
                        cnxn.close();
                        enable();
                        break;
                    }
                    catch (SQLException e) {
                        // Errors typical of an outage are not logged on every poll; other errors
                        // are logged, and polling continues either way.
                        if (!connectExceptionIsNonTransient(e) && !isRecoverable(e)) {
                            logger.error("connect failed:", e);
                        }
                    }
                }
            }
        };
        // Daemon, so a monitor that is still polling does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private synchronized void enable()
    {
        // Only disable clears the flag and only this monitor sets it back, so the assert expects a
        // false-to-true switch; notifying true restarts the batch timer.
        boolean b = connected.compareAndSet(false, true);
        assert b;
        logger.info(this + " enabled, connectivity restored");
        notifyListeners(true);
    }



    /**
     * Formats with the default locale, for example 1234567 as "1,234,567" in a US locale; a
     * SQLException comes back as its text instead of being thrown. The connection goes back
     * through recycle, without release's rollback.
     */
    public String getRowCount(String table)
    {
        SqlConnection cnxn = connectionPool.next();
        try {
            long rv = cnxn.getRowCount(table);
            return NumberFormat.getIntegerInstance().format(rv);
        }
        catch (SQLException e) {
            return e.toString();
        }
        finally {
            connectionPool.recycle(cnxn);
        }
    }

    /**
     * Periodic flush of the shared batch; start and stop are synchronized so the schedule is
     * replaced atomically.
     */
    private class BatchCommitTask implements Runnable {
        private FutureTask<?> future;

        synchronized void start() {
            // Cancels any earlier schedule first, so repeated connectivity notifications never
            // leave two timers flushing.
            stop();
            future = (FutureTask<?>) timerService.scheduleAtFixedRate(batchCommitTask, batchCommitIntervalNanos,
                    batchCommitIntervalNanos, TimeUnit.NANOSECONDS);
        }

        synchronized void stop() {
            if (future != null) {
                // false lets a flush already running finish instead of interrupting it.
                future.cancel(false);
                future = null;
            }
        }

        /**
         * Catches every Throwable because an exception escaping a fixed-rate task would cancel all
         * later runs.
         */
        @Override public void run() {
            try {
                PendingInsert[] inserts = batch.drain();
                if (inserts != null) {
                    insertBatch(inserts);
                }
            } catch (Throwable e) {
                logger.error(e, e);
            }
        }
    }

    /**
     * All access goes through methods synchronized on the Batch, so adds from insert threads,
     * drains by the timer and requeues after an outage are serialized.
     */
    private final class Batch {

        private final FastList<PendingInsert> list;

        public Batch(PendingInsert[] array) {
            list = new FastList<>(array);
        }

        synchronized void addToFront(PendingInsert[] inserts) {
            list.addToFront(inserts);
        }

        synchronized PendingInsert[] drain() {
            return list.drain();
        }

        @CheckForNull
        synchronized PendingInsert[] addUntilFull(PendingInsert e) {
            list.add(e);
            // Drains only when this add fills the list; null tells the caller that nothing is to
            // be written yet.
            return list.isFull() ? list.drain() : null;
        }
    }

    public SqlParam getParameter(ColumnInfo columnInfo, Field field) {
        // The database type decides which SqlParam subclass binds the field to the column.
        return type.createParameter(columnInfo, field);
    }

    private void notifyListeners(boolean connected)
    {
        // At debug level a pooled connection is borrowed to log its metadata and returned through
        // recycle.
        if (connected && logger.isDebugEnabled()) {
            SqlConnection cnxn = connect();
            try {
                logger.debug(cnxn + "Connection Metadata:\n" + cnxn.getConnectionMetadata());
                logger.debug(cnxn + "Connection Properties:\n" + cnxn.getConnectionProperties());
            }
            finally {
                connectionPool.recycle(cnxn);
            }
        }
        // Listeners run in three steps: those that are not ThreadPoolAction.DatabaseListener
        // first, then the batch timer start or stop, then the ThreadPoolAction.DatabaseListener
        // instances.
        Listener[] xx = listeners;
        for (Listener x : xx) {
            if (!(x instanceof ThreadPoolAction.DatabaseListener)) {
                notifyListener(x, connected);
            }
        }
        if (batchCommitTask != null) {
            if (connected) {
                batchCommitTask.start();
            }
            else {
                batchCommitTask.stop();
            }
        }
        for (Listener x : xx) {
            if (x instanceof ThreadPoolAction.DatabaseListener) {
                notifyListener(x, connected);
            }
        }
    }

    private void notifyListener(Listener listener, boolean connected)
    {
        // Errors are logged and swallowed, so one failing listener does not keep the others from
        // hearing the change.
        try {
            listener.databaseConnectivityChanged(connected);
        }
        catch (Throwable e) {
            logger.error("An error occured executing the listener callback", e);
        }
    }

    public synchronized void addListener(Listener listener)
    {
        assert !started;
        // Duplicates are found by equals and ignored; a new listener hears the current
        // connectivity state at once.
        if (Arrays.asList(listeners).contains(listener)) {
            return;
        }
        Listener[] x = Arrays.copyOf(listeners, listeners.length + 1);
        x[listeners.length] = listener;
        listeners = x;
        notifyListener(listener, this.connected.get());
    }

    /**
     * Thrown when the pool cannot create a connection; insertBatch catches it and puts the rows
     * back.
     */
    public static class UnavailableException extends RuntimeException {
        private static final long serialVersionUID = 1;

        public UnavailableException(Throwable cause) {
            super(cause);
        }

        public UnavailableException() {
        }

    }

    public interface Listener
    {
        /**
         * Called with false on disable and with true after init or enable; exceptions it throws
         * are logged, not propagated.
         */
        void databaseConnectivityChanged(boolean connected) throws SQLException;
    }
    
    public boolean isLockAlerts() {
		return lockAlerts;
	}

	public void setLockAlerts(boolean lockAlerts) {
		this.lockAlerts = lockAlerts;
	}

    public boolean isSetOracleLength() {
		return setOracleLength;
	}

	public void setSetOracleLength(boolean b) {
		this.setOracleLength = b;
	}

	public boolean isDynamicTxnInserts() {
		return dynamicTxnInserts;
	}

	public void setDynamicTxnInserts(boolean b) {
		this.dynamicTxnInserts = b;
	}
	
	/**
	 * Read only by createSqlConnection, and only when the type is ORACLE.
	 */
	public boolean isDriverImplicitCachingEnabled() {
		return implicitDriverCachingEnabled;
	}

	public void setImplicitDriverCachingEnabled(boolean b) {
		this.implicitDriverCachingEnabled = b;
	}
	
	/**
	 * Passed as the Oracle statement cache size when implicit caching is on.
	 */
	public int getOraclePreparedStatementCacheLimit() {
		return oraclePreparedStatementCacheLimit;
	}

	public void setOraclePreparedStatementCacheLimit(int b) {
		this.oraclePreparedStatementCacheLimit = b;
	}
}
