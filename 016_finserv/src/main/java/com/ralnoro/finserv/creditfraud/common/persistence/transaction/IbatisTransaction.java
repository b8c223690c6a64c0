/*
 * Gives iBATIS one lazily opened JDBC connection per transaction, held at the configured
 * auto-commit and isolation while in use. getConnection opens the connection on first use, records
 * its original settings and then changes them. close puts those settings back and closes the
 * connection. commit and rollback do nothing, so neither ends the work pending on the connection.
 */
package com.ralnoro.finserv.creditfraud.common.persistence.transaction;

import com.ibatis.common.jdbc.logging.ConnectionLogProxy;
import com.ibatis.sqlmap.engine.transaction.Transaction;
import com.ibatis.sqlmap.engine.transaction.TransactionException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IbatisTransaction implements Transaction                                       {

	private static final Log connectionLog = LogFactory.getLog(Connection.class);
	private static final Log log = LogFactory.getLog(IbatisTransaction.class);

	private DataSource _ds;
	private Connection _connection;

	/**
	 * These are the values wanted while this transaction holds the connection. The _original
	 * fields keep what the connection had when obtained; prepareConnection fills them and
	 * restoreConnection reads them.
	 */
	private int _transactionIsolation;
	private int _originalTransactionIsolation;
	private boolean _autoCommit;
	private boolean _originalAutoCommit;

	public IbatisTransaction(
			DataSource ds,
			int transactionIsolation,
			boolean autoCommit)
	{
		_ds = ds;
		_transactionIsolation = transactionIsolation;
		_autoCommit = autoCommit;
	}

	public void commit()
			throws SQLException, TransactionException                 {
		// NO OP
	}

	@Override
	public void rollback()
			throws SQLException, TransactionException
	{
		// NO OP
	}

	@Override
	public void close()
			throws SQLException, TransactionException
	{
		if (_connection != null) {
			try {
				restoreConnection();
			} finally {
				_connection.close();
				_connection = null;
			}
		}
	}

	@Override
	public Connection getConnection()
			throws SQLException, TransactionException
	{
		// Repeated calls return the same connection until close clears it.
		if (_connection == null) {
			_connection = _ds.getConnection();
			if (_connection == null) {
				throw new TransactionException("No connection available for transaction.");
			}
			prepareConnection();
			if (connectionLog.isDebugEnabled()) {
				// Wrapping comes after prepareConnection, so the setting changes are made on the
				// raw connection. From here on _connection is the logging proxy, and restore and
				// close go through it.
				_connection = ConnectionLogProxy.newInstance(_connection);
			}
		}

		return _connection;
	}

	private void prepareConnection()
			throws SQLException
	{
		if (_connection != null) {
			// Auto-commit
			_originalAutoCommit = _connection.getAutoCommit();
			// Setters run only when a value differs. Example: a connection arriving with
			// auto-commit true and configured false is set to false here, and restoreConnection
			// sets it back to true.
			if (_originalAutoCommit != _autoCommit) {
				if (log.isDebugEnabled()) {
					log.debug("Changing auto commit from '" + _originalAutoCommit + "' to '" + _autoCommit + "'.");
				}
				_connection.setAutoCommit(_autoCommit);
			}

			// Transaction Isolation
			_originalTransactionIsolation = _connection.getTransactionIsolation();
			if (_originalTransactionIsolation != _transactionIsolation) {
				if (log.isDebugEnabled()) {
					log.debug("Changing isolation level from '" + _originalTransactionIsolation +
							"' to '" + _transactionIsolation + "'.");
				}
				_connection.setTransactionIsolation(_transactionIsolation);
			}
		}

	}

	private void restoreConnection()
			throws SQLException

	{
		if (_connection != null) {
			// Auto-commit
			if (_originalAutoCommit != _autoCommit) {
				if (log.isDebugEnabled()) {
					log.debug("Changing auto commit from '" + _autoCommit + "' to '" + _originalAutoCommit + "'.");
				}
				_connection.setAutoCommit(_originalAutoCommit);
			}

			// Transaction Isolation
			if (_originalTransactionIsolation != _transactionIsolation) {
				if (log.isDebugEnabled()) {
					log.debug("Changing isolation level from '" + _transactionIsolation +
							"' to '" + _originalTransactionIsolation + "'.");
				}
				_connection.setTransactionIsolation(_originalTransactionIsolation);
			}
		}
	}
}
