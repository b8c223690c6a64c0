package com.ralnoro.finance.fraud.analysis.rtm.io;

import java.io.InputStream;

/**
 * Input stream that can look ahead without reading: the message codecs peek at the header of a
 * message before they decode it. mark and reset are supported.
 */
public abstract class AbstractInputStream extends InputStream {

	protected AbstractInputStream() {
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	/**
	 * Copies bytesWanted bytes found offset bytes ahead of the read position into b.
	 */
	public abstract void peek(int offset, byte[] b, int bOffset, int bytesWanted);

	public abstract byte peekByte(int offset);

	public abstract int peekInt(int offset);

	public abstract long peekLong(int offset);
}
