package com.ralnoro.finance.fraud.transaction.util;

import java.util.Arrays;

/**
 * Factory trivially implemented for byte arrays.
 */
public class ByteArrayFactory {

    /**
     * @param len
     *            [&gt;= 0]
     * @return a possibly recycled array; the content is undefined
     */
    public byte[] getByteArray(int len) {
        // Always a new zero-filled array here; the "possibly recycled" contract allows subclasses
        // to return used arrays instead.
        return new byte[len];
    }

    /**
     * @param len
     *            [&gt;= 0]
     * @param fill
     * @return a possibly recycled array with every byte set to fill.
     */
    public byte[] getByteArray(int len, byte fill) {
        byte[] rv = getByteArray(len);
        // A fill of 0 is skipped because new byte[] is already zeroed. An override of getByteArray
        // that hands back used arrays must clear them itself.
        if (fill != 0) {
            Arrays.fill(rv, 0, len, fill);
        }
        return rv;
    }

    /**
     * Recycle the given array. Default no-op.
     * 
     * @param array
     *            an array allocated through this factory.
     */
    public void recycle(byte[] array) {
        // no-op
    }

    /**
     * @param arrays
     *            to be recycled
     */
    public void recycle(byte[]... arrays) {
        // Null entries are ignored. Each array goes to the single-array recycle, so subclasses
        // only need to override that one.
        for (byte[] array : arrays) {
            if (array != null) {
                recycle(array);
            }
        }
    }
}
