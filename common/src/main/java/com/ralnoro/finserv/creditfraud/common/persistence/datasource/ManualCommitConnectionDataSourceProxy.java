package com.ralnoro.finserv.creditfraud.common.persistence.datasource;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides method intercepts for calls for DataSources (e.g. getConnection).  All connections
 * returned using getConnection will result in autoCommit being set to false.  When a connection is closed (close()),
 * autoCommit will be reset (to true if it was originally true). 
 * 
 * Usage:
 * 
 *   DataSource dataSource = (DataSource) InitialContext.doLookup(DS_JNDI_NAME);
 *   dataSource = ManualCommitConnectionDataSourceProxy.getInstance(dataSource);
 * 
 * To commit a transaction: connection.commit() must be called explicetly.
 */
public class ManualCommitConnectionDataSourceProxy implements InvocationHandler, Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The logger category is java.sql.Connection's class name, so trace output is turned on
	 * through that category.
	 */
	private static final Logger log = LogManager.getLogger(Connection.class);


	private DataSource _dataSource;
	
    /**
     * Whether PreparedStatements returned by connections are wrapped in a proxy
     */
	protected boolean _proxyPreparedStatement = false;
	
	/**
	 * Whether ResultSets returned by proxied PreparedStatements are wrapped in a proxy
	 */
	protected boolean _proxyResultSet = false;

	/**
	 * static public factory
	 * 
	 * @param dataSource
	 * @return DataSource where connections from that DataSource will still be controllable for commits
	 */
	public static DataSource getInstance(DataSource dataSource)
	{
		return getInstance(dataSource, false, false);
	}	

	/**
	 * static public factory
	 * 
	 * @param dataSource
	 * @param proxyPreparedStatement
	 * @param proxyResultSet
	 * @return DataSource where connections from that DataSource will still be controllable for commits
	 */
	public static DataSource getInstance(DataSource dataSource, boolean proxyPreparedStatement, boolean proxyResultSet)
	{
		InvocationHandler handler = new ManualCommitConnectionDataSourceProxy(dataSource, proxyPreparedStatement, proxyResultSet);
		// The proxy implements only DataSource, so casting it to a vendor DataSource type fails.
		return (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class[]{DataSource.class}, handler);
	}

	/**
	 * Constructor
	 * 
	 * @param dataSource
	 * @param proxyPreparedStatements
	 * @param proxyResultSets
	 */
	private ManualCommitConnectionDataSourceProxy(DataSource dataSource, boolean proxyPreparedStatements, boolean proxyResultSets)
	{
		_dataSource = dataSource;
		_proxyPreparedStatement = proxyPreparedStatements;
		_proxyResultSet = proxyResultSets;
	}

	protected boolean isProxyPreparedStatement()
	{
		return _proxyPreparedStatement;
	}

	protected void setProxyPreparedStatement(boolean proxyPreparedStatements)
	{
		_proxyPreparedStatement = proxyPreparedStatements;
	}

	protected boolean isProxyResultSet()
	{
		return _proxyResultSet;
	}

	protected void setProxyResultSet(boolean proxyResultSets)
	{
		_proxyResultSet = proxyResultSets;
	}

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
     *       java.lang.reflect.Method, java.lang.Object[])
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String methodName = method.getName();
        // Every DataSource method is forwarded first. Only the result of getConnection is changed
        // afterwards.
        Object retVal = invokeTarget(method, _dataSource, args);

        /*
         * connections are wrapped before they are returned
         * further up the stack
         */
        if ("getConnection".equals(methodName))
        {
            if (log.isTraceEnabled())
            {
                log.trace("Creating connection proxy");
            }

            Connection con = (Connection) retVal;

            return getConnectionProxy(con);
        }

        return retVal;
    }

    /**
     * Returns a proxied connection object wrapping the given connection
     * 
     * @return Proxied connection object
     * @throws SQLException
     *             SQL exception
     */
    private Connection getConnectionProxy(Connection connection) throws SQLException
    {
        InvocationHandler handler = new ConnectionProxy(connection);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class}, handler);
    }

    /**
     * Invokes the method on the target and rethrows the target's own exception.
     */
    private static Object invokeTarget(Method method, Object target, Object[] args) throws Throwable
    {
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    /**
     * This is an inner class, not a static one, so it reads the outer proxy flags live. Changing
     * them affects later statements from connections that are already open.
     */
    private class ConnectionProxy implements InvocationHandler, Serializable
    {
        private static final long serialVersionUID = 852308096568433798L;

        private Connection _connection;

        private boolean _resetAutoCommit;

        private ConnectionProxy(Connection connection) throws SQLException
        {
            if (connection == null)
                throw new IllegalArgumentException("Connection cannot be null");

            _connection = connection;

            // The original auto-commit setting is remembered. Only a connection that had it on is
            // switched off here and switched back on at close.
            _resetAutoCommit = connection.getAutoCommit();

            if (_resetAutoCommit)
            {
                if (log.isTraceEnabled())
                {
                    log.trace("Setting autoCommit to false");
                }

                _connection.setAutoCommit(false);
            }
        }

        public Object invoke(Object proxy, Method method, Object[] args) 
                throws Throwable
        {
            String methodName = method.getName();
            
            if (log.isTraceEnabled())
            {
                log.trace("Calling " + methodName + "() on connection");
            }

            // Under JDBC, turning auto-commit back on during a transaction commits it. So work
            // still open when close is called is rolled back before auto-commit is turned back on.
            if ("close".equals(methodName))
            {
                if (_resetAutoCommit)
                {
                    if (log.isTraceEnabled())
                    {
                        log.trace("Closing connection.  Setting autocommit to true");
                    }

                    _connection.rollback();
                    _connection.setAutoCommit(true);
                }
            }
            else if ("setAutoCommit".equals(methodName))
            {
                // setAutoCommit is swallowed and returns null because the method is void. Callers
                // cannot change the mode while the proxy is in place.
                if (log.isWarnEnabled())
                    log.warn("!!! setAutoCommit() called on connection.  It will be ignored !!!");
                
                return null;
            }

            // Everything else, including commit and rollback, goes straight to the real
            // connection.
            Object result = invokeTarget(method, _connection, args);

            // Statements are wrapped only while the flag is set. The flag is read on each call,
            // not fixed when the connection is made.
            if (isProxyPreparedStatement()&& result instanceof PreparedStatement
                    && !(result instanceof CallableStatement))
            {
                result = getPreparedStatementProxy((PreparedStatement)result);
            }

            return result;
        }

        private PreparedStatement getPreparedStatementProxy(PreparedStatement ps) throws SQLException
        {
            InvocationHandler handler = new PreparedStatementProxy(ps);
            return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class[] { PreparedStatement.class}, handler);
        }
    }

    private class PreparedStatementProxy implements InvocationHandler, Serializable
    {
        private static final long serialVersionUID = -579017743440270532L;

        private PreparedStatement _ps;

        private PreparedStatementProxy(PreparedStatement ps) throws SQLException
        {
            if (ps == null)
                throw new IllegalArgumentException("prepared stmt cannot be null");

            _ps = ps;
        }

        public Object invoke(Object proxy, Method method, Object[] args) 
                throws Throwable
        {
            String methodName = method.getName();
            if (log.isTraceEnabled())
            {
                log.trace("Calling " + methodName + "() on " + _ps);
            }

            Object result = invokeTarget(method, _ps, args);

            // Result sets are wrapped only while the outer flag is set, and it is read on each
            // call.
            if (isProxyResultSet() && result instanceof ResultSet)
            {
                result = getResultSetProxy((ResultSet)result);
            }

            return result;
        }

        private ResultSet getResultSetProxy(ResultSet rs) throws SQLException
        {
            InvocationHandler handler = new ResultSetProxy(rs);
            return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class[] { ResultSet.class}, handler);
        }
    }

    private class ResultSetProxy implements InvocationHandler, Serializable
    {
        private static final long serialVersionUID = -5977428941361069105L;

        private ResultSet _rs;

        private ResultSetProxy(ResultSet rs) throws SQLException
        {
            if (rs == null)
                throw new IllegalArgumentException("result set cannot be null");

            _rs = rs;
        }

        public Object invoke(Object proxy, Method method, Object[] args) 
                throws Throwable
        {
            String methodName = method.getName();
            
            if (log.isTraceEnabled())
            {
                log.trace("Calling " + methodName + "() on " + _rs);
            }

            // Failures are logged and then rethrown unchanged. The log line names the method and
            // result set but not the exception.
            try
            {
                return invokeTarget(method, _rs, args);
            }
            catch (Throwable t)
            {
                if (log.isErrorEnabled())
                {
                    log.error("************** exception on method '" + methodName + "' for " + _rs);
                }
                
                throw t;
            }
        }
    }
}
