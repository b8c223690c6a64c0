/*
 * Stand-in for IBM MQ's JMS queue com.ibm.mq.jms.MQQueue: a javax.jms.Queue named by its base
 * queue name, which ActiveMQ accepts as a foreign destination. The MQ message settings are kept.
 */
package com.ibm.mq.jms;

import javax.jms.Queue;

public class MQQueue implements Queue {
    private String baseQueueName;
    private long expiry;
    private int targetClient;
    private int persistence;
    private int priority;

    public MQQueue() {
    }

    public MQQueue(String queueName) {
        this.baseQueueName = queueName;
    }

    @Override
    public String getQueueName() {
        return baseQueueName;
    }

    public String getBaseQueueName() { return baseQueueName; }
    public void setBaseQueueName(String baseQueueName) { this.baseQueueName = baseQueueName; }
    public long getExpiry() { return expiry; }
    public void setExpiry(long expiry) { this.expiry = expiry; }
    public int getTargetClient() { return targetClient; }
    public void setTargetClient(int targetClient) { this.targetClient = targetClient; }
    public int getPersistence() { return persistence; }
    public void setPersistence(int persistence) { this.persistence = persistence; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }

    @Override
    public String toString() {
        return "queue:///" + baseQueueName;
    }
}
