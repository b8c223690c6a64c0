/*
 * Stand-in for IBM MQ's com.ibm.mq.MQGetMessageOptions.
 */
package com.ibm.mq;

public class MQGetMessageOptions {
    public int options = MQC.MQGMO_NO_WAIT;
    /** Milliseconds to wait with MQGMO_WAIT; MQWI_UNLIMITED waits for ever. */
    public int waitInterval = 0;
    public int matchOptions = MQC.MQMO_MATCH_MSG_ID | MQC.MQMO_MATCH_CORREL_ID;
    public String resolvedQueueName = "";
    public int returnedLength = -1;
    public char segmentation = ' ';
    public char segmentStatus = ' ';
    public char groupStatus = ' ';
}
