/*
 * Maps each supported database to its JDBC driver class name, byte-storage defaults, SQL for
 * reading sequence values and increments, SQLException checks, and a table of factories that turn
 * a column's type name into a SqlParam bound to a Field. Each constant overrides the abstract SQL
 * methods and fills its own factory map in constructFactories, which the shared constructor calls
 * once the map exists. createParameter looks a factory up by columnInfo.databaseSpecificTypeName
 * and calls it. factoryFor builds those factories by reflection, from a parameter class's static
 * create method or its public constructor. Constraint-violation codes are held per constant, can
 * be replaced at runtime, and are checked along a chained SQLException.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.sql.param.ByteArrayFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.DateFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.DoubleFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.IntFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.LongFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.OracleBinaryDoubleFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.OracleDateFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.OracleNumberFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.OracleStringFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.OracleTimestampField;
import com.ralnoro.finance.fraud.engine.sql.param.StringFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.TimeFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.TimestampFieldParameter;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.HashMap;

/**
 * Per-database settings and SQL dialect. Each constant fills parameterFactories, keyed by the
 * driver's column type name, while it is being constructed.
 */
@SuppressWarnings("unchecked")
public enum DatabaseType {

	/**
	 * The constructor arguments are, in order: driver, storage, bit storage, the anchored
	 * column-name regex (here only SEGMENT_DATA itself), literal value, whether time uses the SAS
	 * epoch, tuple value and the constraint-violation error codes.
	 */
	DB2("com.ibm.db2.jcc.DB2Driver",
			SQLByteStorage.BYTE_ARRAY, BitStorage.BYTES, "^SEGMENT_DATA$",
			"0x...", false, " VALUES ", new int[] { -803, -911, -913 }) {
		@Override
		public String getSequenceSelectIncrementSQL (String schema, String sequence) {
			// Reads the step of a sequence from the DB2 catalog by its name and schema, so the
			// increment is known without drawing a value.
			return "SELECT increment FROM syscat.sequences WHERE seqname='" + sequence + "' AND seqschema='" + schema + "'";
		}

		// Shared prefix for both DB2 sequence queries: with schema S and sequence Q it yields
		// "SELECT NEXT VALUE FOR S.Q FROM ", and each caller appends its own row source.
		private StringBuilder getBuilder (String schema, String sequence) {
			assert schema != null && ! schema.isEmpty();
			assert sequence != null && ! sequence.isEmpty();

			StringBuilder rv = new StringBuilder(256);
			rv.append("SELECT NEXT VALUE FOR ");
			rv.append(schema).append('.').append(sequence);
			rv.append(" FROM ");
			return rv;
		}
		@Override
		public String getSequenceSelectSQL (String sequenceName, String schemaName) {
			StringBuilder sb = getBuilder(schemaName, sequenceName);
			// sysibm.sysdummy1 is a one-row table, so the query returns exactly one next value.
			return sb.append("sysibm.sysdummy1").toString();
		}
		@Override
		public String getSequenceSelectSQL (String schemaName, String sequenceName, int rows) {
			// SYSCAT.COLUMNS serves only as a source of rows; FETCH FIRST caps them, so rows 3
			// gives "SELECT NEXT VALUE FOR S.Q FROM SYSCAT.COLUMNS FETCH FIRST 3 ROWS ONLY" and
			// three values.
			StringBuilder sb = getBuilder(schemaName, sequenceName);
			sb.append("SYSCAT.COLUMNS");
			sb.append(" FETCH FIRST ").append(rows).append(" ROWS ONLY");
			return sb.toString();
		}
		@Override
		public boolean isTooManyOpenCursors (SQLException e) {
			// DB2 never reports this condition through this check.
			return false;
		}
		@Override
		void constructFactories() {
			parameterFactories.put("BIGINT", factoryFor(LongFieldParameter.class));
			parameterFactories.put("CHAR", factoryFor(StringFieldParameter.class));
			parameterFactories.put("DATE", factoryFor(DateFieldParameter.class));
			parameterFactories.put("DECIMAL", factoryFor(DoubleFieldParameter.class));
			parameterFactories.put("DOUBLE", factoryFor(DoubleFieldParameter.class));
			parameterFactories.put("INTEGER", factoryFor(IntFieldParameter.class));
			parameterFactories.put("SMALLINT", factoryFor(IntFieldParameter.class));
			parameterFactories.put("TIME", factoryFor(TimeFieldParameter.class));
			parameterFactories.put("TIMESTAMP", factoryFor(TimestampFieldParameter.class));
			parameterFactories.put("VARCHAR", factoryFor(StringFieldParameter.class));
			// Keys must match databaseSpecificTypeName exactly, including multi-word names.
			parameterFactories.put("VARCHAR FOR BIT DATA", factoryFor(ByteArrayFieldParameter.class));
		}
	},
	/**
	 * ORACLE is the only constant whose timeUsesSasEpoch is true, and it stores bytes as Base64
	 * spread over several character columns whose names match VARIABLE_DATA_ plus two digits, such
	 * as VARIABLE_DATA_07.
	 */
	ORACLE("oracle.jdbc.OracleDriver",
			SQLByteStorage.BASE64_MULTI_CHAR_COLS, BitStorage.BASE64, "^VARIABLE_DATA_\\d\\d$",
			"0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x...",
			true, " ", new int[] { 1, 60}) {

		@Override
		public String getSequenceSelectIncrementSQL (String schema, String sequence) {
			// all_sequences exposes the step as increment_by, keyed by sequence_name and
			// sequence_owner.
			return "SELECT increment_by FROM all_sequences WHERE sequence_name='" + sequence + "' AND sequence_owner='" + schema + "'";
		}
		@Override
		public String getSequenceSelectSQL (String sequenceName, String schemaName) {
			assert sequenceName != null && ! sequenceName.isEmpty();
			// With schema S and sequence Q this gives "SELECT S.Q.NEXTVAL FROM DUAL", one value.
			return "SELECT " + schemaName + "." + sequenceName + ".NEXTVAL FROM DUAL";
		}
		@Override
		public String getSequenceSelectSQL (String schema, String sequenceName, int rowCount) {
			// Reuses the single-row form, passing sequence name first as that overload expects;
			// rowCount 5 yields "SELECT S.Q.NEXTVAL FROM DUAL CONNECT BY level <= 5".
			String s = getSequenceSelectSQL(sequenceName, schema);
			// CONNECT BY level makes DUAL produce rowCount rows, each with its own NEXTVAL.
			return s + " CONNECT BY level <= " + rowCount; 
		}
		@Override
		public boolean isTooManyOpenCursors (SQLException e) {
			// Oracle reports an exceeded open-cursor limit as error code 1000.
			return e.getErrorCode() == 1000;
		}
		@Override
		void constructFactories() {
			parameterFactories.put("DATE", factoryFor(OracleDateFieldParameter.class));
			parameterFactories.put("BINARY_DOUBLE", factoryFor(OracleBinaryDoubleFieldParameter.class));
			parameterFactories.put("TIMESTAMP", factoryFor(OracleTimestampField.class));
			parameterFactories.put("RAW", factoryFor(ByteArrayFieldParameter.class));
			parameterFactories.put("NUMBER", factoryFor(OracleNumberFieldParameter.class));
			// VARCHAR2 columns choose per field: fields whose format is for bit data use the RAW
			// factory, all others use the string one.
			parameterFactories.put("VARCHAR2", new ParameterFactory() {
				// Read from the map, so RAW must be put before this entry.
				final ParameterFactory raw = parameterFactories.get("RAW");
				final ParameterFactory string = factoryFor(OracleStringFieldParameter.class);

				@Override
				SqlParam create (ColumnInfo columnInfo,
						Field field) {
					// forBitData is read per field at create time, so one VARCHAR2 entry serves
					// both binary and text fields.
					ParameterFactory f = field.format.forBitData ? raw : string;
					return f.create(columnInfo, field);
				}
			});
		}
	},

	/**
	 * MariaDB run with sql_mode=ORACLE (jdbc:mariadb: URLs): Oracle's sequence SQL, MariaDB's
	 * column type names and generated keys.
	 */
	MARIADB("org.mariadb.jdbc.Driver",
			SQLByteStorage.BASE64_MULTI_CHAR_COLS, BitStorage.BASE64, "^VARIABLE_DATA_\\d\\d$",
			"0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x...",
			false, " ", new int[] { 1062 }) {
		@Override
		public String getSequenceSelectIncrementSQL (String schema, String sequence) {
			// A MariaDB sequence can be selected as a one-row table, whose increment column holds
			// the step.
			return "SELECT increment FROM " + schema + "." + sequence;
		}
		@Override
		public String getSequenceSelectSQL (String sequenceName, String schemaName) {
			// Single-value reads share Oracle's NEXTVAL FROM DUAL form, which MariaDB accepts in
			// Oracle mode.
			return ORACLE.getSequenceSelectSQL(sequenceName, schemaName);
		}
		@Override
		public String getSequenceSelectSQL (String schema, String sequenceName, int rowCount) {
			// seq_1_to_N is MariaDB's generated number table, so rowCount 4 selects from
			// seq_1_to_4 and draws four values.
			return "SELECT NEXTVAL(" + schema + "." + sequenceName + ") FROM seq_1_to_" + rowCount;
		}
		@Override
		public boolean isTooManyOpenCursors (SQLException e) {
			return false;
		}
		@Override
		void constructFactories() {
			parameterFactories.put("BIGINT", factoryFor(LongFieldParameter.class));
			parameterFactories.put("CHAR", factoryFor(StringFieldParameter.class));
			parameterFactories.put("VARCHAR", factoryFor(StringFieldParameter.class));
			parameterFactories.put("VARCHAR2", factoryFor(StringFieldParameter.class));
			parameterFactories.put("DATE", factoryFor(DateFieldParameter.class));
			parameterFactories.put("DECIMAL", factoryFor(DoubleFieldParameter.class));
			parameterFactories.put("DOUBLE", factoryFor(DoubleFieldParameter.class));
			parameterFactories.put("INTEGER", factoryFor(IntFieldParameter.class));
			// INT and INTEGER both map to the int parameter, so either type name reported for a
			// column resolves.
			parameterFactories.put("INT", factoryFor(IntFieldParameter.class));
			parameterFactories.put("SMALLINT", factoryFor(IntFieldParameter.class));
			parameterFactories.put("TIME", factoryFor(TimeFieldParameter.class));
			// DATETIME and TIMESTAMP both bind as timestamps.
			parameterFactories.put("DATETIME", factoryFor(TimestampFieldParameter.class));
			parameterFactories.put("TIMESTAMP", factoryFor(TimestampFieldParameter.class));
			parameterFactories.put("VARBINARY", factoryFor(ByteArrayFieldParameter.class));
		}
	},

	/**
	 * PostgreSQL (jdbc:postgresql: URLs).
	 */
	POSTGRESQL("org.postgresql.Driver",
			SQLByteStorage.BYTE_ARRAY, BitStorage.BYTES, "^SEGMENT_DATA$",
			"0x...", false, " ", new int[] {}) {
		@Override
		public String getSequenceSelectIncrementSQL (String schema, String sequence) {
			// pg_sequences holds the step in increment_by, filtered by sequencename and
			// schemaname.
			return "SELECT increment_by FROM pg_sequences WHERE sequencename='" + sequence + "' AND schemaname='" + schema + "'";
		}
		@Override
		public String getSequenceSelectSQL (String sequenceName, String schemaName) {
			return "SELECT nextval('" + schemaName + "." + sequenceName + "')";
		}
		@Override
		public String getSequenceSelectSQL (String schema, String sequenceName, int rowCount) {
			// generate_series(1, n) yields n rows, so n nextval calls are made; n 3 returns three
			// values.
			return "SELECT nextval('" + schema + "." + sequenceName + "') FROM generate_series(1, " + rowCount + ")";
		}
		@Override
		public boolean isTooManyOpenCursors (SQLException e) {
			return false;
		}
		@Override
		void constructFactories() {
			// Keys are the lower-case internal type names; the HashMap lookup is case-sensitive,
			// so INT8 would not match int8.
			parameterFactories.put("int8", factoryFor(LongFieldParameter.class));
			parameterFactories.put("bpchar", factoryFor(StringFieldParameter.class));
			parameterFactories.put("varchar", factoryFor(StringFieldParameter.class));
			parameterFactories.put("date", factoryFor(DateFieldParameter.class));
			parameterFactories.put("numeric", factoryFor(DoubleFieldParameter.class));
			parameterFactories.put("float8", factoryFor(DoubleFieldParameter.class));
			parameterFactories.put("int4", factoryFor(IntFieldParameter.class));
			parameterFactories.put("int2", factoryFor(IntFieldParameter.class));
			parameterFactories.put("time", factoryFor(TimeFieldParameter.class));
			parameterFactories.put("timestamp", factoryFor(TimestampFieldParameter.class));
			parameterFactories.put("bytea", factoryFor(ByteArrayFieldParameter.class));
		}
	},

	/**
	 * Has no driver, storage or SQL dialect; every SQL method throws IllegalStateException.
	 */
	FILEBASED(null, null, null, null, null, false, "", new int[0]) {
		// Leaves the map empty, so getFactory throws ConfigurationException for every column of
		// this type.
		@Override void constructFactories() {}
		@Override
		public String getSequenceSelectIncrementSQL (String schemaName, String sequenceName) {
			throw new IllegalStateException();
		}
		@Override
		public String getSequenceSelectSQL (String sequenceName, String schemaName) {
			throw new IllegalStateException();
		}
		@Override
		public String getSequenceSelectSQL (String schemaName, String sequenceName, int rowCount) {
			throw new IllegalStateException();
		}
		@Override
		public boolean isTooManyOpenCursors (SQLException e) {
			throw new IllegalStateException();
		}
	};

	public String defaultDriver;
	public final SQLByteStorage defaultStorage;
	public final BitStorage defaultBitStorage;
	public final String vxxColumnNamePattern;
	public final String vxxLiteralValue;
	public final boolean timeUsesSasEpoch;
	public final String tupleValue;
	/**
	 * Filled only while the constant is being constructed; lookups in getFactory follow.
	 */
	final HashMap<String, ParameterFactory> parameterFactories;
	/**
	 * Not final, so setConstraintViolationErrorCodes can replace the array for the whole constant.
	 */
	private int[] constraintViolationErrorCodes;

	/**
	 * Prefers a static create(ColumnInfo, Field) declared on the class, which may be non-public.
	 * Otherwise it falls back to a public constructor with the same parameters. Having neither
	 * throws ConfigurationException while the enum initialises.
	 */
	private static ParameterFactory factoryFor (Class<?> clazz) {
		Class<?>[] paramTypes = {ColumnInfo.class, Field.class};
		try {
			// getDeclaredMethod finds only a create declared on clazz itself, not one inherited
			// from a superclass.
			final Method method = clazz.getDeclaredMethod("create", paramTypes);
			// Lets a private or package-private create be called from here.
			method.setAccessible(true);
			return new ParameterFactory() {

				@Override
				SqlParam create (ColumnInfo columnInfo,
						Field field) {
					try {
						// The null target matches a static create. Reflective failures are wrapped
						// in OSEAssertionException.
						return (SqlParam) method.invoke(null, columnInfo, field);
					} catch (IllegalAccessException e) {
						throw new OSEAssertionException(e);
					} catch (IllegalArgumentException e) {
						throw new OSEAssertionException(e);
					} catch (InvocationTargetException e) {
						throw new OSEAssertionException(e);
					}
				}

			};

		} catch (NoSuchMethodException e) {
			try {
				@SuppressWarnings("rawtypes")
				final Constructor<SqlParam> constructor = (Constructor) clazz.getConstructor(paramTypes);
				constructor.setAccessible(true);
				return new ParameterFactory() {

					@Override
					SqlParam create (ColumnInfo columnInfo,
							Field field) {
						try {
							// Each call builds a new SqlParam instance; any failure, including an
							// exception thrown inside the constructor, becomes
							// OSEAssertionException.
							return constructor.newInstance(columnInfo, field);
						} catch (InstantiationException e) {
							throw new OSEAssertionException(e);
						} catch (IllegalAccessException e) {
							throw new OSEAssertionException(e);
						} catch (IllegalArgumentException e) {
							throw new OSEAssertionException(e);
						} catch (InvocationTargetException e) {
							throw new OSEAssertionException(e);
						}
					}

				};
			} catch (NoSuchMethodException ee) {
				// Neither a create method nor a matching constructor was found, which fails
				// configuration for that class.
				throw new ConfigurationException(ee);
			}
		} catch (SecurityException e) {
			// A SecurityException during either lookup is also reported as a configuration
			// failure.
			throw new ConfigurationException(e);
		}
	}

	DatabaseType (String driver, SQLByteStorage storage, BitStorage bitStorage,
			String vxxColumnNamePattern,
			String vxxLiteralValue, boolean timeUsesSasEpoch, String tupleValue,
			int[] constraintViolationErrorCodes) {
		// Not final, so the driver can be replaced after construction.
		defaultDriver = driver;
		defaultStorage = storage;
		defaultBitStorage = bitStorage;
		this.timeUsesSasEpoch = timeUsesSasEpoch;
		this.vxxColumnNamePattern = vxxColumnNamePattern;
		this.vxxLiteralValue = vxxLiteralValue;
		this.tupleValue = tupleValue;
		this.constraintViolationErrorCodes = constraintViolationErrorCodes;

		// Must be assigned before constructFactories(), because the constant-specific overrides
		// put entries into it.
		parameterFactories = new HashMap<String, ParameterFactory>(100);
		// Dispatches to the constant-specific override, so each constant ends construction with
		// its factories already registered.
		constructFactories();
	}

	abstract void constructFactories ();

	/**
	 * A column type with no factory throws ConfigurationException naming the column.
	 */
	ParameterFactory getFactory (ColumnInfo columnInfo) {
		String key = columnInfo.databaseSpecificTypeName;
		// An absent key and a null value are treated alike: both fall through to the exception.
		ParameterFactory rv = parameterFactories.get(key);
		if (rv != null) return rv;
		throw new ConfigurationException(columnInfo);
	}

	public SqlParam createParameter (ColumnInfo columnInfo, Field field) {
		ParameterFactory f = getFactory(columnInfo);
		// Resolves the factory first, so an unknown column type fails before any field is touched.
		return f.create(columnInfo, field);
	}

	public abstract String getSequenceSelectIncrementSQL (String schema, String sequence);
	public abstract String getSequenceSelectSQL (String sequenceName, String schemaName);
	public abstract String getSequenceSelectSQL (String schemaName, String sequenceName, int rows);

	/**
	 * Enum constants are shared, so this changes the codes for every user of this database type.
	 */
	public void setConstraintViolationErrorCodes (int[] errorCodes) {
		constraintViolationErrorCodes = errorCodes;
	}
	/**
	 * Walks the getNextException chain. Any link that is an
	 * SQLIntegrityConstraintViolationException or carries a listed error code counts.
	 */
	public final boolean isConstraintViolation (SQLException e) {
		// The loop starts at e itself, so a null e returns false; each chained exception is tested
		// in turn.
		for (SQLException ee = e; ee != null; ee = ee.getNextException()) {
			if (ee instanceof SQLIntegrityConstraintViolationException) {
				return true;
			}
			for (int ec : constraintViolationErrorCodes) {
				// With DB2, an error code of -803 on any exception in the chain counts as a
				// violation.
				if (ec == ee.getErrorCode()) return true;
			}
		}
		// Reached when no link matched; POSTGRESQL, having no codes, matches only by exception
		// class.
		return false;
	}

	public abstract boolean isTooManyOpenCursors (SQLException e);

	/**
	 * Wraps either a static create method or a constructor behind one call, so callers need not
	 * know which one a parameter class offers.
	 */
	private static abstract class ParameterFactory {
		abstract SqlParam create (ColumnInfo columnInfo,
				Field field);
	}
}
