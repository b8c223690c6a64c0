/*
 * Adapts a Netty ByteBuf to the project's BufferInputStream. Reads consume bytes from the buffer's
 * reader index, while peeks read at an offset from that index without moving it. Running short of
 * readable bytes raises BufferUnderflowException instead of Netty's IndexOutOfBoundsException.
 */
package com.ralnoro.finance.fraud.engine.client.io.netty;

import com.ralnoro.finance.fraud.engine.client.io.BufferInputStream;

import io.netty.buffer.ByteBuf;

import java.nio.BufferUnderflowException;

public class ByteBufInputStream extends BufferInputStream
{

	/**
	 * MessageDecoder assigns this before each decode pass and sets it back to null afterwards.
	 * Every method dereferences it, so it must be set while the stream is in use.
	 */
	public ByteBuf buf;

	private int mark;

	@Override
	public int read(byte[] target, int targetIndex, int length)
	{
		try
		{
			buf.readBytes(target, targetIndex, length);
			// Reads always fill exactly length bytes or throw; they never return a short count.
			return length;
		} catch (IndexOutOfBoundsException e)
		{
			throw new BufferUnderflowException();
		}
	}

	@Override
	public int read()
	{
		try
		{
			return buf.readUnsignedByte();
		} catch (IndexOutOfBoundsException e)
		{
			throw new BufferUnderflowException();
		}
	}

	@Override
	public long skip(long n)
	{
		try
		{
			// The long is narrowed to int, so a count above Integer.MAX_VALUE wraps before it is
			// skipped.
			buf.skipBytes((int) n);
			return n;
		} catch (IndexOutOfBoundsException e)
		{
			throw new BufferUnderflowException();
		}
	}

	@Override
	public int available()
	{
		return buf.readableBytes();
	}

	@Override
	public void mark(int readlimit)
	{
		// readlimit is ignored. The mark is simply the saved reader index that reset restores.
		mark = buf.readerIndex();
	}

	@Override
	public void reset()
	{
		buf.readerIndex(mark);
	}

	@Override
	public void peek(int offset, byte[] target, int targetOffset, int length)
	{
		// Offsets count from the current reader index, and the reader index does not move.
		buf.getBytes(buf.readerIndex() + offset, target, targetOffset, length);
	}

	@Override
	public byte peekByte(int offset)
	{
		return buf.getByte(buf.readerIndex() + offset);
	}

	@Override
	public int peekInt(int offset)
	{
		return buf.getInt(buf.readerIndex() + offset);
	}

	@Override
	public long peekLong(int offset)
	{
		return buf.getLong(buf.readerIndex() + offset);
	}
}
