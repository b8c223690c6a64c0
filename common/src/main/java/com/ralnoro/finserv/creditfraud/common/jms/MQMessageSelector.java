/*
 * Builds a selector that picks the reply whose correlation ID equals the sent message's ID; a
 * failure reading that ID is rethrown as Spring's unchecked JMS exception.
 */
package com.ralnoro.finserv.creditfraud.common.jms;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jms.support.JmsUtils;

public class MQMessageSelector implements MessageSelector {

	private final Logger log = LogManager.getLogger(this.getClass());
	
	@Override
	public String getMessageSelection(Message sentMessage) {
		try {
			String correlationID = sentMessage.getJMSMessageID();
			if (log.isDebugEnabled()) {
				log.debug("Using correlation id:  " + correlationID);
			}
			
			// For message ID X the result is JMSCorrelationID= 'X'.
			return JMSCORRELATION_ID + "= '" + correlationID + "'";
		} catch (JMSException e) {
			throw JmsUtils.convertJmsAccessException(e);
		}
	}

}
