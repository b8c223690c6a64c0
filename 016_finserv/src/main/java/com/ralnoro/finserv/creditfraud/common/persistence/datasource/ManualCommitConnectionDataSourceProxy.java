/*
 * Wraps a DataSource in a dynamic proxy so that every connection it hands out runs with
 * auto-commit switched off. A call on the DataSource goes through invoke, which forwards it to the
 * wrapped source and passes any getConnection result to a ConnectionProxy. That handler turns
 * auto-commit off when it is built, ignores later setAutoCommit calls, and on close rolls back and
 * turns auto-commit back on before forwarding. Two flags on the outer instance are read on each
 * call through the inner handlers. They decide whether prepared statements, and then their result
 * sets, are also wrapped for trace and error logging.
 */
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC connection proxy, which ensures that <em>auto-commit</em> is disabled.
 * 
 * <p>
 * The JDBC connection provided for proxying is expected to have
 * auto-commit enabled. 
 * This proxy keeps track of that value, disables auto-commit,
 * and then ensures that on connection close, the auto-commit 
 * value of the underlying connection returns to its original
 * value.  
 * In addition, all calls on the {@code Connection}'s 
 * {@code setAutoCommit()} method will be ignored.
 * </p>
 * 
 * <p>
 * This should only be used when {@code Connection}'s have
 * auto-commit enabled.
 * </p>
 *   
 * 
 * Example Usage:
 * 
 * <pre>
 * BasicDataSource dataSource = new BasicDataSource();
 * dataSource.setDriverClassName("com.mysql.jdbc.Driver");
 * dataSource.setUrl("jdbc:mysql://localhost/db_name?user=root&password=myPassword");
 * dataSource.setDefaultAutoCommit(true);
 * 
 * 
 * DataSource ds = ManualCommitConnectionDataSourceProxy.getInstance(dataSource);
 * 
 * Connection con = ds.getConnection();
 * </pre>
 * 
 * 
 */
public class ManualCommitConnectionDataSourceProxy implements InvocationHandler, Serializable                         {
   private static final long serialVersionUID = 1L;

   /**
    * Every handler here, the inner ones included, logs through this one logger, so trace output
    * for data source, connection, statement and result set calls all appears under the Connection
    * category.
    */
   private static final Log log = LogFactory.getLog(Connection.class);

   private DataSource _dataSource = null;
   /**
    * ConnectionProxy reads this through isProxyPreparedStatement() on every call, because the
    * inner handlers share their outer instance. Changing it through the setter therefore also
    * affects connections already handed out.
    */
   protected boolean _proxyPreparedStatement = false;
   /**
    * PreparedStatementProxy reads this on every call, so a change also applies to statements that
    * were wrapped earlier.
    */
   protected boolean _proxyResultSet = false;

   public static DataSource getInstance(
      DataSource dataSource
   )
   {
      // Both flags are off, so only connections are proxied, and statements and result sets come
      // back as the driver made them.
      return getInstance(dataSource, false, false);
   }

   public static DataSource getInstance(
      DataSource dataSource,
      boolean proxyPreparedStatement,
      boolean proxyResultSet
   )
   {
      InvocationHandler handler = new ManualCommitConnectionDataSourceProxy(dataSource, proxyPreparedStatement, proxyResultSet);
      // The proxy implements only DataSource, so callers cannot cast the result back to the
      // concrete pool class.
      return (DataSource)
         Proxy.newProxyInstance(
            DataSource.class.getClassLoader(),
            new Class[] {DataSource.class},
            handler
         );
   }

   private ManualCommitConnectionDataSourceProxy(
      DataSource dataSource,
      boolean proxyPreparedStatement,
      boolean proxyResultSet
   )
   {
      _dataSource = dataSource;
      _proxyPreparedStatement = proxyPreparedStatement;
      _proxyResultSet = proxyResultSet;
   }

   protected boolean isProxyPreparedStatement()
   {
      return _proxyPreparedStatement;
   }

   protected void setProxyPreparedStatement(
      boolean proxyPreparedStatement
   )
   {
      _proxyPreparedStatement = proxyPreparedStatement;
   }

   protected boolean isProxyResultSet()
   {
      return _proxyResultSet;
   }

   protected void setProxyResultSet(
      boolean proxyResultSet
   )
   {
      _proxyResultSet = proxyResultSet;
   }

   public Object invoke(
      Object proxy,
      Method method,
      Object[] args
   )
      throws Throwable
   {
      String methodName = method.getName();

      Object retVal;
      try {
         retVal = method.invoke(_dataSource, args);
      } catch (InvocationTargetException e) {
         // Unwrapping gives callers the original SQLException or runtime exception rather than the
         // reflection wrapper.
         throw e.getCause();
      }

      // The check is by name, so both getConnection overloads are wrapped, including the one
      // taking a user and password. If the wrapped source returns null, the ConnectionProxy
      // constructor throws IllegalArgumentException.
      if ("getConnection".equals(methodName)) {

         if (log.isTraceEnabled()) {
            log.trace("Creating connection proxy");
         }
         Connection con = (Connection) retVal;

         return getConnectionProxy(con);

      } else {
         return retVal;
      }
   }

   private Connection getConnectionProxy(Connection connection)
      throws SQLException
   {
      // Building the handler already switches auto-commit off, before the caller sees the
      // connection.
      InvocationHandler handler = new ConnectionProxy(connection);
      return (Connection)
         Proxy.newProxyInstance(
            Connection.class.getClassLoader(),
            new Class[] {Connection.class},
            handler
         );
   }

   private class ConnectionProxy implements InvocationHandler, Serializable                                     {
      private static final long serialVersionUID = 852308096568433798L;

      private Connection _connection;
      private boolean _resetAutoCommit;

      private ConnectionProxy(Connection connection)
         throws SQLException
      {
         if (connection == null) {
            throw new IllegalArgumentException("Connection cannot be null");
         }
         _connection = connection;
         // The value is read once, and only true leads to a reset at close. Example: a connection
         // arriving with auto-commit true is set to false here, and close later rolls back and
         // sets it to true. A connection arriving with false is left as it is, and close is
         // forwarded with no rollback or reset.
         _resetAutoCommit = connection.getAutoCommit();

         if (_resetAutoCommit) {
            if (log.isTraceEnabled()) {
               log.trace("Setting autoCommit to false");
            }
            _connection.setAutoCommit(false);
         }
      }

      public Object invoke(
         Object proxy,
         Method method,
         Object[] args
      )
         throws Throwable
      {
         String methodName = method.getName();
         if (log.isTraceEnabled()) {
            log.trace("Calling " + methodName + "() on connection");
         }

         // Auto-commit is restored before close is forwarded, so the underlying connection is
         // closed in its original mode. Under JDBC, turning auto-commit on during a transaction
         // commits the pending work, so work still open is rolled back first.
         if ("close".equals(methodName)) {
            if (_resetAutoCommit) {
               if (log.isTraceEnabled()) {
                  log.trace("Closing connection.  Setting autocommit to true");
               }
               _connection.rollback();
               _connection.setAutoCommit(true);
            }
         } else if ("setAutoCommit".equals(methodName)) {
            if (log.isWarnEnabled()) {
               log.warn("!!! setAutoCommit() called on connection.  It will be ignored !!!");
            }
            // Returning null satisfies the void return type. The wrapped connection never receives
            // the call, so it stays in manual-commit mode for as long as the proxy is used.
            return null;
         }

         Object result;
         try {
            result = method.invoke(_connection, args);
         } catch (InvocationTargetException e) {
            throw e.getCause();
         }

         // CallableStatement extends PreparedStatement, but the statement proxy implements only
         // PreparedStatement. Wrapping a prepareCall result would hand back an object that is not
         // a CallableStatement, and Proxy would reject it with ClassCastException against
         // prepareCall's declared return type. So callable statements pass through unwrapped.
         if (isProxyPreparedStatement() && (result instanceof PreparedStatement)
               && !(result instanceof CallableStatement)) {
            result = getPreparedStatementProxy((PreparedStatement)result);
         }
         return result;

      } // end method().invoke()

      private PreparedStatement getPreparedStatementProxy(PreparedStatement ps)
         throws SQLException
      {
         InvocationHandler handler = new PreparedStatementProxy(ps);
         return (PreparedStatement)
            Proxy.newProxyInstance(
               PreparedStatement.class.getClassLoader(),
               new Class[] {PreparedStatement.class},
               handler
            );
      }

   } // end class ConnectionProxy

   private class PreparedStatementProxy implements InvocationHandler, Serializable                              {
      private static final long serialVersionUID = -579017743440270532L;

      private PreparedStatement _ps;

      private PreparedStatementProxy(PreparedStatement ps)
         throws SQLException
      {
         if (ps == null) {
            throw new IllegalArgumentException("prepared stmt cannot be null");
         }
         _ps = ps;
      }

      public Object invoke(
         Object proxy,
         Method method,
         Object[] args
      )
         throws Throwable
      {
         String methodName = method.getName();
         if (log.isTraceEnabled()) {
            log.trace("Calling " + methodName + "() on " + _ps);
         }

         Object result = method.invoke(_ps, args);

         // This matches every statement method that returns a ResultSet, such as executeQuery,
         // getResultSet and getGeneratedKeys.
         if (isProxyResultSet() && (result instanceof ResultSet)) {
            result = getResultSetProxy((ResultSet)result);
         }
         return result;

      } // end method().invoke()

      private ResultSet getResultSetProxy(ResultSet rs)
         throws SQLException
      {
         InvocationHandler handler = new ResultSetProxy(rs);
         return (ResultSet)
            Proxy.newProxyInstance(
               ResultSet.class.getClassLoader(),
               new Class[] {ResultSet.class},
               handler
            );
      }

   } // end class PreparedStatementProxy

   private class ResultSetProxy implements InvocationHandler, Serializable                                      {
      private static final long serialVersionUID = -5977428941361069105L;

      private ResultSet _rs;

      private ResultSetProxy(ResultSet rs)
         throws SQLException
      {
         if (rs == null) {
            throw new IllegalArgumentException("result set cannot be null");
         }
         _rs = rs;
      }

      public Object invoke(
         Object proxy,
         Method method,
         Object[] args
      )
         throws Throwable
      {
         String methodName = method.getName();
         if (log.isTraceEnabled()) {
            log.trace("Calling " + methodName + "() on " + _rs);
         }

         try {

            return method.invoke(_rs, args);

         } catch (Throwable t) {
            // The throwable is logged with the method name and rethrown unchanged, so logging
            // never swallows a failure.
            if (log.isErrorEnabled()) {
               log.error("************** exception on method '" + methodName + "' for " + _rs);
            }
            throw t;
         }
      }
   }

}
