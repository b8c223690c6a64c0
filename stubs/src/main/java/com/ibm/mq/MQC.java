/*
 * Stand-in for IBM MQ's com.ibm.mq.MQC: the constants of CMQC under the older name.
 */
package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

public interface MQC extends MQConstants {
}
