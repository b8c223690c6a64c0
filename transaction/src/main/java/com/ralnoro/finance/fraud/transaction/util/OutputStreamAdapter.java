/*
 * Wraps a java.io.OutputStream as this package's OutputStream; ints and shorts are written
 * big-endian, while byte ranges and close pass straight through.
 */
package com.ralnoro.finance.fraud.transaction.util;

import java.io.IOException;

/**
 * An adapter from a j.i.OutputStream to this interface.
 * 
 * @see OutputStream
 */
public
class OutputStreamAdapter implements OutputStream, AutoCloseable {
    
    private final java.io.OutputStream outputStream;
    
    public OutputStreamAdapter(java.io.OutputStream out) {
        this.outputStream = out;
    }

    @Override
    public void writeInt(int val) throws IOException {
        com.ralnoro.finance.fraud.transaction.util.Bytes.writeInt(outputStream, val);
    }

    @Override
    public void write(byte[] source,
            int offset,
            int length) throws IOException {
        
        outputStream.write(source, offset, length);
    }

    @Override
    public void writeUnsignedShort(int val) throws IOException {
        // The low byte is saved first and the shift leaves the high byte; write(int) keeps only
        // the low 8 bits, so 0x1234 writes 0x12 then 0x34.
        byte b = (byte) val;
        val >>= 8;
        outputStream.write(val);
        outputStream.write(b);
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}
