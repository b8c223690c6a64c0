/*
 * Holds connector settings as public fields with matching getters and setters: channel-pool sizing
 * and locking values, plus the JMS template and destination used for responses. The class only
 * stores these values and checks no ranges or nulls.
 */
package com.ralnoro.finance.fraud.engine;

import javax.jms.Destination;

import org.springframework.jms.core.JmsTemplate;

public class JmsConnectorConfig {
  public int channelLimit = 50;
  public boolean fairLock = false;
  /**
   * Set to the processor count the JVM reports when this object is constructed, so it follows the
   * host it is built on.
   */
  public int concurrencyLevel = Runtime.getRuntime().availableProcessors();
  public int initialChannelCount = 1;
  /**
   * Both response fields start null and stay null until their setters are called.
   */
  protected JmsTemplate responseTemplate;
  protected Destination responseDestination;

  public int getChannelLimit() {
    return channelLimit;
  }

  public void setChannelLimit(int channelLimit) {
    this.channelLimit = channelLimit;
  }

  public boolean isFairLock() {
    return fairLock;
  }

  public void setFairLock(boolean fairLock) {
    this.fairLock = fairLock;
  }

  public int getConcurrencyLevel() {
    return concurrencyLevel;
  }

  public void setConcurrencyLevel(int concurrencyLevel) {
    this.concurrencyLevel = concurrencyLevel;
  }

  public int getInitialChannelCount() {
    return initialChannelCount;
  }

  public void setInitialChannelCount(int initialChannelCount) {
    this.initialChannelCount = initialChannelCount;
  }

  public JmsTemplate getResponseTemplate() {
    return responseTemplate;
  }

  public void setResponseTemplate(JmsTemplate responseTemplate) {
    this.responseTemplate = responseTemplate;
  }

  public Destination getResponseDestination() {
    return responseDestination;
  }

  public void setResponseDestination(Destination responseDestination) {
    this.responseDestination = responseDestination;
  }

}
