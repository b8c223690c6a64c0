/*
 * Stand-in for IBM MQ's com.ibm.mq.MQMessage: a message descriptor and a data buffer with a
 * read/write cursor. The queue stand-in (MQQueue) stores it as a file.
 */
package com.ibm.mq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.GregorianCalendar;

/**
 * Unlike IBM's class, which converts numbers by the encoding field and text by characterSet, this
 * stub ignores both fields: integers are always written and read big-endian, and strings are
 * always UTF-8.
 */
public class MQMessage {
    public byte[] messageId = MQC.MQMI_NONE.clone();
    public byte[] correlationId = MQC.MQCI_NONE.clone();
    public byte[] groupId = new byte[24];
    public int messageType = MQC.MQMT_DATAGRAM;
    public int persistence = MQC.MQPER_PERSISTENCE_AS_Q_DEF;
    public int priority = MQC.MQPRI_PRIORITY_AS_Q_DEF;
    public int expiry = MQC.MQEI_UNLIMITED;
    public int report;
    public int feedback;
    public int encoding = MQC.MQENC_NATIVE;
    public int characterSet = MQC.MQCCSI_Q_MGR;
    public String format = MQC.MQFMT_NONE;
    public String replyToQueueName = "";
    public String replyToQueueManagerName = "";
    public String userId = "";
    public String putApplicationName = "";
    public GregorianCalendar putDateTime;
    public int offset;
    public int originalLength = -1;
    public int backoutCount;
    public int messageFlags;
    public int messageSequenceNumber = 1;
    public String applicationIdData = "";
    public String applicationOriginData = "";
    public int putApplicationType;

    private byte[] data = new byte[0];
    private int length;
    private int position;

    /** All of the message data, whatever the cursor. */
    public int getMessageLength() {
        return length;
    }

    /**
     * In IBM's class this can exceed the buffered data after a truncated get; here it always
     * equals getMessageLength, since the stub's queue never truncates.
     */
    public int getTotalMessageLength() {
        return length;
    }

    /** The data still to be read after the cursor. */
    public int getDataLength() {
        return length - position;
    }

    public int getDataOffset() throws IOException {
        return position;
    }

    public void setDataOffset(int offset) throws IOException {
        if (offset < 0 || offset > length) {
            throw new EOFException("offset " + offset + " outside 0.." + length);
        }
        position = offset;
    }

    public void seek(int offset) throws IOException {
        setDataOffset(offset);
    }

    public void skipBytes(int n) throws IOException {
        setDataOffset(position + n);
    }

    public void clearMessage() throws IOException {
        length = 0;
        position = 0;
    }

    public void resizeBuffer(int size) throws IOException {
        ensure(size);
    }

    private void ensure(int size) {
        if (data.length < size) {
            data = Arrays.copyOf(data, Math.max(size, data.length * 2));
        }
    }

    private void need(int n) throws EOFException {
        if (position + n > length) {
            throw new EOFException("message has " + getDataLength() + " bytes left, " + n + " wanted");
        }
    }

    // ---- reading

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        need(len);
        System.arraycopy(data, position, b, off, len);
        position += len;
    }

    public byte readByte() throws IOException {
        need(1);
        return data[position++];
    }

    public int readUnsignedByte() throws IOException {
        return readByte() & 0xff;
    }

    public short readShort() throws IOException {
        return (short) ((readUnsignedByte() << 8) | readUnsignedByte());
    }

    public int readInt() throws IOException {
        return (readShort() << 16) | (readShort() & 0xffff);
    }

    public long readLong() throws IOException {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    /**
     * Here chars counts bytes, not characters as in IBM's class, so text holding multi-byte UTF-8
     * characters comes back short when read by its character count.
     */
    public String readString(int chars) throws IOException {
        byte[] b = new byte[chars];
        readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public String readUTF() throws IOException {
        int n = readShort() & 0xffff;
        return readString(n);
    }

    // ---- writing (at the cursor, growing the message when past its end)

    public void write(int b) throws IOException {
        ensure(position + 1);
        data[position++] = (byte) b;
        length = Math.max(length, position);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        ensure(position + len);
        System.arraycopy(b, off, data, position, len);
        position += len;
        length = Math.max(length, position);
    }

    public void writeByte(int b) throws IOException {
        write(b);
    }

    public void writeShort(int v) throws IOException {
        write(v >>> 8);
        write(v);
    }

    public void writeInt2(int v) throws IOException {
        writeShort(v);
    }

    public void writeInt(int v) throws IOException {
        writeShort(v >>> 16);
        writeShort(v);
    }

    public void writeInt4(int v) throws IOException {
        writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void writeBytes(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            write(s.charAt(i));
        }
    }

    public void writeString(String s) throws IOException {
        write(s.getBytes(StandardCharsets.UTF_8));
    }

    public void writeUTF(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeShort(b.length);
        write(b);
    }

    // ---- the stand-in's file form: descriptor, then data

    void writeTo(DataOutputStream out) throws IOException {
        // MQMD ids are 24 bytes: shorter ids are padded with nulls, as the client library does
        out.write(Arrays.copyOf(messageId, 24));
        out.write(Arrays.copyOf(correlationId, 24));
        out.write(Arrays.copyOf(groupId, 24));
        out.writeInt(messageType);
        out.writeInt(persistence);
        out.writeInt(priority);
        out.writeInt(expiry);
        out.writeInt(report);
        out.writeInt(feedback);
        out.writeInt(encoding);
        out.writeInt(characterSet);
        out.writeUTF(format == null ? "" : format);
        out.writeUTF(replyToQueueName == null ? "" : replyToQueueName);
        out.writeUTF(replyToQueueManagerName == null ? "" : replyToQueueManagerName);
        out.writeUTF(userId == null ? "" : userId);
        out.writeUTF(putApplicationName == null ? "" : putApplicationName);
        out.writeLong(putDateTime == null ? 0 : putDateTime.getTimeInMillis());
        out.writeInt(length);
        out.write(data, 0, length);
    }

    void readFrom(DataInputStream in) throws IOException {
        messageId = new byte[24];
        correlationId = new byte[24];
        groupId = new byte[24];
        in.readFully(messageId);
        in.readFully(correlationId);
        in.readFully(groupId);
        messageType = in.readInt();
        persistence = in.readInt();
        priority = in.readInt();
        expiry = in.readInt();
        report = in.readInt();
        feedback = in.readInt();
        encoding = in.readInt();
        characterSet = in.readInt();
        format = in.readUTF();
        replyToQueueName = in.readUTF();
        replyToQueueManagerName = in.readUTF();
        userId = in.readUTF();
        putApplicationName = in.readUTF();
        long millis = in.readLong();
        putDateTime = new GregorianCalendar();
        putDateTime.setTimeInMillis(millis);
        length = in.readInt();
        data = new byte[length];
        in.readFully(data);
        position = 0;
    }
}
