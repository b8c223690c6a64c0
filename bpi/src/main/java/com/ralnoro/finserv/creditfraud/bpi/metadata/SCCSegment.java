/*
 * Builds and reads a fixed-size SCC segment as a raw byte buffer whose first eight bytes hold the
 * ID/version and whose next four hold the command code, which callers get and set as a string.
 */
package com.ralnoro.finserv.creditfraud.bpi.metadata;

import java.util.Arrays;

/**
 * Class that represents the "SCC" segment (system command code) in a JOSE
 * transaction.
 */
public class SCCSegment implements Segment {
    public static final    int    SEGMENT_LENGTH    = 137;
    public static final    String SEG_ID_VERSION    = "00000500";
    public static final    int    CMD_CODE_OFFSET   = 8;
    public static final    int    CMD_CODE_LENGTH   = 4;
    private                byte[] buffer;

    public static final    String CMD_GET_METADATA  = "0008";
    public static final    String CMD_PING          = "0000";

    public SCCSegment() {
        buffer = new byte[SEGMENT_LENGTH];
        // Padding with spaces leaves every byte past the ID/version and command code blank.
        Arrays.fill(buffer, (byte) 0x20); // Use spaces for padding
        System.arraycopy(SEG_ID_VERSION.getBytes(), 0, buffer, 0, SEG_ID_VERSION.length());
    }

    public SCCSegment(byte[] buffer) {
        // Copies the caller's array, so later edits to it leave this segment unchanged; the length
        // comes from the input, not SEGMENT_LENGTH.
        this.buffer = new byte[buffer.length];
        System.arraycopy(buffer, 0, this.buffer, 0, buffer.length);
    }

    public byte[] getBytes() {
        return buffer;
    }

    public int getLength() {
        return SEGMENT_LENGTH;
    }

    public boolean isSMH() {
        return false;
    }

    public String getCmdCode() {
        return new String(buffer, CMD_CODE_OFFSET, CMD_CODE_LENGTH);
    }

    public void setCmdCode(String cmdCode) {
        // Exactly four bytes are copied, so extra characters are dropped and fewer than four
        // throws IndexOutOfBoundsException.
        System.arraycopy(cmdCode.getBytes(), 0, buffer, CMD_CODE_OFFSET, CMD_CODE_LENGTH);
    }
}
