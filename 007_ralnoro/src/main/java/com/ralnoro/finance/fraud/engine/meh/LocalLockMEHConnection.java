/*
 * Runs fetch and store through an SQL connection while keeping itself as the transaction's
 * connection in between. The fetch leaves that connection in sqlMeh, and store, rollback and
 * release forward to it.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEH;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

public
class LocalLockMEHConnection extends LocalMEHConnection {
	private MEHConnection sqlMeh;

	public LocalLockMEHConnection(SQLMEH meh) {
		super(meh);
	}

	@Override
	public
	MEHCache.Value getCacheKeyValue(MEHCache cache,
			int hash, String key, int multiOrg, MEHSegment seg) {
		return null;
	}

	@Override
	void fetchSegmentValues(ServerTransaction txn) {
		assert (txn.meh == null || txn.meh == this);
		// Clearing txn.meh lets sqlFetch install its own connection, which is captured next;
		// finally restores this even if the fetch fails.
		txn.meh = null;
		try {
			assert (sqlMeh == null);
			meh.sqlFetch(txn);
			sqlMeh = txn.meh;
		}
		finally {
			txn.meh = this;
		}
	}

	@Override
	protected
	void store(ServerTransaction txn) {
		try {
			txn.meh = sqlMeh;
			meh.store(txn, false);
		}
		finally {
			sqlMeh = null;
			release();
			txn.meh = null;
		}
	}

	@Override
	public
	void rollback() {
		if (sqlMeh != null)
			sqlMeh.rollback();
		super.rollback();
	}

	@Override
	public
	void release() {
		if (sqlMeh != null) {
			sqlMeh.release();
			// Clearing it keeps a later release from releasing it twice.
			sqlMeh = null;
		}
		super.release();
	}
}
