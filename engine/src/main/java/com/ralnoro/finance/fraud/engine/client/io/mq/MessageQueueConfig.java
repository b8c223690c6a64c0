/*
 * Mutable settings for an MQ queue: the connection details used by newQueueManager, the
 * open-options bitmask passed to accessQueue, the MessageContent that serializes transactions, the
 * channel pool sizing and the failover poll interval. In binding mode only the queue manager name
 * is used; in client mode host, port, channel and optional user and cipher suite go into the
 * connection properties.
 */
package com.ralnoro.finance.fraud.engine.client.io.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ralnoro.finance.fraud.transaction.MessageContent;

import java.util.Hashtable;

public class MessageQueueConfig  {
    public String userId, host, channel;
    public int port;
    public String queueManager;
    public String queueName;
    public boolean useBindingMode;
    public int options;
    public MessageContent messageContent;
    public int channelLimit = 100;
    public boolean fairLock;
    /**
     * Takes the processor count of the JVM when the config object is created.
     */
    public int concurrencyLevel = Runtime.getRuntime().availableProcessors();
    public int initialChannelCount = 1;
    public long failoverManagerPollIntervalMillis = 1000L;
    public String sslCipherSuite;

    /**
     * The constructor sets one default open option; setOptions replaces it, while addOption and
     * removeOption keep it.
     */
    public MessageQueueConfig() {
        // MQOO_FAIL_IF_QUIESCING
        this.options = 8192;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setQueueManager(String queueManager) {
        this.queueManager = queueManager;
    }

    public void setMessageContent(MessageContent messageContent) {
        this.messageContent = messageContent;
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

    public void setInitialChannelCount(int initialChannelCount) {
        this.initialChannelCount = initialChannelCount;
    }

    public void setFailoverManagerPollIntervalMillis(long failoverManagerPollIntervalMillis) {
        this.failoverManagerPollIntervalMillis = failoverManagerPollIntervalMillis;
    }

    public void setSslCipherSuite(String sslCipherSuite) {
        this.sslCipherSuite = sslCipherSuite;
    }

    public void addOption(int option) {
        // Sets bits with OR, so adding a bit that is already set does nothing; for example 8192
        // with 16 added gives 8208.
        this.options |= option;
    }

    public void removeOption(int option) {
        // Clears bits with AND NOT; removing 16 from 8208 gives 8192 again, and removing an unset
        // bit does nothing.
        this.options &= ~option;
    }

    public void setReadable(boolean doRead) {
        // MQOO_INPUT_AS_Q_DEF
        setOption(1, doRead);
    }

    /**
     * Overwrites the whole bitmask, including the default set in the constructor.
     */
    public void setOptions(int options) {
        this.options = options;
    }

    private void setOption(int option, boolean doAdd) {
        if (doAdd) {
            addOption(option);
        } else {
            removeOption(option);
        }
    }

    public void setWriteable(boolean doRead) {
        // MQOO_OUTPUT
        setOption(16, doRead);
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setUseBindingMode(boolean useBindingMode) {
        this.useBindingMode = useBindingMode;
    }

    public MQQueueManager newQueueManager() throws MQException {
        // Binding mode ignores host, port, channel, userId and sslCipherSuite.
        if (useBindingMode) {
            return new MQQueueManager(queueManager);
        }
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        // userId is only added when non-null, since Hashtable rejects null values.
        if (userId != null) {
           props.put("userID", userId);
        }
        // An empty cipher suite string is treated like null and no cipher suite is set.
        if (sslCipherSuite != null && !(sslCipherSuite.isEmpty())) {
            props.put("SSL Cipher Suite", sslCipherSuite);
        }
        // Hashtable throws NullPointerException on a null value, so in client mode host and
        // channel must be set; port is boxed to Integer.
        props.put("hostname", host);
        props.put("port", port);
        props.put("channel", channel);
        props.put("transport", "MQSeries");

        return new MQQueueManager(queueManager, props);
    }
}
