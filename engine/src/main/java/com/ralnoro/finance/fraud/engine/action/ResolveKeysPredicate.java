/*
 * Adds MEH segments to the transaction. It first adds the tenant multi-org segments whose key
 * value is present, then the model's segments that either have a key value or are flagged
 * requiresResolve. It returns true only when a model exists and that model has composite-key
 * segments.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.Predicate;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.Model;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class ResolveKeysPredicate extends Predicate {
    
    @Override
    protected boolean evaluate0(final Transaction txn) {
        final ServerTransaction stxn = (ServerTransaction)txn;

        for (final MEHSegment[] segs: stxn.getTenantMultiOrg().segments) {
            for (final MEHSegment seg: segs) {
                if (seg.hasKeyValue(stxn))
                    seg.addSegment(stxn);
            }
        }
        final Model model = stxn.model;
        // With no model, the tenant segments are still added but the result is false.
        if (model == null)
            return false;
        for (final MEHSegment[] segs: model.segments) {
            for (final MEHSegment seg: segs) {
                if (seg.requiresResolve || seg.hasKeyValue(stxn))
                    seg.addSegment(stxn);
            }
        }
        return model.compositeKeySegments.length > 0;
    }

}
