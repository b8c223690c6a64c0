/*
 * Stores the transaction's MEH state, then drops the Z model segments from the transaction. start
 * builds the list of Z segment types once from the MEH's Z segment limit, so it must run before
 * execute.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class MehStoreAction extends Action {
    private SegmentType[] modelSegmentTypes;

    @Override
    public void execute(Transaction txn) {
        ServerTransaction stxn = (ServerTransaction) txn;
        stxn.ose.meh.store(stxn, true);
        // always drop all of the 'old' models
        for (SegmentType type: modelSegmentTypes) {
            stxn.dropSegment(type);
        }
    }

    @Override
    public void start(StartContext ctx) {
        ServerContext sctx = (ServerContext) ctx;
        // Segment names are Z plus a two-digit, zero-padded index, so a limit of 3 yields Z00, Z01
        // and Z02.
        int lmt = sctx.ose.meh.getZSegmentLimit();
        modelSegmentTypes = new SegmentType[lmt];
        for (int i=0; i<lmt; i++) {
            String t = String.format("Z%02d", i);
            modelSegmentTypes[i] = SegmentType.valueOf(t);
        }
    }
}
