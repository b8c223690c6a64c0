/*
 * Stand-in for IBM MQ's JMS connection factory com.ibm.mq.jms.MQConnectionFactory. There is no
 * queue manager here: connections are handed on to an ActiveMQ broker at
 * tcp://<hostName>:<port>, or at the URL of the system property mq.stub.jms.url when it is set.
 */
package com.ibm.mq.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Only hostName and port, or the URL property, decide where a connection goes. Channel, queue
 * manager, transport type, polling interval, pooling and SSL settings are stored but never used,
 * whereas IBM's factory uses them to reach the queue manager.
 */
public class MQConnectionFactory implements ConnectionFactory {
    public static final String URL_PROPERTY = "mq.stub.jms.url";

    private String hostName = "localhost";
    private int port = 1414;
    private String channel;
    private String queueManager;
    private int transportType;
    private int pollingInterval;
    private boolean useConnectionPooling;
    private String sslCipherSuite;
    private boolean sslFipsRequired;

    protected ActiveMQConnectionFactory broker() {
        String url = System.getProperty(URL_PROPERTY);
        // A new ActiveMQ factory is built on every call, so changes to the setters or to the
        // property take effect for the next connection.
        return new ActiveMQConnectionFactory(url != null ? url : "tcp://" + hostName + ":" + port);
    }

    @Override
    public Connection createConnection() throws JMSException {
        return broker().createConnection();
    }

    @Override
    public Connection createConnection(String userName, String password) throws JMSException {
        return broker().createConnection(userName, password);
    }

    @Override
    public JMSContext createContext() {
        return broker().createContext();
    }

    @Override
    public JMSContext createContext(String userName, String password) {
        return broker().createContext(userName, password);
    }

    @Override
    public JMSContext createContext(String userName, String password, int sessionMode) {
        return broker().createContext(userName, password, sessionMode);
    }

    @Override
    public JMSContext createContext(int sessionMode) {
        return broker().createContext(sessionMode);
    }

    public String getHostName() { return hostName; }
    public void setHostName(String hostName) { this.hostName = hostName; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }
    public String getQueueManager() { return queueManager; }
    public void setQueueManager(String queueManager) { this.queueManager = queueManager; }
    public int getTransportType() { return transportType; }
    public void setTransportType(int transportType) throws JMSException { this.transportType = transportType; }
    public int getPollingInterval() { return pollingInterval; }
    public void setPollingInterval(int pollingInterval) { this.pollingInterval = pollingInterval; }
    public boolean getUseConnectionPooling() { return useConnectionPooling; }
    public void setUseConnectionPooling(boolean useConnectionPooling) { this.useConnectionPooling = useConnectionPooling; }
    public String getSSLCipherSuite() { return sslCipherSuite; }
    public void setSSLCipherSuite(String sslCipherSuite) { this.sslCipherSuite = sslCipherSuite; }
    public boolean getSSLFipsRequired() { return sslFipsRequired; }
    public void setSSLFipsRequired(boolean sslFipsRequired) { this.sslFipsRequired = sslFipsRequired; }
}
