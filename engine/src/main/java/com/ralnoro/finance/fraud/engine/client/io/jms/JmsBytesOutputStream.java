/*
 * Adapts a JMS BytesMessage to the transaction OutputStream interface, turning each JMSException
 * into an IOException so callers deal with one failure type. setMesage must be called before any
 * write, and a new message is set for each transaction.
 */
package com.ralnoro.finance.fraud.engine.client.io.jms;

import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public class JmsBytesOutputStream implements OutputStream {
    BytesMessage message;

    public void setMesage(BytesMessage bytesMessage) {
        this.message = bytesMessage;
    }

    public void writeInt(int val) throws IOException {
        try {
            message.writeInt(val);
        } catch (JMSException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void write(byte[] source, int offset, int length) throws IOException {
        try {
            message.writeBytes(source, offset, length);
        } catch (JMSException e) {
            throw new IOException(e);
        }
    }

    public void writeUnsignedShort(int val) throws IOException {
        try {
            // Encodes the value into a new two-byte array with Bytes.putUnsignedShort, so the byte
            // layout follows that helper and not BytesMessage's own short encoding.
            byte[] out = new byte[2];
            Bytes.putUnsignedShort(out, 0, val);
            message.writeBytes(out);
        } catch (JMSException e) {
            throw new IOException(e);
        }
    }
}
