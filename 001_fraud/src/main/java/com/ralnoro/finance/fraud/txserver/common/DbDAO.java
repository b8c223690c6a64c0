package com.ralnoro.finance.fraud.txserver.common;

import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * General DB dao access class
 *
 */
@Component
@ComponentScan
public class DbDAO {

	private static final Logger trace = Logger.getLogger(DbDAO.class);

	/**
	 * Sessionfactory {@link DbDAO#getSessionFactory()}
	 */
	private SqlSessionFactory sessionFactory;

	/**
	 * returns the sessionFactory
	 * 
	 * @return sessionFactory
	 */
	protected SqlSessionFactory getSessionFactory() {
		return sessionFactory;
	}

	/**
	 * Opens a new session on every call; the caller must close it.
	 */
	SqlSession openSession() {
		return getSessionFactory().openSession();
	}

	Connection openConnection() {
		return openSession().getConnection();
	}

	protected void setSessionFactory(SqlSessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Fetches the mapped SQL from mybatis + sql statement values for the
	 * prepared statement
	 * 
	 * @param queryName
	 * @param args
	 * @return statement
	 */
	public String getMappedSQL(String queryName, String... args) {
		// The name must be a statement id known to the MyBatis configuration.
		final MappedStatement mappedStatement = getSessionFactory()
				.getConfiguration().getMappedStatement(queryName);
		final BoundSql boundSql = mappedStatement.getBoundSql(args);
		String sql = boundSql.getSql();

		// substitute the arguments into the SQL text
		for (String arg : args) {
			// quoteReplacement keeps '$' and '\' in an argument literal. E.g. "SELECT COUNT(*)
			// FROM ?" with "TX" gives "SELECT COUNT(*) FROM TX"; extra arguments find no '?' and
			// change nothing.
			sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(arg));
		}
		return sql;
	}

	/**
	 * Return the field metatdata for a given db table name
	 * 
	 * @param dbTable
	 * @return
	 */
	public Map<String, DbField> getFieldMetaData(String dbTable)
			throws SQLException {

		// Stays empty when the table has no rows, so callers cannot tell an empty table from one
		// without columns.
		final Map<String, DbField> result = new HashMap<>();

		boolean hasData = true;
		try (SqlSession sess = openSession();
				Connection conn = sess.getConnection()) {

			// the table name is written into the SQL text, so it must
			// name an existing table
			if (!isExistingTable(conn.getMetaData(), dbTable)) {
				throw new SQLException("Unknown table: " + dbTable);
			}

			// check if there is data in the table or not
			try (PreparedStatement stmt = conn
					.prepareStatement(getMappedSQL("isTableEmpty", dbTable));

					ResultSet dataRes = stmt.executeQuery()

			) {
				// The first column is read as a row count. Any value of 0 or less marks the table
				// empty; no rows at all leaves hasData true.
				while (dataRes.next()) {
					final int i = dataRes.getInt(1);
					if (i <= 0) { // there is no data
						hasData = false;
					}
				}
			}

			// Only if there is data
			if (hasData) {
				DatabaseMetaData metaData = conn.getMetaData();
				try (ResultSet res = metaData.getColumns(null, null, dbTable,
						null)) {
					while (res.next()) {
						// Keys are upper-cased column names; a later column with the same
						// upper-cased name replaces the earlier one.
						String name = res.getString("COLUMN_NAME")
								.toUpperCase();
						int dataType = res.getInt("DATA_TYPE");
						// JDBC getInt returns 0 for a NULL size or scale.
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
		}
		return result;
	}

	private static boolean isExistingTable(DatabaseMetaData metaData,
			String dbTable) throws SQLException {
		if (dbTable == null) {
			return false;
		}
		try (ResultSet tables = metaData.getTables(null, null, dbTable, null)) {
			while (tables.next()) {
				// getTables takes a pattern in which '_' and '%' are wildcards, so only an exact,
				// case-sensitive name match counts.
				if (dbTable.equals(tables.getString("TABLE_NAME"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the general database metadata: product name and version,
	 * logged user, JDBC driver name and version.
	 * 
	 * @return
	 * @throws DbException
	 */
	@SuppressWarnings("serial")
	public Map<String, String> getGeneralMetaData() throws DbException {

		// Labels carry their own ": " suffix and toString joins key and value directly, one entry
		// per line. LinkedHashMap keeps the insertion order for printing.
		final Map<String, String> result = new LinkedHashMap<String, String>() {
			private static final long serialVersionUID = 8405477320040255184L;

			@Override
			public String toString() {
				StringBuilder builder = new StringBuilder("\n");
				for (String key : keySet()) {
					builder.append(key + get(key));
					builder.append("\n");
				}
				return builder.toString();
			}
		};

		// Session and connection are closed by try-with-resources, also when a metadata call
		// fails.
		try (SqlSession sess = openSession();
				Connection conn = sess.getConnection()) {
			DatabaseMetaData metaData = conn.getMetaData();

			result.put("Database Product Name: ",
					metaData.getDatabaseProductName());
			result.put("Database Product Version: ",
					metaData.getDatabaseProductVersion());

			result.put("Logged Used: ", metaData.getUserName());

			result.put("JDBC Driver: ", metaData.getDriverName());
			result.put("Driver Version: ", metaData.getDriverVersion());
			return result;
		} catch (SQLException sqlEx) {
			final String msg = sqlEx.getLocalizedMessage();
			trace.error(msg, sqlEx);
			// The SQLException is kept as the cause of the DbException.
			throw new DbException(sqlEx.getMessage(), sqlEx);
		}

	}
}
