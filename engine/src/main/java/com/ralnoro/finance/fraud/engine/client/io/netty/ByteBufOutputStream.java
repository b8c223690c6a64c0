/*
 * Writes encoded bytes into a Netty ByteBuf held in the public buf field, which MessageEncoder
 * sets for the length of each encode call.
 */
package com.ralnoro.finance.fraud.engine.client.io.netty;

import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class ByteBufOutputStream implements OutputStream
{
	public ByteBuf buf;

	public ByteBufOutputStream()
	{
	}

	public ByteBufOutputStream(ByteBuf buf)
	{
		this.buf = buf;
	}

	public void writeInt(int value) throws IOException
	{
		buf.writeInt(value);
	}

	@Override
	public void write(byte[] source, int offset, int length) throws IOException
	{
		buf.writeBytes(source, offset, length);
	}

	public void writeUnsignedShort(int value) throws IOException
	{
		// Only the low 16 bits are written, so values from 0 to 65535 come back intact when read
		// as unsigned.
		buf.writeShort(value);
	}
}
