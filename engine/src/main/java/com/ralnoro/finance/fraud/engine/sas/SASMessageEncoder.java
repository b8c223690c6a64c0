/*
 * Writes outbound messages of three kinds into Netty's output buffer: a raw ByteBuf is copied as
 * is, a Transaction goes through the transaction codec, and an SASTask writes itself via its write
 * method. Any other type raises OSEAssertionException naming its class.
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
     * Read once at class load; decides whether the encoder's output buffers are direct (off-heap).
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
    protected void encode(ChannelHandlerContext ctx, Object msg,
                    ByteBuf buf) throws Exception {
        try {
            // The single stream is pointed at this call's buffer and detached in finally, so it
            // never holds a buffer after the call, even when encoding throws.
            ostream.buf = buf;

            if (msg instanceof ByteBuf) {
                buf.writeBytes((ByteBuf) msg);
            } else if (msg instanceof Transaction) {
                transactionCodec.encode(ostream, (Transaction) msg, messageContent);
            } else if (msg instanceof SASTask) {
                ((SASTask) msg).write(ostream, transactionCodec, messageContent);
            } else {
                throw new OSEAssertionException(msg.getClass().getName());
            }
        } finally {
            ostream.buf = null;
        }
    }
}
