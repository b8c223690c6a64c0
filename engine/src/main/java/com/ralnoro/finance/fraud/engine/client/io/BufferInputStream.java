/*
 * Abstract input stream that redeclares the peek methods without checked exceptions, for
 * buffer-backed subclasses whose offset reads cannot throw IOException.
 */
package com.ralnoro.finance.fraud.engine.client.io;

public abstract class BufferInputStream extends AbstractInputStream {
    protected BufferInputStream() {
    }

    @Override
    public abstract void peek(int offset, byte[] target, int targetOffset, int length);
    @Override
    public abstract byte peekByte(int offset);
    @Override
    public abstract int peekInt(int offset);
    @Override
    public abstract long peekLong(int offset);
}
