/*
 * Stand-in for IBM MQ's com.ibm.mq.constants.MQConstants: the same constants as CMQC.
 */
package com.ibm.mq.constants;

public interface MQConstants extends CMQC {
}
