/*
 * Wraps a Netty ByteBuf as a stream: reads and skips advance its reader index, peeks use absolute
 * getters at reader index plus offset so the index does not move, and mark and reset save and
 * restore that index.
 */
package com.ralnoro.finance.fraud.analysis.rtm.io;

import io.netty.buffer.ByteBuf;

import java.nio.BufferUnderflowException;

public class ByteBufInputStream extends BufferInputStream {
	/**
	 * Must be assigned before any call, because every method dereferences it.
	 */
	public ByteBuf buf;

	private int mark;

	public ByteBufInputStream() {

	}


	@Override
	public int read(byte[] b, int bOffset, int n) {
		try {
			buf.readBytes(b, bOffset, n);
			return n;
		} catch (IndexOutOfBoundsException e) {
			// Netty's out-of-bounds error for too few readable bytes is surfaced as
			// BufferUnderflowException.
			throw new BufferUnderflowException();
		}
	}

	@Override
	public int read() {
		try {
			return buf.readByte() & 0xff;
		} catch (IndexOutOfBoundsException e) {
			throw new BufferUnderflowException();
		}
	}

	@Override
	public long skip(long n) {
		try {
			buf.skipBytes((int)n);
			return n;
		} catch (IndexOutOfBoundsException e) {
			throw new BufferUnderflowException();
		}
	}

	@Override
	public int available() {
		return buf.readableBytes();
	}

	@Override
	public void mark(int readlimit) {
		mark = buf.readerIndex();
	}

	@Override
	public void reset() {
		buf.readerIndex(mark);
	}

	@Override
	public void peek(int offset, byte[] b, int bOffset, int bytesWanted) {
		buf.getBytes(buf.readerIndex() + offset, b, bOffset, bytesWanted);
	}

	@Override
	public byte peekByte(int offset) {
		return buf.getByte(buf.readerIndex() + offset);
	}


	@Override
	public int peekInt(int offset) {
		return buf.getInt(buf.readerIndex() + offset);
	}


	@Override
	public long peekLong(int offset) {
		return buf.getLong(buf.readerIndex() + offset);
	}
}
