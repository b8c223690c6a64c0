/*
 * Wraps one request transaction that carries an SCC segment and pairs it with a response
 * transaction built by the constructor. The response gets one zero-filled array for each request
 * segment, of the same type and length. write encodes the request, using the SAS metadata's
 * messageContent. decode then reads the reply into the response transaction. getTaskException
 * turns the reply's scc_cmd_code into a SubmitAllTaskException when it is nonzero.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.io.AbstractInputStream;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;

public class SubmitAllTask extends SASTask {

	private final ServerTransaction transaction;
	private final ServerTransaction responseTransaction;
	private final Field scc_cmd_code;

	public SubmitAllTask(SAS sas, ServerTransaction txn) {
		super(sas);
		assert txn.hasSegment(SegmentType.SCC);
		responseTransaction = new ServerTransaction(txn.ose,
				txn.executeAction);
		// For every segment in the request, add a new array of the same type and length to the
		// response, so the response has the request's shape before any reply is decoded into it.
		final Segment.Visitor visitor = new Segment.Visitor() {
			@Override
			public void visitSegment(Segment segment, Transaction txn) {
				final byte [] arr = txn.getSegment(segment.type);
				responseTransaction.addSegment(segment.type,
						new byte [arr.length]);
			}
		};
		txn.visitSegments(visitor);
		this.transaction = txn;
		// Resolved once from the response's API so that getTaskException can read the status from
		// the decoded reply.
		scc_cmd_code = responseTransaction.getApi().getField("scc_cmd_code");
	}

	/**
	 * Synchronized while the reply is written into the shared responseTransaction; a checked
	 * IOException is rethrown unchecked as OSEAssertionException.
	 */
	@Override
	public synchronized boolean decode(AbstractInputStream istream,
			MessageCodec codec) {
		try {
			return codec.decode(istream, responseTransaction);
		} catch (IOException e) {
			throw new OSEAssertionException(e);
		}
	}

	@Override
	public void write(final OutputStream ostream,
			final TransactionCodec transactionCodec) {
		try {
			transactionCodec.encode(ostream, transaction, sas.getSASMetadata().messageContent);
		} catch (IOException e) {
			throw new OSEAssertionException(e);
		}
	}

	@Override
	public int getMessageSize() {
		return 32768;
	}

	public ServerTransaction getResponseTransaction() {
		return responseTransaction;
	}

	/**
	 * An exception passed in takes precedence. Otherwise the reply's status decides the result:
	 * for example, a status of 5 gives SubmitAllTaskException(5), and 0 gives null.
	 */
	public SubmitAllTaskException getTaskException(
			SubmitAllTaskException exceptionOccured) {
		if (exceptionOccured != null) {
			return exceptionOccured;
		}
		final long returnStatus = scc_cmd_code.decodeLong(responseTransaction);
		if (returnStatus != 0L) {
			return new SubmitAllTaskException((int) returnStatus);
		}
		return null;
	}

}
