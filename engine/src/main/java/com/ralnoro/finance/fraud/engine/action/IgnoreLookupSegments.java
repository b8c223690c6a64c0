/*
 * Puts the segment set that LookupSegments.start parsed onto each transaction's ignoreMehSegments,
 * so start must run before execute; every transaction gets the same unmodifiable set.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class IgnoreLookupSegments extends LookupSegments {
    @ConstructorProperties({"segments"})
    public IgnoreLookupSegments(String segments) {
        super(segments);
    }

    public void execute(Transaction txn) {
        ServerTransaction stxn = (ServerTransaction)txn;
        stxn.ignoreMehSegments = lookupSegments;
    }    
}
