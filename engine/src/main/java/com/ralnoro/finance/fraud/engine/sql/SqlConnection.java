/*
 * Wraps one JDBC connection and inserts transaction rows through it, either with bind parameters
 * or with values written into the SQL text as literals. Each insert method first fills a parameter
 * list, either the shared params field or a local list. The parameterized paths then get INSERT
 * text from a static cache shared by all connections and a prepared statement from this
 * connection's own least-recently-used map. When the driver reports too many open cursors, cached
 * statements are closed one at a time and preparing is retried. No method synchronizes, and the
 * scratch fields (params, sb, timestamp) are reused by every call, so calls on one instance must
 * not overlap.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.utils.FastList;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.util.Java7;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.jdbc.OraclePreparedStatement;

import org.apache.log4j.Logger;

public class SqlConnection {

	private static final Logger logger = Logger.getLogger(SqlConnection.class);
	/**
	 * Shared by all instances, so each connection gets the next id, starting at 1, for its "[n] "
	 * log prefix.
	 */
	private static final AtomicInteger connectionIds = new AtomicInteger();
	private static final String timeZone;
	/**
	 * Looked up once when the class loads; if the method is missing or access is denied, loading
	 * fails with an AssertionError.
	 */
	@Java7 private static final Method setSchemaMethod;
	/**
	 * Maps a parameter list to its generated INSERT text, keeping at most 100 entries; a missing
	 * entry is built by createInsertParameterizedSql.
	 */
	private static final LoadingCache<FastList<SqlParam>, String> insertSQL;
	
	final public com.ralnoro.finance.fraud.engine.sql.SqlDatabase database;
	final public java.sql.Connection connection;
	public final Date date = new Date(0);
	public final Time time = new Time(0);
	/**
	 * Scratch buffer reused by the metadata, trace and literal-SQL methods; each resets it first,
	 * so a result is only valid until the next such call.
	 */
	public final StringBuilder sb = new StringBuilder();
	public final Timestamp timestamp = new Timestamp(0);
	/**
	 * Holds the parameters chosen by the last narrow, wide or literal selection; the insert
	 * methods read it right after filling it.
	 */
	public final ArrayList<SqlParam> params = new ArrayList<SqlParam>(200);
	
	private final int connectionId = connectionIds.incrementAndGet();
	private final String toString = "[" + connectionId + "] ";
	/**
	 * Keyed by SQL text, or by SQL text plus ":" plus a key column name for statements that return
	 * generated keys.
	 */
	private final PreparedStatementMap<String> preparedStatements;
	/**
	 * Set only by a successful commit, and nothing in this class resets it; commit and rollback
	 * both assert that it is still false.
	 */
	boolean committed;

	static {
		TimeZone tz = TimeZone.getDefault();
		// The zone text also closes the TIMESTAMP literal's quote: "Z'" when the default zone's
		// raw offset is zero and it uses no daylight saving time, otherwise the zone ID followed by a quote.
		timeZone = (tz.getRawOffset() == 0 && !tz.useDaylightTime()) ? "Z\'" : tz.getID() + '\'';
		try {
			setSchemaMethod = Connection.class.getMethod("setSchema", new Class[] { String.class });
		} catch (SecurityException e) {
			throw new AssertionError(e);
		} catch (NoSuchMethodException e) {
			throw new AssertionError(e);
		}
		
		insertSQL = CacheBuilder.newBuilder().maximumSize(100).build(
			new CacheLoader<FastList<SqlParam>, String> () {
				@Override public String load(FastList<SqlParam> params) throws Exception {
					return createInsertParameterizedSql(params);
				}
			}
		);
	}

	/**
	 * The third constructor argument makes iteration follow access order, so each get moves an
	 * entry to the end. For example, with limit 3, the fourth distinct put makes the size 4, and
	 * the entry untouched the longest is closed and dropped.
	 */
	private static class PreparedStatementMap<T> extends LinkedHashMap<T,PreparedStatement> {
		private static final long serialVersionUID = 1L;
		private final int limit;

		PreparedStatementMap(final int limit) {
			super(2 * limit, 0.75f , true);
			this.limit = limit;
		}

		/**
		 * Called by LinkedHashMap after each put; the statement is closed before the map drops it,
		 * and the entry is removed even when closing fails.
		 */
		@Override protected boolean removeEldestEntry(final Map.Entry<T, PreparedStatement> eldest) {
			if (size() <= limit) {
				return false;
			}
			logger.info("The prepared statement cache is full. Closing the least recently used.");

			try {
				eldest.getValue().close();
			} catch (SQLException e) {
				logger.warn("Error closing statement.", e);
			}
			return true;
		}
	}

	/**
	 * Sets the connection's schema to the database default through reflection; an SQLException
	 * thrown by the driver is rethrown unwrapped, and any other failure becomes an AssertionError.
	 * The cache limit is read once here.
	 */
	@Java7 public SqlConnection(final SqlDatabase database, final Connection cnxn) throws SQLException {
		this.database = database;
		this.connection = cnxn;
		try {
			setSchemaMethod.invoke(cnxn, database.getDefaultSchema());
		} catch (IllegalArgumentException e) {
			throw new AssertionError(e);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof SQLException) throw (SQLException) e.getCause();
			throw new AssertionError(e);
		}
		this.preparedStatements = new PreparedStatementMap<String>(database.preparedStatementCacheLimit);
	}

	/**
	 * Writes the time as Timestamp.toString renders it in the JVM default zone, followed by the
	 * zone text. For example, 0 ms in a zone with no offset gives TIMESTAMP'1970-01-01
	 * 00:00:00.0Z'. It reuses the shared timestamp field.
	 */
	public void appendTimestampAsLiteral(final StringBuilder sb, final long milliTime) {
		sb.append("TIMESTAMP\'");
		timestamp.setTime(milliTime);
		sb.append(timestamp);
		sb.append(timeZone);
	}

	/**
	 * Rolls back first so uncommitted work is discarded; after a commit, that rollback trips its
	 * assertion when assertions are enabled. A failure to close is only logged at debug level.
	 */
	public void close() {
		rollback();
		try {
			connection.close();
			logger.info(this + "closed");			
		}
		catch (SQLException e) {
			logger.debug(this + "close() failed", e);
		}
	}

	@Override public String toString() {
		return toString;
	}
	
	/**
	 * A SQLException is returned as text instead of thrown, so this always yields a printable
	 * string.
	 */
	String getConnectionMetadata() {
		try {
			DatabaseMetaData meta = connection.getMetaData();
			Properties p = Utils.getProperties(meta);
			sb.setLength(0);
			StringBuilders.append(sb, p, "\n  ");
			return sb.toString();
		}
		catch (SQLException e) {
			return e.toString();
		}
	}

	String getConnectionProperties() {
		final Properties p = Utils.getProperties(connection);
		sb.setLength(0);
		StringBuilders.append(sb, p, "\n  ");
		return sb.toString();
	}

	/**
	 * Lists each client-info property name with its default value, one per line.
	 */
	String getClientInfoProperties() throws SQLException {
		final DatabaseMetaData meta = connection.getMetaData();
		final ResultSet rs = meta.getClientInfoProperties();
		final Properties p = new Properties();
		while (rs.next()) {
			String name = rs.getString("NAME");
			String dflt = rs.getString("DEFAULT_VALUE");
			p.setProperty(name, dflt);
		}
		rs.close();
		sb.setLength(0);
		StringBuilders.append(sb, p, "\n  ");
		return sb.toString();
	}
	
	/**
	 * Null catalog, name pattern and types leave only the schema pattern to narrow the result.
	 */
	String getTables(final String schema) throws SQLException {
		final DatabaseMetaData meta = connection.getMetaData();
		final ResultSet rs = meta.getTables(null, schema, null, null);
		sb.setLength(0);
		while (rs.next()) {
			String s = rs.getString("TABLE_NAME");
			sb.append("\n  ").append(s);
		}
		rs.close();
		return sb.toString();
	}

	private ResultSet executeQuery(final Statement stmt, final String sql) throws SQLException {
		if (logger.isDebugEnabled()) logger.debug(this + sql);
		return stmt.executeQuery(sql);
	}

	/**
	 * The condition 0=1 returns no rows, but the result metadata still describes every column;
	 * columns are numbered from 1. The table name goes into the SQL text as given.
	 */
	ArrayList<ColumnInfo> getColumnInfo(final String table) throws SQLException {
		final Statement stmt = connection.createStatement();
		try {
			final String sql = "SELECT * FROM " + table + " WHERE 0=1";
			final ResultSet rs = executeQuery(stmt, sql);
			try {
				final ResultSetMetaData md = rs.getMetaData();
				final int colCnt = md.getColumnCount();
				final ArrayList<ColumnInfo> rv = new ArrayList<ColumnInfo>(colCnt);
				for (int c = 1; c <= colCnt; ++c) {
					rv.add(new ColumnInfo(database, table, md, c));
				}
				return rv;
			}
			finally {
				rs.close();
			}
		}
		finally {
			close(stmt, logger);
		}
	}
	
	/**
	 * Retries only on the database's too-many-open-cursors error. Each retry closes one cached
	 * statement, so the loop ends once the cache is empty and the error is rethrown; any other
	 * error is rethrown at once.
	 */
	PreparedStatement prepareStatement(final String sql) throws SQLException {
		while (true) {
			try {
				return connection.prepareStatement(sql);
			}
			catch (SQLException e) {
				if (!database.type.isTooManyOpenCursors(e) || preparedStatements.isEmpty()) {
					throw e;
				}
				removeLast();
				logger.warn(this, e);
			}
		}
	}
	
	/**
	 * Same retry rule as the single-argument version, but asks the driver to return the generated
	 * value of keyColumnName.
	 */
	PreparedStatement prepareStatement(final String sql, final String keyColumnName) throws SQLException {
		while (true) {
			try {
				return connection.prepareStatement(sql, new String[] { keyColumnName });
			}
			catch (SQLException e) {
				if (!database.type.isTooManyOpenCursors(e) || preparedStatements.isEmpty()) {
					throw e;
				}
				removeLast();
				logger.warn(this, e);
			}			
		}
	}
	
	/**
	 * Walks to the last key in access order, which is the most recently used statement. Removing
	 * it with remove does not go through removeEldestEntry, so it is closed here. Callers check
	 * that the map is not empty first.
	 */
	private void removeLast() {
		String last = null;
		for (String s : preparedStatements.keySet()) {
			last = s;
		}
		close(preparedStatements.remove(last), logger);
	}

	/**
	 * Prepared outside the cache and closed afterwards; it reads the single row that COUNT(*)
	 * returns.
	 */
	long getRowCount(final String table) throws SQLException {
		final String sql = "SELECT COUNT(*) FROM " + table;
		final PreparedStatement stmt = prepareStatement(sql);
		try {
			final ResultSet rs = stmt.executeQuery();
			try {
				rs.next();
				return rs.getLong(1);
			}
			finally {
				rs.close();
			}			
		}
		finally {
			stmt.close();
		}		
	}

    String getCatalogs() throws SQLException {
		final DatabaseMetaData meta = connection.getMetaData();
		final ResultSet rs = meta.getCatalogs();
		sb.setLength(0);
		while (rs.next()) {
			String name = rs.getString("TABLE_CAT");
			sb.append("\n  ").append(name);
		}
		rs.close();
		return sb.toString();
	}
	
	String getSchemas() throws SQLException {
		final DatabaseMetaData meta = connection.getMetaData();
		final ResultSet rs = meta.getSchemas();
		sb.setLength(0);
		while (rs.next()) {
			String s = rs.getString("TABLE_SCHEM");
			sb.append("\n  ").append(s);
		}
		rs.close();
		return sb.toString();
	}
	
	/**
	 * The parameters are copied into a new array, so the cache key does not share the params list
	 * that later calls clear and refill. A loader failure surfaces as
	 * TransactionExecutionException.
	 */
	PreparedStatement getInsertStatement(final String table) throws SQLException {
		try {
			final SqlParam[] p = params.toArray(new SqlParam[ params.size() ]);
			String sql = insertSQL.get(new FastList<SqlParam>(p, p.length));
			return getPreparedStatement(sql);
		}
		catch (ExecutionException e) {
			throw new TransactionExecutionException(e);
		}		
	}

	PreparedStatement getDynamicInsertStatement(final String table, ArrayList<SqlParam> newParam)
		throws SQLException {
		try {
			final SqlParam[] p = newParam.toArray(new SqlParam[ newParam.size() ]);
			String sql = insertSQL.get(new FastList<SqlParam>(p, p.length));
			return getPreparedStatement(sql);
		}
		catch (ExecutionException e) {
			throw new TransactionExecutionException(e);
		}		
	}
	
	/**
	 * Resets bindings, batch and warnings so a cached statement starts clean on its next use.
	 */
	private void clear(final PreparedStatement stmt) throws SQLException {
		stmt.clearParameters();			
		stmt.clearBatch();			
		stmt.clearWarnings();
	}
	
	public void release(final PreparedStatement stmt) {
		// A null statement or a closed connection makes this a no-op.
		if (stmt == null || isClosed()) {
			return;
		}
		try {
			if (database.preparedStatementCacheLimit == 0) { // there is no cache, thus the statement must be closed
				stmt.close();
			}
			else { // there is a cache, so the statement must be cleaned up so that it can be reused.
				clear(stmt);
			}
		}
		catch (SQLException e) {
			logger.warn(this + "An error occured releasing the PreparedStatement", e);
		
		}
	}

	/**
	 * A group is considered only when the transaction has the segment type of the group's first
	 * parameter, so every group must be non-empty. Within it, each parameter must also apply to
	 * the transaction. Order is kept, which fixes the column order and the cache key.
	 */
	static void narrow(final Transaction txn, final SqlParam[][] paramsBySegmentType, final ArrayList<SqlParam> p) {
		p.clear();
		for (SqlParam[] params : paramsBySegmentType) {
			if (txn.hasSegment(params[0].getSegmentType())) {
				for (SqlParam param : params) {
					if (param.appliesTo(txn)) {
						p.add(param);	
					}
				}
			}
		}
	}
	
	/**
	 * An empty selection inserts nothing. An update count other than 1 is logged, not thrown, and
	 * the statement is released rather than closed.
	 */
	public void insertNarrow(final String table, final Transaction txn, final SqlParam[][] paramsBySegmentType)
		throws SQLException {
		narrow(txn, paramsBySegmentType, params);
		final int paramCnt = params.size();
		if (paramCnt == 0) {
			return;
		}
		final PreparedStatement stmt = getInsertStatement(table);
		try {
			setParameters(stmt, txn, params);
			int rc = stmt.executeUpdate();
			if (rc != 1) {
				logger.warn(this + "insert failed, rc=" + rc);
			}
			logWarnings(stmt.getWarnings());
		}
		finally {
			release(stmt);
		}
	}
	
	private void logWarnings(final SQLWarning w) {
		if (w != null) {
			logger.warn(this + SqlUtils.toString(w));
		}		
	}

	/**
	 * Takes every parameter in order, ignoring segments.
	 */
	void wide(final SqlParam[][] paramsBySegmentType) {
		params.clear();
		for (SqlParam[] segmentTypeParams : paramsBySegmentType) {
			for (SqlParam param : segmentTypeParams) {
				params.add(param);	
			}
		}
	}
	
	void wideDynamic(final SqlParam[][] paramsBySegmentType) {
		params.clear();
		for (SqlParam[] segmentTypeParams : paramsBySegmentType) {
			for (SqlParam param : segmentTypeParams) {
				params.add(param);	
			}
		}
	}

	/**
	 * p is the next placeholder index. setParameter returns the following index, so one parameter
	 * may bind several placeholders; parameters using 1, 2 and 1 placeholders bind index 1,
	 * indexes 2 and 3, then index 4. With the Oracle length option, the statement must be an
	 * OraclePreparedStatement.
	 */
	public void setParameters(final PreparedStatement stmt, final Transaction txn, List<SqlParam> params)
		throws SQLException {
		trace(txn, params);
		int p = 1;
		int e = params.size();
		for (int i = 0; i < e; ++i) {
			SqlParam param = params.get(i);
			if (database.isSetOracleLength() && param.columnInfo != null) {
				((OraclePreparedStatement) stmt).defineColumnType(p,
					param.columnInfo.databaseSpecificType, param.columnInfo.displaySize);
			}
			p = param.setParameter(p, stmt, txn, this);
		}
	}

	public void setParameters(final PreparedStatement stmt, final Transaction txn, final SqlParam[] params)
		throws SQLException {
		trace(txn, params);
		int p = 1;
		for (SqlParam param : params) {
			if (database.isSetOracleLength() && param.columnInfo != null) {
				((OraclePreparedStatement) stmt).defineColumnType(p,
					param.columnInfo.databaseSpecificType, param.columnInfo.displaySize);
			}
			p = param.setParameter(p, stmt, txn, this);
		}
	}

	/**
	 * Unlike insertNarrow, there is no empty check: every parameter is bound whether or not its
	 * segment is present.
	 */
	public void insertWide(final String table, final Transaction txn, final SqlParam[][] paramsBySegmentType)
		throws SQLException {
		wide(paramsBySegmentType);
		final PreparedStatement stmt = getInsertStatement(table);
		try {
			setParameters(stmt, txn, params);
			int rc = stmt.executeUpdate();
			if (rc != 1) {
				logger.warn(this + "insert failed, rc=" + rc);
			}
			logWarnings(stmt.getWarnings());		
		}
		finally {
			release(stmt);
		}
	}

	/**
	 * Only parameters whose checkParameter accepts the transaction are kept, in a local list that
	 * produces its own SQL text and cache key.
	 */
	public void insertWideDynamic(final String table, final Transaction txn,
		final SqlParam[][] paramsBySegmentType) throws SQLException {
		wideDynamic(paramsBySegmentType);
		ArrayList<SqlParam> newParam = new ArrayList<SqlParam>();
		int p = 1;
		int e = params.size();
		for (int i = 0; i < e; ++i) {
			SqlParam param = params.get(i);
			if (param.checkParameter(txn)) {
				 newParam.add(param);
			}
		}
		// Nothing to insert when no parameter is accepted.
		if (newParam.isEmpty()) {
			return;
		}
		final PreparedStatement stmt = getDynamicInsertStatement(table, newParam);
		try {
			setParameters(stmt, txn, newParam);
			int rc = stmt.executeUpdate();
			if (rc != 1) {
				logger.warn(this + "insert failed, rc=" + rc);
			}
			logWarnings(stmt.getWarnings());		
		}
		finally {
			release(stmt);
		}
	}
	
	/**
	 * Selects parameters with the same rule as narrow, then writes their values into the SQL text,
	 * using a plain Statement that is created and closed on each call, so nothing is cached.
	 */
	public void insertLiteral(final String table, final Transaction txn, final SqlParam[][] paramsBySegmentType) throws SQLException {
		params.clear();
		for (SqlParam[] segmentTypeParams : paramsBySegmentType) {
			if (txn.hasSegment(segmentTypeParams[0].getSegmentType())) {
				for (SqlParam param : segmentTypeParams) {
					if (param.appliesTo(txn)) {
						params.add(param);	
					}
				}
			}
		}
		final int paramCnt = params.size();
		if (paramCnt == 0) {
			// When assertions are disabled, an empty selection silently inserts nothing.
			assert false : "this should never happen";
			return;
		}
		String sql = createInsertLiteralSql(table, txn);

		if (logger.isTraceEnabled()) {
			logger.trace(this + sql);
		}
		
		final Statement stmt = connection.createStatement();
		try {
			int rc = stmt.executeUpdate(sql);
			if (rc != 1) {
				logger.warn(this + "insert failed, rc=" + rc);
			}
			logWarnings(stmt.getWarnings());
		}
		finally {
			close(stmt, logger);
		}
	}

	/**
	 * A null statement is ignored, and a close failure is logged instead of thrown.
	 */
	public static void close(Statement stmt, Logger logger) {
		if (stmt != null) {
			try {
				stmt.close();			
			}
			catch (SQLException e) {
				logger.warn(e, e);
			}
		}
	}

	/**
	 * Checks the trace level before wrapping the array, so no list is built when tracing is off.
	 */
	public void trace(final Transaction txn, final SqlParam[] params) {
		if (logger.isTraceEnabled()) {
			trace(txn, Arrays.asList(params));
		}
	}

	/**
	 * Writes the connection prefix and then each parameter's literal separated by ", ", with '*'
	 * before parameters that do not allow null.
	 */
	public void trace(final Transaction txn, final List<SqlParam> params) {
		if (!logger.isTraceEnabled()) {
			return;
		}
		sb.setLength(0);
		sb.append(this);
		String delimiter = "";
		int e = params.size();
		for (int i = 0; i < e; ++i) {
			sb.append(delimiter);
			delimiter = ", ";
			SqlParam param = params.get(i);
			if (!param.allowsNull()) {
				 sb.append('*');
			}
			param.appendLiteral(txn, sb, this);
		}
		logger.trace(sb);
	}

	/**
	 * Static because the shared cache loader calls it, so it builds in its own StringBuilder. The
	 * table name comes from the first parameter's column info. appendColumnNames returns how many
	 * columns it wrote, and that total sets how many placeholders follow the first ?.
	 */
	private static String createInsertParameterizedSql(final FastList<SqlParam> params) {
		final StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ");
		sb.append(params.get(0).columnInfo.tableName);
		sb.append(" ( ");
		int cnt = params.get(0).appendColumnNames(sb, ", ");
		for (int i = 1; i < params.size(); ++i) {
			sb.append(", ");
			cnt += params.get(i).appendColumnNames(sb, ", ");
		}
		sb.append(" ) VALUES ( ?");
		StringBuilders.append(sb, cnt - 1, ",?");
		sb.append(" )");
		String rv = sb.toString();
		if (logger.isDebugEnabled()) logger.debug(rv);
		return rv;
	}

	/**
	 * Requires a non-empty params list; it builds in the shared sb and takes the table name from
	 * the argument.
	 */
	private String createInsertLiteralSql(final String table, final Transaction txn) {
		final StringBuilder sb = this.sb;
		sb.setLength(0);
		sb.append("INSERT INTO ");
		sb.append(table);
		sb.append(" ( ");
		final int sz = params.size();
		params.get(0).appendColumnNames(sb, ", ");
		for (int i = 1; i < sz; ++i) {
			sb.append(", ");
			params.get(i).appendColumnNames(sb, ", ");
		}
		sb.append(" ) VALUES ( ");
		params.get(0).appendLiteral(txn, sb, this);
		for (int i = 1; i < sz; ++i) {
			sb.append(", ");
			params.get(i).appendLiteral(txn, sb, this);
		}
		sb.append(" )");
		return sb.toString();
	}

	/**
	 * A failed check counts as closed, so release then leaves the statement alone.
	 */
	public boolean isClosed() {
		try {
			return connection.isClosed();
		}
		catch (SQLException e) {
			logger.debug(this, e);
			return true;
		}
	}

	/**
	 * Unlike close, this does not roll back first, and closing failures are logged at warn level.
	 */
	public void shutdown() {
		try {
			connection.close();
		} catch (SQLException e) {
			logger.warn(this + "An exception occurred closing the connection.", e);
		}
	}
	
	/**
	 * Delegates to the database's configured insert strategy, which is given this connection to
	 * run against.
	 */
	public void insertPending(final String table, final Transaction txn, final SqlParam[][] params)
		throws SQLException {
		database.insertType.insert(table, txn, params, this);
	}

	/**
	 * committed is set only after the driver's commit succeeds; a failure is logged and rethrown.
	 */
	public void commit() throws SQLException {
		assert !committed;
		if (logger.isTraceEnabled()) {
			logger.trace(this + "COMMIT");
		}
		try {
			connection.commit();
			committed = true;
		}
		catch (SQLException e) {
			logger.error(this + "COMMIT failed", e);
			throw e;
		}
	}

	public void rollback() {
		assert !committed;
		if (logger.isTraceEnabled()) {
			logger.trace(this + "ROLLBACK");
		}
		try {
			connection.rollback();			
		}
		catch (SQLException e) {
			logger.debug(this + "ROLLBACK failed", e);
		}
	}

	/**
	 * A cache hit returns the same statement object every time, so callers must release it before
	 * asking again. A put can evict and close the least recently used entry.
	 */
	public PreparedStatement getPreparedStatement(final String sql) throws SQLException {
		if (database.preparedStatementCacheLimit == 0) { // there is no cache, so the statement is not kept
			return prepareStatement(sql);
		}
		PreparedStatement rv = preparedStatements.get(sql);
		if (rv == null) {
			rv = prepareStatement(sql);
			assert rv.isPoolable();
			preparedStatements.put(sql, rv);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(this + sql);
		}
		return rv;
	}

	public PreparedStatement getPreparedStatement(final String sql, final String keyColName) throws SQLException {
		if (database.preparedStatementCacheLimit == 0) { // there is no cache, so the statement is not kept
			return prepareStatement(sql, keyColName);
		}
		// The suffix keeps the same SQL with and without a key column as separate cached
		// statements.
		final String sqlKey = sql + ":" + keyColName;
		PreparedStatement rv = preparedStatements.get(sqlKey);
		if (rv == null) {
			rv = prepareStatement(sql, keyColName);
			assert rv.isPoolable();
			preparedStatements.put(sqlKey, rv);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(this + sqlKey);
		}
		return rv;
	}
}
