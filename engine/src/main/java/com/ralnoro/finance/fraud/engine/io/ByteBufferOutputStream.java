/*
 * Writes values into a ByteBuffer, moving its position forward. writeInt uses the buffer's byte
 * order, and writeUnsignedShort always writes the high byte first.
 */
package com.ralnoro.finance.fraud.engine.io;

import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.nio.ByteBuffer;

public class ByteBufferOutputStream implements OutputStream
{
	private final ByteBuffer	buf;

	public ByteBufferOutputStream(ByteBuffer buf)
	{
		this.buf = buf;
	}

	public void writeInt(int val)
	{
		this.buf.putInt(val);
	}

	@Override
	public void write(byte[] source, int offset, int length)
	{
		this.buf.put(source, offset, length);
	}

	public void writeUnsignedShort(int val)
	{
		// For 0x1234 this writes 0x12 then 0x34. Bits above the low 16 are dropped.
		this.buf.put((byte) ((val >>> 8) & 0xff));
		this.buf.put((byte) ((val >>> 0) & 0xff));
	}
}
