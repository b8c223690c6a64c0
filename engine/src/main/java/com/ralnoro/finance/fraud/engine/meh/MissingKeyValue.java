/*
 * Shared cache value for an absent key: getContent reports true without touching the segment, it
 * never needs content, and every update is refused by returning false.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

final class MissingKeyValue extends MEHCache.Value {
	public static final MissingKeyValue SINGLETON = new MissingKeyValue();

	private MissingKeyValue() {
		super(0, "", 0, (byte) 0);
	}

	@Override
	public boolean getContent(MEHSegment seg, int segmentIndex, ServerTransaction txn) {
		return true;
	}

	@Override
	public boolean updateContent(String version, byte[] bytes, PersistInd.Op op) {
		return false;
	}

	@Override
	public boolean needsContent() {
		return false;
	}
}
