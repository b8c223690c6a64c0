package com.ralnoro.finserv.common.model.domain.transactions;

/**
 * Abstraction of a data attributes for an individual table
 *
 */
public final class TransactionSegment extends Segment {
    private static final long serialVersionUID = 6473081369539508119L;

    public TransactionSegment() {
        // Creates a segment with no parent Transaction.
        this(null);
    }

    public TransactionSegment(Transaction parent) {
        super(parent);
    }
    public TransactionSegment(boolean lowerCase){
        super(lowerCase);
    }
}
