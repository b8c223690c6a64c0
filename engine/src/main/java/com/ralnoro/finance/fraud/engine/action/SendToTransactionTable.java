/*
 * Extends the single-table insert with a second table, named with a "_VXX" suffix, that receives
 * one row per repeating V segment (type names V followed by two digits) a transaction carries.
 * Nothing is mapped until the database reports connectivity: init then builds the main table's
 * parameters and, when VXX is enabled, a VxxStart whose "VXX_" columns are matched against fields
 * V00_..., V01_... up to the server's segment limit. execute first inserts the main row through
 * the parent, then one VXX row per V segment whose build-number parameter applies to the
 * transaction. start and connectivity handling are synchronized on the instance.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.AlertContext;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.engine.sql.param.EncodingParameter;
import com.ralnoro.finance.fraud.engine.sql.param.PayloadParameter;
import com.ralnoro.finance.fraud.engine.sql.param.Pre42PayloadParameter;
import com.ralnoro.finance.fraud.engine.sql.param.StringParameter;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class SendToTransactionTable extends SendToTable implements SqlDatabase.Listener {
	
	private static final Logger logger = Logger.getLogger(SendToTransactionTable.class);

	private boolean vxxEnabled = true;

	/**
	 * Starts empty, so before initialization execute writes no VXX rows; each outer element is the
	 * full parameter grouping for one V segment row.
	 */
	private SqlParam[][][] vxxParamsBySegmentType = new SqlParam[0][][];

	/**
	 * Index 0 times alerted inserts and index 1 non-alerted ones, matching execute's statIndex.
	 */
	private final ElapsedTimeStats[] vxxStats;

	/**
	 * Set only after init succeeds, so a failed attempt is retried on the next connectivity event.
	 */
	private boolean initialized = false;
	
	/**
	 * Read in start from the server; bounds the V00, V01, ... numbering searched by explodeVXX.
	 */
	private int tableSegmentLimit;
	
	public SendToTransactionTable(SqlDatabase database, String table) {
		super(database, table);
		String desc = "Elapsed times and error counts for VXX segments.";
		vxxStats = new ElapsedTimeStats[] {
				new ElapsedTimeStats(this.table + "_VXX (flush)", desc),
				new ElapsedTimeStats(this.table + "_VXX (batch)", desc)
		};
	}

	/**
	 * Shares the statistics array with the previous instance so counts keep accumulating, and
	 * copies its VXX flag; the new instance is unstarted and uninitialized and must go through
	 * start and a connectivity event again.
	 */
	public SendToTransactionTable(SendToTransactionTable prev) {
		super(prev.database, prev.table);
		vxxStats = prev.vxxStats;
		vxxEnabled = prev.vxxEnabled;
	}

	public void setVxxEnabled(boolean b) {
		vxxEnabled = b;
	}
	
	static final class VxxStart extends Start {

		private final MessageAPIEncoding apie;

		/**
		 * During construction, removes from super.noMatch any "VXX_" columns
		 * that are found.  
		 * @param table
		 * @throws SQLException
		 */
		VxxStart(final int tableSegmentLimit, MessageAPIEncoding apie, SqlDatabase db, String table) throws SQLException {
			super(apie, db, table);
			this.apie = apie;
			// After the parent matched ordinary columns, each unmatched VXX_ column that matches
			// at least one numbered field leaves noMatch; VXX_ columns with no match stay and are
			// reported by logNoMatch.
			Iterator<ColumnInfo> itr = noMatch.iterator();
			while (itr.hasNext()) {
				ColumnInfo col = itr.next();
				if (col.columnName.startsWith("VXX_")) {
					if (explodeVXX(tableSegmentLimit, col)) {
						itr.remove();
					}
				}
			}
		}

		/**
		 * Finds the column's index in the first group only and swaps that index with slot 0 in
		 * every group, so all groups must list their columns in the same order. A column missing
		 * from the first group throws TransactionExecutionException.
		 */
		private void moveToFront(String columnName, ArrayList<SqlParam[]> vxx) {
			SqlParam[] param = vxx.get(0); 
			final int e = param.length;
			for (int i = 0; i < e; i++) {
				SqlParam p = param[i];
				if (p.columnName.equalsIgnoreCase(columnName)) {
					for (SqlParam[] x : vxx) {
						SqlParam tmp = x[0];
						x[0] = x[i];
						x[i] = tmp;
					} 
					return;
				}
			}
			throw new TransactionExecutionException("column not found: " + columnName); 
		}

		/**
		 * Returns one parameter grouping per VXX row kind. ENCODING must be an unmatched column or
		 * remove throws, and when V groups exist VXX_UVR_ID must be too.
		 */
		SqlParam[][][] getVxxParamsBySegmentType() {
			ArrayList<SqlParam[]> vxx = new ArrayList<SqlParam[]>();
			ArrayList<SqlParam[]> non = new ArrayList<SqlParam[]>();
			SqlParam[][] paramsBySegmentType = getParamsBySegmentType();
			for (SqlParam[] p : paramsBySegmentType) {
				// A group whose segment type name is V plus two digits, such as V07, is a V group;
				// every other group is repeated in each V row.
				if (p[0].getSegmentType().name().matches("V\\d\\d"))
					vxx.add(p);
				else 
					non.add(p);
			}
			EncodingParameter encoding = new EncodingParameter(remove("ENCODING"));
			if (!vxx.isEmpty()) {
				// execute relies on the build-number parameter sitting at params[0][0].
				moveToFront("VXX_BUILD_NUM", vxx);
				ColumnInfo uvrIdColInfo = remove("VXX_UVR_ID");
				DatabaseType dbType = database.type;
				SqlParam[][][] rv = new SqlParam[vxx.size()][][];
				TreeSet<ColumnInfo> copy = new TreeSet<ColumnInfo>();
				for (int i = 0; i < rv.length; i++) {
					rv[i] = new SqlParam[non.size()+1][];
					SqlParam[] x = vxx.get(i);
					// The V group is widened by three slots, filled from the end: payload,
					// encoding, then the UVR id, which is the segment name without its V, so V07
					// yields "07".
					rv[i][0] = x = Arrays.copyOf(x, x.length + 3);
					SegmentType type = x[0].getSegmentType();
					// Each PayloadParameter gets a fresh copy of the unmatched columns; after the
					// loop noMatch takes the contents of the last copy.
					copy = new TreeSet<ColumnInfo>(noMatch);
					x[x.length-1] = new PayloadParameter(copy, apie, type, dbType);
					x[x.length-2] = encoding;
					x[x.length-3] = new StringParameter(uvrIdColInfo, type.name().substring(1));
					for (int j = 0; j < non.size(); j++)
						rv[i][j+1] = non.get(j);
				}
				noMatch.clear();
				noMatch.addAll(copy);
				return rv;
			} else {
				// Without V segments a single row kind is produced: its first group holds a
				// Pre42PayloadParameter and the encoding, followed by every segment group
				// unchanged.
				SqlParam[][][] rv = new SqlParam[1][][];
				int segCnt = paramsBySegmentType.length;
				rv[0] = new SqlParam[segCnt+1][];
				System.arraycopy(paramsBySegmentType, 0, rv[0], 1, segCnt);
				rv[0][0] = new SqlParam[] { new Pre42PayloadParameter(noMatch, apie, database.type), encoding };
				return rv;
			}
		}
		
		/**
		 * Tries V00_<suffix>, V01_<suffix> and so on, stopping at the first missing field or at
		 * the limit; for VXX_AMOUNT with limit 3, fields V00_AMOUNT and V01_AMOUNT but no
		 * V02_AMOUNT add two parameters for the one column. Returns whether any field was found.
		 */
		private boolean explodeVXX(final int tableSegmentCountLimit, ColumnInfo col) {
			final String s = col.columnName.substring(4);
			MessageAPI api = apie.api;
			boolean found = false;
			for (int i = 0; i < tableSegmentCountLimit; i++) {
				String nm = String.format("V%02d_%s", i, s);
				Field f = api.findField(nm); //  Maybe this should be case-insensitive when the MessageApiField is.
				if (f == null)
					break;
				found = true;
				add(col, f);
			}
			return found;
		}
    }
	
	@Override
	public void execute(Transaction unnamed) {
		// The main table row is written first; an exception there skips every VXX row.
		super.execute(unnamed);
		ServerTransaction txn = (ServerTransaction) unnamed;
		AlertContext ctx = txn.alertContext;
		int statIndex = (ctx == null) ? 1 : 0;
		for (SqlParam[][] params : vxxParamsBySegmentType) {
			
			// Placed there by moveToFront; its appliesTo decides whether the transaction has this
			// V segment, and its tableName names the target table.
			SqlParam buildNumParam = params[0][0];
			assert (buildNumParam.name.toLowerCase().endsWith("_build_num")) : buildNumParam.name;
			if (!buildNumParam.appliesTo(txn))
				continue;
			String tblNm = buildNumParam.tableName;
			ElapsedTimeStats s = vxxStats[statIndex];
			long t = s.nanoTime();
			try {
				if (ctx == null) {
					database.insert(tblNm, txn, params);
				} else {
					database.insertNow(tblNm, txn, params, ctx.sqlConnection);
				}
				s.addElapsedTime(t);
			}
			catch (RuntimeException x) {
				s.error(x);
				throw x;
			}
			catch (Error x) {
				s.error(x);
				throw x;
			}
			catch (SQLException x) {
				// Handled like the parent's SQL errors: a closed or recoverable connection becomes
				// InFlightException so the caller can retry on a new connection.
				assert( ctx != null );
				s.error(x);
				if (ctx.sqlConnection.isClosed()) {
					throw new SamsAlertAction.InFlightException(x);
				}
				if (SqlDatabase.isRecoverable(x)) {
					ctx.sqlConnection.close();
					throw new SamsAlertAction.InFlightException(x);
				}
				logger.error(x, x);
				throw new TransactionExecutionException(x); 
			}
		}
	}
	
	@Override
	public synchronized void start(StartContext ctx) throws SQLException {
		// A non-null encoding means start already ran, so repeated calls return early.
		if (apie != null)
			return;
		ServerContext svrCtx = (ServerContext)ctx;
		// Read once here and passed to VxxStart by init.
		tableSegmentLimit = svrCtx.ose.meh.getVSegmentLimit();
		super.start(ctx);
	}
	
	@Override
	public void accept(Stat.Visitor v) {
		super.accept(v);
		if (vxxStats != null) {
			for (ElapsedTimeStats stat : vxxStats)
				v.visit(stat);
		}
	}
	
	private void init() throws SQLException {
		// The main table's arrays are assigned before the VXX table is examined, so a VXX failure
		// leaves them set while initialized stays false.
		Start start = new Start(apie, database, table);
		start.logStats();
		start.logNoMatch();
		start.logAbsentColumns(apie.api);
        nonNullFields = start.getRequiredParams();
        paramsBySegmentType = start.getParamsBySegmentType();
        if( vxxEnabled ){
        	VxxStart v = new VxxStart(tableSegmentLimit, apie, database, table + "_VXX");
        	vxxParamsBySegmentType = v.getVxxParamsBySegmentType();
        	// Logged after getVxxParamsBySegmentType so columns it consumed, such as ENCODING and
        	// VXX_UVR_ID, are not reported as unmatched.
        	v.logStats();
        	v.logNoMatch();
        }
	}

	@Override
	public synchronized void databaseConnectivityChanged(boolean available) {
		// init runs only on an available signal before the first success; any Throwable is logged
		// and leaves initialized false, so the next available signal tries again.
		if (available && !initialized) try {
			init();
			initialized = true;
		} catch (Throwable t) {
			logger.error("an error occurred working with the database that prevents initialization", t);
		}
	}
}
