/*
 * A queue whose name can never be read: every lookup throws a JMSException.
 */
package com.ralnoro.finserv.creditfraud.common.jms;

import javax.jms.JMSException;
import javax.jms.Queue;

public class UnavailableQueue implements Queue {

	@Override
	public String getQueueName() throws JMSException {
		throw new JMSException("Queue is not available");
	}

}
