/*
 * Writes a transaction's changed segments to the database in one stored procedure call and records
 * how long each stage took. The constructor builds the call text and struct type names from the
 * schema and database type. It then probes the procedure once with a null array, turning a SQL
 * failure into a configuration error. Each update() uses a fresh inner Update, which builds one
 * struct per qualifying segment, binds them as an array, runs the call and reads three
 * elapsed-time out parameters. Those times, plus the remaining wall-clock overhead, go into five
 * stats arrays keyed by segment count, which accept() hands to a stats visitor.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStatsArray;
import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.SegmentLocks;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.Bytes;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import javax.annotation.CheckForNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper class for encapsulating the sql calls and data conversion for
 * signature_update stored proc
 */
public class UpdateStoredProc implements Stat.Visitable {

	static final Logger logger = LogManager.getLogger(UpdateStoredProc.class);

	// update stored proc sql
	final String updateStatement;

	// SIGNATURE_UPDATE_OBJECT type for one segment update
	final String updateObjectTypeName;

	// SIGNATURE_UPDATE_COLLECTION for signature update (array of
	// SIGNATURE_UPDATE_OBJECT)
	final String updateCollectionTypeName;

	// time stats for signature update
	final ElapsedTimeStatsArray updateVStats;
	final ElapsedTimeStatsArray updateZStats;
	final ElapsedTimeStatsArray commitStats;
	final ElapsedTimeStatsArray storedProcStats;

	/**
	 * Holds the wall time of a call minus the time the procedure itself reported.
	 */
	final ElapsedTimeStatsArray overheadStats;

	protected UpdateStoredProc(SQLMEH meh) throws MEHConnectException,
			TimeoutException {

		String schema = meh.database.schema;
		// Each stat name carries a %d slot, and this limit is passed to every stats array as its
		// size.
		int limit = meh.database.getTotalSegmentLimit();
		updateVStats = new ElapsedTimeStatsArray(schema + ".Store.signature_update.%d.V Update", limit);
		updateZStats = new ElapsedTimeStatsArray(schema + ".Store.signature_update.%d.Z Update", limit);
		commitStats = new ElapsedTimeStatsArray(schema + ".Store.%d.signature_update Commit", limit);
		storedProcStats = new ElapsedTimeStatsArray(schema
				+ ".Store.%d.signature_update Total", limit);
		overheadStats = new ElapsedTimeStatsArray(schema + ".Store.%d Network/Overhead", limit);

		// sql is the same for all segment calls
		boolean oracle = meh.database.type == DatabaseType.ORACLE;
		// On Oracle the procedure is called through the segment_select package; for schema "S"
		// this gives "{ CALL S.segment_select.signature_update(?,?,?,?) }", while other databases
		// give "{ CALL S.signature_update(?,?,?,?) }".
		String pkg = oracle ? ".segment_select" : "";
		String procedureName = schema + pkg + ".signature_update(?,?,?,?)";
		updateStatement = "{ CALL " + procedureName + " }";
		updateObjectTypeName = schema + ".SIGNATURE_UPDATE_OBJECT";
		updateCollectionTypeName = schema
				+ ".SIGNATURE_UPDATE_COLLECTION";

		// test the Update proc
		logger.debug("testing " + updateStatement);
		SQLMEHConnection cnxn = meh.getSQLConnection();
		try {
			// The probe binds a null collection, so no rows are written, and the finally block
			// rolls back regardless.
			new Update().test(cnxn);
		} catch (SQLException e) {
			// The connection is shut down before the finally block still rolls back and releases
			// it.
			cnxn.shutdown();
			throw new ConfigurationException("The stored procedure "
					+ procedureName
					+ " is not available. Install the procedure or set "
					+ "MEHConfig.updateStoredProcedureEnabled=false. "
					+ e);
		}
		finally {
			cnxn.rollback();
			cnxn.release();
		}
	}

	/**
	 * A new Update is used per call because its counters and out-parameter fields are per-call
	 * state.
	 */
	void update(ServerTransaction txn, SQLMEHConnection cnxn) throws SQLException {
		new Update().execute(txn, cnxn);
	}

	/**
	 * Clamps a reported time so that a negative value counts as zero, for example -5 gives 0 and 7
	 * gives 7.
	 */
	static long nonNegative(long x) {
		return x > 0 ? x : 0;
	}

	/**
	 * Holds the state of one stored procedure call: segment counts, filled while structs are
	 * built, and times, filled after the call.
	 */
	class Update {
		// number of signatures to update
		int vCount;
		/**
		 * Segments whose table type is V are counted in vCount; every other table type is counted
		 * here.
		 */
		int zCount;

		// signature_update output params
		long O_COMMIT_TIME_NS;
		/**
		 * Set only by execute(CallableStatement), from out parameters 2 to 4.
		 */
		long O_UPDATE_Z_TIME_NS;
		long O_UPDATE_V_TIME_NS;

		private boolean hasValue(Field field, ServerTransaction txn, String value) {
			StringBuilder sb = new StringBuilder(field.length);
			StringBuilder keysb = new StringBuilder(field.length);
			field.decodeWide(txn, sb);
			Utils.padUTF8(keysb, field.length);
			value = sb.toString();
			return sb.toString().equals(value);
		}

		private Struct createUpdateObject(ServerTransaction txn, SQLMEHConnection cnxn, MEHSegment seg,
				PersistInd.Op op)
				throws SQLException {

			if (seg.table.type == MEHTable.Type.V)
				vCount++;
			else
				zCount++;

			// use the locked key if there is one, otherwise the
			// key field value of the transaction
			String key;
			// A key held in the connection's segment locks takes precedence over the key read from
			// the transaction.
			SegmentLocks.Key lockKey = cnxn.getKey(seg);
			if (lockKey == null) {
				key = seg.getKeyFieldValue(txn);
			} else
				key = lockKey.key;

			// Assertions only run when the JVM enables them.
			assert !key.trim().isEmpty();
			assert hasValue(seg.lookupKeyField, txn, key);

			boolean oracle = cnxn.meh.database.type == DatabaseType.ORACLE;

			// The struct has 13 attributes on Oracle and 6 otherwise; slots 0 to 4 are set here
			// and the table storage fills the rest.
			Object[] values = new Object[oracle ? 13 : 6];
			values[0] = key;
			values[1] = txn.getTenantMultiOrg().id;
			values[2] = seg.type.name();
			// The hash column is computed from the chosen key, so it matches a locked key when one
			// is used.
			values[3] = seg.table.computeHashColumnValue(key);
			if (op == PersistInd.Op.UPDATE) {
				values[4] = seg.getContentVersion(txn);
				byte[] payload = seg.getPayload(txn);

				// the table storage sets the remaining payload
				// bind values from index 5 on
				seg.table.storage.setParameters(values, 5, payload, cnxn.meh.database.compressEnabled);
			} else {
				// Any op other than UPDATE puts the literal "DELETE" in the version slot and
				// passes an empty payload to the storage.
				values[4] = "DELETE";

				seg.table.storage.setParameters(values, 5, Bytes.EMPTY_ARRAY, cnxn.meh.database.compressEnabled);
			}
			return cnxn.connection.createStruct(updateObjectTypeName, values);
		}

		/**
		 * Returns null when no segment qualifies, so the caller can skip the call.
		 */
		@CheckForNull
		private ArrayList<Struct> createUpdatesArray(ServerTransaction txn,
				SQLMEHConnection cnxn) throws SQLException {
			ArrayList<Struct> rv = null;

			final SQLMEH meh = (SQLMEH) ((MEHConnection) txn.meh).meh;
			final MEHSegment[][] tsegs = txn.getMEHSegments();
			for (MEHSegment[] segs : tsegs) {
				next_segment: for (MEHSegment seg : segs) {

					// Segments are skipped if no persist is needed, if they are updated
					// asynchronously, if they lack a key, if their op is NONE, or if an UPDATE
					// lacks a content version.
					if (!seg.persistRequired(txn))
						continue;

					if (meh.isAsyncUpdateEnabled(seg))
						continue;

					if (!seg.hasKeyValue(txn)) {
						logger.warn(
								seg.persistIndField.print(txn) + " but " + 
								seg.mehKeyFieldName + " (the key field) has no value");
						continue;
					}

					final PersistInd.Op op = seg.getPersistInd(txn).op;
					if (op == PersistInd.Op.NONE)
						continue next_segment;
					
					if (op == PersistInd.Op.UPDATE) {
						if (!seg.hasContentVersion(txn)) {
							logger.warn(
									seg.persistIndField.print(txn)
											+ " but " + seg.versionField
											+ " has no value");
							continue next_segment;
						}
					}

					Struct struct = createUpdateObject(txn, cnxn, seg, op);

					// The list is created on the first struct and sized to the total segment count
					// across all groups, which is an upper bound.
					if (rv == null) {
						int len = 0;
						for (MEHSegment[] segArray : tsegs)
							len += segArray.length;

						rv = new ArrayList<Struct>(len);
					}

					rv.add(struct);
				}
			}
			return rv;
		}

		/**
		 * Parameter 1 is the input collection; 2, 3 and 4 return commit, Z update and V update
		 * times in nanoseconds.
		 */
		private void execute(CallableStatement stmt) throws SQLException {
			stmt.registerOutParameter(2, Types.BIGINT);
			stmt.registerOutParameter(3, Types.BIGINT);
			stmt.registerOutParameter(4, Types.BIGINT);
			stmt.executeUpdate();
			O_COMMIT_TIME_NS = stmt.getLong(2);
			O_UPDATE_Z_TIME_NS = stmt.getLong(3);
			O_UPDATE_V_TIME_NS = stmt.getLong(4);
		}

		void execute(ServerTransaction txn, SQLMEHConnection cnxn) throws SQLException {
			final long startNanos = System.nanoTime();

			ArrayList<Struct> list = createUpdatesArray(txn, cnxn);
			// Nothing to write, so the connection is rolled back and no call is made.
			if (list == null) {
				cnxn.rollback();
				return;
			}

			Array array = cnxn.meh.database.type.createArray(cnxn.connection, updateCollectionTypeName, list);
			CallableStatement stmt = cnxn.getUpdateStoredProcCallableStatement();
			stmt.setArray(1, array);
			execute(stmt);

			// commit time, update z time, update v time
			int cnt = vCount + zCount;
			commitStats.addElapsedNanos(cnt, O_COMMIT_TIME_NS);
			updateVStats.addElapsedNanos(vCount, O_UPDATE_V_TIME_NS); // total
																// v segments
																// updated
			updateZStats.addElapsedNanos(zCount, O_UPDATE_Z_TIME_NS); // total
																// z segments
																// updated
			long storedProcTotal = getTotalNanos();
			storedProcStats.addElapsedNanos(cnt, storedProcTotal); // total v+z
																// segments
																// updated
			long total = System.nanoTime() - startNanos;
			// Example: 5,000,000 ns of wall time and a reported 3,000,000 ns total give 2,000,000
			// ns of overhead; a negative result is stored as 0.
			long overhead = total - storedProcTotal;

			if (overhead < 0)
				overhead = 0;

			overheadStats.addElapsedNanos(cnt, overhead);

			// The trace rebuilds the segment list with its own filter (op, async and key checks
			// only), reading keys from the transaction rather than from locks.
			if (logger.isTraceEnabled()) {
				StringBuilder sb = new StringBuilder(500);

				sb.append(cnxn);
				sb.append(updateStatement);

				for (MEHSegment[] segs : txn.getMEHSegments()) {
					for (MEHSegment seg : segs) {
						final PersistInd.Op op = seg.getPersistInd(txn).op;
						if (op == PersistInd.Op.NONE
								|| ((SQLMEH) ((MEHConnection) txn.meh).meh)
										.isAsyncUpdateEnabled(seg)
								|| !seg.hasKeyValue(txn))
							continue;

						String key = seg.getKeyFieldValue(txn);
						sb.append("\n> ");
						sb.append(seg.type);
						
						sb.append(" [").append(txn.getTenantMultiOrg().id);
						sb.append("|").append(key).append("] ");
						if (op == PersistInd.Op.UPDATE) {
							seg.versionField.print(txn, sb);
							sb.append(" ");
							seg.getLengthField.print(txn, sb);
						} else {
							assert op == PersistInd.Op.DELETE : op;
							sb.append("DELETE");
						}
					}
				}
				sb.append('\n');
				// The six timings are formatted by SelectStoredProc.time after the per-segment
				// lines.
				SelectStoredProc.time(sb, "total", total);
				SelectStoredProc.time(sb, "network/overhead", overhead);
				SelectStoredProc.time(sb, "stored_proc_total", storedProcTotal);
				SelectStoredProc.time(sb, "z_update", O_UPDATE_Z_TIME_NS);
				SelectStoredProc.time(sb, "v_update", O_UPDATE_V_TIME_NS);
				SelectStoredProc.time(sb, "commit", O_COMMIT_TIME_NS);
				logger.trace(sb);
			}
		}

		/**
		 * Uses a freshly prepared statement rather than the connection's cached one and binds a
		 * typed null array.
		 */
		void test(SQLMEHConnection cnxn) throws SQLException {
			CallableStatement stmt = cnxn.connection.prepareCall(updateStatement);
			stmt.setNull(1, Types.ARRAY, updateCollectionTypeName);
			execute(stmt);
		}

		/**
		 * Sums the three reported times after clamping each one; for example commit 100, V 200 and
		 * Z -1 give 300.
		 */
		long getTotalNanos() {
			long rv = nonNegative(O_COMMIT_TIME_NS);
			rv += nonNegative(O_UPDATE_V_TIME_NS);
			return rv + nonNegative(O_UPDATE_Z_TIME_NS);
		}
	}

	/**
	 * Passes all five stats arrays to the visitor, in a fixed order.
	 */
	@Override
	public void accept(Stat.Visitor visitor) {
		visitor.visit(updateVStats);
		visitor.visit(updateZStats);
		visitor.visit(commitStats);
		visitor.visit(storedProcStats);
		visitor.visit(overheadStats);
	}
}
