/*
 * Netty logging handler that dumps full message contents only when data is true. Otherwise it logs
 * the event name and the message's class, plus the readable byte count for ByteBufs.
 */
package com.ralnoro.finance.fraud.engine.client.io.netty;

import io.netty.buffer.ByteBuf;
import io.netty.handler.logging.LoggingHandler;

public class PipelineLogger extends LoggingHandler {
	private final boolean data;

	public PipelineLogger(Class<?> clazz, boolean data) {
		super(clazz);
		this.data = data;
	}

	@Override
	protected String formatMessage(String eventName, Object msg) {
		if (data) return super.formatMessage(eventName, msg);
		if (msg instanceof ByteBuf) {
			// readableBytes reflects only unread bytes at the moment of logging, not the buffer's
			// capacity.
			int len = ((ByteBuf) msg).readableBytes();
			return eventName + " " + msg.getClass().getSimpleName() + " " + len + " bytes";
		}
		return eventName + " " + msg.getClass().getSimpleName();
	}
}
