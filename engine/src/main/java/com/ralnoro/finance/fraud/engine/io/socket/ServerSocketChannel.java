/*
 * Wraps one accepted client channel for sending and receiving transactions. submit either hands
 * the transaction object to the pipeline's MessageEncoder and blocks until the write finishes, or
 * encodes it into a buffer on the calling thread and writes without waiting. A shared listener
 * logs failed writes. decode fills a transaction taken from the factory and keeps it between calls
 * until the codec reports a complete message.
 */
package com.ralnoro.finance.fraud.engine.io.socket;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.io.OSESocketChannel;
import com.ralnoro.finance.fraud.engine.client.io.netty.ByteBufInputStream;
import com.ralnoro.finance.fraud.engine.client.io.netty.ByteBufOutputStream;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageEncoder;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.util.Factory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ServerSocketChannel extends OSESocketChannel {
    private static final Logger logger = Logger.getLogger(ServerSocketChannel.class);
    private final Factory<ServerTransaction> factory;
    private final MessageEncoder encoder;
    private final boolean flush;
    /**
     * Shared by every write. A closed channel is logged only as a warning; any other failure is
     * logged as an error with its cause; success is ignored.
     */
    private final ChannelFutureListener futureListener;
    @SuppressWarnings("unused")
	private final long submitTimeoutNanos = TimeUnit.SECONDS.toNanos(1);
    /**
     * A transaction partly filled by earlier decode calls, or null when no message is in progress.
     */
    private ServerTransaction pendingDecode;

    public ServerSocketChannel(Channel channel, MessageCodec codec, Factory<ServerTransaction> factory, boolean flush) {
        super(codec, channel);
        this.flush = flush;
        this.factory = factory;

        // The encoder is read from the pipeline, so the channel must already have a MessageEncoder
        // installed. The assert checks this only when assertions are enabled.
        encoder = channel.pipeline().get(MessageEncoder.class);
        assert encoder != null;

        futureListener = new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception
            {
                if (!future.isSuccess()) {
                    if (future.cause() instanceof ClosedChannelException) {
                        logger.warn("write failed (channel closed)");
                    }
                    else {
                        logger.error("write failed", future.cause());
                    }
                }
            }
        };
    }

    @Override
    public void submit(Object txn) {
        ChannelFuture f;

        // With flush on, the pipeline's encoder turns the object into bytes, and the caller waits
        // without interruption until the write completes.
        if (flush) {
            f = channel.writeAndFlush(txn);
            f.awaitUninterruptibly();
        }
        else {
            // Here txn must be a ServerTransaction. It is encoded into a buffer sized by
            // getLength, using the same codec and content as the pipeline encoder.
            ServerTransaction stxn = (ServerTransaction) txn;
            int len = encoder.getLength(stxn);
            ByteBuf buf = channel.alloc().buffer(len);
            try {
                ByteBufOutputStream os = new ByteBufOutputStream(buf);
                encoder.transactionCodec.encode(os, stxn, encoder.messageContent);
            }
            catch (IOException e) {
                // Encoding IOExceptions are rethrown unchecked, so no write is attempted.
                throw new OSEAssertionException(e);
            }

            f = channel.writeAndFlush(buf);
        }

        f.addListener(futureListener);
    }

    @Override
    public void close() {
        channel.close();
    }

    /**
     * Decodes into a pending transaction that is kept across calls until a complete message has
     * been read.
     * @param codec
     * @return the decoded transaction, or null if the message is not yet complete.
     */
    public Transaction decode(ByteBufInputStream istream, MessageCodec codec) {
        Transaction t = pendingDecode;

        // A fresh transaction is taken from the factory only when no partial one is pending.
        if (t == null) {
            t = pendingDecode = factory.next();
        }

        try {
            // false means more bytes are needed. The pending transaction is kept, so a message
            // split over two reads returns null first and then the same object.
            if (!codec.decode(istream, t)) {
                return null;
            }

            // Cleared before returning so the next call starts a new transaction.
            pendingDecode = null;
            return t;
        }
        catch (IOException e) {
            throw new OSEAssertionException(e);
        }
    }

    public String getRemoteHostName() {
        // Returns the numeric IP text of the remote address, not a resolved host name.
        return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
    }
}
