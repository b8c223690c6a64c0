/*
 * Outbound handler that serializes each Transaction directly into the buffer Netty allocates for
 * it. It uses the transaction codec with a fixed MessageContent and writes through one reused
 * ByteBufOutputStream.
 */
package com.ralnoro.finance.fraud.engine.client.io.netty;

import com.ralnoro.finance.fraud.engine.client.SystemProperty;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.IOException;

public class MessageEncoder extends MessageToByteEncoder<Transaction> {
	/**
	 * Read once when the class loads. It decides whether Netty allocates direct buffers for
	 * encoded output.
	 */
	private static final boolean preferDirect = SystemProperty.PREFER_DIRECT_BYTE_BUF.booleanValue();
	protected final ByteBufOutputStream ostream;
	public final TransactionCodec transactionCodec;
	public final MessageContent messageContent;

	public MessageEncoder(TransactionCodec transactionCodec, MessageContent messageContent) {
		super(Transaction.class, preferDirect);
		this.transactionCodec = transactionCodec;
		this.messageContent = messageContent;
		this.ostream = new ByteBufOutputStream();
	}

	@Override
	public void encode(ChannelHandlerContext ctx, Transaction txn, ByteBuf buf) throws IOException {
		try {
			// The stream is pointed at this call's buffer and cleared in finally, so it never
			// keeps a buffer after encode returns.
			ostream.buf = buf;
			transactionCodec.encode(ostream, txn, messageContent);
		} finally {
			ostream.buf = null;
		}
	}

	/**
	 * Total encoded size is the content length plus the message offset, so 100 content bytes with
	 * an offset of 4 give 104.
	 */
	public int getLength(Transaction txn) {
		int len = messageContent.getLength(txn);
		return len + transactionCodec.getMessageOffset();
	}
}
