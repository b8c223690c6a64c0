/*
 * Inserts one row per transaction into a database table, mapping table columns to transaction
 * fields by name. The nested Start helper reads the table's column metadata, pairs each column
 * with a same-named field of the message API, and groups the resulting parameters by segment type.
 * A subclass stores that grouping in paramsBySegmentType, and execute hands it to the database on
 * every call. Non-alerted transactions use the database's batched insert and are timed by the
 * batch statistics; alerted ones are inserted at once on the alert's own connection and timed by
 * the flush statistics.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.AlertContext;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class SendToTable extends Action {
	
	private static final Logger logger = Logger.getLogger(SendToTable.class);

	protected final SqlDatabase database;
	protected final String table;
	protected final ElapsedTimeStats insertFlushStats;
	protected final ElapsedTimeStats insertBatchStats;
	
	/**
	 * Replaced by setParameters, where a null argument becomes the empty array, so the field is
	 * never null.
	 */
	protected SqlParam[] configuredParams = SqlParam.EMPTY_ARRAY;
	
	/**
	 * Set by start from the server context; its api resolves column names to fields.
	 */
	protected MessageAPIEncoding apie;

	/**For each unique segment type used by the transaction type, and its
	 * included segments when applicable, the list of SQL parameters that
	 * apply to it.*/
	protected SqlParam[][] paramsBySegmentType;
	
	/**
	 * Columns that reject null, taken from Start.getRequiredParams during SendToTransactionTable's
	 * init.
	 */
	protected SqlParam[] nonNullFields;
	
	public SendToTable(SqlDatabase database, String table) {
		
		this.database = database;
		// A name that already contains a dot is taken as schema-qualified; otherwise the default
		// schema is prefixed, so "TXN" becomes "<defaultSchema>.TXN". The qualified name is also
		// used in the statistic names and by toString.
		this.table = table.contains(".")? table : (database.getDefaultSchema() + '.' + table);
		
		insertFlushStats = new ElapsedTimeStats(this.table + " (flush)",
				"Elapsed times and error count for alerted transactions.");
		insertBatchStats = new ElapsedTimeStats(this.table + " (batch)",
				"Elapsed times and error count for non-alerted transactions.");
	}

	public ElapsedTimeStats getInsertFlushElapsedTimeStats() {
		return insertFlushStats;
	}
	
	public ElapsedTimeStats getInsertBatchElapsedTimeStats() {
		return insertBatchStats;
	}
	
	@Override
	public void accept(Stat.Visitor v) {
		v.visit(insertBatchStats);
		v.visit(insertFlushStats);
	}
	
	public void setParameters(SqlParam[] params) {
		configuredParams = (params == null) ? SqlParam.EMPTY_ARRAY : params;
	}
	
	@Override
	public String toString() {
		return table;
	}
	
	@Override
	public void start(StartContext ctx) throws SQLException {
		// The context must be a ServerContext; any other StartContext fails the cast.
		apie = ((ServerContext)ctx).getMessageApiEncoding();
	}
	
	/*=
	 * A helper class, instances of which are used only while starting.  
	 =*/
	protected static class Start {
		final SqlDatabase database;
		final String table;
		final ArrayList<ColumnInfo> columns;
		final TreeSet<ColumnInfo> noMatch = new TreeSet<ColumnInfo>();
		final TreeSet<SqlParam> params  = new TreeSet<SqlParam>();
		
		protected void add(ColumnInfo columnInfo, Field field) {
			params.add(database.getParameter(columnInfo, field));
		}
		
		/**
		 * Each column whose name has a field in the message API gets a parameter from the
		 * database, and the rest are kept in noMatch for subclasses and the log methods. Because
		 * params is a sorted set, parameters that compare equal are stored once.
		 */
		Start(MessageApiEncoding apie, SqlDatabase db, String table) throws SQLException {
			this.table = table;
			this.database = db;
			columns = db.getColumnInfo(table);
			MessageAPI api = apie.api;
			for (ColumnInfo col : columns) { 
				Field f = api.findField(col.columnName);
				if (f == null) {
					noMatch.add(col); 
					continue;
				}
				add(col, f);
			}
		}
		
		/**
		 * Warns once with the count and every unmatched column, one per line, ordered by
		 * ColumnInfo.nullableAlphaComparator.
		 */
		void logNoMatch() {
			if (!noMatch.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append(noMatch.size());
				sb.append(" "); 
				sb.append(table);
				sb.append(" columns with no setter:\n  ");
				ColumnInfo[] c = noMatch.toArray(new ColumnInfo[noMatch.size()]);
				Arrays.sort(c, ColumnInfo.nullableAlphaComparator);
				StringBuilders.append(sb, c, "\n  ");
				logger.warn(sb);
			}
		}
		
		void logStats() {
			// The row count is queried only when debug logging is on, so the extra database call
			// is skipped otherwise.
			if (logger.isDebugEnabled()) {
				String rows = database.getRowCount(table);
				logger.debug(table + "  " +
						columns.size() + " columns, " + 
						params.size() + " parameters, " +
						getRequiredParams().length + " non-null, " +
						getParamsBySegmentType().length + " segments, " +
						rows + " rows");
			}
		}
		
		/**
		 * Keeps the parameters whose allowsNull is false, in the set's sort order.
		 */
		public SqlParam[] getRequiredParams() {
			ArrayList<SqlParam> rv = new ArrayList<SqlParam>(params.size());
			for (SqlParam param : params) {
				if (!param.allowsNull())
					rv.add(param);
			}
			return rv.toArray(new SqlParam[rv.size()]);
		}
		
		/**
		 * Matches case-insensitively, so "encoding" finds a column named ENCODING, and takes the
		 * column out of noMatch so it is no longer reported as unmatched. A name with no match
		 * throws OSEAssertionException, which makes the column mandatory for callers.
		 */
		ColumnInfo remove(String name) {
			for (ColumnInfo info : noMatch) {
				if (info.columnName.equalsIgnoreCase(name)) {
					noMatch.remove(info);
					return info;
				}
			}
			throw new OSEAssertionException();
		}
		
		/**
		 * Splits the sorted parameter set into runs sharing a segment type: with types A, A, B in
		 * set order the result is [[a1, a2], [b1]]. Every inner array is non-empty, and the outer
		 * array is empty when there are no parameters.
		 */
		SqlParam[][] getParamsBySegmentType() {
			ArrayList<SqlParam[]> rv = new ArrayList<SqlParam[]>();
			SegmentType last = null;
			ArrayList<SqlParam> list = new ArrayList<SqlParam>();
			for (SqlParam param : params) {
				// Segment types are compared by reference; a new group starts whenever the type
				// differs from the previous parameter's.
				if (param.getSegmentType() != last) {
					if (!list.isEmpty()) {
						rv.add(list.toArray(new SqlParam[list.size()]));
						list.clear();
					}
					last = param.getSegmentType();
				}
				list.add(param);
			}
			if (!list.isEmpty()) {
				rv.add(list.toArray(new SqlParam[list.size()]));
			}
			return rv.toArray(new SqlParam[rv.size()][]);
		}
		
		/**
		 * Reports message API fields that no column maps to, for each segment type at least one
		 * parameter uses; field names are matched case-insensitively.
		 */
		void logAbsentColumns(MessageAPI api) {
			final TreeSet<String> matched = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			for (SqlParam param : params)
				matched.add(param.name);
			final ArrayList<Field> absent = new ArrayList<Field>();
			Field.Visitor visitor = new Field.Visitor() {
				public void visitField(Field field, Transaction txn) {
					if (!matched.contains(field.name)) {
						absent.add(field);
					}
				}
			};
			SegmentType last = null;
			for (SqlParam param : params) {
				// A segment's fields are visited once per run of parameters, mirroring the
				// grouping in getParamsBySegmentType.
				if (param.getSegmentType() != last) {
					last = param.getSegmentType();
					api.getSegment(last).visitFields(visitor, null);
				}
			}
			if (!absent.isEmpty()) {
				logger.warn(
						absent.size() + " " + 
						api + " fields with no " + table + " column: " +
						absent);
			}
		}
	}
	
	@Override
	public void shutdown() {
		// Shuts down the database given to the constructor before the inherited shutdown.
		database.shutdown();
		super.shutdown();
	}
	
	@Override
	public void execute(Transaction unnamed) {
		ServerTransaction txn = (ServerTransaction) unnamed;
		AlertContext ctx = txn.alertContext;
		// An alert context marks an alerted transaction; its presence selects both the statistics
		// and the insert path.
		ElapsedTimeStats s = (ctx == null) ? insertBatchStats : insertFlushStats;
		long t = s.nanoTime();
		try {
			if (ctx == null) {
				// Goes through the database's batch insert rather than an explicit connection.
				database.insert(table, txn, paramsBySegmentType);
			} else {
				// Executed immediately on the connection held by the alert context.
				database.insertNow(table, txn, paramsBySegmentType, ctx.sqlConnection);
			}
			// Only successful inserts record an elapsed time; each failure branch below records an
			// error instead.
			s.addElapsedTime(t);
		} catch (RuntimeException e) {
			s.error(e);
			throw e;
		} catch (Error e) {
			s.error(e);
			throw e;
		} catch (SQLException e) {
			// Becomes an InFlightException when the alert's connection is already closed, or,
			// after closing it, when the error is recoverable; alertedTdrInsert in
			// SendToTransactionTables catches that exception and retries on a fresh connection.
			// Any other SQL error is logged and rethrown as TransactionExecutionException.
			s.error(e);
			if (ctx.sqlConnection.isClosed()) {
				throw new SamsAlertAction.InFlightException(e);
			}
			if (SqlDatabase.isRecoverable(e)) {
				// The connection is closed before signalling the retry, so the retry has to obtain
				// a new one.
				ctx.sqlConnection.close();
				throw new SamsAlertAction.InFlightException(e);
			}
			logger.error(e, e);
			throw new TransactionExecutionException(e);
		}
	}
}
