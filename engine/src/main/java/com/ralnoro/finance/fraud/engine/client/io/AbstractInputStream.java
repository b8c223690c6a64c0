package com.ralnoro.finance.fraud.engine.client.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can look ahead of its position without consuming bytes. Offsets are
 * relative to the current position.
 */
public abstract class AbstractInputStream extends InputStream {

    public abstract void peek(int offset, byte[] target, int targetOffset, int length) throws IOException;

    public abstract byte peekByte(int offset) throws IOException;

    public abstract int peekInt(int offset) throws IOException;

    public abstract long peekLong(int offset) throws IOException;
}
