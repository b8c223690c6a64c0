/*
 * Base inbound handler that turns received bytes into completed transactions. Each Netty decode
 * call wraps the bytes in the current IO thread's reusable ByteBufInputStream. It then calls the
 * subclass decode repeatedly until the buffer is empty or the subclass reports an incomplete
 * message. Results are delivered through the transactions themselves, so nothing is added to out.
 * Unregistering invalidates the socket channel, and caught exceptions are only logged.
 */
package com.ralnoro.finance.fraud.engine.client.io.netty;

import com.ralnoro.finance.fraud.engine.client.io.IOThread;
import com.ralnoro.finance.fraud.engine.client.io.OSESocketChannel;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class MessageDecoder extends ByteToMessageDecoder {
	private static final Logger logger = Logger.getLogger(MessageDecoder.class);

	protected final OSESocketChannel socketChannel;

	public MessageDecoder(OSESocketChannel socketChannel) {
		this.socketChannel = socketChannel;
	}

	public abstract OSESocketChannel channel();

	public void channelUnregistered(ChannelHandlerContext ctx) {
		this.socketChannel.invalidate();
	}

	boolean connectionFailure(Throwable cause) {
		if (cause instanceof IOException) {
			String msg = cause.getMessage();
			// Matched by exact message text, so the same condition reported with different wording
			// is not recognised.
			if ("An existing connection was forcibly closed by the remote host".equals(msg)) return true;
		}
		return false;
	}

	/**
	 * Errors are logged only while the channel is active. Neither branch passes the exception
	 * further down the pipeline.
	 */
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		if (ctx.channel().isActive()) {
			if (!connectionFailure(cause)) {
				String msg = cause.getMessage();
				if ("Connection reset by peer".equals(msg)) // benign
				{
					if (logger.isDebugEnabled()) logger.debug(msg);
				} else logger.warn(cause, cause);
			}
		}
	}

	protected abstract boolean decode(ByteBufInputStream istream);

	protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
		// reuse the input stream held by the current IO thread
		IOThread iot = (IOThread) Thread.currentThread();
		ByteBufInputStream is = iot.istream;
		// Big-endian order makes peekInt and peekLong read network byte order.
		is.buf = buf.order(ByteOrder.BIG_ENDIAN);
		try {
			// Bytes left unread stay in ByteToMessageDecoder's cumulation buffer and are offered
			// again with the next data.
			while (buf.readableBytes() > 0 && decode(is)) {
			}
		} finally {
			// Clearing the field keeps the thread's shared stream from holding a buffer that Netty
			// may release.
			is.buf = null;
		}
	}
}
