/*
 * Adapts an MQMessage to the transaction OutputStream interface, so each write adds to that
 * message's data. MessageQueueChannel clears the message before each transaction.
 */
package com.ralnoro.finance.fraud.engine.client.io.mq;

import com.ibm.mq.MQMessage;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;

public class MessageQueueOutputStream implements OutputStream {
    final MQMessage message;

    public MessageQueueOutputStream(MQMessage message) {
        this.message = message;
    }

    public void writeInt(int val) throws IOException {
        message.writeInt(val);

    }

    @Override
    public void write(byte[] source, int offset, int length) throws IOException {
        message.write(source, offset, length);

    }

    public void writeUnsignedShort(int val) throws IOException {
        // writeInt2 writes two bytes, where writeInt writes four.
        message.writeInt2(val);
    }

}
