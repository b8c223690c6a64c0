/*
 * A predicate that adds the transaction's key value to a key set and returns whether the set
 * accepted it. The key is started before the set, because a ClusterSet sizes its storage from
 * keySize when it starts. A ClusterSet whose key size is too small is enlarged if it has not
 * started yet, and rejected with a configuration error if it has.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.KeySet;
import com.ralnoro.finance.fraud.engine.client.action.Predicate;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class AddToKeySet extends Predicate {
	private final KeySet keySet;
	private final KeySet.Key key;
	
	@ConstructorProperties({ "key", "keySet" })
	public AddToKeySet(final KeySet.Key key, final KeySet keySet) {
		this.key = key;
		this.keySet = keySet;
	}
	
	@Override
	public void start(final StartContext ctx) throws Exception {
		super.start(ctx);
		key.start(ctx);
		if(keySet instanceof ClusterSet) {
			final ClusterSet cset = (ClusterSet) keySet;
			final int keySz = key.lengthLimit();
			// For example, a key limited to 32 with a set keySize of 16 raises keySize to 32, or
			// fails once the set already exists.
			if(cset.getKeySize() < keySz) {
				if(cset.started()) {
					throw new ConfigurationException("KeySet keySize ("+cset.getKeySize()+") is insufficient, "+keySz+" needed.");
				}
				cset.setKeySize(keySz);
			}
		}
		keySet.start(ctx);
	}

	@Override
	protected boolean evaluate0(final Transaction txn) {
		// A transaction without a key value evaluates to false and leaves the set untouched.
		if(key.hasValue(txn)) {
			final StringBuilder sb = txn.context.getStringBuilder();
			key.assignValue(txn, sb);
			return keySet.add(sb);
		}
		return false;
	}
}
