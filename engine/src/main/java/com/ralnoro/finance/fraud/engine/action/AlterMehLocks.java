/*
 * Collects lock directives of two kinds, local and SQL, into two tables indexed by segment
 * ordinal. When executed, it attaches itself to the server transaction, so later code can ask
 * which action applies to each segment.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

import javax.annotation.CheckForNull;

public class AlterMehLocks extends com.ralnoro.finance.fraud.engine.client.action.Action {
	public enum Action {
		LOCK,
		UNLOCK,
		NONE;
	}
	
	public static abstract class MehLock {
		public final Action action;
		public final SegmentType segmentType;

		protected MehLock(final Action action, final SegmentType segment) {
			this.action = action;
			this.segmentType = segment;
		}
	}
	
	public static class LocalLock extends MehLock {
		@ConstructorProperties({ "action", "segment" })
		public LocalLock(Action action, SegmentType segment) {
			super(action, segment);
		}
	}
	
	public static class SqlLock extends MehLock {
		@ConstructorProperties({ "action", "segment" })
		public SqlLock(Action action, SegmentType segment) {
			super(action, segment);
		}
	}
	
	/**
	 * Both tables hold one slot per SegmentType ordinal; a slot left null is reported as NONE by
	 * the getters.
	 */
	private final MehLock[] localLocksByType = new MehLock[SegmentType.SEGMENT_TYPE_COUNT];
	private final MehLock[] sqlLocksByType = new MehLock[SegmentType.SEGMENT_TYPE_COUNT];

	public AlterMehLocks(final MehLock... locks) {
		// A later lock of the same kind for the same segment overwrites the earlier one.
		for (final MehLock lock: locks) {
			if (lock instanceof LocalLock) {
				localLocksByType[lock.segmentType.ordinal()] = lock;
			} else {
				// Any lock that is not a LocalLock goes to the SQL table; the assert checks this
				// only when assertions are enabled.
				assert lock instanceof SqlLock: lock;
				sqlLocksByType[lock.segmentType.ordinal()] = lock;
			}
		}
	}

	@Override
	public void execute(Transaction t) {
		((ServerTransaction)t).alterMehLocks = this;
	}
	
	@CheckForNull
	public Action getLocalAction(final SegmentType seg) {
		final MehLock lck = localLocksByType[seg.ordinal()];
		return lck == null ? Action.NONE : lck.action;
	}
	
	@CheckForNull
	public Action getSqlAction(final SegmentType seg) {
		final MehLock lck = sqlLocksByType[seg.ordinal()];
		return lck == null ? Action.NONE : lck.action;
	}
}
