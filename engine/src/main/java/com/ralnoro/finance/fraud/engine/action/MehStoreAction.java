/*
 * Stores MEH records for a transaction, then drops the model's Z segments from it. start builds
 * the list of those segment types once from the MEH Z segment limit, so it must run before
 * execute. The elapsed-time stats are exposed through accept and a getter.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class MehStoreAction extends Action {
    
    private final ElapsedTimeStats stats;
    private SegmentType[] modelSegmentTypes;
    
    public MehStoreAction() {
        super();
        stats = new ElapsedTimeStats("Run.MEH.Store", "Elapsed times and error count for storing MEH records.");
    }
    
    @Override
    public void execute(final Transaction txn) {
        final ServerTransaction stxn = (ServerTransaction)txn;
	stxn.ose.meh.store(stxn);
        // Dropping comes after store, so the store call still sees the Z segments on the
        // transaction.
        for (final SegmentType type: modelSegmentTypes)
            stxn.dropSegment(type);
    }
    
    public ElapsedTimeStats getElapsedTimeStats() {
        return stats;
    }
    
    @Override
    public void accept(final Stat.Visitor visitor) {
        visitor.visit(stats);
    }
    
    @Override
    public void start(final StartContext ctx) {
        final ServerContext sctx = (ServerContext)ctx;
        final int lmt = sctx.ose.meh.getZSegmentLimit();
        modelSegmentTypes = new SegmentType[lmt];
        // Names are two-digit and start at Z00: a limit of 3 gives Z00, Z01 and Z02, and a limit
        // of 0 leaves nothing to drop.
        for (int i = 0; i < lmt; ++i) {
            final String t = String.format("Z%02d", i);
            modelSegmentTypes[i] = SegmentType.valueOf(t);
        }
    }
    
}
