/*
 * Gives one JDBC database a connection pool, tracks whether the database can be reached, and
 * inserts transaction rows either at once or in per-table batches. start runs init once, either
 * directly or after the server finishes initialising; init loads the driver, builds the pool,
 * checks the schema and announces connectivity. Inserts borrow a pooled connection through connect
 * and return it with release, retrying whenever the connection was closed or the error is
 * recoverable. A failed connect that means the database is down clears the shared connected flag,
 * stops the batch timer and starts a monitor thread that re-enables everything once a raw
 * connection succeeds. Batched rows wait in per-table lists that are written when they reach
 * batchSize or when a fixed-rate timer task flushes them.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.google.common.base.Throwables;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.ThreadPoolAction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.FastList;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

/**
 * Pooled JDBC access to one database, with optional batched inserts.
 */
public class SqlDatabase implements Shutdownable {

	/**
	 * Keys under which init stores the credential user name and password in the client info
	 * properties passed to DriverManager.
	 */
	public final static String UID = "user";
	public final static String PWD = "password";

	static final Logger logger = Logger.getLogger(SqlDatabase.class);

	/**
	 * Set only after init completes; addListener asserts it is still false, so listeners must be
	 * registered before startup finishes.
	 */
	private volatile boolean		started;
	/**
	 * Guards start so that init is scheduled or run at most once, even if start is called again.
	 */
	private final AtomicBoolean		startPending = new AtomicBoolean();

	public final String				connectionUrl;
	/**
	 * Incremented each time the database is disabled after a non-transient connect failure.
	 */
	private final AtomicLong 		connectFailureCount = new AtomicLong();
	
	public final DatabaseType		type;
	/**
	 * Pool settings are passed unchanged to the Pool constructor in init, so they must be set
	 * before start.
	 */
	private int						connectionPoolInitialSize = 2;
	private String					driver;
	private int						connectionPoolCapacity = 100;
	private boolean					connectionPoolFairLock = false;
	private int						connectionPoolConcurrencyLevel = 4;
	private Properties				clientInfoProperties = new Properties();		
	/**
	 * Applied to each new connection; init forces it to false whenever batchSize is above zero,
	 * because the batch path commits each batch explicitly.
	 */
	private boolean					autoCommit = true;
	private int						isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	private String					defaultSchema;

	int								preparedStatementCacheLimit = 100;			
	InsertType						insertType = InsertType.WIDE;

	/**
	 * Zero makes insert write each row immediately; above zero, rows of one table collect until
	 * this many are pending, which is also the fixed capacity of each per-table list.
	 */
	private int						batchSize = 100;
	private ScheduledThreadPoolExecutor timerService;
	/**
	 * Period of the flush timer; the first flush runs one full interval after the task starts.
	 */
	private long					batchCommitIntervalNanos = TimeUnit.SECONDS.toNanos(1);
	private int						batchCoreThreadPoolSize = 10;					
	
	/**
	 * Sleep between reconnect attempts of the connectivity monitor thread.
	 */
	int								connectivityPollMillis = 1000;

	private Pool<SqlConnection>		connectionPool;
	private Batch					batch;
	private BatchCommitTask			batchCommitTask;
	
	private String 					name;
    private OmrHelper.Credential	credentials;
    private boolean					timeUsesSasEpoch;
    private Action					insertFailedAction; 

    /**
     * The database type comes from the second colon-separated part of the URL, upper-cased: for
     * "jdbc:oracle:thin:..." the token "oracle" gives DatabaseType.ORACLE. A URL with no colon, or
     * a token that names no constant, makes the constructor throw. The name starts as the very
     * same string object as the URL, which init uses to tell that no other name was set.
     */
    public SqlDatabase(String connectionUrl) {
		this.connectionUrl = connectionUrl.trim();
		this.name = this.connectionUrl;
		String s = this.connectionUrl.split(":")[1].toUpperCase();
		this.type = DatabaseType.valueOf(s);
    	this.driver = type.defaultDriver;
    	this.timeUsesSasEpoch = type.timeUsesSasEpoch;
	}
	
	
	/**
	 * Core size of the scheduled executor that init creates for the flush timer; it is read only
	 * in init, so changing it after start has no effect.
	 */
	public void setBatchCoreThreadPoolSize(int size) {
		this.batchCoreThreadPoolSize = size;
	}
	
	public void setCredentials(OmrHelper.Credential credentials) {
		this.credentials = credentials;
	}
	
	public void setTimeUsesSasEpoch(boolean enabled) {
		this.timeUsesSasEpoch = enabled;
	}
	
	public boolean timeUsesSasEpoch() {
		return this.timeUsesSasEpoch;
	}

	private String composeDefaultName() {
		return getDefaultSchema();
	}
	
	/**
	 * Converted to nanoseconds, so 250 ms becomes 250,000,000 ns; the new value is used the next
	 * time the flush task is started.
	 */
	public void setBatchCommitIntervalMillis(long millis) {
		this.batchCommitIntervalNanos = TimeUnit.MILLISECONDS.toNanos(millis);
	}
	
	public void setBatchSize(int size) {
		this.batchSize = size;
	}

	public void setInitialConnectionCount(int count) {
		this.connectionPoolInitialSize = count; 
	}
	
	public void setDriver(String driver) {
		this.driver = driver.trim();		
	}
	
	public void setInsertType(InsertType type) {
		this.insertType = type;
	}
	
	public void setConnectivityMonitorPollIntervalMillis(int millis) {
		this.connectivityPollMillis = millis;
	}
	
	public void setPreparedStatementCacheLimit(int limit) {
		this.preparedStatementCacheLimit = limit;
	}

	public void setDefaultSchema(String schema) {
		this.defaultSchema = schema.trim();
	}
	
	/**
	 * Throws ConfigurationException when no schema was set; init relies on this both for the
	 * default name and for schema validation, so a database without a default schema cannot start.
	 */
	public String getDefaultSchema() {
		if (defaultSchema == null) 
			throw new ConfigurationException("default schema is not set");
		return defaultSchema;
	}


	/**
	 * Gets the client info properties.
	 *
	 * @return the client info properties
	 */
	public Properties getClientInfoProperties() {
		return clientInfoProperties;
	}
	

	/**
	 * Sets the client info properties.
	 *
	 * @param clientInfo the new client info
	 */
	public void setClientInfoProperties(Properties clientInfo) {
		 this.clientInfoProperties = clientInfo;
	}


	/**
	 * Setter for <code>connectionPoolCapacity</code>.
	 *
	 * @param connectionPoolCapacity the connectionPoolCapacity to set
	 */
	public void setConnectionPoolCapacity(int connectionPoolCapacity) {
		this.connectionPoolCapacity = connectionPoolCapacity;
	}


	/**
	 * Setter for <code>connectionPoolFairLock</code>.
	 *
	 * @param connectionPoolFairLock the connectionPoolFairLock to set
	 */
	public void setConnectionPoolFairLock(boolean connectionPoolFairLock) {
		this.connectionPoolFairLock = connectionPoolFairLock;
	}


	/**
	 * Setter for <code>connectionPoolConcurrencyLevel</code>.
	 *
	 * @param connectionPoolConcurrencyLevel the connectionPoolConcurrencyLevel to set
	 */
	public void setConnectionPoolConcurrencyLevel(int connectionPoolConcurrencyLevel) {
		this.connectionPoolConcurrencyLevel = connectionPoolConcurrencyLevel;
	}


	/**
	 * Setter for <code>autoCommit</code>.
	 *
	 * @param autoCommit the autoCommit to set
	 */
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}


	/**
	 * Setter for <code>isolationLevel</code>.
	 *
	 * @param isolationLevel the isolationLevel to set
	 */
	public void setIsolationLevel(int isolationLevel) {
		this.isolationLevel = isolationLevel;
	}

	/**
	 * set the name of the server resource (e.g. connection URL)
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * With a server context, any insert-failed action is started right away, but init is deferred
	 * to an OSE listener that runs when server initialisation completes; without one, init runs on
	 * the calling thread. In both cases started becomes true only after init returns, and later
	 * calls do nothing because startPending is already set.
	 */
	public synchronized void start(final ServerContext ctx) throws Exception {
		
		if(startPending.compareAndSet(false, true)) {
			if (ctx != null){
				if (insertFailedAction != null) insertFailedAction.start(ctx);
				ctx.ose.addListener(new OSE.Listener() {
					@Override
					public void initializationComplete(OSE ose) {
						SqlDatabase.this.init();
						SqlDatabase.this.started = true;
					}
				});
			}else{
				init();	
				started = true;
			}
		}
	}

	private void init() {

		// Identity comparison: the name is replaced by the default schema only while it is still
		// the URL string assigned in the constructor.
		if (name == connectionUrl)
			name = composeDefaultName();
		
		SqlUtils.loadDriver(driver, logger);
		
		// Fails before any connection is attempted when no credentials were set; the user name and
		// decoded password then travel in the properties given to DriverManager.getConnection.
		Configurations.ensureNotNull("credentials", credentials);
		this.clientInfoProperties.put(UID, this.credentials._username);
		this.clientInfoProperties.put(PWD, this.credentials._decodedPasswd);
		
		if (logger.isTraceEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append(this).append(" Client Info Properties");
			// the password is left out of the log
			Properties logged = new Properties();
			logged.putAll(this.clientInfoProperties);
			logged.remove(PWD);
			StringBuilders.append(sb, logged, "\n  ");
			logger.trace(sb);
		}

		// Batching turns auto-commit off for every pooled connection, since insertBatch commits
		// each batch as one unit; an existing timer executor is kept rather than replaced.
		if (batchSize > 0) {
			this.autoCommit = false;
			if(this.timerService == null){
				NamedThreadFactory threadFactory = new NamedThreadFactory(this.name + " Batch", /* asDaemon: */false);
				this.timerService = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(batchCoreThreadPoolSize, threadFactory);
			}
			this.batch = new Batch();				
			this.batchCommitTask = new BatchCommitTask();
		}

		// The pool makes connections through createConnection, so a failed connect can disable the
		// database from inside any pool call.
		connectionPool = new Pool<SqlConnection>(
				connectionPoolCapacity, 
				connectionPoolFairLock, 
				connectionPoolConcurrencyLevel, 
				connectionPoolInitialSize) {
			
			@Override
			protected SqlConnection create() {
				return createConnection();
			}
		};
		// connected is set before the pool starts so that, if a connection made while the pool
		// starts fails non-transiently, createConnection can flip it to false and start the
		// monitor.
		connected.set(true);
		this.connectionPool.start();
		
		validateDefaultSchema();
		
		// Announces that the database is up, which also starts the batch flush timer.
		notifyListeners(true);
	}
	
	/**
	 * fails if the default schema has no tables
	 */
	private void validateDefaultSchema() {
		try (SqlConnection cnxn = connect()) {
			try (Statement stmt = cnxn.connection.createStatement()) {
				String s = getDefaultSchema();
				// The check uses the connection's table listing for the schema; an SQLException
				// here is wrapped as UnavailableException, so init fails.
				if (cnxn.getTables(s).isEmpty())
					throw new UnavailableException("The schema \"" + s + "\" has no tables!");
			}
		} catch (SQLException e) {
			throw new UnavailableException(e);
		}	
	}

	/**
	 * get the column info of a table, retrying on recoverable errors
	 */
	public ArrayList<ColumnInfo> getColumnInfo(String table) throws SQLException {

		// Each attempt borrows a connection and release runs in finally even on continue, so a
		// closed connection is discarded rather than recycled. A recoverable error closes the
		// connection before the retry, and any other SQLException goes to the caller.
		for(;;){
			SqlConnection cnxn = connect();
			try {
				return cnxn.getColumnInfo(table);
			} catch (SQLException e) {
				if (cnxn.isClosed()) continue; // a recovery attempt should have been started and removed it from pool
				if (isRecoverable(e)) {
					cnxn.close();
					continue;						
				}
				throw e;
			} finally {
				release(cnxn);
			}
		}
	}

	@Override
	public void shutdown() {
		// The commit task is stopped and its pending inserts flushed before the pool shuts down.
		if (batchCommitTask != null) {
			batchCommitTask.stop();
			batchCommitTask.run();
		}
		Services.shutdown(this.connectionPool);
		if(timerService != null){
			this.timerService.shutdown();
		}
	}
	
	@Override
	public String toString() {
		return "[" + name + "]";
	}
    
	/**
	 * Writes one row on a pooled connection and commits explicitly when auto-commit is off;
	 * closed-connection and recoverable errors retry on another connection, and any other
	 * SQLException is logged and rethrown inside a RuntimeException. The break is reached only on
	 * success, because every failure path either continues or throws.
	 */
	private void insertNow(String table, Transaction txn, SqlParam[][] paramsBySegmentType) {

		for(;;){
			SqlConnection cnxn = connect();
			try {
				insertNow(table, txn, paramsBySegmentType, cnxn);
				if (!autoCommit)
					cnxn.commit();
			} catch (SQLException e) {
				if (cnxn.isClosed()) continue;
				if (isRecoverable(e)) {
					cnxn.close();
					continue;						
				}
				logger.error("INSERT failed:" + SqlUtils.toString(e, "\n"), e);
				throw new RuntimeException("", e);
			} finally {
				release(cnxn);
			}
			break;
		}
	}	
    
	/**
	 * Delegates to the configured insert type, which decides how the row is written; the caller
	 * owns the connection and the commit.
	 */
	public void insertNow(String table, Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException {
		insertType.insert(table, txn, paramsBySegmentType, cnxn);
	}
    
    /**
     * insert transaction
     * add to insert batch
     * run if batch is full
     */
	private void insertBatch(String table, Transaction txn, SqlParam[][] params) {
				
		PendingInsert insert = new PendingInsert(table, txn, params);
		
		// addUntilFull returns null until the table's list reaches batchSize, and insertBatch
		// ignores null, so most calls only queue the row; with batchSize 100, the 100th row drains
		// all 100 and writes them on the caller's thread.
		PendingInsert[] inserts = this.batch.addUntilFull(insert);
		insertBatch(table, inserts);
	}	

	/**
	 * runs the inserts as one JDBC batch, preparing a new statement whenever the parameters change
	 * 
	 * @param inserts insert records to run as a batch
	 * 
	 * @throws SQLException
	 */
	private void insertSqlBatch(String table, PendingInsert[] inserts, SqlConnection cnxn) throws SQLException {

		SqlParam[][] lastSqlParams = null;
		PreparedStatement stmt = null;
        try {
	        for (PendingInsert insert : inserts) {
	        	
	        	// Consecutive inserts that share the same params array, by identity, reuse the
	        	// prepared statement; a different array calls cnxn.wide and fetches the insert
	        	// statement again.
	        	if (lastSqlParams != insert.params) {
	        		cnxn.wide(insert.params);
	        		lastSqlParams = insert.params;
	        		stmt = cnxn.getInsertStatement(table);		        		
	        	} 
	        	cnxn.setParameters(stmt, insert.txn, cnxn.params);
	            stmt.addBatch();
	        }

	        // All queued rows go out in one executeBatch; committing is left to the caller.
	        stmt.executeBatch();

		} finally {
			// The statement is handed back to the connection even when setting parameters or
			// adding a row fails.
			cnxn.release(stmt);
		}
	}
		
	/**
	 * 
	 * @param e
	 * @return true if the SQLException means the connection is bad (i.e. we could be recover by discarding it and re-trying, etc.)
	 */
	public static boolean isRecoverable(SQLException e) {
		// Walks the getNextException chain, so a plain SQLException whose next exception is an
		// SQLRecoverableException counts as recoverable.
		if (e instanceof SQLRecoverableException)
			return true;
		// TODO should we also test SQLState?
		if ((e = e.getNextException()) != null)
			return isRecoverable(e);
		
		return false;
	}

	
	public void setInsertFailedAction(Action insertFailedAction) {
		this.insertFailedAction = insertFailedAction;
	}
	
	/**
	 * inserts the not yet inserted records one by one with auto commit on
	 * 
	 * @param inserts
	 */
	private void insertOneAtATime(FastList<PendingInsert> inserts) {
		
		// The list's size is the index of the next unhandled record and its capacity the total, so
		// after a reconnect the loop resumes where it stopped instead of repeating rows already
		// written or reported.
		int capacity = inserts.currentCapacity();
		for (;;) {
			SqlConnection cnxn = connect();
			try {
				// Auto-commit is switched on so each row commits on its own, and the saved mode is
				// restored in finally before the connection goes back to the pool.
				boolean autoCommitSav = cnxn.connection.getAutoCommit();
				cnxn.connection.setAutoCommit(true);
				try {
		            for (int i = inserts.size(); i < capacity; ) {
		                PendingInsert insert = inserts.get(i);
			            try {
							insert.insert(cnxn);
						} catch (SQLException e) {
							// TODO should we not rollback or marked as committed as this could put the connection in a bad state?
							if (cnxn.isClosed()) {
								// a recovery attempt should have been started and removed it from pool
								throw e;
							} else if (isRecoverable(e)) {
								// Connection-level failures leave the inner loop so the outer loop
								// can retry on another connection; any other error is reported for
								// that row only and the loop moves on.
								throw e;
							}
							executeInsertFailedAction(insert, e);
						}
		                // The size advances after a success or after the failure was reported,
		                // marking the row as handled.
		                inserts.setSize(++i);
		            }
				} finally {
					cnxn.connection.setAutoCommit(autoCommitSav);
				}
			} catch (SQLException e) {
				// A closed connection is simply retried, a recoverable error closes it first, and
				// anything else is logged; every branch retries with a new connection, resuming at
				// the saved size.
				if (cnxn.isClosed()) {
					// a recovery attempt should have been started and removed it from pool
		        } else if (isRecoverable(e)) {
					cnxn.close();
				} else {
					logger.error("", e);
				}
				continue;
			} finally {
				release(cnxn);
			}
			break;
		}
	}


	/**
	 * With an action configured, a ServerTransaction first receives the cause in failureReason so
	 * the action can see it; errors from the action itself are logged and swallowed so the
	 * remaining rows still get inserted. Without an action the failure is only logged.
	 */
	private void executeInsertFailedAction(PendingInsert insert, Throwable t) {
		if (insertFailedAction != null) {
			if (insert.txn instanceof ServerTransaction) {
				((ServerTransaction) insert.txn).failureReason = t;
			}
			try {
				this.insertFailedAction.execute(insert.txn);
			} catch (Throwable t2) {
				logger.error("Error executing the insertFailedAction", t2);
			}
		} else {
			logger.error("INSERT failed", t);
		}
	}

	void insertBatch(String table, PendingInsert[] inserts) {

		// Null is what addUntilFull returns for a list that is not full yet, so this is the common
		// no-op case.
		if (inserts == null || inserts.length == 0) return;

		FastList<PendingInsert> list = null;
		try {
			for (;;) {
				SqlConnection cnxn = connect();
				try {
					// WIDE rows go out as one JDBC batch; other insert types run each record's own
					// insert on the shared connection, and all are committed together.
					if (this.insertType == InsertType.WIDE) {
						insertSqlBatch(table, inserts,cnxn);
					} else {
			            for (PendingInsert insert : inserts) {
			            	insert.insert(cnxn);
			            }
					}
			        cnxn.commit();
				} catch (SQLException e) {
					if (cnxn.isClosed()) {
						continue; // a recovery attempt should have been started and removed it from pool 
					} if (isRecoverable(e)) {
						cnxn.close();
						continue;
					}
					
					// A non-recoverable failure rolls the whole batch back and retries row by row,
					// so one bad row does not lose the others; the break after finally then ends
					// the loop.
					logger.warn("Inserting " + inserts.length +" records one at time (slow). The batch insert to "+table+" failed:" + SqlUtils.toString(e));
					cnxn.rollback();
					list = new FastList<PendingInsert>(inserts);
			        insertOneAtATime(list);
				} finally {
					release(cnxn);
				}
				break;				
			}			
		} catch (UnavailableException e) {
			if (list == null)
				list = new FastList<PendingInsert>(inserts);
			this.batch.putBack(list);
		} 
	}

		
	/**
	 * 
	 * @param txn
	 * @param paramsBySegmentType 
	 */
	public void insert(String table, Transaction txn, SqlParam[][] paramsBySegmentType) {
		// A zero batch size writes the row synchronously on the caller's thread; otherwise the row
		// is queued and written either by this call, if it fills the batch, or later by the flush
		// timer.
		if (batchSize == 0) {
			insertNow(table, txn, paramsBySegmentType);
		} else {
			insertBatch(table, txn, paramsBySegmentType);
		}
	}

	public SqlConnection connect() {
		SqlConnection cnxn = connectionPool.next();
		// Each borrower starts with committed false, so release rolls back any work that was not
		// marked committed.
		cnxn.committed = false;
		return cnxn;
	}		
	
	/**
	 * rolls back an uncommitted connection and returns it to the pool
	 * 
	 * @param cnxn
	 */
	public void release(SqlConnection cnxn) {
		// Rolling back first keeps uncommitted work from leaking to the next borrower; a closed
		// connection is discarded rather than recycled, so the pool can replace it.
		if (!cnxn.committed) {
			cnxn.rollback();	
		}
		
		if (cnxn.isClosed()) {
			// replace closed connection
			this.connectionPool.discard(cnxn);
			logger.debug("connection " + cnxn + "discarded (closed)");
		} else {
			this.connectionPool.recycle(cnxn);
		}

	}		
	
	private Connection createSqlConnection() throws SQLException  {
		return DriverManager.getConnection(connectionUrl, this.clientInfoProperties);
	}	
	
	private SqlConnection createConnection()  {

		try {
			if (logger.isDebugEnabled())
				logger.debug(this + " connecting");

			Connection cnxn = createSqlConnection();
			// Each new connection gets the configured auto-commit and isolation level; init may
			// have turned auto-commit off for batching.
			cnxn.setAutoCommit(this.autoCommit);
			cnxn.setTransactionIsolation(isolationLevel);
			if (logger.isInfoEnabled())
				logger.info(this + " connected");

			return new SqlConnection(this,cnxn);

		} catch (SQLException e) {
			// Only the thread that flips connected from true to false calls disable, so a burst of
			// failed connects starts a single monitor; every failure, transient or not, reaches
			// the caller as UnavailableException.
			if (connectExceptionIsNonTransient(e)) {
				if (connected.compareAndSet(true, false)) {
					disable(e);
				}
			}
			throw new UnavailableException(e);
		}
	}
	
	/**
	 * true if the connect failure means the database cannot be reached (vendor error codes and I/O root causes included)
	 */
	private boolean connectExceptionIsNonTransient(SQLException e){
		// A SQLNonTransientConnectionException counts for every database type; for ORACLE, three
		// vendor error codes and any failure whose root cause is an IOException also count.
		if (e instanceof SQLNonTransientConnectionException)
			return true;
		if (type == DatabaseType.ORACLE){
			if (e.getErrorCode() == 1034)
				return true;
			if (e.getErrorCode() == 1089)
				return true;
			if (e.getErrorCode() == 1033)
				return true;
			Throwable rootCause = Throwables.getRootCause(e);
			if (rootCause instanceof IOException)
				return true;
		}
		return false;
	}



	/**
	 * marks the database as down and starts a thread that polls until a connection succeeds again
	 * 
	 * @param e
	 */
	private synchronized void disable(SQLException e) {

		logger.error(this + " DISABLED, connect failed", e);
		// Listeners hear of the outage first, which also stops the batch flush timer.
		notifyListeners(false);
		connectFailureCount.incrementAndGet();

		// The monitor opens and closes a raw DriverManager connection, bypassing the pool, every
		// connectivityPollMillis; the first success calls enable and ends the thread. An interrupt
		// also ends it, and connect errors of the expected kinds are retried without logging.
		Thread monitor = new Thread(name + " Connectivity Monitor") {

			@Override
			public void run() {
				for(;;) {
					try {
						Thread.sleep(connectivityPollMillis);
					} catch (InterruptedException e) {
						return;
					}
					try {
						Connection cnxn = createSqlConnection();
						cnxn.close();
						enable();
						return;
					} catch (SQLException e) {
						if (connectExceptionIsNonTransient(e) || isRecoverable(e)){
						}else{
							logger.error("connect failed:", e);
						}
					}
				}
			}
		};
		
		// A daemon thread, so a monitor still polling never keeps the JVM alive.
		monitor.setDaemon(true);
		monitor.start();
	}
	
	private synchronized void enable() {

		boolean changed;
		// enable is called only by the monitor after connected was flipped to false, so this
		// compareAndSet is expected to succeed; the true notification restarts the batch flush
		// timer.
		changed = connected.compareAndSet(false, true);
		assert changed;
		logger.info(this + " enabled, connectivity restored");
		notifyListeners(true);
	}	
	
    /**
     * get the count of rows in a table
     * 
     * @return number of records in the table (or error message)
     */
    public String getRowCount(String table) {
    	SqlConnection cnxn = this.connectionPool.next();
        try {
			long count = cnxn.getRowCount(table);
			// The count is formatted with the default locale's integer format, so 1234567 may read
			// "1,234,567"; a failure returns the exception text instead of throwing.
			return NumberFormat.getIntegerInstance().format(count);
        } catch (SQLException e) {
        	return e.toString();
        } finally {            	
        	connectionPool.recycle(cnxn);
        }

    }
    
	static public class UnavailableException extends RuntimeException {
		/**
		 * Unchecked signal that the database cannot be reached or the schema is unusable;
		 * insertBatch catches it to put rows back.
		 */
		private static final long	serialVersionUID	= 1L;

		UnavailableException(Throwable cause) {
			super(cause);
		}

		UnavailableException(String msg) {
			super(msg);
		}

		public UnavailableException() {
			super();
		}
	}
	
	/**
	 * periodically inserts whatever has been batched so far
	 */
	private class BatchCommitTask implements Runnable {
		
		private FutureTask<?> future;
		
		/**
		 * Cancels any previous schedule first, so at most one fixed-rate flush is active.
		 */
		synchronized void start() {
			this.stop();
			this.future = (FutureTask<?>) timerService.scheduleAtFixedRate(batchCommitTask, batchCommitIntervalNanos, batchCommitIntervalNanos, TimeUnit.NANOSECONDS);
		}		
		
		synchronized void stop() {
			if (this.future != null) {
				// cancel(false) lets a flush already in progress finish.
				this.future.cancel(false);
				this.future = null;
			}
		}
		

		@Override
		public void run() {
			
			// Throwables are caught because a ScheduledThreadPoolExecutor suppresses later runs of
			// a periodic task once a run throws.
			try {
				PendingInsert[] inserts;
				for (FastList<PendingInsert> list : batch.insertsByTable.values()){
					// The lock is the same one addUntilFull and putBack take; rows are written
					// outside it so queuing continues meanwhile, and the table comes from the
					// first drained record.
					synchronized (list) {
						inserts = list.drain();
					}
					if (inserts != null)
						insertBatch(inserts[0].table, inserts);
				}
			} catch (Throwable e) {
				logger.error(e,e);
			}			
		}
	}

	/**
	 * pending inserts per table
	 */
	private final class Batch {
		
		/**
		 * One list per table name, created on first use with capacity batchSize.
		 */
		final ConcurrentHashMap<String, FastList<PendingInsert>> insertsByTable = new ConcurrentHashMap<String, FastList<PendingInsert>>(256);
		
		public Batch() {
		}

		@SuppressWarnings("unchecked")
		private FastList<PendingInsert> get(String tableNm) {
			FastList<PendingInsert> list = insertsByTable.get(tableNm);
			if (list == null) {
				list = new FastList<PendingInsert>(new PendingInsert[batchSize]);
				// putIfAbsent settles a race when two threads create the list for a new table: the
				// loser adopts the winner's list.
				FastList<PendingInsert> prev = insertsByTable.putIfAbsent(tableNm, list); 
				if (prev != null)
					list = prev;
			}
			return list;
		}
		
		/**
		 * adds the insert and drains the list once it is full
		 * 
		 * @param e
		 * @return the drained inserts, or null if the list is not full yet
		 */
		@CheckForNull PendingInsert[] addUntilFull(PendingInsert e) {
			FastList<PendingInsert> inserts = get(e.table);
			PendingInsert[] drained;
			synchronized (inserts) {
	            inserts.add(e);	            
	            // Draining inside the lock means exactly one caller receives a full batch.
	            drained =  inserts.isFull() ? inserts.drain() : null;
            }
			return drained;
		}			
		
		/**
		 * put back transactions which couldn't be inserted during commit.
		 */
		void putBack(FastList<PendingInsert> funnyList) {
			// Records from the list's size up to its capacity are the ones not yet handled; they
			// are appended to the table's current pending list under its lock, so size 3 and
			// capacity 10 puts back 7.
			int i = funnyList.size();
			int capacity = funnyList.currentCapacity();
			if (i < capacity) {
				logger.info("putting back " + (capacity - i) + " transactions for insert");
				PendingInsert insert = funnyList.get(i);
				FastList<PendingInsert> inserts = get(insert.table);
				synchronized (inserts) {
					for (;;) {
						inserts.add(insert);
						++i;
						if (i < capacity) {
							insert = funnyList.get(i);
						} else {
							break;
						}
					}
				}
			}
		}
	}

	public ByteArrayFactory payloadFactory = new ByteArrayFactory();

	/**
	 * gets a sql parameter for the column and field
	 * 
	 * @param columnInfo
	 * @param field
	 * @return
	 */
	public SqlParam getParameter(ColumnInfo columnInfo, Field field) {
		// The database type decides how a column and field become an SQL parameter.
		return this.type.createParameter(columnInfo, field);		
	}

	private void notifyListeners(final boolean connected) {

		// At debug level, an up notification borrows a connection to log its metadata and
		// properties.
		if (connected && logger.isDebugEnabled()) {
    		SqlConnection cnxn = connect();
        	try {
        		logger.debug(cnxn + "Connection Metadata:\n" + cnxn.getConnectionMetadata());
        		logger.debug(cnxn + "Connection Properties:\n" + cnxn.getConnectionProperties());
			} finally {
				connectionPool.recycle(cnxn);
			}
		}

		// A local copy of the array, so a concurrent addListener does not change this pass.
		Listener[] listeners = SqlDatabase.this.listeners;
		// thread pool listeners are told only after the batch commit task has been started or stopped
		for (Listener listener: listeners) {
			if (listener instanceof ThreadPoolAction.DatabaseListener)
				continue;
			notifyListener(listener, connected);
		}

		// The flush timer starts on an up notification and stops on a down one, between the two
		// listener passes.
		if (this.batchCommitTask != null) {
			if (connected)
				this.batchCommitTask.start();
			else
				this.batchCommitTask.stop();
		}

		for (Listener listener: listeners) {
			if (listener instanceof ThreadPoolAction.DatabaseListener)
				notifyListener(listener, connected);
		}
	}

	private void notifyListener(Listener listener, final boolean connected) {
		// Exceptions from one listener are logged so the remaining listeners are still notified.
		try {
			listener.databaseConnectivityChanged(connected);				
		} catch (Throwable e) {
			logger.error("An error occured executing the listener callback", e);
		}
	}
	
	public interface Listener {
	   void databaseConnectivityChanged(boolean isUp) throws SQLException;
	}
	
	/**
	 * Copy-on-write array: addListener replaces it with a longer copy instead of changing it in
	 * place.
	 */
	private Listener[] listeners = new Listener[0];
	/**
	 * Whether the database is considered reachable; set in init, cleared by createConnection and
	 * restored by enable.
	 */
	private final AtomicBoolean	connected = new AtomicBoolean(false);

	public synchronized void addListener(Listener listener) {
		assert(!started);
		// Duplicates, by equals, are ignored; a new listener is told the current state at once
		// instead of waiting for the next change.
		if (Arrays.asList(listeners).contains(listener))
			return;
		Listener[] l = Arrays.copyOf(listeners, listeners.length+1);			
		l[listeners.length] = listener;
		listeners = l;

		notifyListener(listener, connected.get());
	}

}
