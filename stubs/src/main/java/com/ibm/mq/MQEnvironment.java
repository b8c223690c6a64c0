/*
 * Stand-in for IBM MQ's com.ibm.mq.MQEnvironment: the client connection settings. The stand-in
 * keeps its queues in local folders (see MQQueueManager), so these are only remembered.
 */
package com.ibm.mq;

import java.util.Hashtable;

public class MQEnvironment {
    public static String hostname;
    public static int port = 1414;
    public static String channel;
    public static String userID;
    public static String password;
    public static String sslCipherSuite;
    @SuppressWarnings("rawtypes")
    public static Hashtable properties = new Hashtable();

    private MQEnvironment() {
    }

    public static void disableTracing() {
    }

    public static void enableTracing(int level) {
    }
}
