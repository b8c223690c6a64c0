/*
 * Reads default auto-commit and isolation from iBATIS properties and builds an IbatisTransaction
 * over the configured data source for each newTransaction call. initialize must run before
 * newTransaction for those properties to take effect; otherwise auto-commit false and
 * read-uncommitted are used. Force-commit and extra properties are accepted but ignored.
 */
package com.ralnoro.finserv.creditfraud.common.persistence.transaction;

import com.ibatis.sqlmap.engine.transaction.Transaction;
import com.ibatis.sqlmap.engine.transaction.TransactionConfig;
import com.ibatis.sqlmap.engine.transaction.TransactionException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IbatisTransactionConfig implements TransactionConfig                            {

	private static final Log log = LogFactory.getLog(IbatisTransactionConfig.class);

	private DataSource _ds;
	/**
	 * This value is only stored and returned; nothing here limits concurrent transactions.
	 */
	private int _maximumConcurrentTransactions;
	private boolean _defaultAutoCommit = false;
	private int _defaultTransactionIsolation = Connection.TRANSACTION_READ_UNCOMMITTED;

	@Override
	public DataSource getDataSource() {
		return _ds;
	}

	@Override
	public void setDataSource(DataSource ds) {
		_ds = ds;
	}

	@Override
	public void initialize(Properties props)
			throws SQLException, TransactionException
	{
		String defaultAutoCommit = (String) props.get("defaultAutoCommit");
		if (defaultAutoCommit != null) {
			// The match is exact and case-sensitive, so "TRUE" or "yes" gives false.
			_defaultAutoCommit = "true".equals(defaultAutoCommit);
		}

		String defaultTxnIso = (String) props.get("defaultTransactionIsolation");
		if (defaultTxnIso != null) {
			try {
				int isoLevel = Integer.parseInt(defaultTxnIso);
				// Only the JDBC constants 0, 1, 2, 4 and 8 are accepted. Example: "3" logs an
				// error and keeps the current value, which is 1 (read uncommitted) unless an
				// earlier initialize changed it. "abc" takes the NumberFormatException path with
				// the same result.
				switch (isoLevel) {
				case Connection.TRANSACTION_NONE:
				case Connection.TRANSACTION_READ_UNCOMMITTED:
				case Connection.TRANSACTION_READ_COMMITTED:
				case Connection.TRANSACTION_REPEATABLE_READ :
				case Connection.TRANSACTION_SERIALIZABLE:
					_defaultTransactionIsolation = isoLevel;
					break;
				default:
					if (log.isErrorEnabled()) {
						log.error("Unknown isolation level:  " + isoLevel + ".");
						log.error("Using default isolation level:  " + _defaultTransactionIsolation);
					}
				}
			} catch (NumberFormatException nfe) {
				if (log.isErrorEnabled()) {
					log.error("Invalid isolation level:  " + defaultTxnIso + ".  Expecting integer value.");
					log.error("Using default isolation level:  " + _defaultTransactionIsolation);
				}
			}
		}

	}

	@Override
	public Transaction newTransaction(int transactionIsolation)
			throws SQLException, TransactionException {
		if (log.isDebugEnabled()) {
			log.debug("This TransactionConfig ignores any isolation level requested.  Therefore, " +
					"isolation level '" + transactionIsolation + "' will not be used.");

			log.debug("Creating new external transaction " +
					"with isolation level = '" + _defaultTransactionIsolation + "' " +
					"and autoCommit = '" + _defaultAutoCommit + "'.");
		}
		// The requested isolation is discarded. Each transaction gets the defaults and opens its
		// own connection lazily from the shared data source.
		return new IbatisTransaction(_ds, _defaultTransactionIsolation, _defaultAutoCommit);
	}

	@Override
	public int getMaximumConcurrentTransactions() {
		return _maximumConcurrentTransactions;
	}

	@Override
	public void setMaximumConcurrentTransactions(int maximumConcurrentTransactions) {
		_maximumConcurrentTransactions = maximumConcurrentTransactions;
	}

	@Override
	public void setForceCommit(boolean forceCommit) {
		// NO OP -- ignore
	}

	@Override
	public boolean isForceCommit() {
		// This returns false whatever was passed to setForceCommit.
		return false;
	}

	/**
	 * The properties are ignored here; only initialize reads them.
	 */
	public void setProperties(Properties properties) throws SQLException, TransactionException
	{
		// NO OP            
	}
}
