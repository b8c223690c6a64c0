/*
 * Stand-in for IBM MQ's com.ibm.mq.MQPutMessageOptions.
 */
package com.ibm.mq;

/**
 * The stub queue's put reads only the two new-id flags from options.
 */
public class MQPutMessageOptions {
    public int options = MQC.MQPMO_NO_SYNCPOINT;
    public String resolvedQueueName = "";
    public String resolvedQueueManagerName = "";
    public int recordFields;
    public int knownDestCount;
    public int unknownDestCount;
    public int invalidDestCount;
    public MQQueue contextReferenceHandle;
}
