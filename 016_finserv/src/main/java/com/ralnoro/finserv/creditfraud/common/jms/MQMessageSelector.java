/*
 * Turns a sent message's JMS message ID into a selector that matches replies carrying that same ID
 * as their correlation ID.
 */
package com.ralnoro.finserv.creditfraud.common.jms;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.support.JmsUtils;

public class MQMessageSelector implements MessageSelector {

	private final Log log = LogFactory.getLog(getClass());

	/**
	 * @see com.ralnoro.finserv.creditfraud.common.jms.MessageSelector#getMessageSelection(javax.jms.Message)
	 */
	public String getMessageSelection(Message sentMessage) {
		try {
			String correlationID = sentMessage.getJMSMessageID();
			if (log.isDebugEnabled()) {
				log.debug("Using correlation id:  " + correlationID);
			}
			return "JMSCorrelationID= '" + correlationID + "'";
		} catch (JMSException e) {
			// Checked JMS failures are rethrown as Spring's unchecked JMS exceptions, so callers
			// need no throws clause.
			throw JmsUtils.convertJmsAccessException(e);
		}
	}

}
