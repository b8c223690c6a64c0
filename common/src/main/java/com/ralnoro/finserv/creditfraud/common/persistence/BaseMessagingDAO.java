package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ralnoro.finserv.creditfraud.common.jms.MessageSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessagePostProcessor;

public class BaseMessagingDAO implements MessagingDAO {
	
	private static final Logger log = LogManager.getLogger(BaseMessagingDAO.class);
	/**
	 * Read once when the class loads, so later log level changes do not switch these timing
	 * messages on or off.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	
	/**
	 * Keeps track of the messages
	 */
	protected Map<String, MessageDefinition> _messages = new HashMap<String, MessageDefinition>();
	
	/**
	 * JMS Template to use to interact with messaging queues
	 */
	protected JmsTemplate _jmsTemplate;

	
	/**
	 * Class used to determine if a reply message matches this request
	 */
	protected MessageSelector _messageSelector;

	
	/**
	 * A selector is required before sendAndReceive is used; null is refused here.
	 */
	public void setMessageSelector(MessageSelector messageSelector) {
		if (messageSelector == null) {
			throw new IllegalArgumentException("messageSelector cannot be null");
		}
		
		_messageSelector = messageSelector;
	}
	
	/**
	 * Determines if overriding JMS template should be used instead of default
	 * one
	 * 
	 * @param messageName
	 *            <code>String</code> name of the message definition
	 * 
	 * @return <code>JmsTemplate</code>
	 */
	protected JmsTemplate getJmsTemplate(String messageName) {
		// The message name must be defined, or this lookup throws a NullPointerException; send
		// paths check this first through cannotSendMessage.
		JmsTemplate jmsTemplateOverride = _messages.get(messageName)
				.getJmsTemplate();

		if (jmsTemplateOverride != null) {
			return jmsTemplateOverride;
		}

		return _jmsTemplate;
	}

	/**
	 * @param jmsTemplate
	 *            <code>JmsTemplate</code> default message template to use
	 */
	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		this._jmsTemplate = jmsTemplate;
	}

	/**
	 * Definitions are keyed by name. A later duplicate name replaces the earlier one, and entries
	 * from earlier calls are kept.
	 */
	public void setMessages(List<MessageDefinition> messages) {
		for (MessageDefinition md : messages) {
			_messages.put(md.getName(), md);
		}
	}

	/**
	 * Determines if send message when no valid message found
	 * 
	 * @param messageName
	 *            <code>String</code> name of the message
	 * @param request
	 *            <code>Object</code> message/request object to send
	 * @return <code>boolean</code> <code>true</code> if message should not be
	 *         sent <code>false</code> if message should be sent
	 */
	protected boolean cannotSendMessage(String messageName, Object request) {
		MessageDefinition mdef = _messages.get(messageName);
		// True for an unknown name or a request the definition rejects. Callers then skip the send
		// without reporting an error.
		return (mdef == null || !mdef.isValidRequest(request));
	}

	protected Destination getSendDestination(String messageName) {
		return _messages.get(messageName).getSendDestination();
	}

	protected Destination getRecvDestination(String messageName) {
		return _messages.get(messageName).getRecieveDestination();
	}

	/**
	 * 
	 * @return <code>MessageModifier</code> instance or <code>null</code> if not
	 *         defined
	 */
	protected MessageModifier getMessageModifier(String messageName) {
		return _messages.get(messageName).getMessageModifier();
	}

	/**
	 * Modifies request if this message has a request modifier to apply
	 * 
	 * @param messageName
	 *            <code>String</code> name of the message definition to apply
	 * @param request
	 *            <code>Object</code> instance to modify
	 * @return <code>Object</code> modified request object
	 */
	protected Object modifyRequestIfNecessary(String messageName, Object request) {
		// A null modifier means the request passes through unchanged.
		if (getMessageModifier(messageName) != null) {
			return getMessageModifier(messageName).modifyRequest(request);
		}

		return request;
	}

	/**
	 * Modifies response if this message has a response modifier to apply
	 * 
	 * @param messageName
	 *            <code>String</code> name of the message definition to apply
	 * @param response
	 *            <code>Object</code> instance to modify
	 * @return <code>Object</code> modified response object
	 */
	protected Object modifyResponseIfNecessary(String messageName,
			Object response) {
		if (getMessageModifier(messageName) != null) {
			return getMessageModifier(messageName).modifyResponse(response);
		}

		return response;
	}

	@Override
	public void send(String messageName, Object request)
			throws DataAccessRuntimeException {
		// Unknown or invalid messages are dropped silently rather than raising an exception.
		if (cannotSendMessage(messageName, request)) {
			return;
		}

		try {			
			Destination sendD = getSendDestination(messageName);
			
			request = modifyRequestIfNecessary(messageName, request);
			
			long st = System.currentTimeMillis();
			getJmsTemplate(messageName).convertAndSend(sendD, request);
			long ed = System.currentTimeMillis();
			if (DEBUG) {
				log.debug("convertAndSend duration:  " + (ed-st) + " ms");
			}
		} catch (JmsException e) {
			throw new DataAccessRuntimeException(e);
		}
	}

	@Override
	public Object sendAndReceive(String messageName, Object request)
			throws DataAccessRuntimeException {
		// Returns null without sending; callers cannot tell this apart from a missing reply.
		if (cannotSendMessage(messageName, request)) {
			return null;
		}

		try {			
			Destination sendD = getSendDestination(messageName);
			Destination recvD = getRecvDestination(messageName);
			
			// Captures the outgoing message so its provider-assigned ID can be read after the
			// send.
			MessageProcessor messageProcessor = new MessageProcessor(recvD);
			
			request = modifyRequestIfNecessary(messageName, request);
			
			long st = System.currentTimeMillis();
			getJmsTemplate(messageName).convertAndSend(sendD, request, messageProcessor);
			long ed = System.currentTimeMillis();
			if (DEBUG) {
				log.debug("convertAndSend duration:  " + (ed-st) + " ms");
			}
			
			// Must follow the send: JMS assigns JMSMessageID only when the message is sent, so the
			// selector cannot be built earlier.
			String messageSelection = _messageSelector.getMessageSelection(messageProcessor.getProcessedMessage());

			
			st = System.currentTimeMillis();
			
			// Blocks for up to the template's receive timeout; if no matching reply arrives, this
			// returns null, and that null is passed on to the response modifier.
			Object response = getJmsTemplate(messageName).receiveSelectedAndConvert(recvD, messageSelection);
			
			ed = System.currentTimeMillis();
			if (DEBUG) {
				log.debug("receiveSelectedAndConvert duration:  " + (ed-st) + " ms");
			}
			
			
			response = modifyResponseIfNecessary(messageName, response);

			return response;
		} catch (JmsException e) {
			throw new DataAccessRuntimeException(e);
		}
	}

	
	/**
	 * Add defined message headers to the message
	 * 
	 * @param m <code>Message</code> JMS message
	 * @param headers <code>Map&lt;String, String&gt;</code> map of headers to add to message
	 * @throws JMSException
	 */
	private void setMessageHeaders(Message m, Map<String, String> headers)
			throws JMSException {
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				m.setStringProperty(e.getKey(), e.getValue());
			}
		}
	}
	
	/**
	 * Records the sent message and sets its reply-to destination
	 */
	private class MessageProcessor implements MessagePostProcessor {
		
		/**
		 * One instance per request, so the recorded message is never shared between calls.
		 */
		Destination _recvDestination;
		Message _processedMessage;
		
		public MessageProcessor(Destination recvDestination) {
			this._recvDestination = recvDestination;
		}
		
		@Override
		public Message postProcessMessage(Message message) throws JMSException {
			_processedMessage = message;
			
			// Tells the responder where to send its reply; this is the same destination the
			// receive listens on.
			message.setJMSReplyTo(_recvDestination);
			return message;
		}
		
		/**
		 * Gets the processed message
		 * 
		 * @return <code>Message</code>
		 */
		public Message getProcessedMessage() {
			return _processedMessage;
		}

	}
}
