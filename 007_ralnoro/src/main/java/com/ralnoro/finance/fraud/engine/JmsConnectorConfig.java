package com.ralnoro.finance.fraud.engine;

import javax.jms.Destination;

import org.springframework.jms.core.JmsTemplate;

/**
 * Reply pool sizing and reply target for JmsConnector. replyTemplate and replyDestination default
 * to null and must be injected before the first reply, since JmsSubmitChannel sends through them.
 */
public class JmsConnectorConfig {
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
     * When the pool is empty, create this many initial instances
     */
    int initialChannelCount = 1;

    /**
     * The JMS template to use for sending responses to. This is set by Spring property injection.
     */
    JmsTemplate replyTemplate = null;

    /**
     * The destination to send responses to. This is set by Spring property injection.
     */
    Destination replyDestination = null;
    
    public void setChannelLimit(int channelLimit) {
        this.channelLimit = channelLimit;
    }

    public void setFairLock(boolean fairLock) {
        this.fairLock = fairLock;
    }

    /**
     * The default is the processor count at the time this object is constructed.
     */
    public void setConcurrencyLevel(int concurrencyLevel) {
        this.concurrencyLevel = concurrencyLevel;
    }

    /**
     * Defaults to 1 and is passed as the last argument to the reply pool.
     */
    public void setInitialChannelCount(int initialChannelCount) {
        this.initialChannelCount = initialChannelCount;
    }

    /**
     * Set the template to use when sending responses back to listeners. This is set by Spring property injection.
     */
    public void setReplyTemplate(JmsTemplate template) {
        this.replyTemplate = template;
    }

    /**
     * Set the destination used when replying to requests. This is set by Spring
     * property injection.
     */
    public void setReplyDestination(Destination destination) {
        this.replyDestination = destination;
    }

}
