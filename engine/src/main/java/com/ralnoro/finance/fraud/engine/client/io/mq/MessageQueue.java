/*
 * Sends transactions to one MQ queue through a pool of MessageQueueChannel connections, with an
 * optional failover MessageQueue that can itself chain further. When a primary submit fails and a
 * failover exists, the primary is marked disabled and later calls go straight to the failover.
 * Once per poll interval, one caller wins a compare-and-set and retries the primary, and a success
 * re-enables it. start copies the poll interval from the config and starts the pool; shutdown
 * stops only this queue's pool.
 */
package com.ralnoro.finance.fraud.engine.client.io.mq;

import com.ibm.mq.MQException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MessageQueue implements Shutdownable {
    private static final Logger logger = Logger.getLogger(MessageQueue.class);

    /**
     * May be null; then a primary failure is thrown to the caller and the primary is never
     * disabled.
     */
    private final MessageQueue failoverMessageQueue;
    protected final Pool<MessageQueueChannel> channelPool;
    private final AtomicBoolean primaryEnabled = new AtomicBoolean(true);
    /**
     * Holds the time of the last retry of a disabled primary; the compare-and-set on it lets only
     * one thread per interval make the retry.
     */
    private final AtomicLong lastRecoveryAttemptTime = new AtomicLong(0L);
    /**
     * Keeps the 1000 ms default until start copies failoverManagerPollIntervalMillis from the
     * config.
     */
    private long failoverPollInterval = 1000L;

    final MessageQueueConfig config;

    public MessageQueue() {
        this(null);
    }

    @ConstructorProperties({ "failoverMessageQueue" })
    public MessageQueue(MessageQueue failoverMessageQueue) {
        this(failoverMessageQueue, new MessageQueueConfig());
    }

    public MessageQueue(MessageQueue failoverMessageQueue,
                        MessageQueueConfig config) {
        this.config = config;
        this.failoverMessageQueue = failoverMessageQueue;
        // The pool's size settings are read once here, so later changes to channelLimit, fairLock,
        // concurrencyLevel or initialChannelCount in the config have no effect on this queue.
        this.channelPool = constructChannelPool();
    }

    public MessageQueueConfig getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return config.queueName;
    }

    public void setConfig(MessageQueueConfig config) {
        throw new UnsupportedOperationException();
    }

    private Pool<MessageQueueChannel> constructChannelPool() {
        return new Pool<MessageQueueChannel>(config.channelLimit, config.fairLock, config.concurrencyLevel, config.initialChannelCount) {
            @Override
            protected MessageQueueChannel create() {
                try {
                    return new MessageQueueChannel(MessageQueue.this);
                } catch (MQException e) {
                    throw new MessageQueueException(e);
                }
            }
        };
    }

    public void submit(Transaction txn) throws MQException {
        boolean recoverAttempt = false;
        boolean usePrimary = this.primaryEnabled.get();

        if (!usePrimary) {
            long lastAttempt = lastRecoveryAttemptTime.get();
            long time = System.currentTimeMillis();
            // Example with a 1000 ms interval and the last attempt at 10000: a call at 10900 goes
            // to the failover, while a call at 11001 tries the CAS, and only the first thread to
            // do so uses the primary.
            if (time > lastAttempt + failoverPollInterval) {
                recoverAttempt = lastRecoveryAttemptTime.compareAndSet(lastAttempt, time);
                if (recoverAttempt) {
                    usePrimary = true;
                }
            }
        }
        if (usePrimary) {
            MessageQueueChannel ch = channelPool.next();
            try {
                ch.submit(txn);
                channelPool.recycle(ch);
                // Only a caller that retried a disabled primary turns it back on, and the CAS
                // makes the recovery log appear once.
                if (recoverAttempt && primaryEnabled.compareAndSet(false, true)) {
                    logger.info("Primary queue:" + config.queueName + " successfully recovered.");
                }
                return;
            } catch (Throwable t) {
                try {
                    // With no failover the error is rethrown, but the finally block still discards
                    // and shuts down the channel.
                    if (failoverMessageQueue == null) {
                        throw new RuntimeException("Could not submit transaction to queue: " + config.queueName, t);
                    }
                    Level lvl = Level.DEBUG;
                    // Logs at ERROR only for the thread that first switches the primary off; later
                    // failures and failed retries log at DEBUG.
                    if (!recoverAttempt && primaryEnabled.compareAndSet(true, false)) {
                        lvl = Level.ERROR;
                    }
                    if (logger.isEnabledFor(lvl)) {
                        logger.log(lvl, "Could not submit transaction to primary queue: "
                                + config.queueName + ", attempting to submit to secondary queue: "
                                + failoverMessageQueue.config.queueName, t);
                    }
                } finally {
                    // A channel that failed is never recycled: it leaves the pool and its queue
                    // manager is disconnected.
                    channelPool.discard(ch);
                    Services.shutdown(ch);
                }
            }

        }
        // Reached only when the primary is disabled or has just failed, and both cases require a
        // non-null failover queue.
        failoverMessageQueue.submit(txn);
    }

    @Override
    public void shutdown() {
        channelPool.shutdown();
    }

    public void start(StartContext ctx) throws Exception {
        this.failoverPollInterval = config.failoverManagerPollIntervalMillis;
        channelPool.start();
    }
}
