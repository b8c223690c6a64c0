/*
 * Holds one MQ connection: a queue manager and an open queue built from the owning MessageQueue's
 * config, plus a single reusable MQMessage with an output stream that writes into it. submit fills
 * that message with the serialized transaction and puts it on the queue. shutdown disconnects the
 * queue manager.
 */
package com.ralnoro.finance.fraud.engine.client.io.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MessageQueueChannel implements Shutdownable {
    static final Logger logger = Logger.getLogger(MessageQueueChannel.class);

    private final MessageQueue messageQueue;
    protected final MessageQueueOutputStream ostream;
    final MQQueueManager manager;
    final MQQueue mqueue;
    public final MQMessage message;

    public MessageQueueChannel(MessageQueue messageQueue) throws MQException {
        this.messageQueue = messageQueue;
        MessageQueueConfig config = messageQueue.config;
        this.manager = config.newQueueManager();
        try {
            this.mqueue = manager.accessQueue(config.queueName, config.options);
        } catch (MQException e) {
            // If the queue cannot be opened, the new manager is disconnected so the failed
            // constructor leaves no connection open, and the original exception is rethrown.
            try {
                manager.disconnect();
            } catch (MQException d) {
                logger.info(this + " disconnect failed", d);
            }
            throw e;
        }
        this.message = new MQMessage();
        ostream = new MessageQueueOutputStream(message);
    }

    /**
     * Synchronized because every call clears and rewrites the same MQMessage; two callers at once
     * would mix their bytes.
     */
    public synchronized void submit(Transaction transaction) throws IOException, MQException {
        message.clearMessage();
        messageQueue.config.messageContent.write(ostream, transaction, SegmentCodec.NAKED);
        mqueue.put(message);
    }

    @Override
    public synchronized void shutdown() {
        // Disconnect errors are only logged, so shutting down a broken channel never throws to the
        // pool or MessageQueue.
        try {
            manager.disconnect();
        } catch (MQException e) {
            logger.info(this + " shutdown failed", e);
        }
    }
}
