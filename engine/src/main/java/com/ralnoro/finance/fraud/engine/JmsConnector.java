package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meta.ProcessIndicator;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.SegmentType;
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
 * A connector for JMS messaging systems.  Incoming messages are delivered by a
 * SpringFramework message listener container, responses are sent through a pool
 * of {@link JmsSubmitChannel}s.
 * 
 * Classes deriving from JmsConnector must call {@link #setListenerContainer(AbstractMessageListenerContainer)} 
 * with their configured container.  There is no explicit declaration of a method to be invoked for handling
 * asynchronous messages, {@link JmsConnector} implements {@link MessageListener#onMessage(Message)} and will receive
 * all messages sent to the configured endpoints.
 *
 */
public class JmsConnector extends Connector implements MessageListener {

    public JmsConnectorConfig config = new JmsConnectorConfig();

    protected MessageAPIEncoding messageApiEncoding;
    protected MessageCodec codec;
    
    protected Pool<JmsSubmitChannel> channelPool = null;
    
    protected AbstractMessageListenerContainer listenerContainer = null;
    
    @Override
    public void start(ServerContext ctx) throws Exception {
        super.start(ctx);

        OSE ose = ctx.ose;
        
        messageApiEncoding = ose.messageApiEncoding;
        // onMessage() needs this codec, so messages must not be delivered before start(). A JMS
        // message already delimits one transaction, so no length framing is used.
        codec = new MessageCodec(TransactionCodec.NAKED, messageApiEncoding);
    }
    
    /**
     * Stop listening.
     */
    @Override
    public void prepareToShutdown() {
        // Stops intake first, so shutdown() can release the reply channels without new requests
        // arriving.
        listenerContainer.stop();        
    }
    
    /**
     * Free the reply channels and shut down.
     */
    @Override
    public synchronized void shutdown() {
        // The pool is null if enable() never ran.
        if (channelPool != null) {
            channelPool.shutdown();
        }
        super.shutdown();
    }
    
    /**
     * Start listening.
     */
    @Override
    public synchronized void enable() {
        // Created once and kept across disable()/enable() cycles; disable() only stops the
        // container.
        if (channelPool == null) {
            channelPool = createReplyChannelPool();
            channelPool.start();
        }
        listenerContainer.setMessageListener(this);
        
        listenerContainer.start();
    }

    @Override
    protected void disable() {
        listenerContainer.stop();
    }

    /**
     * Called for each asynchronously received message; only {@link BytesMessage}s are accepted.
     */
    @Override
    public void onMessage(Message message) {
        if (message instanceof BytesMessage) {
            BytesMessage bmessage = (BytesMessage)message;
            ServerTransaction txn = transactionFactory.next();
            try {
                // The body length is cast to int, and the whole body is read into one array.
                int length = (int)bmessage.getBodyLength();
                byte[] buf = new byte[length];
                int read = bmessage.readBytes(buf);
                // Checked only when assertions are enabled.
                assert read == length: "Partial read on a message";
                
                ByteBuf bbuf = Unpooled.wrappedBuffer(buf);
                if (!codec.decode(new ByteBufInputStream(bbuf), txn)) {
                    throw new TransactionExecutionException("Could not parse transaction");
                }
                
                // Acquired after a successful decode, so unparsable messages consume no permit. It
                // may block the listener thread.
                if (throttle != null) {
                    throttle.acquire();
                }
                
                // Route the response back through the JMS reply channel
                setClientChannel(txn, bmessage);
                
                if (!txn.hasSegment(SegmentType.SCC)) {
                    /*
                     * If no style is explicitly requested, we default to
                     * server controlled response.
                     */
                    txn.addSegmentIfMissing(SegmentType.RRR);
                    txn.getMessageApiEncoding().rrrProcessInd.setString(txn, ProcessIndicator.RQ_OD_PR_SYNC.stringValue);
                }
                
                submitToExecutor(txn);
            } catch (IOException e) {
                throw new TransactionExecutionException(e);
            } catch (JMSException e) {
                throw new TransactionExecutionException(e);
            }
        }
        else {
            throw new TransactionExecutionException("unknown incoming message type.");
        }
    }

    /*
     * Sets the client channel for the transaction. 
     */
    protected void setClientChannel(ServerTransaction txn, BytesMessage msg) {
        // Without a pool, that is before enable(), no client channel is set and no response can be
        // sent.
        if (channelPool != null) {
            txn.clientChannel = new JmsClientChannel(msg);
        }
    }

    public class JmsClientChannel extends OSEChannel {
    
        private final BytesMessage msg;
        
        public JmsClientChannel(BytesMessage msg) {
            this.msg = msg;
        }
        /*
         * Submit the response message back to the caller.
         */
        @Override
        public void submit(Object message) throws InterruptedException {
            // Each response borrows a pooled channel and gives it the pool and the original
            // request message before submitting.
            JmsSubmitChannel ch = JmsConnector.this.channelPool.next();
            ch.myPool = JmsConnector.this.channelPool;
            ch.message = msg;
            ch.submit(message);
        }

        @Override
        public void close() {}

        @Override
        public boolean isValid() {
            return true;
        }

    }
    
    /*
     * Create a pool of JmsSubmitChannel for response messages.
     */

    private Pool<JmsSubmitChannel> createReplyChannelPool() {

        // Pool sizing is fixed when the pool is built. create() reads the template and destination
        // at creation time, so a later setConfig() affects only channels created afterwards.
        Pool<JmsSubmitChannel> pool = new Pool<JmsSubmitChannel>(
                                                            config.channelLimit,
                                                            config.fairLock,
                                                            config.concurrencyLevel,
                                                            config.initialChannelCount) {
            @Override
            protected JmsSubmitChannel create() {
                return new JmsSubmitChannel(JmsConnector.this.config.responseTemplate,
                                            JmsConnector.this.config.responseDestination);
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

    public void setConfig(JmsConnectorConfig config) {
        this.config = config;
    }

    public JmsConnectorConfig getConfig() {
        return config;
    }
}
