/*
 * Predicate that adds python-model segments to the transaction and answers whether that model has
 * composite-key segments; with no python model on the transaction's multi-org it adds nothing and
 * is false.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.ActionPrinter;
import com.ralnoro.finance.fraud.engine.client.action.Predicate;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.Model;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class PythonResolveKeysPredicate extends Predicate{

	@Override
	protected boolean evaluate0(Transaction txn) {
		ServerTransaction t = (ServerTransaction)txn;
		Model pModel = t.getMultiOrg().pythonModel;
		if(pModel == null) {
			return false;
		}
		//otherwise add segments
		for(MEHSegment[] segs: pModel.segments) {
			for(MEHSegment seg: segs) {
				// A segment is added if it must be resolved or the transaction holds a value for
				// its key.
				if(seg.requiresResolve || seg.hasKeyValue(t)) {
					seg.addSegmentIfAbsent(t);
				}
			}
		}
		return pModel.compositeKeySegments.length > 0;
	}

	@Override
	public void printName(ActionPrinter p) {
		p.printString("PythonResolveMehKeysRequired");
		
	}
}
