package com.ralnoro.finserv.creditfraud.common.persistence.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * This wraps a valid DataSource.
 * 
 * This utility can be used to wrap (and fix) a data source which needs a fix.<br/>
 * 
 * A list of ConnectionModifier interfaces can be given which allow for providing dynamic proxies for
 * the data source to access and modify the data being received from the data source.
 * 
 * e.g. For ORACLE the PreparedStatement used to support batch updates does not provide count of the number of rows affected. 
 *      To resolve this, the PreparedStatement object can be overridden so that executeBatch uses the value of getUpdateCount. 
 */
public class DataSourceWrapper implements DataSource
{
	private DataSource _dataSource;
	/**
	 * Applied in list order; null means connections are returned unwrapped.
	 */
	private List<ConnectionModifier> _connectionModifiers;
	
	public DataSourceWrapper(DataSource dataSource)
	{
		_dataSource = dataSource;
	}
	
	public List<ConnectionModifier> getConnectionModifiers()
    {
        return _connectionModifiers;
    }

    public void setConnectionModifiers(List<ConnectionModifier> connectionModifiers)
    {
        this._connectionModifiers = connectionModifiers;
    }

    /**
     * Each modifier wraps the result of the previous one, so the last modifier is outermost. For a
     * list [A, B] the caller gets B's wrapper around A's wrapper around the real connection.
     */
    private Connection getModifiedConnection(Connection connection) throws SQLException
	{
	    if (_connectionModifiers == null)
	    {
	        return connection;
	    }
	    
	    Connection proxy = connection;
	    for (ConnectionModifier handler : _connectionModifiers)
	    {
	        proxy = handler.getInstance(proxy);
	    }
        return proxy;
	}

	public Connection getConnection() throws SQLException
	{
	    // Both getConnection variants go through the same modifier chain.
	    return getModifiedConnection(_dataSource.getConnection());
	}

	public Connection getConnection(String username, String password) throws SQLException
	{
	    
		return getModifiedConnection(_dataSource.getConnection(username, password));
	}

	public PrintWriter getLogWriter() throws SQLException
	{
		// Log writer and login timeout settings are delegated unchanged to the wrapped source.
		return _dataSource.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException
	{
		_dataSource.setLogWriter(out);
	}

	public void setLoginTimeout(int seconds) throws SQLException
	{
		_dataSource.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() throws SQLException
	{
		return _dataSource.getLoginTimeout();
	}
}
