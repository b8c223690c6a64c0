/*
 * Hands the segment list that LookupSegments built from the segments string to the server
 * transaction as its read-only MEH segments, replacing any earlier list.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class ReadOnlyLookupSegments extends LookupSegments {
    
    @ConstructorProperties("segments")
    public ReadOnlyLookupSegments(final String segments) {
        super(segments);
    }
    
    @Override
    public void execute(final Transaction txn) {
        final ServerTransaction stxn = (ServerTransaction)txn;
        stxn.readOnlyMehSegments = lookupSegments;
    }
    
}
