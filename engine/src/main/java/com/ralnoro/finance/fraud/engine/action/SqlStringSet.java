package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * DB agnostic implementation of an Set.
 */
public class SqlStringSet extends AbstractSet<String> {
	private static final Logger logger = Logger.getLogger(SqlStringSet.class);

	final SqlDatabase database;
	private final String sql;

	/**
	 * @param database
	 *            cannot be null
	 * @param sql
	 *            selects the values in the first column and cannot be null
	 */
	public SqlStringSet(final SqlDatabase database, final String sql) {
		this.database = database;
		// Collapses each newline and its following whitespace into one space, e.g. "SELECT a\n
		// FROM t" becomes "SELECT a FROM t".
		this.sql = sql.replaceAll("\n\\s*", " ").trim();

		if (logger.isDebugEnabled())
			logger.debug(this.sql);
	}

	/**
	 * For internal use; allows for the select parameters to be specified.
	 * <p>
	 * An example would be,
	 * 
	 * <pre>
	 * ps.setString(1, userName);
	 * ps.setTimestamp(2, lastTimestamp);
	 * </pre>
	 * 
	 * @param ps
	 *            to parameterize
	 * @throws SQLException
	 *             for any error
	 */
	protected void setSelectParams(final PreparedStatement ps) throws SQLException {
	}

	/**
	 * Internal use.
	 * <p>
	 * Responsible for capturing any other data values during a select. Called during loading of keys
	 * 
	 * @param rs
	 *            top row and cannot be null
	 * @throws SQLException
	 *             for any error
	 */
	protected void handleRow(final ResultSet rs) throws SQLException {
	}

	/**
	 * Loads the values; retries when the connection was closed or the error is recoverable.
	 */
	private ArrayList<String> values() {
		// Retries with no limit: a recoverable error closes the connection and loops, and so does
		// an error on a connection that is already closed. Only non-recoverable errors on an open
		// connection throw.
		for (;;) {
			final SqlConnection cnxn = database.connect();
			try {
				final PreparedStatement ps = cnxn.getPreparedStatement(sql);
				setSelectParams(ps);
				try {
					final ResultSet rs = ps.executeQuery();
					try {
						final ArrayList<String> rv = new ArrayList<String>(20000);
						int cnt = 0;
						final boolean trace = logger.isTraceEnabled();
						long t = System.nanoTime();
						logger.debug("loading SQL values...");
						for (; rs.next(); ++cnt) {
							// A SQL NULL in the first column gives null here, and intern() then
							// throws NullPointerException.
							final String key = rs.getString(1).intern();
							rv.add(key);

							if (trace)
								logger.trace(key);

							// Called with the cursor on the row whose key was just added.
							handleRow(rs);
						}

						t = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t);
						if (logger.isDebugEnabled())
							logger.debug(cnt + " value(s) loaded in " + t + "ms");

						return rv;
					} finally {
						rs.close();
					}
				} finally {
					cnxn.release(ps);
				}
			} catch (final SQLException e) {
				if (cnxn.isClosed() == false) {
					if (SqlDatabase.isRecoverable(e)) {
						cnxn.close();
						continue;
					}

					throw new ConfigurationException(e);
				}
			} finally {
				database.release(cnxn);
			}
		}
	}

	/**
	 * Each iteration reruns the query, so every iterator reflects the current rows and costs a
	 * database round trip.
	 */
	@Override
	public Iterator<String> iterator() {
		return values().iterator();
	}

	/**
	 * isEmpty() and toArray() inherited from AbstractCollection call size() and so throw as well.
	 */
	@Override
	public int size() {
		throw new UnsupportedOperationException();
	}
}
