/*
 * Holds one JDBC connection borrowed from a commons-dbcp BasicDataSource built from DbParams, and
 * offers static helpers that flatten SQLException chains into lists of error codes and SQL states,
 * plus logging helpers. The lifecycle is construct, then connect() or connect(AtomicInteger), then
 * commit or rollback as needed, then close(). Each of connect, commit, rollback, rollbackQuietly,
 * setLockTimeOut and close forwards to the DbContext made in the constructor, after its JDBC step.
 * The fields con and ds are null before connect and after close, and several methods check for
 * that.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedClass;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * 
 * Database utilities
 * 
 */
public class DbConnector extends OseCodedClass implements DbConstants {

    /**
     * The logger category comes from MehInterface, not this class. It is static, so every instance
     * and every static helper writes to the same logger.
     */
    static Logger log = Logger.getLogger(MehInterface.class);
    

    public Logger getLog() {
        return log;
    }

    /**
     * Throws SQLException if any getter fails. Isolation and holdability are logged as their raw
     * java.sql int constants.
     */
    public static void logConnectionStats(Connection c) throws SQLException {
        if (c == null) {
            log.info("Connection Info - no connection");
            return;
        }
        
        log.info("Connection Info - " +
                " TransactionIsolation: " + c.getTransactionIsolation() +
                " AutoCommit: " + c.getAutoCommit() +
                " Catalog: " + c.getCatalog() +
                " Holdability: " + c.getHoldability() );
        
        // Only the first warning's toString is logged; the rest of the warning chain is not
        // walked.
        SQLWarning w = c.getWarnings();
        if (w != null) {
            log.info("Connection Warnings - " + c.getWarnings().toString() );
        }
    }
    
    /** 
     * 
     * 
     * Gets ErrorCode from a SQLExcetion, handles complications of multiple
     * errors, either trough 
     * 
     * SQLExcetion.getNextException() or
     *  
     * SQLExcetion.getCause()
     * 
     * 
     * @param sql, the error to report on 
     * @param traceit, if true provide trace messages to the logger
     * @return the error codes found, in stack trace order
     */
    /* package */ static List<Integer> getErrorCode(SQLException sql, boolean traceit) {
        // Builds the list depth-first: this exception's code, then everything from the
        // getNextException chain, then everything from the cause. For example, if A has next B and
        // cause C, and C is an IOException, the result is [A, B], because C contributes nothing.
        List<Integer> codes = new ArrayList<Integer>();
        if (sql == null) return codes;
        
        // Vendor codes can be negative, so they are stored as magnitudes. For example, -911 and
        // 911 both give 911.
        int rtn = Math.abs(sql.getErrorCode());
        codes.add(new Integer(rtn));
        
       
        SQLException next = sql.getNextException();
        if (next != null) {
            codes.addAll(getErrorCode(next,traceit));
            if (traceit) log.info("SQLException next ErrorCode",next);
        }
        
        Throwable cause = sql.getCause();
        if (cause != null) {
            if (traceit) log.info("SQLException cause ErrorCode",cause);
            // The cause is a Throwable, so this calls the public overload, which adds codes only
            // when the cause is itself a SQLException.
            codes.addAll(getErrorCode(cause,traceit));
        }
        
        return codes;
    }
    
    /** 
     * 
     * 
     * Gets ErrorCodes from a Throwable catching chain exceptions. Handles 
     * complications of complex errors. 
     * 
     * 
     * @see getErrorCode(SQLException,boolean)
     * 
     * @param t, the Throwable to be resolved 
     * @param traceit, how to report or not
     */
    public static List<Integer> getErrorCode(Throwable t, boolean traceit) {
        List<Integer> codes = new ArrayList<Integer>();
        
        // isSqlException is false for null, so a null argument gives an empty list. A SQLWarning
        // passes, because it is a subclass of SQLException.
        if (isSqlException(t)) {
            codes.addAll(getErrorCode((SQLException)t,traceit));
            // With traceit set, this also fires for each SQLException cause reached by recursion,
            // so nested partial lists are logged as well.
            if (traceit) log.info("SQL ErrorCodes in stack trace order " + codes);
        }
        
        return codes;
    }
    
    /**
     * 
     * Gets SQL States from a SQL Exception catching all the problems. 
     * 
     * @param sql
     * @param traceit
     * @return the SQL states found, in stack trace order
     */
    static List<String> getSQLState(SQLException sql, boolean traceit) {
        // Same traversal order as getErrorCode. getSQLState may return null, and that null is
        // added to the list as it is.
        List<String> codes = new ArrayList<String>();
        if (sql == null) return codes;
        
        String state = sql.getSQLState();
        codes.add(state);
        
       
        SQLException next = sql.getNextException();
        if (next != null) {
            codes.addAll(getSQLState(next,traceit));
            if (traceit) log.info("SQLException next SQLState ",next);
        }
        
        Throwable cause = sql.getCause();
        if (cause != null) {
            if (traceit) log.info("SQLException cause SQLState",cause);
            // Resolves to the Throwable overload, so a cause that is not a SQLException adds no
            // states.
            codes.addAll(getSQLState(cause,traceit));
        }
        
        return codes;
    }
    
    
    /**
     * 
     * Gets SQL States from the Throwable. Handles chained causes and
     * next excecptions.
     * 
     * @param t
     * @param traceit
     * @return the SQL states found, in stack trace order
     */
    public static List<String> getSQLState(Throwable t, boolean traceit) {
        List<String> codes = new ArrayList<String>();
        if (isSqlException(t)) {
            codes.addAll(getSQLState((SQLException)t,traceit));
            if (traceit) log.info("SQLState in stack trace order " + codes);
        }
        return codes;
    }
    
    
    /**
     * Return a short message for a SQLException
     * 
     * @param sql, exception
     * @return the exception message followed by a space
     */
    public static String toSQLExceptionShortString(SQLException sql) {
        // sql must be non-null. A null message is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(sql.getMessage());
        sb.append(" ");
        return sb.toString();
    }
    

    public static boolean isSqlException(Throwable e) {
        return SQLException.class.isInstance(e);
    }
    
    public static boolean isSqlWarning(Throwable e) {
        return SQLWarning.class.isInstance(e);
    }
    
    public static void logDataSourceStats(DataSource ds) {
        if (ds == null) {
            log.info("DataSource Info - no datasource");
            return;
        }
        // The cast requires a BasicDataSource; any other DataSource implementation throws
        // ClassCastException here.
        BasicDataSource  bds = (BasicDataSource) ds;
        log.info("DataSource Info - " +
                " NumActive: " + bds.getNumActive() +
                " MaxActive: " + bds.getMaxActive() +
                " NumIdle: " + bds.getNumIdle() +
                " MaxIdle: " + bds.getMaxIdle() +
                " MinIdle: " + bds.getMinIdle() +
                " InitialSize: " + bds.getInitialSize() +
                " MaxOpenPreparedStatements: " + bds.getMaxOpenPreparedStatements() +
                " DefaultTransactionIsolation: " + bds.getDefaultTransactionIsolation() +
                " DefaultAutoCommit: " + bds.getDefaultAutoCommit() +
                " DefaultCatalog: " + bds.getDefaultCatalog() +
                " DefaultReadOnly: " + bds.getDefaultReadOnly() 
        );
    }
    
    public static String toStmtMsg(String msg, String stmt) {
        StringBuilder sb = new StringBuilder();
        sb.append(msg); sb.append(" ");
        sb.append(StringHelper.toStringWrapped(stmt));
        return sb.toString();
    }

    /**
     * Starts at 0. connect(AtomicInteger) replaces this reference with the caller's own instance,
     * so later changes by the caller show through this field.
     */
    public AtomicInteger timeout = new AtomicInteger(0);
    
    protected Connection con;
    protected BasicDataSource ds;
    protected DbParams params;
    
    protected DbContext dbctx;
      
    public DbConnector(DbParams p) {
        // Uses this class's fully qualified name as the server-context name.
        this(DbConnector.class.getName(),p);
    }

    public DbConnector(String name, DbParams p) {
        // Wraps the name in a fresh DbServerContext.
        this(new DbServerContext(name),p,1L);
    }
    
    public DbConnector(DbServerContext sctx, DbParams p, long procLoopThreadConn) {
        // The error context from the server context goes to OseCodedClass, which
        // throttleExceptionWarn below builds on.
        super(sctx.getErrorContext());
        
        // The DbContext receives this connector and is created once per instance; every lifecycle
        // method forwards to it.
        dbctx = DbContext.create(sctx,this);
        params = p;
    }
    
    public void close() {
        boolean traceIt = log.isTraceEnabled() || SystemContext.getTraceDbOpenClose();
        // params must be non-null here, because toString is called even when tracing is off.
        String msg = "  db closing " + params.toString();
        if (traceIt) {
            log.info(msg);
            // Stats are logged before anything is closed, so they show the pool and connection as
            // they were while open.
            logDbInfo();
        }
        try {
            // The borrowed connection is closed before its pool. Each close sits in its own try
            // block, so a failure on one does not stop the other.
            if (con != null) con.close(); 
        } catch (SQLException e) {
            /* db error */
            throttleExceptionWarn(log, e, "5751", "0000","");
        } finally {
            // Nulling in finally makes a repeated close() skip both JDBC closes, and makes
            // rollback() and rollbackQuietly() no-ops afterwards.
            con = null;
        }
        
        try {          
            if (ds != null) ds.close();
        } catch (SQLException e) {
            /* db error */
            throttleExceptionWarn(log, e, "5752", "0000","");
        } finally {
            ds = null;
        }
        
        // Runs after both JDBC closes, whether or not they failed.
        dbctx.close();
    }
    
    public void commit() throws SQLException {
        if (log.isTraceEnabled()) log.trace("  committing ");
        // con is not null-checked, so commit must only follow a successful connect. dbctx.commit
        // runs only if the JDBC commit did not throw.
        con.commit();
        dbctx.commit();
    }
    
    /**
     * Returns false on each failure path and true only after the statement has executed. val is
     * not stored in the timeout field.
     */
    public boolean setLockTimeOut(int val) {
        boolean traceIt = log.isTraceEnabled() || SystemContext.getTraceDbOpenClose();
        // The SQL text depends on DbParams, so its syntax follows the configured database.
        String stmt = params.buildSetLockTimeOutStmt(val);
        String msg = "setting lock timeout: " + stmt;
        if (traceIt) log.info(msg);
        Statement s = null;
        if (con == null ) {
            if (traceIt) log.info("ERROR, " +  msg + " no connection object");
            return false;
        }
        try {
            if (con.isClosed()) {
                if (traceIt) log.info("ERROR, " +  msg + " connection is not open");
                return false;
            }
        } catch (SQLException e) {
            log.error("isClosed " + msg,e);
            return false;
        }
        
        try {
            s = con.createStatement(
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_UPDATABLE);
        } catch (SQLException e) {
            /* db error */
            throttleExceptionWarn(log, e, "5754", "0000","");
            return false;
        }
        
        try {
            s.executeUpdate(stmt);
        } catch (SQLException e) {
            /* db error */
            throttleExceptionWarn(log, e, "5755", "0000","");
            return false;
        }
        // The DbContext is told only after a successful executeUpdate.
        dbctx.setTimeout();
        if (traceIt) log.info("OK, " +  msg );
        
        return true;
    }

    public void connect() throws SQLException {
        boolean traceIt = log.isTraceEnabled() || SystemContext.getTraceDbOpenClose();
        
        String msg = "  db opening " + params.toString();
        if (traceIt) log.info(msg);
        
        String sorUrl = params.getURL();
        
        // Each call builds a new pool from the current params.
        ds = new BasicDataSource();
        ds.setDriverClassName(params.getDriverClass());
        ds.setUrl(sorUrl);
        ds.setUsername(params.dbUser);
        ds.setPassword(params.dbPswd);
        ds.setPoolPreparedStatements(true);
        // Auto-commit off and READ_COMMITTED are set as pool defaults and then again on the
        // borrowed connection below, so callers must commit or roll back themselves.
        ds.setDefaultAutoCommit(false);
        ds.setDefaultTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
        
        // If this throws, ds is already set but con is not and dbctx.connect is skipped; close()
        // still closes the pool.
        con = ds.getConnection();
        con.setAutoCommit(false);
        con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
        con.setReadOnly(false);
        if (traceIt) { logDbInfo(); log.info("OK, " +  msg ); }
        
        dbctx.connect();
    }
    
    /**
     * Connect, then set the lock timeout unless the database is Oracle
     * 
     * @throws SQLException
     */
    public void connect(AtomicInteger timout) throws SQLException {
        boolean traceIt = log.isTraceEnabled() || SystemContext.getTraceDbOpenClose();
        // Assigned before connecting, even when timout is null.
        this.timeout = timout;
        connect();
        // The timeout is set only if timout is non-null, its value is at least -1, and the
        // database is not Oracle. For example, 30 on a non-Oracle database calls
        // setLockTimeOut(30), while -2 or anything on Oracle is skipped and only traced.
        if (  (timout != null )
                && (timout.get() > -2) 
                && (!params.isOracleDatabase())) {
            // The boolean result is ignored, so a failed setting is reported only through
            // setLockTimeOut's own logging.
            setLockTimeOut(timout.get());
            
        } else {
            if (traceIt) log.info("not setting lock timeout " + (timout == null ? null : timout.get()) );
        }
    }
    
    public boolean dbInfo() {
        // Lets callers skip building messages when info logging is off.
        return log.isInfoEnabled();
    }
    
    /**
     * The dbInfo variants always log and always return true.
     */
    public boolean dbInfo(String msg) {
        LogHelper.logMessage(log, msg);
        return true;
    }
    
    public boolean dbInfoNotOK(String msg) {
        LogHelper.logMessage(log,"ERROR, " + msg);
        return true;
    }
    
    public boolean dbInfoOK(String msg) {
        LogHelper.logMessage(log,"OK, " + msg);
        return true;
    }
    
    public boolean dbInfoStmt(String msg, String stmt) {
        return dbInfo(toStmtMsg(msg,stmt));
    }
    
    /**
     * Checks trace level only, unlike the traceIt flags above, which also honour
     * SystemContext.getTraceDbOpenClose().
     */
    protected boolean dbIsTrace() { 
        if (log.isTraceEnabled()) return true;
        return false;
    }
    
    /**
     * Returns whether the message was actually logged.
     */
    public boolean dbTrace(String msg) {
        if (dbIsTrace()) {
            LogHelper.logMessage(log, msg);
            return true;
        }
        return false;
    }
    
    public void rollback() throws SQLException {
        // A no-op before connect and after close.
        if (con == null ) return;
        if (log.isTraceEnabled()) log.trace(" rollingback ");
        con.rollback();
        // Reached only if the JDBC rollback did not throw.
        dbctx.rollback();
    }
    
    public void rollbackQuietly() {
        if (con == null ) return;
        if (log.isTraceEnabled()) log.trace(" rollingbckQ ");
        try {
            con.rollback();
        } catch (SQLException e) {
            /* db error */
            throttleExceptionWarn(log, e, "5756","0000","");
        }
        // Runs even when the JDBC rollback failed, since that failure is only logged.
        dbctx.rollbackQuietly();
    }
    
    public boolean dbTraceOK(String msg) {
        if (dbIsTrace()) {
            LogHelper.logMessage(log, "OK, " + msg);
            return true;
        }
        return false;
    }
    
    public boolean dbTraceStmt(String msg, String stmt) {
        if (dbIsTrace()) {
            LogHelper.logMessage(log, toStmtMsg(msg,stmt));
            return true;
        }
        return false;
    }
 
    public DbContext getDbContext() {
        return dbctx;
    }
    
    public DbParams getDbParams() {
        return params;
    }
    
    /**
     * Always logs product, URL and driver lines. Verbose mode adds function lists, keywords and
     * the procedure listing. SQLExceptions are logged, not thrown.
     */
    public void logDatabaseMetaData() {
        if (con == null) {
            log.info("Database MetaData Info - no connection");
            return;
        }
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        try {
            DatabaseMetaData dbmtadta = con.getMetaData();
            String mtadtaint;
            int cmax,maxstatements;
            
            sb.append(dbmtadta.getDatabaseProductName());
            sb.append(" ");
            sb.append(dbmtadta.getDatabaseProductVersion());
            log.info(sb.toString());
            
            sb = new StringBuilder();
            sb.append("URL: ");
            sb.append(dbmtadta.getURL());
            log.info(sb.toString());
            
            sb = new StringBuilder();
            mtadtaint = dbmtadta.getDriverVersion();
            sb.append("DriverVersion: ");
            sb.append(mtadtaint);
            cmax = dbmtadta.getMaxConnections();
            sb.append(" MaxConnections: ");
            sb.append(cmax);
            maxstatements = dbmtadta.getMaxStatements();
            sb.append(" MaxStatements: ");
            sb.append(maxstatements);
            log.info(sb.toString());
            
            if (SystemContext.getUseVerboseReports()){ 
                sb = new StringBuilder();
                String sfun = dbmtadta.getStringFunctions();
                sb.append(" StringFunctions: ");
                sb.append(sfun);            
                log.info(sb.toString());
            
                sb = new StringBuilder();
                String ifun = dbmtadta.getNumericFunctions();
                sb.append(" NumericFunctions: ");
                sb.append(ifun);
                log.info(sb.toString());
            
                sb = new StringBuilder();
                String addkeywords = dbmtadta.getSQLKeywords();
                sb.append(" SQLKeywords: ");
                sb.append(addkeywords);
                log.info(sb.toString());

                sb = new StringBuilder();
                // Null catalog and schema patterns do not filter, and "%" matches every procedure
                // name.
                rs = dbmtadta.getProcedures(null,null,"%");
                sb.append("Procedures:");
                // Entries are appended as schema.name pairs, each followed by ", ".
                while (rs.next()) {
                    String procSchema = rs.getString("PROCEDURE_SCHEM");
                    String procName = rs.getString("PROCEDURE_NAME");
                    sb.append(procSchema);
                    sb.append(".");
                    sb.append(procName);
                    sb.append(", ");
                }
            }
        } catch (SQLException e) {
            log.error(e);
        } finally {
            // The ResultSet exists only in verbose mode, so it is closed here whether the loop
            // ended normally or by an exception.
            if (rs != null) {
                try { 
                    rs.close();
                } catch (SQLException e) {
                    log.error(e);
                }
                rs = null;
            }
        }
    }
    
    public void logDbInfo() {
                        
        // Pool stats come first because they cannot throw SQLException. Before connect, both calls
        // log their "no ..." messages.
        logDataSourceStats(ds);
        try {
            logConnectionStats(con);
        } catch (SQLException e) {
            log.error(e);
        }
    }
    
    @Override
    public String toString() {
        // Requires dbctx, which every constructor sets.
        return dbctx.toString();
    }
}
