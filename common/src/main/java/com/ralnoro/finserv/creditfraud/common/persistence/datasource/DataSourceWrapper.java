/*
 * Decorates a DataSource so that each connection it hands out passes through a configurable chain
 * of ConnectionModifier objects. Both getConnection forms fetch from the wrapped source and then
 * run getModifiedConnection. The remaining DataSource methods pass straight through. The modifier
 * list is set after construction, and while it is null, raw connections are returned.
 */
package com.ralnoro.finserv.creditfraud.common.persistence.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * Wrapper for DataSource objects
 * Uses the decorator pattern
 */
public class DataSourceWrapper extends AbstractDataSource
{
    private List<ConnectionModifier> _connectionModifiers;

    public DataSourceWrapper(DataSource dataSource)
    {
        super(dataSource);
    }

    public List<ConnectionModifier> getConnectionModifiers()
    {
        return _connectionModifiers;
    }

    public void setConnectionModifiers(List<ConnectionModifier> connectionModifiers)
    {
        _connectionModifiers = connectionModifiers;
    }

    /**
     * Modifiers run in list order, each getting the previous one's result, so the last one in the
     * list ends up outermost. With [A, B] the caller gets B.getInstance(A.getInstance(raw)), and
     * an empty list returns the raw connection. A SQLException from any modifier propagates to the
     * caller of getConnection.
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

    @Override
    public Connection getConnection() throws SQLException
    {
        return getModifiedConnection(_dataSource.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException
    {
        return getModifiedConnection(_dataSource.getConnection(username, password));
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException
    {
        return _dataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException
    {
        _dataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException
    {
        _dataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException
    {
        return _dataSource.getLoginTimeout();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // isWrapperFor and unwrap consult only the wrapped source, never this wrapper or the
        // connection modifiers.
        return _dataSource.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return _dataSource.unwrap(iface);
    }
}
