/*
 * Converts JMS text messages into strings and strings into text messages, passing each string to
 * the inherited validate method first when the inherited validation flag is set.
 */
package com.ralnoro.finserv.creditfraud.ecm.jms;

import com.ralnoro.finserv.creditfraud.fcm.jms.BaseMessageConverter;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.support.converter.MessageConversionException;

public class TextMessageConverter extends BaseMessageConverter {

	public Object fromMessage(Message message) throws JMSException, MessageConversionException {
		if (message instanceof TextMessage) {
			
			// Retrieve data from message
			String xml = ((TextMessage) message).getText();
			
			// Optional validation
			if (_validate) {
				validate(xml);
			}
			
			// The string goes back exactly as read from the message, since nothing uses a result
			// from validate.
			return xml;
			
		} else {
			// Any other message type is rejected rather than converted.
			throw new JMSException(TextMessage.class.getName() + " is the only message type supported.  Received " + message.getClass().getName());
		}
	}

	public Message toMessage(Object object, Session session) throws JMSException, MessageConversionException {
		// A null object fails this test too, so null gets the same conversion exception.
		if (object != null && object instanceof String) {
			String message = (String) object;
			
			// Optional logging
			if (log.isDebugEnabled()) {
				log.debug("Preparing to send message:\n" + message);
			}
			
			// Optional validation
			if (_validate) {
				validate(message);
			}
			
			return session.createTextMessage(message);
			
		} else {
			throw new MessageConversionException("Only string objects are supported");
		}
	}
	
}
