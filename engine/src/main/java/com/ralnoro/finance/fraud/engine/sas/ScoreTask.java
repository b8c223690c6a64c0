/*
 * Scores one ServerTransaction: write encodes it as the request, and decode fills it from the
 * reply. When the SAS metadata enables extra work, write first adds a stub for each used segment
 * type the transaction lacks. After encoding, a finally block removes exactly those stubs that are
 * still in place. Both methods are synchronized, so this add–encode–remove sequence and decoding
 * never interleave on one task.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.io.AbstractInputStream;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.sas.meta.SegmentReference;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ScoreTask extends SASTask {
	private static final Logger logger = Logger.getLogger(ScoreTask.class);

	private final ServerTransaction transaction;

	public ScoreTask(SAS sas, ServerTransaction txn) {
		super(sas);
		transaction = txn;
	}

	@Override
	public synchronized boolean decode(AbstractInputStream istream, MessageCodec codec) {
		try {
			// The codec's result is returned as is, and an I/O failure becomes an unchecked
			// assertion exception.
			return codec.decode(istream, transaction);
		} catch (IOException e) {
			throw new OSEAssertionException(e);
		}
	}

	private void addExtraWorkStubs(SegmentReference[] refs) {
		final boolean trace = logger.isTraceEnabled();

		for (SegmentReference ref : refs) {
			final SegmentType type = ref.type;

			// Only missing segments get a stub; segments the transaction already holds are left
			// alone.
			if (!transaction.hasSegment(type)) {
				if (trace) {
					logger.trace("adding managed stub " + ref.type);
				}
				transaction.addSegment(type, ref.stub);
			}
		}
	}

	private void removeExtraWorkStubs(SegmentReference[] refs) {
		final boolean trace = logger.isTraceEnabled();

		for (SegmentReference ref : refs) {
			final SegmentType type = ref.type;

			// The identity comparison clears a slot only while it still holds this exact stub
			// object, so a segment replaced meanwhile is kept.
			if (transaction.getSegment(type) == ref.stub) {
				transaction.addSegment(type, null);

				if (trace) {
					logger.trace("removing managed stub " + ref.type);
				}
			}
		}
	}

	@Override
	public synchronized void write(final OutputStream ostream, final TransactionCodec transactionCodec,
			final MessageContent messageContent) {
		SegmentReference[] types = sas.getSASMetadata().extraWorkEnabled
				? sas.getSASMetadata().oseUsedSegments
				: null;
		try {
			if (types != null) {
				addExtraWorkStubs(types);
			}
			transactionCodec.encode(ostream, transaction, messageContent);
		} catch (IOException e) {
			throw new OSEAssertionException(e);
		} finally {
			if (types != null) {
				removeExtraWorkStubs(types);
			}
		}
	}

	@Override
	public int getMessageSize() {
		// A fixed 32 × 1024 = 32768 bytes, whatever the transaction holds.
		return 32 * 1024;
	}

}
