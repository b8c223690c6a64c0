/*
 * Ensures each transaction has a given segment, adding it only when it is absent, so repeated runs
 * leave it unchanged.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class AddSegmentAction extends Action {

    private final SegmentType type;

    @ConstructorProperties("segment")
    public AddSegmentAction(final String segment) {
        // Enum lookup by exact name; an unknown name throws IllegalArgumentException at
        // construction.
        type = SegmentType.valueOf(segment);
    }

    public void execute(final Transaction txn) {
        if (!txn.hasSegment(type)) {
            txn.addSegment(type);
        }
    }

}
