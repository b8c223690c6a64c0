package com.ralnoro.finance.fraud.engine;

/**
 * threadCount has no default and stays 0 unless set; every other field has one.
 */
public class MQConnectorConfig {
	/**
     * The number of threads that read from the mq queue and submit the transactions
     * to the engine.
     *
     * This must be set in the configuration file.
     */
    int threadCount;

    /**
     * Limit passed to the reply channel pool.
     */
    int channelLimit = 50;

    /**
     * Whether the reply channel pool uses a fair lock.
     */
    boolean fairLock = false;

    /**
     * Expected number of threads accessing the reply channel pool.
     */
    int concurrencyLevel = Runtime.getRuntime().availableProcessors();

    /**
     * The number of seconds to wait for a message to arrive on
     * the message queue before timing out, and reporting the time
     * waiting.
     *
     * Defaults to 5 seconds.
     */
    int waitInterval = 5;

    /**
     * The rate at which the wait log should back-off. A value of 2
     * means it should double the wait interval.
     * A value of 1 maintains a constant rate of logging.
     */
    int waitLoggingBackoffFactor = 2;

    /**
     * When the pool is empty, seed the pool with this initial amount
     */
    int initialChannelCount = 1;

    /**
     * The open options used when accessing the reply queue.
     */
    int replyQueueOptions = 16;

    /**
     * The name of the reply queue. If left blank, no reply channels are created.
     */
    public String replyQueueName = "";

    /**
     * Passed as the open options when the reply queue is accessed; the default is 16.
     */
    public void setReplyQueueOptions(int options) {
        this.replyQueueOptions = options;
    }

    /**
     * An empty name disables replies. null is not accepted, since isEmpty is called on it.
     */
    public void setReplyQueueName(String replyQueueName) {
        this.replyQueueName = replyQueueName;
    }

    public void setChannelLimit(int channelLimit) {
        this.channelLimit = channelLimit;
    }

    public void setFairLock(boolean fairLock) {
        this.fairLock = fairLock;
    }

    public void setConcurrencyLevel(int concurrencyLevel) {
        this.concurrencyLevel = concurrencyLevel;
    }

    public void setInitialChannelCount(int channelPoolSeedCount) {
        this.initialChannelCount = channelPoolSeedCount;
    }

    /**
     * A value of 0 starts no reader threads.
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * In seconds. Multiplied by 1000 for the MQ wait (5 gives 5000 ms) and used to report idle
     * time.
     */
    public void setWaitInterval(int waitInterval) {
        this.waitInterval = waitInterval;
    }

    /**
     * With 1, the log is written every 10 timeouts. With 0 or less, the first log comes at 10
     * timeouts and the next threshold clamps to Integer.MAX_VALUE.
     */
    public void setWaitLoggingBackoffFactor(int waitLoggingBackoffFactor) {
        this.waitLoggingBackoffFactor = waitLoggingBackoffFactor;
    }
}
