/*
 * Represents one message body and moves it to and from a stream, where each frame is a 16-bit
 * unsigned length followed by that many bytes. An error travels as a six-byte frame holding ERROR
 * and a space, then a second frame whose length counts a 16-bit error code plus the reason bytes;
 * read recognises that header and builds a message flagged as error, and write produces the same
 * layout. A frame shorter than six bytes starting with ?? is a ping. Each message also carries a
 * priority and put and receive times from which its age is computed.
 */
package com.ralnoro.finserv.creditfraud.ose.messaging;

import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class OseMessage {

    private static final Logger log = Logger.getLogger(OseMessage.class);

    // error header is 6 bytes: "ERROR" followed by a space
    final public static String ERROR_STRING = "ERROR";

    /**
     * Ping marker; isPing accepts it only in a frame shorter than six bytes.
     */
    final public static String PING_STRING = "??";

    /**
     * Builds a log line: an error gives ERROR, code and reason, so code 12 with reason bad gives
     * ERROR 12 bad; an empty body gives <empty>; anything else gives len and buflen, plus the hex
     * bytes when showbytes is set.
     */
    public static final String toString(OseMessage osemsg, boolean showbytes) {
        StringBuilder sb = new StringBuilder();
        if (osemsg == null)
            return "null";
        if (osemsg.isError.get()) {
            sb.append(ERROR_STRING);
            sb.append(" ");
            sb.append(new String(Integer.toString(osemsg._errorCode)));
            sb.append(" ");
            sb.append(osemsg.getErrorReason());
            return sb.toString();
        }
        if (osemsg._len < 1) {
            sb.append("<empty>");
            return sb.toString();
        }
        sb.append("len=");
        sb.append(new String(Integer.toString(osemsg._len)));
        sb.append(" buflen=");
        sb.append(osemsg._msg.length);
        if (showbytes) {
            sb.append(" bytes=");
            sb.append(ByteUtils.toHex(osemsg._msg));
        }
        return sb.toString();
    }

    /**
     * Returns the first len bytes as a new array, or the message's own array when the body is
     * shorter than len; a 10-byte body with len 4 gives a 4-byte copy, and with len 20 the
     * original array.
     */
    public static byte[] truncate(OseMessage msg, int len) {
        if (msg._len < len)
            return msg.getBytes();
        byte[] head = new byte[len];
        System.arraycopy(msg.getBytes(), 0, head, 0, len);
        return head;
    }

    /**
     * A frame counts as the error header when it is exactly six bytes and its upper-cased text
     * starts with ERROR, so the header matches in any letter case.
     */
    static boolean isError(byte[] bytes) {
        if (bytes == null)
            return false;
        if (bytes.length == 6) {
            String errorTest = new String(bytes);
            errorTest = errorTest.toUpperCase();
            if (errorTest.startsWith(ERROR_STRING))
                return true;
        }
        return false;
    }

    static boolean isPing(byte[] bytes) {
        if (bytes == null)
            return false;
        if (bytes.length < 6) {
            String errorTest = new String(bytes);
            errorTest = errorTest.toUpperCase();
            if (errorTest.startsWith(PING_STRING))
                return true;
        }
        return false;
    }

    public static OseMessage read(DataInputStream in) throws IOException {
        if (in == null)
            return null;
        boolean traceIt = log.isTraceEnabled();
        OseMessage m = null;
        // The length field is unsigned, so a body holds 0 to 65535 bytes.
        int len = in.readUnsignedShort();
        if (len < 0) {
            throw new IOException("invalid length of message " + len);
        }
        if (traceIt)
            TraceHelper.traceMsg(log, "  ioread len ", len);
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        // An error header is followed by a second frame whose length covers the 2-byte code plus
        // the reason, so a length below 2 is rejected; a length of 5 means the code and then 3
        // reason bytes.
        if (isError(bytes)) {
            // Error frames are traced when byte tracing on error is enabled, even with trace
            // logging off.
            traceIt = traceIt || SystemContext.getTraceBytesOnError();
            if (traceIt)
                TraceHelper.traceMsg(log, "ioreaderrbuf ", bytes);
            int errlen = in.readUnsignedShort();
            if (errlen < 2) {
                throw new IOException("invalid length of error message code and text " + errlen);
            }
            if (traceIt)
                TraceHelper.traceMsg(log, "ioreaderrlen ", errlen);
            short errorCode = in.readShort();
            if (traceIt)
                TraceHelper.traceMsg(log, "ioreaderrcod ", errorCode);
            byte[] buf = new byte[errlen - 2];
            in.readFully(buf);
            if (traceIt)
                TraceHelper.traceMsg(log, "ioreaderrinf ", buf);

            // mark message as error, with the error text as both body and reason
            m = new OseMessage(buf);
            m.setError(errorCode, buf);
            return m;
        }
        if (traceIt)
            TraceHelper.traceMsg(log, "  ioread buf ", bytes);

        m = new OseMessage(bytes);
        return m;
    }

    /**
     * The error layout mirrors read: length 6, the header, then length body+2, the code and the
     * body bytes, so the body rather than the stored reason is sent as the error text; writeShort
     * keeps only the low 16 bits of each length.
     */
    public static void write(OseMessage m, DataOutputStream out) throws IOException {
        if (m.isError()) {
            out.writeShort(6);  // header length field says 6
            out.writeBytes(ERROR_STRING);
            out.writeBytes(" ");  // sixth header byte
            out.flush();
            out.writeShort(m._len + 2);
            out.writeShort(m._errorCode);
            out.write(m._msg);
            out.flush();
            return;
        }
        // Plain frame: the length, then the body, flushed so buffered bytes are pushed out at
        // once.
        out.writeShort(m._len);
        out.write(m._msg);
        out.flush();
    }

    /**
     * Writes a frame of length 2 holding ??, which isPing recognises on the reading side.
     */
    public static void writePing(DataOutputStream out) throws IOException {
        out.writeShort(PING_STRING.length());
        out.writeBytes(PING_STRING);
        out.flush();
    }

    /**
     * The body array is kept as given, not copied, so a caller's later changes to it show through;
     * _len is fixed to its length at construction.
     */
    final byte[] _msg;
    final private int _len;
    /**
     * Priority is 1 until setPriority changes it.
     */
    private int _prio = 1;
    private final AtomicBoolean isError = new AtomicBoolean(false);
    private short _errorCode = 0;
    private byte _errorReason[] = null;
    private AtomicLong putTime = new AtomicLong();
    private AtomicLong recvTime = new AtomicLong();

    public OseMessage(byte[] bytes) {
        _msg = bytes;
        _len = bytes.length;
    }

    /**
     * Copies the body bytes into a new array, but the error reason array is shared with m.
     */
    public OseMessage(OseMessage m) {
        _len = m._len;
        byte[] msg = new byte[_len];
        System.arraycopy(m._msg, 0, msg, 0, _len);
        _msg = msg;
        _prio = m._prio;
        _errorCode = m._errorCode;
        isError.set(m.isError());
        _errorReason = m._errorReason;
        putTime.set(m.putTime.get());
        recvTime.set(m.recvTime.get());
    }

    public byte[] getBytes() {
        return _msg;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorReason() {
        if (_errorReason == null)
            return "";
        return new String(_errorReason);
    }

    public int getLength() {
        return _len;
    }

    public int getPriority() {
        return _prio;
    }

    public long getPutTime() {
        return putTime.get();
    }

    public long getRecvTime() {
        return recvTime.get();
    }

    /**
     * Age is known only when both times are positive; getAge subtracts put time from receive time,
     * and setAge stores both under the same lock and returns the difference, so 1000 and 1250 give
     * 250.
     */
    public synchronized boolean hasAge() {
        return (putTime.get() > 0 && recvTime.get() > 0);
    }

    public synchronized long getAge() {
        return recvTime.get() - putTime.get();
    }

    public synchronized long setAge(long start, long finish) {
        putTime.set(start);
        recvTime.set(finish);
        return finish-start;
    }

    public boolean isError() {
        return isError.get();
    }

    /**
     * Every response is accepted as a match here.
     */
    public boolean isMatch(OseMessage response) {
        return true;
    }

    public boolean isPing() {
        return isPing(_msg);
    }

    /**
     * The reason array is kept by reference.
     */
    public void setError(short code, byte[] reason) {
        isError.set(true);
        _errorCode = code;
        _errorReason = reason;
    }

    public void setPriority(int prio) {
        _prio = prio;
    }

    public void logHex(Logger logger, String note, Charset encoding) {
        ByteUtils.infoAsOneLineHexDump(note, _msg, 0, _msg.length, logger, encoding);
    }


    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(toString(this, false));
        return sb.toString();
    }

    /**
     * Clears the flag and the code; the reason text stays set, so getErrorReason still returns it.
     */
    public void unsetError() {
        isError.set(false);
        _errorCode = 0;
    }
}
