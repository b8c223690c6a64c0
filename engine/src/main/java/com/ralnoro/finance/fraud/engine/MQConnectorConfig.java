/*
 * Stores MQConnector settings as public fields: reader thread count, reply-pool sizing, wait and
 * logging timing, the reply queue name and open options, and a rate limit per reader. The setters
 * only assign values and check nothing.
 */
package com.ralnoro.finance.fraud.engine;

public class MQConnectorConfig {
  /**
   * Defaults to 0, which starts no reader threads unless it is set.
   */
  public int threadCount;
  public int channelLimit = 50;
  public boolean fairLock = false;
  public int concurrencyLevel = Runtime.getRuntime().availableProcessors();

  /**
   * In seconds; the reader multiplies it by 1000 for the MQ get wait and also uses it to report
   * idle time.
   */
  public int waitInterval = 5;
  public int waitLoggingBackoffFactor = 2;
  public int initialChannelCount = 1;

  /**
   * When this is empty, no reply pool is built and transactions get no reply channel.
   */
  public String replyQueueName = "";
  public int replyQueueOptions = com.ibm.mq.constants.MQConstants.MQOO_OUTPUT;

  /**
   * Applies to each reader separately, so the overall ceiling is threadCount times this value.
   */
  public double tpsLimit = Double.POSITIVE_INFINITY;

  public void setReplyQueueOptions(int options) {
    replyQueueOptions = options;
  }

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

  public void setThreadCount(int threadCount) {
    this.threadCount = threadCount;
  }

  public void setWaitInterval(int waitInterval) {
    this.waitInterval = waitInterval;
  }

  public void setWaitLoggingBackoffFactor(int waitLoggingBackoffFactor) {
    this.waitLoggingBackoffFactor = waitLoggingBackoffFactor;
  }

  public void setTpsLimit(double tpsLimit) {
    this.tpsLimit = tpsLimit;
  }

}
