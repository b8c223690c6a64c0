package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ralnoro.finserv.creditfraud.common.jms.MessageSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessagePostProcessor;

/**
 * This class is responsible for sending a message and receiving its response from
 * a JMS queuing system.  A list of {@link MessageDefinition}s must be specified
 * for this class to send anything.  This class relies upon the JmsTemplate and
 * MessageSelector to perform the actual message passing.
 * 
 */
public class BaseMessagingDAO implements MessagingDAO {

    private static final Log log = LogFactory.getLog(BaseMessagingDAO.class);

    /**
     * Read once at class load. Later changes to the log level do not turn timing output on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    protected Map<String, MessageDefinition> _messages = new HashMap<String, MessageDefinition>();

    protected JmsTemplate _jmsTemplate;

    protected MessageSelector _messageSelector;

    public void setMessageSelector(MessageSelector messageSelector) {
        if (messageSelector == null) {
            throw new IllegalArgumentException("messageSelector cannot be null");
        }

        _messageSelector = messageSelector;
    }

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        _jmsTemplate = jmsTemplate;
    }

    /**
     * Messages are keyed by name, and a later definition with the same name replaces the earlier
     * one. A null list throws NullPointerException.
     */
    public void setMessages(List<MessageDefinition> messages) {
        for (MessageDefinition md : messages) {
            _messages.put(md.getName(), md);
        }
    }

    /**
     * Check if we can send this message
     * 
     * @param messageName
     *            The name of the message to be sent
     * @param request
     *            The request being sent.
     * @return True if we cannot send the message, else false.
     */
    protected boolean cannotSendMessage(final String messageName, final Object request) {
        // An unknown name or a rejected request makes send return silently and sendAndReceive
        // return null, with no exception.
        MessageDefinition mdef = _messages.get(messageName);
        return (mdef == null || !mdef.isValidRequest(request));
    }

    /**
     * Gets the destination for sending messages
     * 
     * @param messageName
     *            The message name for which to send the message
     * @return The destination to where the message will be sent
     */
    protected Destination getSendDestination(final String messageName) {
        // Throws NullPointerException for an unknown name. The public methods only reach this
        // after cannotSendMessage has passed.
        return _messages.get(messageName).getSendDestination();
    }

    /**
     * Gets the destination to where messages will be received.
     * 
     * @param messageName
     *            The message name identifying which destination
     * @return The destination from which messages are received
     */
    protected Destination getRecvDestination(final String messageName) {
        return _messages.get(messageName).getRecieveDestination();
    }

    /**
     * Gets the MessageModifier to be used by a particular message name.
     * 
     * @param messageName
     *            The message name requested
     * @return The corresponding MessageModifier (if any)
     */
    protected MessageModifier getMessageModifier(final String messageName) {
        return _messages.get(messageName).getMessageModifier();
    }

    /**
     * When no modifier is configured, the request is passed through unchanged.
     */
    protected Object modifyRequestIfNecessary(final String messageName, final Object request) {
        if (getMessageModifier(messageName) != null) {
            return getMessageModifier(messageName).modifyRequest(request);
        }

        return request;
    }

    protected Object modifyResponseIfNecessary(final String messageName, final Object response) {
        if (getMessageModifier(messageName) != null) {
            return getMessageModifier(messageName).modifyResponse(response);
        }

        return response;
    }

    /**
     * {@inheritDoc}
     */
    public void send(final String messageName, Object request) throws DataAccessRuntimeException {
        if (cannotSendMessage(messageName, request)) {
            return;
        }

        try {
            final Destination sendD = getSendDestination(messageName);
            // The destination is resolved before the request is modified, so the modifier cannot
            // redirect the message.
            request = modifyRequestIfNecessary(messageName, request);
            long st = System.currentTimeMillis();
            _jmsTemplate.convertAndSend(sendD, request);
            long ed = System.currentTimeMillis();
            if (DEBUG) {
                log.debug("convertAndSend duration:  " + (ed - st) + " ms");
            }
        } catch (JmsException e) {
            throw new DataAccessRuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object sendAndReceive(final String messageName, Object request)
            throws DataAccessRuntimeException {
        if (cannotSendMessage(messageName, request)) {
            return null;
        }

        try {
            final Destination sendD = getSendDestination(messageName);
            final Destination recvD = getRecvDestination(messageName);

            // Captures the outgoing message so its provider-assigned id can be read after the
            // send.
            MessageProcessor messageProcessor = new MessageProcessor(recvD);

            request = modifyRequestIfNecessary(messageName, request);
            long st = System.currentTimeMillis();
            _jmsTemplate.convertAndSend(sendD, request, messageProcessor);
            long ed = System.currentTimeMillis();
            if (DEBUG) {
                log.debug("convertAndSend duration:  " + (ed - st) + " ms");
            }

            // This must follow convertAndSend, because the message id only exists once the message
            // has been sent.
            final String messageSelection = _messageSelector.getMessageSelection(messageProcessor
                    .getProcessedMessage());

            st = System.currentTimeMillis();
            // Blocks for the template's receive timeout. A null response, for example after a
            // timeout, is still passed to the response modifier.
            Object response = _jmsTemplate.receiveSelectedAndConvert(recvD, messageSelection);
            ed = System.currentTimeMillis();
            if (DEBUG) {
                log.debug("receiveSelectedAndConvert duration:  " + (ed - st) + " ms");
            }

            response = modifyResponseIfNecessary(messageName, response);

            return response;
        } catch (JmsException e) {
            throw new DataAccessRuntimeException(e);
        }
    }

    /**
     * Simple method for setting JMS headers to a messages
     * 
     * @param m
     *            The message to have headers added to it
     * @param headers
     *            The headers (and their values)
     * @throws JMSException
     */
    private void setMessageHeaders(final Message m, final Map<String, String> headers)
            throws JMSException {
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                m.setStringProperty(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Inner class to set the JMS replyTo header
     */
    private class MessageProcessor implements MessagePostProcessor {

        /**
         * JMS Replyto header
         */
        Destination _recvDestination;

        /**
         * Constructor to set replyTo
         * 
         * @param recvDestination
         */
        public MessageProcessor(final Destination recvDestination) {
            _recvDestination = recvDestination;
        }

        /**
         * Keep a reference here to get the JMSMessageID and JMSCorrelationID
         * numbers after the message has been posted
         */
        Message _processedMessage;

        /**
         * Adds the reply to destination to the message header
         * 
         * @param message
         * @return the processed message
         * @throws JMSException
         */
        public Message postProcessMessage(final Message message) throws JMSException {
            // The reference is kept so getProcessedMessage returns null until the template has
            // actually built and processed the message.
            _processedMessage = message;
            // Tells the receiver which destination to reply to. It is the same destination the
            // selector reads from.
            message.setJMSReplyTo(_recvDestination);

            return message;
        }

        /**
         * Gets the message after it has been posted, so it can be used for
         * retrieving the correlation id.
         * 
         * @return The posted message
         */
        public Message getProcessedMessage() {
            return _processedMessage;
        }
    }

}
