/*
 * Builds a JMS selector that picks the reply whose JMSCorrelationID equals the JMS message ID of a
 * message already sent. A checked JMSException from reading that ID is rethrown as Spring's
 * unchecked JmsException.
 */
package com.ralnoro.finserv.creditfraud.common.jms;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jms.support.JmsUtils;

public class MQMessageSelector implements MessageSelector{
    
    private final Logger log = LogManager.getLogger(this.getClass());

    @Override
    public String getMessageSelection(final Message sentMessage) {
        try {
            final String correlationID = sentMessage.getJMSMessageID();
            if(log.isDebugEnabled()) {
                log.debug("Using correlation id:  "+correlationID);
            }
            return "JMSCorrelationID= '"+correlationID+"'";
        } catch (JMSException e) {
            throw JmsUtils.convertJmsAccessException(e);
        }
    }

}
