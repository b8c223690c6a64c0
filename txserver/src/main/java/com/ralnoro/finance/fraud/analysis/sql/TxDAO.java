package com.ralnoro.finance.fraud.analysis.sql;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.callbacks.BatchResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableType;
import com.ralnoro.finance.fraud.analysis.exceptions.DbException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.TransactionIsolationLevel;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * 
 * Data Access Object for the transactions database. There are no methods to modify data, all tasks are read-only.
 * 
 */
@Component
@ComponentScan
public class TxDAO extends DbDAO
{

	private static final Logger trace = LogManager.getLogger(TxDAO.class);

	@Inject
	public TxDAO(@Named("tdrSqlSessionFactory") SqlSessionFactory sf)
	{
		setSessionFactory(sf);
	}


	/**
	 * Rows reach the caller only through cb. The returned list is always empty.
	 */
	public List<IndexableMap> getTransactionsForAllTypes(Collection<IndexableType> idxTypes, String dateTimePattern,
			Integer subLimit, Integer totalLimit, final AbstractResultCallback<IndexableMap> cb, boolean flushOnFinish)
	{
		SqlSession sess = null;
		if (idxTypes == null || idxTypes.isEmpty())
		{
			return Collections.emptyList();
		}

		Map<String, Object> param = new HashMap<>();
		param.put("idxTypes", idxTypes);

		// Limits are added only when non-null, so the mapped statement can test whether they are
		// absent.
		if (subLimit != null)
		{
			param.put("subLimit", subLimit);
		}

		if (totalLimit != null)
		{
			param.put("totalLimit", totalLimit);
		}

		final AtomicInteger rowCount = new AtomicInteger(0);

		int retries = 3;

		ResultHandler rsh = new ResultHandler()
		{

			public void handleResult(ResultContext ctx)
			{
				rowCount.incrementAndGet();
				IndexableMap resultMap = (IndexableMap) ctx.getResultObject();
				cb.callback(resultMap);
			}
		};


		// Re-scan for new transactions while the previous pass returned rows
		try
		{
			sess = getSessionFactory().openSession(TransactionIsolationLevel.READ_UNCOMMITTED);

			// Runs at most three passes and repeats only while the previous pass produced rows.
			// For example, 5 then 0 rows stops after two passes, and rows on every pass stop after
			// three. The counter is reset so each pass counts only its own rows.
			do
			{
				rowCount.getAndSet(0);
				sess.select("getIncrTransactionsOfAllTypes", param, rsh);
				retries--;
			} while (rowCount.get() > 0 && retries > 0);


		} finally
		{
			// This flush runs even when a pass throws.
			if (flushOnFinish)
			{
				cb.flush();
			}

			if (sess != null)
			{
				sess.close();
			}

		}

		return Collections.emptyList();
	}


	public void getTransactions(final BatchResultCallback cb, String transactionTypeTable, int tableRowSize, int lookbackDays,
			Set<String> inclusionFields, Map<String, String> aliasMapping) throws DbException
	{
		// An empty set means every column is included.
		if (inclusionFields == null)
		{
			inclusionFields = Collections.emptySet();
		}

		// The name is placed into the SQL text, so only letters and underscores are accepted. This
		// check sits outside the try, so IllegalArgumentException reaches the caller unwrapped.
		if (!transactionTypeTable.matches("[A-Za-z_]+"))
		{
			throw new IllegalArgumentException("Invalid transaction type");
		}

		HashMap<String, Object> params = new HashMap<>();
		params.put("transactionType", transactionTypeTable);
		params.put("rows", tableRowSize);
		params.put("lookbackDays", lookbackDays);
		MappedStatement mappedStatement = getSessionFactory().getConfiguration().getMappedStatement("getTransactions");


		BoundSql boundSql = mappedStatement.getBoundSql(params);
		String sql = boundSql.getSql();
		// Placeholders are filled strictly left to right: two table names, two lookback values,
		// then the row limit. The mapped statement's placeholder order must match.
		sql = sql.replaceFirst("\\?", transactionTypeTable);
		sql = sql.replaceFirst("\\?", transactionTypeTable);
		sql = sql.replaceFirst("\\?", String.valueOf(lookbackDays));
		sql = sql.replaceFirst("\\?", String.valueOf(lookbackDays));
		sql = sql.replaceFirst("\\?", String.valueOf(tableRowSize));

		try
		{

			query(sql, cb, inclusionFields, transactionTypeTable, aliasMapping);

		} catch (Exception e)
		{
			throw new DbException(e.getLocalizedMessage(), e);
		} finally
		{
			// query already flushes after the last row, so on success flush is called twice and
			// must tolerate that.
			cb.flush();
		}
	}


	/**
	 * 
	 * Execute an SQL query. Every extracted transaction is passed to {@code cb}. Only columns contained in
	 * {@code inclusionFields} will be added to the result object.
	 * 
	 * 
	 * 
	 * @param sql The query statement String
	 * 
	 * @param cb {@link BatchResultCallback} as result.
	 * 
	 * @param inclusionFields Include those fields given, in case its null or empty, extract all
	 * 
	 * @param transactionTypeTable Gets added to every {@link java.util.Map} under "_TYPE" as a type discriminator
	 * 
	 * @param aliasMapping Columns found as keys in this Map are added to the result under the mapped alias name
	 *            instead of the column name.
	 * 
	 * @throws SQLException In case anything goes wrong while the query execution
	 */
	private void query(String sql, final BatchResultCallback cb, Set<String> inclusionFields, String transactionTypeTable,
			Map<String, String> aliasMapping) throws SQLException
	{
		SqlSession sess = null;
		try
		{
			sess = getSessionFactory().openSession(TransactionIsolationLevel.READ_UNCOMMITTED);

			try (Connection conn = sess.getConnection();)
			{
				boolean originalAutoCommit = conn.getAutoCommit();
				// The PostgreSQL driver streams with the fetch size only when auto-commit is off.
				// Otherwise it loads the whole result into memory.
				if (isPostgres() && originalAutoCommit)
				{
					conn.setAutoCommit(false);
				}
				try
				{
					try (final Statement stmt = conn.createStatement();)
					{
						stmt.setFetchSize(cb.getBatchSize());

						try (final ResultSet rs = stmt.executeQuery(sql);)
						{
							rs.setFetchSize(cb.getBatchSize());
							final ResultSetMetaData rsmd = rs.getMetaData();
							final int columnCount = rsmd.getColumnCount();
							while (rs.next())
							{
								final IndexableMap resultMap = new IndexableMap();
								// A column or alias named _TYPE written later overwrites this
								// value.
								resultMap.put("_TYPE", transactionTypeTable);
								// Loop over all columns to generate a result column
								for (int i = 0; i < columnCount; i++)
								{
									// JDBC columns are 1-based, while i counts from 0.
									String columnName = rsmd.getColumnName(i + 1);
									if (include(columnName, inclusionFields))
									{
										Object object = getTypedObject(rsmd.getColumnType(i + 1), rs, i);
										// Null values are left out, so the key is absent rather
										// than mapped to null.
										if (object != null)
										{
											// The alias is applied after the inclusion check, so
											// inclusion matches the original column name.
											// aliasMapping must not be null.
											String aliasColumnName = aliasMapping.get(columnName);
											columnName = aliasColumnName != null ? aliasColumnName : columnName;
											resultMap.put(columnName, object);
										}
									}
								}

								cb.collect(resultMap);
							}
						}

						cb.flush();
					}
				} finally
				{
					// Restores auto-commit before the connection is closed, only if it was
					// switched off here.
					if (isPostgres() && originalAutoCommit)
					{
						conn.setAutoCommit(true);
					}
				}
			}
		} finally
		{
			if (sess != null)
			{
				sess.close();
			}

		}
	}


	/**
	 * For datetime data type, return the typed {@link java.sql.Timestamp} object, otherwise return an Object.
	 * 
	 * @param type jdbc sql data type
	 * @param rs The result set in need for typed result
	 * @param i current column pointer
	 * @return A Java typed data
	 * @throws SQLException in case Extraction from {@link ResultSet} failed
	 */
	private Object getTypedObject(int type, final ResultSet rs, int i) throws SQLException
	{
		Object ret = null;
		if (type == Types.TIMESTAMP)
		{
			// Timestamps are read with a GMT calendar, so the JVM's default time zone does not
			// shift them.
			ret = rs.getTimestamp(i + 1, Calendar.getInstance(TimeZone.getTimeZone("GMT")));
		} else
		{
			Object object = rs.getObject(i + 1);
			if (object instanceof String)
			{
				String obj = (String) object;
				// Trimming strips padding such as that of fixed-width CHAR columns, so "AB   "
				// becomes "AB".
				ret = obj.trim();
			} else
			{
				ret = object;
			}
		}
		return ret;
	}


	/**
	 * Matching upper-cases the column name, so inclusionFields must hold upper-case names. A null
	 * or empty set includes every column.
	 */
	private boolean include(String columnName, Set<String> inclusionFields)
	{
		if (inclusionFields != null && !inclusionFields.isEmpty())
		{
			return inclusionFields.contains(columnName.toUpperCase());
		}
		return true;
	}
}
