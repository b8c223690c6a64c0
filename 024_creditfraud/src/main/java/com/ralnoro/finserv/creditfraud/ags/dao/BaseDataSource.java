/*
 * Extends the DBCP pool so that every connection it hands out has auto-commit off and an isolation
 * level chosen from the configured engine type. The data store name and validation query are plain
 * settings read by RecoverableDbConnection, which this class creates around itself. init turns on
 * prepared-statement pooling and logs the pool settings at debug level.
 */
package com.ralnoro.finserv.creditfraud.ags.dao;

import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class BaseDataSource extends BasicDataSource implements Constants
{
    private static final Logger log = LogManager
                    .getLogger(BaseDataSource.class, LogManager.LogComponent.DBACCESS);
    public static final String BEAN_NAME = "dataSource";

    /**
     * Set only by setEngineType; it stays 0 if that setter is never called, and getConnection
     * applies it to each connection.
     */
    private int transactionIsolationLevel;
    
    private String _engineType;  
    private String _dataStore;
    private String _validateQuery;
    
    public BaseDataSource()
    {
        super();
    }
    
    public void init()
    {
        setPoolPreparedStatements(true);
        if (log.isDebugEnabled())
        {
            log.debug("Default auto-commit: " + super.getDefaultAutoCommit());
            log.debug("Isolation level: " + super.getDefaultTransactionIsolation());
            log.debug("Initial size: " + super.getInitialSize());
            log.debug("Max active: " + super.getMaxActive());
            log.debug("Max idle: " + super.getMaxIdle());
            
            log.debug("Max open prepared statements:" + super.getMaxOpenPreparedStatements());
            log.debug("Min idle: " + super.getMinIdle());
            log.debug("Pool prepared statements:" + super.isPoolPreparedStatements());
        }
    }
    
    public Connection getConnection() throws SQLException
    {
        Connection con = super.getConnection();
        // Every borrowed connection, new or reused from the pool, is reset here, so callers must
        // commit or roll back themselves.
        con.setAutoCommit(false);
        con.setTransactionIsolation(transactionIsolationLevel);
        
        return con;
    }
    
    /**
     * Each call builds a new wrapper, which tries to open and validate a connection in its
     * constructor.
     */
    public RecoverableDbConnection getRecoverableDbConnection()
    {
        RecoverableDbConnection rdc = new RecoverableDbConnection(this);
        return rdc;
    }

    public void setEngineType(String engine)
    {
        _engineType = engine;
        // Case-insensitive match: "Oracle" selects TRANSACTION_SERIALIZABLE, while any other
        // value, including null, selects TRANSACTION_READ_UNCOMMITTED.
        if ("oracle".equalsIgnoreCase(engine))
        {
            transactionIsolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        }
        else
        {
            transactionIsolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        
    }

    public String getEngineType()
    {
        return _engineType;
    }
    
    public void setDataStore(String dataStore)
    {
        _dataStore = dataStore;
    }
    
    public String getDataStore()
    {
        return _dataStore;
    }   
    
    public void setConnectionValidationQuery(String query)
    {
        _validateQuery = query;
    }
    
    public String getConnectionValidationQuery()
    {
        return _validateQuery;
    }    
}
