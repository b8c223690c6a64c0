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
	 * One entry per numbered V segment type, each a list of parameter sets whose first set begins
	 * with the build-number parameter; it stays empty until init runs, so execute adds no VXX rows
	 * before then.
	 */
	private SqlParam[][][] vxxParamsBySegmentType = new SqlParam[0][][];
	/**
	 * Index 0 times inserts made at once on an alert connection (flush) and index 1 times batched
	 * inserts; execute picks the slot from whether an alert context exists.
	 */
	private final ElapsedTimeStats[] vxxStats;
	
	private boolean ixxEnabled = false;
	private SqlParam[][][] ixxParamsBySegmentType = new SqlParam[0][][];
	private final ElapsedTimeStats[] ixxStats;

	/**
	 * Set only after init succeeds, so a failed init is tried again on the next available
	 * notification.
	 */
	private boolean initialized = false;

	private int tableSegmentLimit;
	
	public SendToTransactionTable(SqlDatabase database, String table) {
		super(database, table);
        String desc = "Elapsed times and error counts for VXX segments.";
		vxxStats = new ElapsedTimeStats[] {
			new ElapsedTimeStats(this.table + "_VXX (flush)", desc),
			new ElapsedTimeStats(this.table + "_VXX (batch)", desc)
		};
	    desc = "Elapsed times and error counts for IXX segments.";
		ixxStats = new ElapsedTimeStats[] {
				new ElapsedTimeStats(this.table + "_IXX (flush)", desc),
				new ElapsedTimeStats(this.table + "_IXX (batch)", desc)
		};
	}
	
	/**
	 * A copy constructor that re-uses the previous instance's statistics and
	 * VXX/IXX settings.
	 */
	public SendToTransactionTable(SendToTransactionTable prev) {
		// The parameter tables and the initialized flag are not copied, so the new instance adds
		// no VXX/IXX rows until its own init runs.
		super(prev);
		this.vxxStats = prev.vxxStats;
		this.vxxEnabled = prev.vxxEnabled;
		this.ixxStats = prev.ixxStats;
		this.ixxEnabled = prev.ixxEnabled;
	}
	
	public void setVxxEnabled(boolean b) {
		vxxEnabled = b;
	}
	
	public void setIxxEnabled(boolean b) {
		ixxEnabled = b;
	}

	/**
	 * Creates an insert statement for each VXX segment encountered in the inbound
	 * transaction, by enumerating all of the segments from 00 to {@code tableSegmentLimit}
	 * and only applying ones that exist in the message API.
	 * 
	 * <i>This class is not thread safe.</i>
	 */
	static final class XXStart extends SendToTable.Start {

		private final TableType type;
		private final MessageAPIEncoding apie;
		
		private static enum TableType { V, I }

		XXStart(TableType type, int tableSegmentLimit, MessageAPIEncoding apie, SqlDatabase db, String table)  throws SQLException {
			super(apie, db, table + "_" + type + "XX");
			this.type = type;
			this.apie = apie;
			// Walks the columns the base class could not map; a VXX_ (or IXX_) column that matches
			// at least one numbered field is taken out of the unmatched set.
			Iterator<ColumnInfo> itr = noMatch.iterator();
			while (itr.hasNext()) {
				ColumnInfo col = itr.next();
				if (col.columnName.startsWith(type + "XX_") && explodeXX(tableSegmentLimit, col)) {
					itr.remove(); // successfully exploded, so it's now matched
				}
			}
		}

		/**
		 * Moves the parameter for the given column to index zero in every
		 * parameter set.
		 */
		private void moveToFront(String columnName, ArrayList<SqlParam[]> xx) {
			// Finds the index from the first set alone and swaps that slot with slot 0 in every
			// set, so the column must sit at the same index in all of them; execute relies on slot
			// 0 holding the build number.
			SqlParam[] param = xx.get(0);
			final int e = param.length;
			for (int i=0; i < e; ++i) {
				SqlParam p = param[i];
				if (p.columnName.equalsIgnoreCase(columnName)) {
					for (SqlParam[] x : xx) {
						SqlParam tmp = x[0];
						x[0] = x[i];
						x[i] = tmp;
					}
					return;
				}
			}
			throw new TransactionExecutionException("column not found: " + columnName);
		}
		
		SqlParam[][][] getXxxParamsBySegmentType() {
			final ArrayList<SqlParam[]> xx = new ArrayList<SqlParam[]>();
			final ArrayList<SqlParam[]> non = new ArrayList<SqlParam[]>();
			final SqlParam[][] paramsBySegmentType = getParamsBySegmentType();
			for (SqlParam[] p : paramsBySegmentType) {
				// A set belongs to a numbered segment when its first parameter's segment type is
				// the letter plus two digits, for example V03.
				if (p[0].getSegmentType().name().matches(type + "\\d\\d"))
					xx.add(p);
				else
					non.add(p);
			}
			// remove the ENCODING column and add a shared encoding parameter to each 'xx' parameter set:
			final EncodingParameter encoding = new EncodingParameter(remove("ENCODING"));
			// Done before the sets are copied below, so each expanded set keeps the build number
			// at index 0.
			moveToFront(type + "XX_BUILD_NUM", xx);
			
			final ColumnInfo idColInfo;
			switch(type) {
			case V: idColInfo = remove("VXX_UVR_ID"); break;
			case I: idColInfo = remove("IXX_ID");     break;
			default:
				throw new IllegalArgumentException("Unknown table type: " + type);
			}
			final DatabaseType dbType = database.type;
			
			// one entry per XX segment type: its own parameter set followed by the non-XX parameter sets
			SqlParam[][][] rv = new SqlParam[xx.size()][][];
			TreeSet<ColumnInfo> copy = new TreeSet<ColumnInfo>();
			for (int i = 0; i < rv.length; ++i) {
				rv[i] = new SqlParam[non.size()+1][];

				SqlParam[] x = xx.get(i); // the dynamically configured parameter set for a single segment type (e.g. v00, v01, etc.)

				// add three more parameters: the segment id, the encoding and the payload
				rv[i][0] = x = Arrays.copyOf(x, x.length + 3);

				final SegmentType type = x[0].getSegmentType();
				// the columns still unmatched are handed to the payload parameter:
				copy = new TreeSet<ColumnInfo>(noMatch);
				x[x.length-1] = new PayloadParameter(copy, apie, type, dbType);
				x[x.length-2] = encoding; // use the same encoding parameter over and over again
				// The id is the segment type name minus its letter, so V04 yields "04".
				x[x.length-3] = new StringParameter(idColInfo, type.name().substring(1));

				// add the non-XX parameter sets:
				for (int j=0; j < non.size(); ++j)
					rv[i][j+1] = non.get(j);
			}
			noMatch.clear();
			noMatch.addAll(copy);
			return rv;
		}
		
		private boolean explodeXX(int tableSegmentCountLimit, ColumnInfo col) {
			final String s = col.columnName.substring(4); // VXX_NAME -> NAME
			final MessageAPI api = apie.api;
			boolean found = false;
			// Probes numbered fields in order and stops at the first missing number. With a limit
			// of 5 and fields V00_AMT and V01_AMT but no V02_AMT, VXX_AMT is bound to two fields
			// and true is returned; if V00_AMT is missing, nothing is bound and the result is
			// false.
			for (int i = 0; i < tableSegmentCountLimit; ++i) {
				final String nm = String.format(type + "%02d_" + "%s", i, s); // V04_NAME
				final Field f = api.findField(nm);
				if (f == null)
					break;
				found = true;
				add(col, f);
			}
			return found;
		}
	}

	@Override
	public void execute(Transaction txn) {
		super.execute(txn);

		AlertContext ctx = ((ServerTransaction)txn).alertContext;
		// Slot 1 (batch) is used when there is no alert context, and slot 0 (flush) when the row
		// must go out now on the alert's connection.
		int f = ctx == null ? 1 : 0;
		
		for (SqlParam[][] params : vxxParamsBySegmentType) {
			SqlParam buildNumParam = params[0][0]; // VXX_BUILD_NUM
			assert buildNumParam.name.toLowerCase().endsWith("_build_num") : buildNumParam.name;
			// A segment type is written only when its build-number parameter applies to this
			// transaction, giving one row per segment type present.
			if (buildNumParam.appliesTo(txn)) {
				final String tblNm = buildNumParam.tableName;
				final ElapsedTimeStats s;
				s = vxxStats[f];
				long t = s.nanoTime();
				try {
					if (ctx == null)
						database.insert(tblNm, txn, params);
					else
						database.insertNow(tblNm, txn, params, ctx.sqlConnection);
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
					assert ctx != null;
					s.error(x);
					// A closed connection, or a recoverable error once the connection has been
					// closed, becomes an InFlightException so the caller can retry on a new
					// connection; any other SQL error is logged and wrapped.
					if (ctx.sqlConnection.isClosed())
						throw new SamsAlertAction.InFlightException(x);
					else if (SqlDatabase.isRecoverable(x)) {
						ctx.sqlConnection.close();
						throw new SamsAlertAction.InFlightException(x);
					}
					logger.error(x,x);
					throw new TransactionExecutionException(x);
				}
			}
		}
		// Same steps as the VXX loop, recorded in the IXX stats.
		for (SqlParam[][] params : ixxParamsBySegmentType) {
			SqlParam buildNumParam  = params[0][0]; // IXX_BUILD_NUM
			if (buildNumParam.appliesTo(txn)) {
				final String tblNm = buildNumParam.tableName;
				final ElapsedTimeStats s;
				s = ixxStats[f];
				long t = s.nanoTime();
				try {
					if (ctx == null)
						database.insert(tblNm, txn, params);
					else
						database.insertNow(tblNm, txn, params, ctx.sqlConnection);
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
					assert ctx != null;
					s.error(x);
					if (ctx.sqlConnection.isClosed())
						throw new SamsAlertAction.InFlightException(x);
					else if (SqlDatabase.isRecoverable(x)) {
						ctx.sqlConnection.close();
						throw new SamsAlertAction.InFlightException(x);
					}
					logger.error(x,x);
					throw new TransactionExecutionException(x);
				}
			}
		}
	}
	
	@Override
	public synchronized void start(StartContext ctx) throws SQLException {
		// Once apie is set, a later call does nothing; the segment limit is read before
		// super.start because init builds XXStart with it.
		if (apie != null)
			return;
		ServerContext svrCtx = (ServerContext) ctx;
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
		if (ixxStats != null) {
			for (ElapsedTimeStats stat : ixxStats)
				v.visit(stat);
		}
	}

	@Override
	protected void init() throws SQLException {
		super.init();
		// Each kind is expanded only when enabled; a disabled kind keeps its empty table, so
		// execute skips it.
		if (vxxEnabled) {
			XXStart v = new XXStart(XXStart.TableType.V, tableSegmentLimit, apie, database, table);
			vxxParamsBySegmentType = v.getXxxParamsBySegmentType();
			v.logStats();
			v.logNoMatch();
		}
		if (ixxEnabled) {
			XXStart i = new XXStart(XXStart.TableType.I, tableSegmentLimit, apie, database, table);
			ixxParamsBySegmentType = i.getXxxParamsBySegmentType();
			i.logStats();
			i.logNoMatch();
		}
	}

	@Override
	public synchronized void databaseConnectivityChanged(boolean available) {
		// Initialization runs on the first available notification; a failure is logged and leaves
		// initialized false, so a later notification tries again.
		if (available && !initialized) {
			try {
				init();
				initialized = true;
			}
			catch (Throwable t) {
				logger.error("an error occurred working with the database that prevents initialization", t);
			}
		}
	}
}
