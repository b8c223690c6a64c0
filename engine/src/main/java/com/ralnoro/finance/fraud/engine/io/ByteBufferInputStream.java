/*
 * Adapts a ByteBuffer to BufferInputStream. Reads and skips move the buffer's position. Peeks read
 * at an offset from the current position and leave the position where it was. mark and reset map
 * to the buffer's own mark and reset, and the read limit is ignored.
 */
package com.ralnoro.finance.fraud.engine.io;

import com.ralnoro.finance.fraud.engine.client.io.BufferInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends BufferInputStream
{
	final ByteBuffer	buf;

	public ByteBufferInputStream(ByteBuffer buf)
	{
		this.buf = buf;
	}

	@Override
	public void peek(int offset, byte[] target, int targetOffset, int length)
	{
		// here, we read relative to the current position and restore it after.
		final int pos = this.buf.position();
		try
		{
			this.buf.position(pos + offset);
			this.buf.get(target, targetOffset, length);
		}
		finally
		{
			// Runs in finally, so the position is restored even when get throws for too few bytes.
			this.buf.position(pos);
		}
	}

	@Override
	public int available()
	{
		return this.buf.remaining();
	}

	@Override
	public void mark(int readlimit)
	{
		this.buf.mark();
	}

	@Override
	public int read()
	{
		// Masking gives a value from 0 to 255, so byte -1 is returned as 255.
		return this.buf.get() & 0xff;
	}

	@Override
	public int read(byte[] target, int targetOffset, int length)
	{
		this.buf.get(target, targetOffset, length);
		return length;
	}

	@Override
	public void reset() throws IOException
	{
		this.buf.reset();
	}

	@Override
	public long skip(long size)
	{
		this.buf.position(this.buf.position() + (int) size);
		return size;
	}

	@Override
	public byte peekByte(int offset)
	{
		// Absolute get, so the position does not change. Offset 4 reads the fifth byte after the
		// current position.
		return this.buf.get(this.buf.position() + offset);
	}

	@Override
	public int peekInt(int offset)
	{
		return this.buf.getInt(this.buf.position() + offset);
	}

	@Override
	public long peekLong(int offset)
	{
		return this.buf.getLong(this.buf.position() + offset);
	}
}
