/*
 * Gives DAOs MyBatis sessions from an injected SqlSessionFactory and reads database metadata
 * through them. setCurrentSchema caches the schema once via a mapped query, and getFieldMetaData
 * filters columns by that schema, so it should run first. getGeneralMetaData is the only place
 * that sets the PostgreSQL flag read by isPostgres. Each metadata method opens its own session and
 * closes it in a finally block.
 */
package com.ralnoro.finance.fraud.analysis.sql;

import com.ralnoro.finance.fraud.analysis.exceptions.DbException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Base class for all DAOs
 */
@Component(value = "")
@ComponentScan
public class DbDAO
{
	private static final String POSTGRESQL = "postgresql";

	private static final Logger trace = LogManager.getLogger(DbDAO.class);

	private SqlSessionFactory sessionFactory;

	/**
	 * Null until setCurrentSchema succeeds, then kept for the life of the object.
	 */
	private String currentSchema;

	private boolean isPostgres;


	protected SqlSessionFactory getSessionFactory()
	{
		return sessionFactory;
	}


	SqlSession openSession()
	{
		return getSessionFactory().openSession();
	}


	Connection openConnection()
	{

		return openSession().getConnection();
	}


	protected void setSessionFactory(SqlSessionFactory sessionFactory)
	{
		this.sessionFactory = sessionFactory;
	}


	public void setCurrentSchema()
	{
		// The query runs at most once after it returns a non-null schema; with no factory the call
		// does nothing.
		if (sessionFactory != null && currentSchema == null)
		{
			SqlSession sess = null;

			try
			{
				sess = openSession();
				currentSchema = sess.selectOne("getCurrentSchema");
			} finally
			{
				if (sess != null)
				{
					sess.close();
				}

			}
		}
	}


	public String getCurrentSchema()
	{
		return currentSchema;
	}


	/**
	 * Inlines each arg, in order and unquoted, in place of the next '?' of the bound SQL. Example:
	 * 'select count(*) from ?' with ORDERS gives 'select count(*) from ORDERS'. Args act as regex
	 * replacement text, so '$' or '\' in them are interpreted.
	 */
	public String getMappedSQL(String queryName, String... args)
	{

		MappedStatement mappedStatement = getSessionFactory().getConfiguration().getMappedStatement(queryName);


		BoundSql boundSql = mappedStatement.getBoundSql(args);
		String sql = boundSql.getSql();
		for (String arg : args)
		{
			sql = sql.replaceFirst("\\?", arg);
		}
		return sql;
	}


	public boolean isPostgres()
	{
		return isPostgres;
	}


	private boolean isTableEmpty(String dbTable, Connection conn) throws SQLException
	{
		boolean isEmpty = false;
		try (PreparedStatement stmt = conn.prepareStatement(getMappedSQL("isTableEmpty", dbTable));
				ResultSet dataRes = stmt.executeQuery();)
		{
			// Reads column 1 of each row as a count; a count of zero or less makes the result
			// true, and no rows leaves it false.
			while (dataRes.next())
			{
				int count = dataRes.getInt(1);
				if (count <= 0)
				{
					isEmpty = true;
				}
			}
		}
		return isEmpty;
	}


	public Map<String, DbField> getFieldMetaData(String dbTable) throws SQLException
	{
		final Map<String, DbField> result = new HashMap<>();

		SqlSession sess = null;
		try
		{
			sess = openSession();
			try (Connection conn = sess.getConnection();)
			{
				DatabaseMetaData metaData = conn.getMetaData();
				String schemaName = getCurrentSchema();
				// PostgreSQL catalogs hold unquoted names in lower case, so both filters are
				// lowered to match; the schema must already be set, or toLowerCase fails on null.
				if (metaData.getDatabaseProductName().equalsIgnoreCase(POSTGRESQL))
				{
					schemaName = schemaName.toLowerCase();
					dbTable = dbTable.toLowerCase();
				}

				try (ResultSet res = metaData.getColumns(null, schemaName, dbTable, null);)
				{
					while (res.next())
					{
						// The upper-cased names are the map keys, so columns differing only in
						// case collapse to the last one read.
						String name = res.getString("COLUMN_NAME").toUpperCase();
						int dataType = res.getInt("DATA_TYPE");
						int precision = res.getInt("COLUMN_SIZE");
						int scale = res.getInt("DECIMAL_DIGITS");
						String typeName = res.getString("TYPE_NAME");
						DbField field = new DbField();
						field.setName(name);
						field.setDbType(dataType);
						field.setPrecision(precision);
						field.setScale(scale);
						field.setTypeName(typeName);

						result.put(name, field);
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

		return result;
	}


	public Map<String, String> getGeneralMetaData() throws DbException
	{

		Map<String, String> result = new LinkedHashMap<String, String>()
		{

			private static final long	serialVersionUID	= 8405477320040255184L;

			// Prints each key immediately followed by its value, one pair per line; the keys carry
			// their own ': ' separator.
			@Override
			public String toString()
			{
				StringBuilder builder = new StringBuilder("\n");
				for (Map.Entry<String, String> entry : entrySet())
				{
					builder.append(entry.getKey() + entry.getValue());
					builder.append("\n");
				}
				return builder.toString();
			};
		};
		SqlSession sess = null;
		try
		{
			sess = openSession();
			try (Connection conn = sess.getConnection();)
			{
				DatabaseMetaData metaData = conn.getMetaData();
				result.put("Database Product Name: ", metaData.getDatabaseProductName());
				result.put("Database Product Version: ", metaData.getDatabaseProductVersion());
				result.put("Logged Used: ", metaData.getUserName());
				result.put("JDBC Driver: ", metaData.getDriverName());
				result.put("Driver Version: ", metaData.getDriverVersion());
				result.put("Driver URL: ", metaData.getURL());
				result.put("Isolation Level: ", String.valueOf(sess.getConnection().getTransactionIsolation()));

				// Null unless setCurrentSchema ran before this call.
				result.put("Schema: ", currentSchema);
				if (metaData.getDatabaseProductName().equalsIgnoreCase(POSTGRESQL))
				{
					// Never reset to false; TxDAO.query reads this flag to turn off auto-commit.
					isPostgres = true;
				}
			}
		} catch (SQLException e)
		{
			trace.error(e.getLocalizedMessage(), e);
			// The error is logged and then wrapped, and the finally block still closes the
			// session.
			throw new DbException(e.getMessage(), e);
		} finally
		{
			if (sess != null)
			{
				sess.close();
			}

		}

		return result;
	}
}
