package com.ralnoro.finance.fraud.transaction.util;

import java.io.IOException;

/**
 * An output stream substitute.
 * 
 * @see java.io.OutputStream
 */
public
interface OutputStream {

    /**
     * Writes an integer value.
     * 
     * @throws IOException
     */
    void writeInt(int val) throws IOException;

    /**
     * Writes an array of bytes.
     * 
     * @param source
     * @throws IOException
     */
    void write(byte[] source, int offset, int length) throws IOException;

    /**
     * Writes an integer value with the two least significant bytes.
     * 
     * @throws IOException
     */
    void writeUnsignedShort(int val) throws IOException;
}
