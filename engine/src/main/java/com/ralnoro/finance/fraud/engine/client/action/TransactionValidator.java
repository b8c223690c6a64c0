/*
 * A predicate that passes a transaction only when no segment reports an invalid field. Invalid
 * fields are written to an Appendable, which defaults to a writer backed by the class's log4j
 * logger.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.utils.LoggerWriter;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.io.Writer;

import org.apache.log4j.Logger;

public class TransactionValidator extends Predicate {
	private static final Logger logger = Logger.getLogger(TransactionValidator.class);
	private static final Writer loggerWriter = new LoggerWriter(logger);
	private final Appendable writer;
	public TransactionValidator() {
		this(loggerWriter);
	}

	public TransactionValidator(final Appendable writer) {
		this.writer = writer;
	}

	@Override
	protected boolean evaluate0(Transaction txn) {
		// The validator obtained from SegmentValidator is reused across calls. The finally block
		// clears its writer and zeroes its counter so that one evaluation's failures do not carry
		// into the next.
		final Segment.Validator v = SegmentValidator.validator.get();
		try {
			v.writer = writer;
			txn.visitSegments(v);
			return v.invalidFieldCount == 0;
		} finally {
			v.writer = null;
			v.invalidFieldCount = 0;
		}
	}
}
