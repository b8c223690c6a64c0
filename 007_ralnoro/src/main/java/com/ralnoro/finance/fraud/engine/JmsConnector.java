package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.springframework.jms.listener.AbstractMessageListenerContainer;

/**
 * JmsConnector implemented as a jms 1.x MessageListener. Incoming messages are deserialized
 * and turned into ServerTransaction instances and routed into the engine.
 * Responses are sent through a pool of reply channels to config.replyDestination.
 */
public class JmsConnector extends Connector implements MessageListener {
    /**
     * The connector configuration; may be replaced through setConfig.
     */
    public JmsConnectorConfig config = new JmsConnectorConfig();

   protected MessageAPIEncoding messageApiEncoding;
    protected MessageCodec codec;

    /**
     * A pool of reply channels, used to send responses back to clients. Created when the
     * connector is enabled.
     */
    protected Pool<JmsSubmitChannel> channelPool = null;

    /**
     * The JMS listener container on which this connector is listening. Set by property injection
     */
    protected AbstractMessageListenerContainer listenerContainer = null;

    /**
     * The codec is built here from the engine's message API encoding. onMessage uses it, so
     * messages delivered before start would find codec null.
     */
    @Override
    public void start(ServerContext ctx) throws Exception {
    	super.start(ctx);
        
        OSE ose = ctx.ose;
        messageApiEncoding = ose.messageApiEncoding;
        this.codec = new MessageCodec(TransactionCodec.NAKED, messageApiEncoding);
        
    }

    /**
     * Stops message delivery from the container. listenerContainer must have been injected before
     * this is called.
     */
    public void prepareToShutdown() {
        listenerContainer.stop();
    }

    @Override
    public synchronized void shutdown() {
        // channelPool stays null until enable runs, so a shutdown before enable only reaches the
        // superclass.
        if (channelPool != null) {
        	channelPool.shutdown();
        }
        super.shutdown();
    }

    /**
     * The reply pool is built and started before the container starts. That way the first
     * delivered message already finds a pool and gets a reply channel.
     */
    public synchronized void enable() {
        this.channelPool = createReplyChannelPool();
        this.channelPool.start();
        listenerContainer.setMessageListener(this);
        listenerContainer.start();
    }

    /**
     * Tears down the reply pool only; the listener container is stopped by prepareToShutdown.
     */
    @Override
    protected void disable() {
        shutdown();
    }

    /**
     * A message listener instance called by SpringJMS.
     *
     * @param message the message to parse and dispatch
     * @throws TransactionExecutionException if this is not a BytesMessage or it cannot be parsed
     */
    public void onMessage(Message message) {
        // Only BytesMessage bodies are decoded; any other type is rejected with an unchecked
        // exception back to the container.
        if (message instanceof BytesMessage) {
            BytesMessage bmessage = (BytesMessage) message;
            ServerTransaction txn = (ServerTransaction) transactionFactory.next();
            try {
                // The whole body is copied into one array, with the JMS long length narrowed to
                // int.
                int length = (int) bmessage.getBodyLength();
                byte[] buf = new byte[length];
                int read = bmessage.readBytes(buf);
                // Only checked when assertions are enabled on the JVM.
                assert (read == length) : "Partial read on a message";
                // Wraps the array without copying it.
                ByteBuf bbuf = Unpooled.wrappedBuffer(buf);
                if (!codec.decode(new ByteBufInputStream(bbuf), txn)) {
                    throw new TransactionExecutionException("Could not parse transaction");
                }

                // The throttle is optional. When present it may block the listener thread, and it
                // is only reached after a successful decode.
                if (throttle != null) {
                    throttle.acquire();
                }
                // The reply channel is attached before submission so the executor can answer
                // through it.
                setClientChannel(txn, bmessage);
                ose.submitToExecutor(txn);
            } catch (IOException e) {
                throw new TransactionExecutionException(e);
            } catch (JMSException e) {
                throw new TransactionExecutionException(e);
            }
        } else {
            throw new TransactionExecutionException("unknown incoming message type.");
        }

    }

    /**
     * Without a reply pool, no client channel is attached.
     */
    protected void setClientChannel(ServerTransaction txn, final BytesMessage msg) {
        if (channelPool != null) {
            txn.clientChannel = new JmsClientChannel(msg);
        }
    }

    /**
     * A client channel that keeps track of the incoming message to be replied to.
     */
    private class JmsClientChannel extends OSEChannel {
        private final BytesMessage msg;

        private JmsClientChannel(BytesMessage msg) {
            this.msg = msg;
        }

        /**
         * Each reply borrows a pooled submit channel and points it at its pool and at the incoming
         * message. The submit channel then returns itself to the pool.
         */
        public void submit(Object message) throws InterruptedException {
            JmsSubmitChannel ch = channelPool.next();
            ch.myPool = channelPool;
            ch.message = msg;
            ch.submit(message);
    }

        /**
         * Holds only the incoming message, so there is nothing to release.
         */
        public void close() {
        }

        public boolean isValid() {
            return true;
        }
    }

    /**
     * Build a pool of jms reply channels.
     */
    private Pool<JmsSubmitChannel> createReplyChannelPool() {
        // Pool sizing is read from config once, when enable builds the pool. create reads template
        // and destination each time a channel is made.
        Pool<JmsSubmitChannel> pool = new Pool<JmsSubmitChannel>(
            config.channelLimit,
            config.fairLock,
            config.concurrencyLevel,
            config.initialChannelCount) {
            @Override
            protected JmsSubmitChannel create() {
                // Every channel shares one reply template, destination and reply content.
                return new JmsSubmitChannel(config.replyTemplate, config.replyDestination, replyMessageContent);
            }
        };
        return pool;
    }

    public AbstractMessageListenerContainer getListenerContainer() {
        return listenerContainer;
    }

    public void setListenerContainer(AbstractMessageListenerContainer listenerContainer) {
        this.listenerContainer = listenerContainer;
    }

    /**
     * Configuration Methods for Spring
     */
    public void setConfig(JmsConnectorConfig config) {
        this.config = config;
    }

    public JmsConnectorConfig getConfig() {
        return config;
    }
}
