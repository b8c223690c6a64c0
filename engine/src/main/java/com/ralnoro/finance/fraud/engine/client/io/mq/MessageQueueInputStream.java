/*
 * Reads a received MQMessage as an AbstractInputStream, using the message's data offset as the
 * read position. mark and reset save and restore that offset. The peek methods read at a position
 * relative to the current offset, then put the offset back.
 */
package com.ralnoro.finance.fraud.engine.client.io.mq;

import com.ibm.mq.MQMessage;
import com.ralnoro.finance.fraud.engine.client.io.AbstractInputStream;

import java.io.IOException;

public class MessageQueueInputStream extends AbstractInputStream {
    final MQMessage message;
    private int mark;

    public MessageQueueInputStream(MQMessage message) {
        this.message = message;
    }

    @Override
    public void mark(int readlimit) {
        try {
            mark = message.getDataOffset();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void reset() throws IOException {
        message.setDataOffset(mark);
    }

    @Override
    public long skip(long size) throws IOException {
        // Moves the offset by size, cast to int, and returns size as given, with no check against
        // the data that remains.
        message.setDataOffset(((int)(message.getDataOffset() + size)));
        return size;
    }

    @Override
    public int read() throws IOException {
        return message.readUnsignedByte();
    }

    @Override
    public int available() throws IOException {
        // Returns getDataLength, which for MQMessage is the number of bytes left to read after the
        // current offset.
        return message.getDataLength();
    }

    @Override
    public int read(byte[] target, int targetOffset, int length)
            throws IOException {
        // readFully either fills all length bytes or throws, so the return value is always length.
        message.readFully(target, targetOffset, length);
        return length;
    }

    @Override
    public void peek(int offset, byte[] target, int targetOffset, int length) throws IOException {
        // Example: at offset 10, peek(4, t, 0, 3) reads bytes 14 to 16 into t, and the offset is
        // 10 again afterwards.
        int prev = message.getDataOffset();
        try {
            message.setDataOffset(prev + offset);
            message.readFully(target, targetOffset, length);
        } finally{
            // Restored in finally, so a failed read also leaves the read position unchanged.
            message.setDataOffset(prev);
        }
    }

    @Override
    public byte peekByte(int offset) throws IOException {
        int prev = message.getDataOffset();
        try {
            message.setDataOffset(prev + offset);
            return message.readByte();
        } finally{
            message.setDataOffset(prev);
        }
    }

    @Override
    public int peekInt(int offset) throws IOException {
        int prev = message.getDataOffset();
        try {
            message.setDataOffset(prev + offset);
            return message.readInt();
        } finally{
            message.setDataOffset(prev);
        }
    }

    @Override
    public long peekLong(int offset) throws IOException {
        int prev = message.getDataOffset();
        try {
            message.setDataOffset(prev + offset);
            return message.readLong();
        } finally{
            message.setDataOffset(prev);
        }
    }
}
