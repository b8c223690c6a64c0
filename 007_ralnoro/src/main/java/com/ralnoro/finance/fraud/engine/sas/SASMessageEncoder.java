/*
 * Netty outbound encoder that turns three kinds of message into bytes on a SAS connection. Raw
 * ByteBufs are copied as they are, Transactions are encoded with the shared TransactionCodec and
 * MessageContent, and SASTasks write themselves through the codec. One ByteBufOutputStream is
 * reused for every call by pointing it at Netty's target buffer for the duration of encode.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.client.SystemProperty;
import com.ralnoro.finance.fraud.engine.client.io.netty.ByteBufOutputStream;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class SASMessageEncoder extends MessageToByteEncoder<Object> {
    /**
     * Read once when the class loads and passed to MessageToByteEncoder, so Netty allocates direct
     * output buffers when it is true.
     */
    private static final boolean preferDirect = SystemProperty.PREFER_DIRECT_BYTE_BUF.booleanValue();
    protected final ByteBufOutputStream ostream;
    protected final TransactionCodec transactionCodec;
    protected final MessageContent messageContent;

    public SASMessageEncoder(TransactionCodec codec, MessageContent messageContent) {
        super(Object.class, preferDirect);
        this.transactionCodec = codec;
        this.messageContent = messageContent;
        this.ostream = new ByteBufOutputStream();
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf buf) throws Exception {
        try {
            ostream.buf = buf;
            if (msg instanceof ByteBuf) {
                buf.writeBytes((ByteBuf) msg);
            } else if (msg instanceof Transaction) {
                transactionCodec.encode(ostream, (Transaction) msg, messageContent);
            } else if (msg instanceof SASTask) {
                ((SASTask) msg).write(ostream, transactionCodec);
            } else {
                // Any other message type is rejected, with its class name as the exception
                // message.
                throw new OSEAssertionException(msg.getClass().getName());
            }
        } finally {
            // Cleared in finally so the reused stream drops its reference to Netty's buffer after
            // encode returns, including when an exception is thrown.
            ostream.buf = null;
        }
    }

}
