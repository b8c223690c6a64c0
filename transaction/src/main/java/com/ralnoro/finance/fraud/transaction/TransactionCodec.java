package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A TransactionCodec is the thing that does the actual work of
 * reading and writing Transactions.
 *
 */
public abstract class TransactionCodec {

	/**
	 * A simple transaction decoder that works on the internal byte[] format
	 */
	public static final TransactionCodec NAKED = new Naked(SegmentCodec.NAKED);

	public final SegmentCodec segmentCodec;

	protected TransactionCodec(SegmentCodec segmentLayout) {
		this.segmentCodec = segmentLayout;
	}

	/**
	 * Read the segments in the requested {@link InputStream} argument
	 * until either no more segments exist or
	 * we reach the end of the stream.
	 *
	 * @return false if EOS was reached before no more segments exist.
	 * @throws IOException
	 */
	public abstract boolean decode(Transaction txn, InputStream istream) throws IOException;

	/**
	 * Write the requested contents to the provided {@link OutputStream} argument.
	 *
	 * @throws IOException
	 */
	public void encode(OutputStream ch, Transaction txn, MessageContent content) throws IOException {
		content.write(ch, txn, segmentCodec);
	}

	private static class Naked extends TransactionCodec {

		private Naked(SegmentCodec segmentLayout) {
			super(segmentLayout);
		}

		/**
		 * The stream must begin with an SMH segment, unless the transaction already holds one
		 * (a transaction whose next segment had not fully arrived goes on where it stopped).
		 * Segments are read until the stream is empty or another SMH starts the next transaction.
		 */
		@Override
		public boolean decode(Transaction txn, InputStream istream) throws IOException {
			// An empty stream yields false without reading anything.
			if(istream.available() == 0) return false;
			MessageApiEncoding apie = txn.getMessageApiEncoding();
			Segment smh = apie.api.getSegment(SegmentType.SMH);
			Segment seg = apie.peekSegment(istream, 0);
			if(seg != smh && !txn.hasSegment(SegmentType.SMH)) {
				throw new ProtocolException("expecting SMH, found: "+seg+" avail="+istream.available());
			}
			do {
				// A 0 result from the segment codec means the segment could not be read
				// completely.
				if(segmentCodec.decode(istream, txn) == 0) return false;
				if(istream.available() == 0) return true;
			} while(apie.peekSegment(istream, 0) != smh);
			return true;
		}

	}

	/**
	 * Offset of the message within the encoded data; 0 by default.
	 */
	public int getMessageOffset() {
		return 0;
	}

	/**
	 * Write the command bytes; by default they are written unchanged.
	 */
	public void encodeCommand(OutputStream ostream, byte[] command, int offset, int length) throws IOException {
		ostream.write(command, offset, length);
	}

}
