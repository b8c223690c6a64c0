/*
 * Declares abstract peeks of bytes, an int or a long at an offset from the read position;
 * ByteBufInputStream implements them without advancing that position.
 */
package com.ralnoro.finance.fraud.analysis.rtm.io;

public abstract class BufferInputStream extends AbstractInputStream {

	protected BufferInputStream() {

	}

	@Override
	public abstract void peek(int offset, byte[] b, int bOffset, int bytesWanted);

	@Override
	public abstract byte peekByte(int offset);

	@Override
	public abstract int peekInt(int offset);

	@Override
	public abstract long peekLong(int offset);

}
