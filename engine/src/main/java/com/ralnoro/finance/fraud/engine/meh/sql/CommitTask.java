/*
 * Writes a table's pending cache changes to SQL one segment at a time, then marks the written
 * values as persisted. run first retries persist-complete callbacks left over from earlier runs.
 * It then walks every segment of the table: under that segment's lock it drains the segment's
 * pending queue into list, dedup splits the values into inserts, updates and deletes, the three
 * batches run on one reused connection, and one commit ends the segment. On failure the segment is
 * rolled back, the connection is dropped and the values are requeued. The static lock,
 * segment-string and callback arrays are shared by all tasks and built once.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.client.utils.FastList;
import com.ralnoro.finance.fraud.engine.meh.MEHCache.Config;
import com.ralnoro.finance.fraud.engine.meh.MEHCache.Value;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.PersistValue;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;
import com.ralnoro.finance.fraud.engine.util.ConcurrentList;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.IdentityHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class CommitTask implements Runnable {
	private static final Logger logger = Logger.getLogger(CommitTask.class);

	/**
	 * Indexed [table][segment]; a task holds its table's lock for a segment while it drains and
	 * commits that segment.
	 */
	public static ReentrantLock[][] commitLocks = null;
	/**
	 * Two-digit segment index strings, such as "00" for segment 0, bound as the segment parameter
	 * of each statement.
	 */
	public static String[][] segmentIndexJDBCStringValues = null;
	/**
	 * One queue per table, drained and retried at the start of each run by callPersistCompleted.
	 */
	public static ConcurrentList<PersistValue>[] callPersistComplete = null;

	private final SQLMEH meh;
	private final FastList<PersistValue> list, persistCompleted;
	private SQLMEHConnection connection;
	/**
	 * Keyed by the identity of each value's parent, so two PersistValues count as duplicates only
	 * when they share the same parent object.
	 */
	private final IdentityHashMap<Value, Value> dedupMap;
	private final FastList<PersistValue> inserts, deletes;
	private final int tableIdx;
	private final MEHTable table;

	public CommitTask(final SQLMEH meh, final int tableIdx, final Config cfg) {
		this.meh = meh;
		this.table = meh.database.tables[tableIdx];
		this.tableIdx = tableIdx;
		final int sz = cfg.pendingListInitialCapacity;
		this.list = new FastList<PersistValue>(new PersistValue[sz]);
		this.persistCompleted = new FastList<PersistValue>(new PersistValue[sz]);
		this.inserts = new FastList<PersistValue>(new PersistValue[sz]);
		this.deletes = new FastList<PersistValue>(new PersistValue[sz]);
		this.dedupMap = new IdentityHashMap<Value, Value>(sz);
		// Runs on every construction but builds the shared arrays only the first time.
		initStaticFields(meh.database.tables, sz);
	}

	private static synchronized void initStaticFields(final MEHTable[] tables,
	        final int pendingListInitialCapacity) {
		// The first call wins, so later tasks keep the sizes taken from the first call's tables
		// and capacity.
		if (segmentIndexJDBCStringValues != null) {
			return;
		}
		final int numTables = tables.length;
		segmentIndexJDBCStringValues = new String[numTables][];
		callPersistComplete = new ConcurrentList[numTables];
		commitLocks = new ReentrantLock[numTables][];
		for (int t = 0; t < numTables; ++t) {
			final int lmt = tables[t].segmentLimit;
			segmentIndexJDBCStringValues[t] = new String[lmt];
			commitLocks[t] = new ReentrantLock[lmt];
			for (int s = 0; s < lmt; ++s) {
				// For example, segment 7 becomes "07", while segments from 100 up get three
				// digits.
				final String val = String.format("%02d", s);
				segmentIndexJDBCStringValues[t][s] = val.intern();
				// Fair locks, so threads waiting for a segment get it in arrival order.
				commitLocks[t][s] = new ReentrantLock(true);
			}
			callPersistComplete[t] = new ConcurrentList<PersistValue>(
			        new PersistValue[pendingListInitialCapacity]);
		}
	}

	/**
	 * Keeps at most one write per parent. The first value seen for a parent goes by its op:
	 * updates are compacted to the front of list, inserts go to inserts, and deletes go to deletes
	 * unless the parent's own op is an update. Later values for the same parent are dropped,
	 * except deletes whose parent is not an update. Every dropped value releases its cache lock
	 * reference.
	 */
	private void dedup() {
		try {
			final Object[] array = this.list.getInternalArray();
			final int listSz = this.list.size();
			final int insert = PersistInd.Op.INSERT.byteValue;
			final int update = PersistInd.Op.UPDATE.byteValue;
			final int delete = PersistInd.Op.DELETE.byteValue;
			int duplicateCnt = 0;
			int j = 0;

			for (int i = 0; i < listSz; ++i) {
				final PersistValue val = (PersistValue) array[i];
				// For example, with update A, update A, insert B drained, A's first update stays
				// at list[0], the second is released and counted as a duplicate, B goes to
				// inserts, and list ends with size 1.
				if (this.dedupMap.put(val.parent, val.parent) == null) {

					final int op = val.getOp();
					if (op == update) {
						array[j++] = val;
					} else if (op == insert) {
						this.inserts.add(val);
					} else if (op == delete) {
						if (val.parent.getOp() != update) {
							this.deletes.add(val);
						} else {
							val.cacheLock.decrementRefCount();
						}
					} else {
						assert false : op;
					}

				} else {
					if (val.getOp() == delete && val.parent.getOp() != update) {
						this.deletes.add(val);
					} else {
						val.cacheLock.decrementRefCount();
						duplicateCnt++;
					}
				}
			}
			// From here list holds only the updates.
			this.list.setSize(j);
			if (logger.isDebugEnabled()) {
				logger.debug(listSz + " records, " + duplicateCnt
				        + " duplicates, " + j + " updates, "
				        + this.inserts.size() + " inserts, "
				        + this.deletes.size() + " deletes");
			}
		} finally {
			// Cleared even on an exception, so the next segment starts with an empty identity map.
			this.dedupMap.clear();
		}
	}

	/**
	 * Executes this task.
	 */
	@Override
	public void run() {
		try {
			// Owed callbacks are retried before any new rows are committed.
			callPersistCompleted();
			commit(System.currentTimeMillis());
		} catch (final SQLException e) {
			// Errors are only logged, so nothing propagates out of run.
			logger.error(e, e);
		} catch (final Throwable t) {
			logger.error(t, t);
		}
	}

	private void callPersistCompleted() {
		// Moves the table's queued callbacks into this task's own list.
		callPersistComplete[this.tableIdx].drain(this.persistCompleted);
		final PersistValue[] vals = (PersistValue[]) this.persistCompleted
		        .getInternalArray();
		int j = 0;
		for (int i = 0; i < this.persistCompleted.size(); ++i) {
			final PersistValue val = vals[i];
			// Values whose callback returns false are compacted to the front and kept for the next
			// run, and setSize drops the rest.
			if (!val.persistCompleted(null)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Re-adding :" + val
					        + " back to the persist list");
				}
				vals[j] = vals[i];
				j++;
			}
		}
		this.persistCompleted.setSize(j);
	}

	/**
	 * A failed batch is only logged, so later batches of the same segment still run and the
	 * connection is still committed, unless the failure closed the connection.
	 */
	private void commit(final int seg, final Timestamp ts,
	        final FastList<PersistValue> vals, final PreparedStatement ps) {
		try {
			commit0(seg, ts, vals, ps);
		} catch (final SQLException x) {
			logger.error("COMMIT failed: " + SqlUtils.toString(x), x);
		}
	}

	/**
	 * Non-batch SQL errors are only logged. A BatchUpdateException reaches commit(long) through
	 * commit(int, Timestamp), where the segment is rolled back and requeued.
	 */
	private void delete(final int seg, final Timestamp ts,
	        final FastList<PersistValue> vals, final PreparedStatement ps) throws SQLException {
		try {
			delete0(vals, ps, segmentIndexJDBCStringValues[this.tableIdx][seg]);
		} catch (final SQLException x) {
			logger.error("DELETE failed: " + SqlUtils.toString(x), x);
			// A delete batch that failed left its rows, so the segment fails and is retried.
			if (x instanceof BatchUpdateException) {
				throw x;
			}
		}
	}

	private void commit0(final int seg, final Timestamp timestamp,
	        final FastList<PersistValue> vals, final PreparedStatement ps)
	        throws SQLException {
		final Value[] array = (Value[]) vals.getInternalArray();
		final SQLByteStorage storage = this.table.storage;

		final int valCnt = vals.size();
		for (int v = 0; v < valCnt; ++v) {
			final Value val = array[v];
			// Each value binds its columns and the segment string, then joins a batch that one
			// executeBatch sends.
			val.setParameters(ps, timestamp, storage,
			        segmentIndexJDBCStringValues[this.tableIdx][seg]);
			ps.addBatch();
		}

		final int[] results = ps.executeBatch();
		final int numUpdated = getNumUpdated(results);

		// For example, 5 values whose results sum to 4 throw here, and the calling commit only
		// logs it.
		if (numUpdated != valCnt) {
			throw new SQLException("Expected: " + valCnt
			        + " rows to be updated, but only: " + numUpdated
			        + " were.");
		}
	}

	private void delete0(final FastList<PersistValue> vals,
	        final PreparedStatement ps, final String seg) throws SQLException {
		final Object[] array = vals.getInternalArray();

		final int valCnt = vals.size();
		for (int v = 0; v < valCnt; ++v) {
			final Value val = (Value) array[v];
			// Binds only the where-clause parameters, starting at index 1, together with the
			// segment string.
			val.setWhereParameters(ps, 1, seg);
			ps.addBatch();
		}

		final int[] results = ps.executeBatch();
		final int numUpdated = getNumUpdated(results);

		if (numUpdated != valCnt) {
			throw new SQLException("Expected: " + valCnt
			        + " rows to be deleted, but only: " + numUpdated
			        + " were.");
		}
	}

	/**
	 * Sums the per-statement row counts of a batch and counts SUCCESS_NO_INFO as one row, so {1,
	 * SUCCESS_NO_INFO, 1} gives 3.
	 */
	public static int getNumUpdated(final int[] results) throws SQLException {
		int result = 0;
		for (int val : results) {
			if (val == Statement.SUCCESS_NO_INFO) {
				val = 1;
			}
			result += val;
		}
		return result;
	}

	/**
	 * Order is inserts, then updates, then deletes. The connection is fetched once and reused
	 * until a failed commit drops it.
	 */
	private void commit(final int seg, final Timestamp ts) throws SQLException {
		// dedup must run first, since it fills inserts and deletes and cuts list down to the
		// updates.
		dedup();
		// The connection is null on the first run and after a failure has dropped it.
		if (this.connection == null) {
			this.connection = this.meh.getSQLConnection();
		}

		int sz = this.inserts.size();
		if (sz > 0) {
			commit(seg, ts, this.inserts,
			        this.connection.getInsertStatement(this.tableIdx));
		}

		if (this.list.size() > 0) {
			commit(seg, ts, this.list,
			        this.connection.getUpdateStatement(this.tableIdx));
		}

		if (this.deletes.size() > 0) {
			delete(seg, ts, this.deletes,
			        this.connection.getDeleteStatement(this.tableIdx));
		}
		// A batch failure that closed the connection fails the whole segment, as nothing of it
		// can be committed.
		if (this.connection.getConnection().isClosed()) {
			throw new SQLException(this.connection + " connection closed");
		}
	}

	private int commit(final long currentTimeMillis) throws SQLException {
		int numRows = 0;
		Timestamp ts = null;
		// list is cleared at the end of each segment, so it starts empty.
		assert this.list.size() == 0;
		final int lmt = this.table.segmentLimit;
		// This table's pending-commit queues, one per segment, are drained here.
		final ConcurrentList<PersistValue>[] pc = this.meh.pendingCommits[this.tableIdx];
		
		for (int s = 0; s < lmt; ++s) {
			// lock the segment
			commitLocks[this.tableIdx][s].lock();
			try {
				// drain the pending commits of this segment
				pc[s].drain(this.list);
				final int sz = this.list.size();
				// Counts drained values before dedup, so duplicates are included.
				numRows += sz;

				if (sz > 0) {
					if (ts == null) {
						// the timestamp is created only once there is something to commit
						ts = new Timestamp(currentTimeMillis);
					}
					boolean committed = false;
					try {
						commit(s, ts);
						// One commit per segment, after its insert, update and delete batches.
						this.connection.commit();
						committed = true;
					} catch (Throwable thro) {
						logger.error("Error encountered", thro);
						// The segment's writes are undone and the connection, which may be broken,
						// is dropped, so the next run gets a new one.
						if (this.connection != null) {
							this.connection.rollback();
							this.connection.shutdown();
							this.connection = null;
						}
					} finally {
						try {
							// Only committed values are marked persisted. The others go back to the
							// pending commits, ahead of those queued since, for the next run.
							if (committed) {
								unlockPersistVals(this.list);
								unlockPersistVals(this.inserts);
								unlockPersistVals(this.deletes);
							} else {
								// While holding pc[s]'s monitor, the values queued since the drain
								// move into deletes first. The failed inserts, updates and deletes
								// are then added back, so the newer values land after the failed
								// ones.
								synchronized (pc[s]) {
									pc[s].drain(this.deletes);
									requeue(pc[s], this.inserts);
									requeue(pc[s], this.list);
									requeue(pc[s], this.deletes);
								}
							}
						}finally{
							// sz is the drained size, taken before dedup shrank list.
							this.list.clear(sz);
							this.inserts.clear();
							this.deletes.clear();
						}

					}
				}
			} finally {
				// unlock the segment
				commitLocks[this.tableIdx][s].unlock();
			}
		}
		return numRows;
	}

	/**
	 * Adds every value in the list to the pending commits.
	 */
	public static void requeue(final ConcurrentList<PersistValue> pending, final FastList<PersistValue> vals) {
		PersistValue[] cacheWrite = (PersistValue[]) vals.getInternalArray();
		// Loops to size, as the internal array may be longer than the list.
		for (int i = 0; i < vals.size(); ++i) {
			pending.add(cacheWrite[i]);
		}
	}

	/**
	 * Marks every value in the list as persisted.
	 * 
	 * @param vals
	 *            the values to mark
	 */
	private void unlockPersistVals(final FastList<PersistValue> vals) {
		PersistValue[] cacheWrite = (PersistValue[]) vals.getInternalArray();
		for (int i = 0; i < vals.size(); ++i) {
			// Each value is handed this.persistCompleted, the list that callPersistCompleted works
			// through at the start of a run.
			cacheWrite[i].persistCompleted(this.persistCompleted);
		}
	}
}
