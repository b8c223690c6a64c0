/*
 * Locks each transaction segment's key in the shared local cache, fills segment contents from
 * cached values or a SQL fetch, and queues changed values for batched database writes. fetch
 * records the transaction, locks every segment through lockCacheValues, then fetchSegmentValues
 * copies cached content and calls meh.sqlFetch only when some segment was not served. It then
 * attaches this connection to the transaction. store updates each locked cache value, adds a
 * PersistValue to the pending list shared per table and segment, and calls commit once that list
 * passes the threshold. The locks held in lockedCacheValues live from fetch until releaseLocks,
 * and release also empties their slots.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.utils.FastList;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.meh.sql.CommitTask;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEH;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEHConnection;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;
import com.ralnoro.finance.fraud.engine.util.ConcurrentList;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

/**
 * A MEH connection that locks values in the local cache.
 */
public class LocalMEHConnection extends MEHConnection {
    
    /**
     * Byte codes of the persist operations, compared with PersistValue.operation and with the
     * parent value's current getOp().
     */
    private static final int INSERT = PersistInd.Op.INSERT.byteValue;
    private static final int UPDATE = PersistInd.Op.UPDATE.byteValue;
    private static final int DELETE = PersistInd.Op.DELETE.byteValue;
    private static final Logger logger = Logger.getLogger(LocalMEHConnection.class);
    
    /**
     * Indexed by table, then by segment position in the transaction; each row is sized by that
     * table's segmentLimit.
     */
    final CacheLock[][] lockedCacheValues;
    
    // these are used by this thread (only) to build up a batch of records to commit
    private final int commitThreshold;

    /**
     * Reused batch buffer that commit fills from a pending list; it is emptied again in commit's
     * finally block.
     */
    private final FastList<PersistValue> commitList;
    /**
     * Identity map of parent cache values already seen in the current batch, so each value gets at
     * most one insert or update per batch.
     */
    private final IdentityHashMap<MEHCache.Value, MEHCache.Value> dedupMap;
    
    /**
     * Set by fetch; releaseLocks acts only while it is non-null and then resets it, so a second
     * release is a no-op.
     */
    private volatile ServerTransaction currentTxn;

    final SQLMEH meh;

    public LocalMEHConnection(SQLMEH meh) {
    	this.meh = meh;

    	MEHTable[] tables = meh.database.tables;
    	int tableCnt = tables.length;
    	lockedCacheValues = new CacheLock[tableCnt][];
    	int max = 0;
    	for (int t = 0;t < tableCnt; t++) {
    		int  cnt = tables[t].segmentLimit;
    		lockedCacheValues[t] = new CacheLock[cnt];
    		max = Math.max(max, cnt);
    	}

    	// Sizes commitList and dedupMap; store calls commit when a pending list grows past it, and
    	// commit declines to run below it.
    	commitThreshold = meh.cache.config.commitRowThreshold;
    	commitList = new FastList<PersistValue>(new PersistValue[commitThreshold]);
    	dedupMap = new IdentityHashMap<MEHCache.Value, MEHCache.Value>(commitThreshold);
    }

    /**
     * Builds the fresh value that a newly created lock uses as its key into the segment cache.
     */
    MEHCache.Value getCacheKeyValue(MEHCache cache, int hash, String key, int multiOrg, MEHSegment seg) {
        return new CacheValue(meh.cache, hash, key, multiOrg, seg);
    }

    
    /**
     * If not already locked, lock the value in the cache.
     */
    private CacheLock lockCacheValue(ServerTransaction txn, MEHSegment seg) {
        // Keyless or read-only segments get the shared MISSING_LOCK placeholder, which store
        // skips.
        if (! hasMEHKey(txn, seg) || seg.isReadOnly(txn)) {
            // The segment has no key or is not writable, don't try to lock it.
            return MissingCacheLock.MISSING_LOCK;
        }
        String key = seg.getKeyFieldValue(txn);
        int hash = seg.table.computeHashColumnValue(key);
        boolean existingLockFound = false;
        MEHCache.ContentiousKeyStats stats = meh.cache.contentiousKeyStats[seg.table.index][seg.index];
        // The lock is acquired before being published, so a thread that finds it in keyLocks has
        // to wait on it.
        CacheLock lock = new CacheLock(meh.cache.config.fairLock, hash, key, txn.getTenantMultiOrg().id, seg.index);
        lock.lock(txn.ose, stats);
        // putIfAbsent publishes our lock; if another lock for the key is present, we lock it and
        // adopt it when lock returns true, otherwise that lock is unlocked without a map and the
        // put is retried.
        for (;;) {
            CacheLock existingLock = meh.cache.keyLocks[seg.table.type.ordinal()][seg.index].putIfAbsent(lock, lock);
            if (existingLock == null) {
                break;
            }
            assert lock != existingLock;
            if (existingLock.lock(txn.ose, stats)) {
                existingLockFound = true;
                lock = existingLock;
                break;
            } else {
                existingLock.unlockAndRemove(null);
            }
        }
        // An adopted lock already carries the value set by its first owner; a new lock uses the
        // fresh value.
        MEHCache.Value v = existingLockFound ? lock.getCacheValue() :
        	getCacheKeyValue(meh.cache, hash, key, txn.getTenantMultiOrg().id, seg);
        if (v != null) {
            try {
                // The instance held in the segment cache replaces v; the assertion holds that an
                // adopted lock already points at that same instance.
                MEHCache.Value oldValue = meh.cache.caches[seg.table.type.ordinal()][seg.index].get(v, v);
                assert !existingLockFound || oldValue == null || oldValue == v;
                v = oldValue;
            } catch (ExecutionException e) {
                // The failing lock is removed from keyLocks before rethrowing, so other threads
                // are not left waiting on it.
                lock.unlockAndRemove(meh.cache.keyLocks[seg.table.type.ordinal()][seg.index]);
                throw new OSEAssertionException(e);
            }
            if (! existingLockFound) {
                lock.setCacheValue(v);
            }
        }
        return lock;
    }   
    
    /**
     * Fills lockedCacheValues[t][s] for each segment the transaction has; slots past tsegs.length
     * keep whatever they held, and release nulls them.
     */
    private void lockCacheValues(ServerTransaction txn) {
    	MEHSegment[][] segments = txn.getMEHSegments();
    	int tableCnt = segments.length;
    	for (int t = 0; t < tableCnt; t++) {
    		MEHSegment[] tsegs = segments[t];
    		CacheLock[] tLockedVals = lockedCacheValues[t];
    		int segCnt = tsegs.length;
    		for (int s = 0; s < segCnt; s++) {
    			tLockedVals[s] = lockCacheValue(txn, tsegs[s]);
    		}
    	}
    }

    /**
     * Example: with three segments of which one is not served by the cache, getContents returns 1,
     * so sqlFetch runs and setContents stores its results.
     */
    void fetchSegmentValues(ServerTransaction txn) {
    txn.segmentRowsExists = 0;
    try {
        // cleared so that a connection attached during the fetch can be released below
        txn.meh = null; 
        if (getContents(txn) > 0) {
            meh.sqlFetch(txn);
            setContents(txn);
        }
    } finally {
        // setContents has already read the row-exists flags, so resetting them here keeps them
        // scoped to this fetch.
        txn.segmentRowsExists = 0;
        try {
            if (txn.meh != null) {
                txn.meh.release();
            }
        } finally {
            // always attach this connection to the transaction
            txn.meh = this;
        }
    }
    }

    /**
     * Get the contents of the cache if allowed.  If unable to get contents then
     * count and return the number of items that are absent.
     */
    private int getContents(ServerTransaction txn) {
        MEHSegment[][] segments = txn.getMEHSegments();
        int tableCnt = segments.length;
        int rv = 0;
        for (int t = 0; t < tableCnt; t++) {
            MEHSegment[] tsegs = segments[t];
            CacheLock[] tLockedVals = lockedCacheValues[t];
            int segCnt = tsegs.length;
            for (int s = 0; s < segCnt; s++) {
                // getContent returns false when the cached value cannot supply content for the
                // segment at position s.
                if (! tLockedVals[s].getCacheValue().getContent(tsegs[s], s, txn)) {
                    rv++;
                }
            }
        }
        return rv;
    }

    private void setContents(ServerTransaction txn) {
        MEHSegment[][] segments = txn.getMEHSegments();
        int tblCnt = segments.length;
        for (int t = 0; t < tblCnt; t++) {
            MEHSegment[] tsegs = segments[t];
            CacheLock[] tLockedVals = lockedCacheValues[t];
            int segCnt = tsegs.length;
            for (int s = 0; s < segCnt; s++) {

                MEHCache.Value val = tLockedVals[s].getCacheValue();
                // Values that already hold content, and lock-only values, are left alone.
                if (! val.needsContent()) {
                    continue;
                }
                MEHSegment seg = tsegs[s];
                String version = seg.getContentVersion(txn);
                byte[] payload = seg.hasContent(txn) ? seg.getPayload(txn) : MEHCache.Value.EMPTY_BYTE_ARRAY;
                // An empty payload counts as an existing row only when the fetch marked position s
                // present; any non-empty payload implies the row exists.
                boolean rowExists = payload.length == 0 ? txn.isSegmentRowExists(seg, s) : true;
                val.setContent(version, payload, rowExists);
            }
        }
    }

    @Override
    public void fetch(ServerTransaction txn) {
        // Recorded before locking so that releaseLocks knows which transaction's segments to walk.
        currentTxn = txn;
        lockCacheValues(txn);
        fetchSegmentValues(txn);
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void store(ServerTransaction txn) {
        try {
            ConcurrentList<PersistValue>[][] pending = meh.pendingCommits;

            int tableCnt = lockedCacheValues.length;
            MEHSegment[][] segments = txn.getMEHSegments();
            for (int t = tableCnt - 1; t >= 0; t--) {
                CacheLock[] lockedVals = lockedCacheValues[t];
                MEHSegment[] tsegs = segments[t];
                int lastVal = tsegs.length - 1;
                for (int s = lastVal; s >= 0; s--) {
                    CacheLock lock = lockedVals[s];
                    // Placeholder and empty slots have no cache value to update or persist.
                    if (lock instanceof MissingCacheLock || lock == null) {
                        continue;
                    }
                    MEHCache.Value val = lock.getCacheValue();
                    MEHSegment seg = tsegs[s];
                    CacheValue cacheVal = (CacheValue)val;
                    PersistInd.Op op = seg.getPersistInd(txn).op;
                    if (op == PersistInd.Op.NONE) {
                        continue;
                    }
                    String version = seg.getContentVersion(txn);
                    byte[] bytes = op == PersistInd.Op.DELETE ? MEHCache.Value.EMPTY_BYTE_ARRAY : seg.getPayload(txn);
                    // Only when updateContent reports a change is a PersistValue queued; the extra
                    // reference is taken for that PersistValue, which outlives this transaction's
                    // hold on the lock.
                    if (val.updateContent(version, bytes, op)) {
                        lockedVals[s].incrementRefCount();

                        ConcurrentList<PersistValue> pendingList = pending[t][seg.index];
                        pendingList.add(new PersistValue(seg, cacheVal, lockedVals[s], meh.cache.keyLocks[t][seg.index]));
                        
                        // The list is shared across connections; with a threshold of 100, the
                        // 101st add triggers commit, which rechecks the size under the commit
                        // lock.
                        if (pendingList.size() > commitThreshold) {
                            commit(t, seg.index, seg.table.storage, pendingList);
                        }
                    }
                }
            }
        } finally {
            // Locks are released even when updating or committing throws.
            releaseLocks();
        }
    }
    
    /**
     * Writes one drained pending list as insert, update and delete batches in one SQL transaction,
     * then hands each value to its persist-completion handling.
     */
    private void commit(int table, byte segmentIndex, SQLByteStorage storage, ConcurrentList<PersistValue> pendingList) {
    	PersistValue[] array = null;
    	SQLMEHConnection con = null;
        // Per table and segment lock, so only one connection drains and writes a given pending
        // list at a time.
        CommitTask.commitLocks[table][segmentIndex].lock();
        try {
            assert commitList.size() == 0;
            synchronized (pendingList) {
                // Another connection may have drained the list between store's size check and
                // acquiring the lock; the finally block then has nothing to process.
                if (pendingList.size() < commitThreshold) {
                    return;
                }
                pendingList.drain(commitList);
            }
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // Only the first commitList.size() entries of the backing array are valid.
            array = (PersistValue[]) commitList.getInternalArray();
            con = meh.getSQLConnection();
            
            PreparedStatement insert = con.getInsertStatement(table);
            PreparedStatement update = con.getUpdateStatement(table);
            PreparedStatement delete = con.getDeleteStatement(table);
            // Drops any statements left in the reused prepared statements' batches.
            insert.clearBatch();
            update.clearBatch();
            delete.clearBatch();
            PreparedStatement ps = null;
            int insertCnt = 0, updateCnt = 0, deleteCnt = 0;
            
            for (int i = 0; i < commitList.size(); i++) {
                PersistValue pv = array[i];
                // Example: INSERT then DELETE for one cache value in a batch gives an insert row
                // and, if the parent's op is not UPDATE, a delete row, which runs later since
                // deletes execute last.
                if (dedupMap.put(pv.parent, pv.parent) != null) {
                    if (pv.operation == DELETE  && pv.parent.getOp() != UPDATE) {
                        ps = delete;
                        pv.setWhereParameters(ps, 1, CommitTask.segmentIndexJDBCStringValues[table][segmentIndex]);
                        ps.addBatch();
                        deleteCnt++;
                    }
                    continue;
                }
                
                boolean isDelete = false;
                if (pv.operation == INSERT) {
                    ps = insert;
                    insertCnt++;
                } else if (pv.operation == UPDATE) {
                    ps = update;
                    updateCnt++;
                } else {
                    assert pv.operation == DELETE;
                    // a DELETE is skipped when the parent's current operation is UPDATE
                    isDelete = pv.parent.getOp() != UPDATE;
                    if (! isDelete) {
                        continue;
                    }
                    ps = delete;
                    deleteCnt++;
                }
                // Deletes bind only the WHERE parameters; inserts and updates bind payload,
                // timestamp and storage.
                if (isDelete) {
                    pv.setWhereParameters(ps, 1, CommitTask.segmentIndexJDBCStringValues[table][segmentIndex]);
                } else {
                    pv.setParameters(ps, timestamp, storage, CommitTask.segmentIndexJDBCStringValues[table][segmentIndex]);
                }
                ps.addBatch();
            }

            // Row-count mismatches are collected rather than thrown at once, so every batch runs
            // first.
            StringBuilder errorSB = new StringBuilder();

            // Inserts, updates and deletes run in that order inside the same uncommitted
            // transaction.
            if (insertCnt > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Inserting :" + insertCnt + " rows");
                }
                int[] insertResult = insert.executeBatch();
                // The reported row count must equal the number of statements added to this batch.
                int insertUpdated = CommitTask.getNumUpdated(insertResult);
                if (insertUpdated != insertCnt) {
                    errorSB.append("insert expected: ").append(insertCnt).append(" inserts actual:").append(insertUpdated).append(" ");
                }
            }
            if (updateCnt > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Updating :" + updateCnt + " rows");
                }
                int[] updateResult = update.executeBatch();
                int updateUpdated = CommitTask.getNumUpdated(updateResult);
                if (updateUpdated != updateCnt) {
                    errorSB.append("update expected: ").append(updateCnt).append(" updates actual:").append(updateUpdated).append(" ");
                }
            }
            if (deleteCnt > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting :" + deleteCnt + " rows");
                }
                int[] deleteResult = delete.executeBatch();
                int deleteUpdated = CommitTask.getNumUpdated(deleteResult);
                if (deleteUpdated != deleteCnt) {
                    errorSB.append("delete expected: ").append(deleteCnt).append(" delete actual:").append(deleteUpdated);
                }
            }
            // A count mismatch is thrown before the commit, so the catch below rolls the batches
            // back like a failed one.
            if (errorSB.length() > 0) {
                throw new SQLException(errorSB.toString());
            }
            // All three batches become visible together.
            con.commit();
        } catch (SQLException e) {
            logger.error("Could not persist:" + SqlUtils.toString(e), e);
            // Nothing of the batch is kept, so its values are not marked persisted: they go back
            // to the pending list ahead of those queued since, for the next commit.
            con.rollback();
            synchronized (pendingList) {
                pendingList.drain(commitList);
                CommitTask.requeue(pendingList, commitList);
            }
            // Emptying commitList means the finally loop sends none of the rolled-back values to
            // persistCompleted.
            commitList.clear();
        } finally {
            // The commit lock is released before persist completions are handled.
            CommitTask.commitLocks[table][segmentIndex].unlock();
            // values whose persist completion could not be handled here are queued for later
            for (int i = 0; i < commitList.size(); i++) {
                if (! array[i].persistCompleted(null)) {
                	CommitTask.callPersistComplete[table].add(array[i]);
                }
            }
            commitList.clear();
            if (con != null) {
                con.release();
            }
            // The next batch starts with no parents marked as seen.
            dedupMap.clear();
        }
    }
    
    /**
     * Nulls every slot so that locks from the previous transaction cannot be reached again.
     */
    private void clear() {
        for (CacheLock[] lockedVals : lockedCacheValues) {
            Arrays.fill(lockedVals, null);
        }
    }

    @SuppressWarnings("unchecked")
    protected void releaseLocks() {
        // store calls this, then MEH.store calls release, which calls it again; the second call
        // finds currentTxn null and does nothing.
        if (currentTxn != null) {
            try {
                int tableCnt = lockedCacheValues.length;
                MEHSegment[][] segments = currentTxn.getMEHSegments();
                for (int t = tableCnt - 1; t >= 0; t--) {
                    CacheLock[] lockedCacheVals = lockedCacheValues[t];
                    MEHSegment[] tsegs = segments[t];
                    int lastVal = tsegs.length - 1;
                    for (int s = lastVal; s >= 0; s--) {
                        CacheLock lockedVal = lockedCacheVals[s];
                        MEHSegment seg = tsegs[s];
                        // The keyLocks map is passed so that the lock can be removed from it.
                        lockedVal.unlockAndRemove(meh.cache.keyLocks[t][seg.index]);
                    }
                }
            } finally {
                currentTxn = null;
            }
        }
    }


    @Override
    public void release() {
        // Unlocking runs first, because it walks the slots that clear then nulls.
        releaseLocks();
        clear();
    }


	@Override
	protected SQLMEH getMEH() {
		// Returns the SQL MEH this connection was built with.
		return meh;
	}

}
