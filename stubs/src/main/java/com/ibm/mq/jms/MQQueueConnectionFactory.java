/*
 * Stand-in for IBM MQ's com.ibm.mq.jms.MQQueueConnectionFactory: queue connections handed on to
 * ActiveMQ as MQConnectionFactory says.
 */
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

public class MQQueueConnectionFactory extends MQConnectionFactory implements QueueConnectionFactory {

    @Override
    public QueueConnection createQueueConnection() throws JMSException {
        return broker().createQueueConnection();
    }

    @Override
    public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
        return broker().createQueueConnection(userName, password);
    }
}
