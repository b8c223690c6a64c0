/*
 * Stand-in for IBM MQ's com.ibm.mq.MQQueueManager. There is no queue manager here: each queue is
 * a folder of message files under <mq.stub.dir>/<queue manager>/<queue>, so that separate
 * programs on this machine share queues. The folder is set by the system property mq.stub.dir
 * (default: <java.io.tmpdir>/mq-stub).
 */
package com.ibm.mq;

import java.io.File;
import java.util.Hashtable;

public class MQQueueManager {
    public static final String DIR_PROPERTY = "mq.stub.dir";

    public String name;
    private final File folder;
    private boolean connected = true;

    public MQQueueManager(String queueManagerName) throws MQException {
        this(queueManagerName, null);
    }

    @SuppressWarnings("rawtypes")
    public MQQueueManager(String queueManagerName, Hashtable properties) throws MQException {
        this.name = queueManagerName == null ? "" : queueManagerName.trim();
        File root = new File(System.getProperty(DIR_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "mq-stub").getPath()));
        folder = new File(root, name.isEmpty() ? "default" : name);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_CONNECTION_BROKEN, folder);
        }
    }

    public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
        return accessQueue(queueName, openOptions, null, null, null);
    }

    public MQQueue accessQueue(String queueName, int openOptions, String queueManagerName,
                               String dynamicQueueName, String alternateUserId) throws MQException {
        checkConnected();
        return new MQQueue(this, queueName.trim(), openOptions, new File(folder, queueName.trim()));
    }

    /** Puts one message on the named queue without keeping it open. */
    public void put(String queueName, MQMessage message) throws MQException {
        MQQueue queue = accessQueue(queueName, MQC.MQOO_OUTPUT);
        queue.put(message);
        queue.close();
    }

    public boolean isConnected() {
        return connected;
    }

    void checkConnected() throws MQException {
        if (!connected) {
            throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_Q_MGR_NOT_CONNECTED, name);
        }
    }

    public void commit() throws MQException {
        checkConnected();
    }

    public void backout() throws MQException {
        checkConnected();
    }

    public void disconnect() throws MQException {
        connected = false;
    }

    public void close() throws MQException {
        disconnect();
    }
}
