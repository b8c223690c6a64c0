/*
 * Matches server responses to waiting transactions and decodes each response into its transaction.
 * With no decode in progress, it waits until the transaction identity field can be read, peeks
 * that key without consuming bytes, and removes the matching transaction from the map it shares
 * with ClientSocketChannel. It then feeds bytes to the codec until the message is complete and
 * unparks the waiting thread. decodeWIP carries a partly decoded transaction across calls when a
 * response arrives in pieces.
 */
package com.ralnoro.finance.fraud.engine.client.io.netty;

import com.ralnoro.finance.fraud.engine.client.ClientException;
import com.ralnoro.finance.fraud.engine.client.io.OSESocketChannel;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.engine.client.utils.PeekKey;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.ProtocolException;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.field.Field;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.util.concurrent.ConcurrentMap;

public class ClientMessageDecoder extends MessageDecoder {
	public final ConcurrentMap<ParkableTransaction, ParkableTransaction> pendingTransactions;

	private final PeekKey peekKey;

	private final int minimumReadableByteCount;

	/**
	 * Start of the segment that follows the SMH segment, counted from the start of the stream.
	 */
	private final int yyySegmentIdOffset;

	private ParkableTransaction decodeWIP;

	public ClientMessageDecoder(ClientSocketChannel socketChannel, MessageCodec codec) {
		super(socketChannel);
		this.pendingTransactions = socketChannel.pendingTransactions;
		int messageOffset = codec.transactionCodec.getMessageOffset();
		int smhLen = codec.apie.api.getSegment(SegmentType.SMH).getLength();
		this.yyySegmentIdOffset = messageOffset + smhLen;
		Field f = codec.apie.transactionIdentityField;
		this.peekKey = new PeekKey(f, yyySegmentIdOffset);
		// The number of bytes needed before the identity field ends. For example, a message offset
		// of 4 with the field at offset 20 and length 8 gives 32.
		this.minimumReadableByteCount = messageOffset + (f.offset + f.length);
	}

	@Override
	public OSESocketChannel channel() {
		return socketChannel;
	}

	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) {
		super.channelUnregistered(ctx);
		// The connection is gone, so each transaction still waiting is woken instead of waiting
		// for a reply that cannot arrive.
		for (ParkableTransaction pt : pendingTransactions.values()) {
			pt.unpark();
		}
	}

	@Override
	protected boolean decode(ByteBufInputStream istream) {
		ParkableTransaction t = decodeWIP;
		if (t == null) {
			if (istream.available() < minimumReadableByteCount) return false;
			// must be a response
			peekKey.peek(istream);
			// Removing the entry before decoding means a second response with the same key finds
			// nothing and fails.
			t = decodeWIP = pendingTransactions.remove(peekKey);
			if (t == null) throw new ProtocolException("no handler waiting for " + peekKey);
		}
		try {
			// False means the buffer holds only part of the message. decodeWIP stays set, so the
			// next call resumes with this transaction without peeking again.
			if (!socketChannel.codec.decode(istream, t)) return false;
			t.unpark(); // done
			decodeWIP = null;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			throw new ClientException("", e);
		}
	}
}
